/*
 * An unchecked exception with an optional message, so callers need not declare or catch it.
 */
package com.pelredex.wctp;

public class WctpException extends RuntimeException{

	public WctpException(){
		super();
	}
	public WctpException(String message) {
		super(message);
	}

}
