/*
 * WctpException subtype used by WctpDatabaseOps for driver, connection and SQL failures, built
 * with or without a message.
 */
package com.pelredex.wctp.proxy;

import com.pelredex.wctp.WctpException;

public class WctpDatabaseException extends WctpException
{
	public WctpDatabaseException()
	{
		super();
	}

	public WctpDatabaseException( String msg )
	{
		super( msg );
	}

}
