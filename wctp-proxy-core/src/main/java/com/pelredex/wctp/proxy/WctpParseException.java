/*
 * WctpException subtype for parse errors, built with or without a message text.
 */
package com.pelredex.wctp.proxy;

import com.pelredex.wctp.WctpException;

public class WctpParseException extends WctpException
{
	public WctpParseException()
	{
		super();
	}

	public WctpParseException( String msg )
	{
		super( msg );
	}
	

}
