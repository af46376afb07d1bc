/*
 * Stores, reads and updates receipt rows in the receipts_mst table through JDBC, using connection
 * settings held in four static fields. Each public method loads the driver class named by
 * dbDriver, opens a fresh connection with dbURL, dbUser and dbPassword, runs one prepared
 * statement, then closes the statement and connection in its finally block. A receipt is inserted
 * with notification 4; updateNotification later rewrites that column by message id with a code
 * from notificationToInt, and getNotificationType reads it back by tracking number. The
 * constructor resets the static settings, so they must be assigned after any instance is created
 * and before its methods are called.
 */
package com.pelredex.wctp.proxy;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class WctpDatabaseOps
{
	/*********************************************************************
	 *  Class: WctpDatabaseOps
	 *
	 *  Database Operations for WCTP support
	 *
	 *********************************************************************
	 */
	Connection conn = null ;
	/**
	 * Together with conn, holds the resources of the call in progress so its finally block can
	 * close them; each method reassigns both.
	 */
	Statement stmt = null ;
	
	
	/**
	 * Connection settings shared by every instance because they are static, so a value assigned
	 * through one instance applies to all.
	 */
	public static String dbDriver ;
	public static String dbUser ;
	public static String dbPassword ;
	public static String dbURL ;

	/**
	 * Sets all four static settings to empty strings, which also replaces values assigned earlier
	 * for other instances.
	 */
	public WctpDatabaseOps()
	{
		super();
		dbDriver = "";
		dbPassword = "";
		dbURL = "";
		dbUser = "";
	}
	/**
	 * Returns the update count from executeUpdate, normally 1. The five strings fill the table's
	 * columns by position with 4 as the fourth value, so argument order must match the table's
	 * column order. Driver, connection and SQL failures become WctpDatabaseException; other
	 * exceptions are printed and 0 is returned.
	 */
	public int insertReceipt(String track_no, 
		String mssgID, String senderID, String recipientID, String timestamp) 
		throws WctpDatabaseException
	{
		int status = 0 ;
		
		try 
		{
			Class.forName( dbDriver ) ;  
        }
      catch( Exception e )
        {
        	throw new WctpDatabaseException
        	( "There was a problem loading the driver: " + dbDriver ) ;
        }
	   try
	   	{
			conn = DriverManager.getConnection(dbURL, dbUser, dbPassword);
	    }
	  catch( Exception e )
	    {
	       System.out.println( e ) ;
	       throw new WctpDatabaseException
	       ( "There was a problem connecting to the database: " + e.toString() ) ;
	    } 
	   try
	    {
	   		// the notification column always starts with the value 4
	   		PreparedStatement insertStatement = conn.prepareStatement
	  		( 
	  			"INSERT INTO receipts_mst VALUES (?, ?, ?, 4, ?, ?)" ) ;
			
	  			insertStatement.setString( 1, track_no ) ;
	  			insertStatement.setString( 2, mssgID ) ;
	  			insertStatement.setString( 3, senderID ) ;
	  			insertStatement.setString( 4, recipientID ) ;
	  			insertStatement.setString( 5, timestamp ) ;
				stmt = insertStatement ;
				status = insertStatement.executeUpdate() ;
			}
	  	catch( SQLException e )
	      {
	    	throw new WctpDatabaseException
	    	( "SQLException caught during insert: " + e.toString() ) ;
	      }
	    catch( Exception e )
	      {
	          System.out.println( e ) ;
	      } 
	   finally 
	      {
	    // Cleanup runs only when a connection was opened; a failure while closing throws
	    // WctpDatabaseException instead of returning the count.
	    if ( conn != null )
	    	{
	    	try
	    	{
	    		if ( stmt != null ) stmt.close() ;
	    		conn.close() ;
	    	}
	      catch( SQLException e )
	      	{
	    	  throw new WctpDatabaseException
	    	  ( "SQLException caught while closing database: " + e.toString() ) ;
	      	}
	    	}
	      }
		return status ;

	}
	/**
	 * Returns the notification code stored for the tracking number, or 0 when no row matches, so
	 * an unknown tracking number yields 0 rather than an exception.
	 */
	public int getNotificationType( String trackingNumber ) 
	throws WctpDatabaseException 
	{
	ResultSet rs = null ;
	int notification = 0 ;
	
	try
      {
        Class.forName( dbDriver ) ;  
      }
    catch( Exception e )
      {
      	throw new WctpDatabaseException
      	( "There was a problem loading the driver: " + dbDriver ) ;
      }	
		try
    	{
			conn = DriverManager.getConnection(dbURL, dbUser, dbPassword);
			StringBuffer queryString = new StringBuffer
			( "SELECT notification FROM receipts_mst ") ;	
			queryString.append( "WHERE track_no=?" ) ;
			PreparedStatement queryStatement = conn.prepareStatement( queryString.toString() ) ;
			queryStatement.setString( 1, trackingNumber ) ;
			stmt = queryStatement ;
			rs = queryStatement.executeQuery() ;
			// Only the first matching row is read; any further rows with the same track_no are
			// ignored.
			if( rs.next() )
			notification = rs.getInt( 1 ) ;
	    }
		catch( SQLException e )
      {
    	throw new WctpDatabaseException
    	( "SQLException caught during query: " + e.toString() ) ;
      }
    finally 
      {
      if ( conn != null )
	{
	    	try
	    	{
	    		// The result set is closed before its statement, and the statement before the
	    		// connection.
	    		if ( rs != null ) rs.close() ;
	    		if ( stmt != null ) stmt.close() ;
	    		conn.close() ;
	    	}
	      catch( SQLException e )
	      	{
	    	  throw new WctpDatabaseException
	    	  ( "SQLException caught while closing database: " + e.toString() ) ;
	      	}
		}
      }
		return notification ;

	}
	
		
	/**
	 * Sets the notification code on every row with the given message id and returns how many rows
	 * changed; senderID and recipientID take no part in the statement.
	 */
	public int updateNotification( String senderID, String messageID, 
	String recipientID, String type ) 
	throws WctpDatabaseException
	{
		int result = 0 ;
		try
      {
        Class.forName( dbDriver ) ;  
      }
      catch( Exception e )
      {
      	throw new WctpDatabaseException
      	( "There was a problem loading the driver: " + dbDriver ) ;
      }
	
	 try
	   	  {
			conn = DriverManager.getConnection(dbURL, dbUser, dbPassword);
	   	  	StringBuffer updateString = new StringBuffer
	   	  	( "UPDATE receipts_mst SET " ) ;
	   	  	updateString.append( "notification=" ) ;
	   	  	// The code is written into the SQL text rather than bound as a parameter;
	   	  	// notificationToInt only returns 1 to 4. For type READ the text becomes UPDATE
	   	  	// receipts_mst SET notification=3 WHERE message_id=?.
	   	  	updateString.append( notificationToInt( type ) ) ;
	   	  	updateString.append( " WHERE message_id=?" ) ;
	   	  	PreparedStatement updateStatement = conn.prepareStatement( updateString.toString() ) ;
	   	  	updateStatement.setString( 1, messageID ) ;
	   	  	stmt = updateStatement ;
	   	  	result = updateStatement.executeUpdate() ;
	   	  }
	   	 catch( SQLException e )
	      {
	    	throw new WctpDatabaseException
	    	( "SQLException caught during query: " + e.toString() ) ;
	      }
	    catch( Exception e )
          {
           	System.out.println( "Unknown exception thrown in "  
           	+ "WctpDatabaseOps.updateNotification()" + e ) ;
          } 
        finally 
          {
        if ( conn != null )
	    	{
	    	try
	    	{
	    		if ( stmt != null ) stmt.close() ;
	    		conn.close() ;
	    	}
	      catch( SQLException e )
	      	{
	    	  throw new WctpDatabaseException
	    	  ( "SQLException caught while closing database: " + e.toString() ) ;
	      	}
	    	}
          }
        return result ;

	}
	/**
	 * Removes every stored receipt. Returns the number of rows removed.
	 */
	public int purge()
	throws WctpDatabaseException
	{
		int purged = 0 ;
		try
      {
        Class.forName( dbDriver ) ;  
      }
      catch( Exception e )
      {
      	throw new WctpDatabaseException
      	( "There was a problem loading the driver: " + dbDriver ) ;
      }
	 try
	   	  {
			conn = DriverManager.getConnection(dbURL, dbUser, dbPassword);
	   	  	// The DELETE has no WHERE clause, so executeUpdate counts every row in the table,
	   	  	// giving 0 when it is already empty.
	   	  	PreparedStatement purgeStatement = conn.prepareStatement
	   	  	( "DELETE FROM receipts_mst" ) ;
	   	  	stmt = purgeStatement ;
	   	  	purged = purgeStatement.executeUpdate() ;
	   	  }
	   	 catch( SQLException e )
	      {
	    	throw new WctpDatabaseException
	    	( "SQLException caught during purge: " + e.toString() ) ;
	      }
        finally 
          {
        if ( conn != null )
	    	{
	    	try
	    	{
	    		if ( stmt != null ) stmt.close() ;
	    		conn.close() ;
	    	}
	      catch( SQLException e )
	      	{
	    	  throw new WctpDatabaseException
	    	  ( "SQLException caught while closing database: " + e.toString() ) ;
	      	}
	    	}
          }
		return purged ;
	}
	/**
	 * Maps a status name to its stored code by exact, case-sensitive match: QUEUED 1, DELIVERED 2,
	 * READ 3. Any other text gives 4, so lower-case read also maps to 4.
	 */
	private int notificationToInt( String notification )
	{
		if ( notification.equals( "QUEUED" ) ) 
			return 1 ;
		else if ( notification.equals( "DELIVERED" ) ) 
			return 2 ;
		else if ( notification.equals( "READ" ) ) 
			return 3 ;
		else // any other type maps to 4, the value set by insertReceipt()
		return 4 ;
	}
}
