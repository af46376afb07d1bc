/*
 * Every public builder returns a complete or partial WCTP 1.0 document as one string. The full
 * builders each write the same prologue: an XML declaration, a DOCTYPE naming the WCTP 1.0 DTD,
 * and a wctp-Operation root carrying wctpVersion="1.0". The caller then embeds the returned text
 * in a request or response. The class declares no fields, so each call depends only on its
 * arguments and, for the two submit builders, on the inherited getTimestamp(). A query response
 * with several messages is built in three steps: call the header once, call the body once per
 * message, then call the footer once, and concatenate the results in that order.
 */
package com.pelredex.wctp.proxy;

import com.pelredex.wctp.WctpFactory;

/**
 * Builds WCTP 1.0 operation documents as strings. String arguments go through escapeXml before
 * insertion, so &, <, >, quotes and apostrophes in values stay text.
 */
public class WctpProxyOperationsV1R0 extends WctpFactory
{
	/*********************************************************************
	 *  Class: WctpProxyOperationsV1R0
	 *
	 *  Builds WCTP 1.0 XML operation documents
	 *  
	 *********************************************************************
	 */
	public WctpProxyOperationsV1R0()
	{
		// The WctpFactory no-argument constructor does all the setup; this class adds none.
		super();
	}

	/**
	 * Replaces the five XML special characters with entity references. For example, a<b & "c"
	 * becomes a&lt;b &amp; &quot;c&quot;. Null input returns null, and StringBuffer.append then
	 * writes the text "null".
	 */
	private static String escapeXml( String value )
	{
		// Returning early here avoids the NullPointerException that value.length() would throw two
		// lines below.
		if ( value == null )
			return null ;
		// The capacity is only a starting size; the buffer grows as entities are added, since a
		// single '&' becomes five characters.
		StringBuffer out = new StringBuffer( value.length() ) ;
		for ( int i = 0; i < value.length(); i++ )
		{
			char c = value.charAt( i ) ;
			// Each character is copied once, either as itself or as its entity, so the output
			// keeps the input order.
			switch ( c )
			{
				// Each input character is handled once, so the & inside an entity this loop
				// produced is never escaped a second time.
				case '&': out.append( "&amp;" ) ; break ;
				case '<': out.append( "&lt;" ) ; break ;
				case '>': out.append( "&gt;" ) ; break ;
				case '"': out.append( "&quot;" ) ; break ;
				case '\'': out.append( "&apos;" ) ; break ;
				// Any character other than the five above passes through unchanged, including
				// non-ASCII characters.
				default: out.append( c ) ;
			}
		}
		return out.toString() ;
	}
	
	/**
	 * Builds a SubmitClientResponse holding wctp-Failure. errorCode and errorText become
	 * attributes and messageText becomes the element content. The output is identical to
	 * failure().
	 */
	public String clientFailure(String errorCode, String errorText, String messageText)
	{
		// The parameters are overwritten with their escaped forms so that every later append uses
		// escaped text; the raw values are not used again in this method.
		errorCode = escapeXml( errorCode ) ;
		errorText = escapeXml( errorText ) ;
		messageText = escapeXml( messageText ) ;
		// Each line ends with a space and a newline, so the returned text contains that whitespace
		// between tags.
		StringBuffer body = new StringBuffer( "<?xml version=\"1.0\"?> \n" ) ;
		body.append( 
        "<!DOCTYPE wctp-Operation SYSTEM \"http://www.msg-stds.org/src-dtd/wctpv1-0.dtd\"> \n" ) ;
		body.append( "<wctp-Operation wctpVersion=\"1.0\"> \n" ) ;
		body.append( " <wctp-SubmitClientResponse> \n" ) ;
	
		// The attributes are written inside double quotes, which is why escapeXml must turn '"'
		// into &quot;; an unescaped quote would end the attribute value early.
		body.append( "  <wctp-Failure \n" ) ;
		body.append( "   errorCode=\"" ) ;
		body.append( errorCode ) ;
		body.append( "\" \n" ) ;
		body.append( "   errorText=\"" ) ;
		body.append( errorText ) ;
		body.append( "\" \n" ) ;
		body.append( "  > \n" ) ;
		// The message text is element content padded by three spaces before it and a space and
		// newline after it. A receiver that reads the text without trimming gets that padding as
		// well.
		body.append( "   " ) ;
		body.append( messageText ) ;
		body.append( " \n" ) ;
		body.append( "  </wctp-Failure> \n" ) ;
		body.append( " </wctp-SubmitClientResponse> \n" ) ;
		body.append( "</wctp-Operation>" ) ;		
		return body.toString() ;
	}

	/**
	 * Same layout as clientFailure, but uses wctp-ClientSuccess and adds a trackingNumber
	 * attribute.
	 */
	public String clientMessageResponse(String successCode, String successText, 
	String trackingNumber, String messageText)
	{
		// trackingNumber is escaped like the other arguments because it too lands inside a
		// double-quoted attribute.
		successCode = escapeXml( successCode ) ;
		successText = escapeXml( successText ) ;
		trackingNumber = escapeXml( trackingNumber ) ;
		messageText = escapeXml( messageText ) ;
		StringBuffer body = new StringBuffer( "<?xml version=\"1.0\"?> \n" ) ;
		body.append( 
        "<!DOCTYPE wctp-Operation SYSTEM \"http://www.msg-stds.org/src-dtd/wctpv1-0.dtd\"> \n" ) ;
		body.append( "<wctp-Operation wctpVersion=\"1.0\"> \n" ) ;
		body.append( " <wctp-SubmitClientResponse> \n" ) ;
	
		// Success uses the element wctp-ClientSuccess, where clientFailure uses wctp-Failure. Both
		// sit inside the same wctp-SubmitClientResponse wrapper.
		body.append( "  <wctp-ClientSuccess \n" ) ;
		body.append( "   successCode=\"" ) ;
		body.append( successCode ) ;
		body.append( "\" \n" ) ;
		body.append( "   successText=\"" ) ;
		body.append( successText ) ;
		body.append( "\" \n" ) ;
		body.append( "   trackingNumber=\"" ) ;
		body.append( trackingNumber ) ;
		body.append( "\" \n" ) ;
		body.append( "  > \n" ) ;
		body.append( "   " ) ;
		body.append( messageText ) ;
		body.append( " \n" ) ;
		body.append( "  </wctp-ClientSuccess> \n" ) ;
		body.append( " </wctp-SubmitClientResponse> \n" ) ;
		body.append( "</wctp-Operation>" ) ;		
		return body.toString() ;
	
	}

	/**
	 * Same as clientFailure, except the failure is wrapped in wctp-ClientQueryResponse.
	 */
	public String clientQueryFailure(String errorCode, String errorText, String messageText)
	{
		errorCode = escapeXml( errorCode ) ;
		errorText = escapeXml( errorText ) ;
		messageText = escapeXml( messageText ) ;
		StringBuffer body = new StringBuffer( "<?xml version=\"1.0\"?> \n" ) ;
		body.append( 
        "<!DOCTYPE wctp-Operation SYSTEM \"http://www.msg-stds.org/src-dtd/wctpv1-0.dtd\"> \n" ) ;
		body.append( "<wctp-Operation wctpVersion=\"1.0\"> \n" ) ;
		// The wrapper element is the only difference from clientFailure, so a change to the
		// failure layout belongs in both methods, and in failure() too.
		body.append( " <wctp-ClientQueryResponse> \n" ) ;
	
		body.append( "  <wctp-Failure \n" ) ;
		body.append( "   errorCode=\"" ) ;
		body.append( errorCode ) ;
		body.append( "\" \n" ) ;
		body.append( "   errorText=\"" ) ;
		body.append( errorText ) ;
		body.append( "\" \n" ) ;
		body.append( "  > \n" ) ;
		body.append( "   " ) ;
		body.append( messageText ) ;
		body.append( " \n" ) ;
		body.append( "  </wctp-Failure> \n" ) ;
		body.append( " </wctp-ClientQueryResponse> \n" ) ;
		body.append( "</wctp-Operation>" ) ;		
		return body.toString() ;
	}
	/**
	 * Returns one wctp-ClientMessage fragment with no XML declaration. It forms a document only
	 * when placed between clientQueryResponseHeader() and clientQueryResponseFooter(). Call it
	 * once per message to list several.
	 */
	public String clientQueryResponseBody( String senderID, String recipientID, String type )
	{
		// All three values end up in double-quoted attributes of self-closing elements.
		senderID = escapeXml( senderID ) ;
		recipientID = escapeXml( recipientID ) ;
		type = escapeXml( type ) ;
		// The lines of this fragment end with a bare newline and no trailing space, which matches
		// the newline that clientQueryResponseHeader() leaves after its opening tag.
		StringBuffer body = new StringBuffer
			( "  <wctp-ClientMessage>\n" ) ;
		body.append( "   <wctp-ClientStatusInfo>\n" ) ;
		body.append( "    <wctp-ClientResponseHeader>\n" ) ;
		body.append( "     <wctp-Originator senderID=\"" ) ;
		body.append( senderID ) ;
		body.append( "\" />\n" ) ;
		body.append( "     <wctp-Recipient recipientID=\"" ) ;
		body.append( recipientID  ) ;
		body.append( "\" />\n" ) ;
		body.append( "    </wctp-ClientResponseHeader>\n" ) ;
		// type is written as given. Nothing here checks it against a fixed set of notification
		// names.
		body.append( "    <wctp-Notification type=\"" ) ;
		body.append( type ) ;
		body.append( "\" />\n" ) ;
		body.append( "   </wctp-ClientStatusInfo>\n" ) ;
		body.append( "  </wctp-ClientMessage>\n" ) ;
		return body.toString() ;
	
	}
	/**
	 * Closes the two elements that clientQueryResponseHeader() leaves open.
	 */
	public String clientQueryResponseFooter()
	{
		// The closing tags appear in reverse order of the header's openings: first
		// wctp-ClientQueryResponse, then wctp-Operation.
		StringBuffer body = new StringBuffer
		( " </wctp-ClientQueryResponse>\n" ) ;
		body.append( "</wctp-Operation>" ) ;	
		return body.toString() ;
	}
	
	/**
	 * Opens wctp-Operation and wctp-ClientQueryResponse and leaves both open. Any bodies, then the
	 * footer, must follow.
	 */
	public String clientQueryResponseHeader()
	{
		StringBuffer body = new StringBuffer( "<?xml version=\"1.0\"?> \n" ) ;
		body.append( 
        "<!DOCTYPE wctp-Operation SYSTEM \"http://www.msg-stds.org/src-dtd/wctpv1-0.dtd\"> \n" ) ;
		body.append( "<wctp-Operation wctpVersion=\"1.0\"> \n" ) ;
		// This is the last line of the header. The wctp-ClientQueryResponse element and the
		// wctp-Operation root stay open, so the string is not well-formed XML on its own.
		body.append( " <wctp-ClientQueryResponse>\n" ) ;
		return body.toString() ;
	
	}
	public String failure(String errorCode, String errorText, String messageText)
	{
		errorCode = escapeXml( errorCode ) ;
		errorText = escapeXml( errorText ) ;
		messageText = escapeXml( messageText ) ;
		StringBuffer body = new StringBuffer( "<?xml version=\"1.0\"?> \n" ) ;
		body.append( 
        "<!DOCTYPE wctp-Operation SYSTEM \"http://www.msg-stds.org/src-dtd/wctpv1-0.dtd\"> \n" ) ;
		body.append( "<wctp-Operation wctpVersion=\"1.0\"> \n" ) ;
		body.append( " <wctp-SubmitClientResponse> \n" ) ;
	
		// Element names, attribute order and whitespace are the same as in clientFailure, so both
		// methods return equal strings for equal arguments.
		body.append( "  <wctp-Failure \n" ) ;
		body.append( "   errorCode=\"" ) ;
		body.append( errorCode ) ;
		body.append( "\" \n" ) ;
		body.append( "   errorText=\"" ) ;
		body.append( errorText ) ;
		body.append( "\" \n" ) ;
		body.append( "  > \n" ) ;
		body.append( "   " ) ;
		body.append( messageText ) ;
		body.append( " \n" ) ;
		body.append( "  </wctp-Failure> \n" ) ;
		body.append( " </wctp-SubmitClientResponse> \n" ) ;
		body.append( "</wctp-Operation>" ) ;		
		return body.toString() ;
	}
	
	/**
	 * Static, unlike the other builders, so it can be called without an instance.
	 */
	public static String lookupSubscriber( String messageID, String transactionID, 
	String sendResponsesToID, String senderID, String recipientID) 
	{
	// The four escaped values are written back into the parameters; the body below appends them
	// without escaping again.
	messageID = escapeXml( messageID ) ;
	transactionID = escapeXml( transactionID ) ;
	senderID = escapeXml( senderID ) ;
	recipientID = escapeXml( recipientID ) ;
	StringBuffer body = new StringBuffer( "<?xml version=\"1.0\"?> \n" ) ;
		body.append( 
        "<!DOCTYPE wctp-Operation SYSTEM \"http://www.msg-stds.org/src-dtd/wctpv1-0.dtd\"> \n") ;
		body.append( "<wctp-Operation wctpVersion=\"1.0\"> \n") ; 
		body.append( " <wctp-LookupSubscriber> \n" ) ; 
		// The originator, message control and recipient elements are each self-closing and appear
		// in that order inside wctp-LookupSubscriber.
		body.append( "  <wctp-Originator \n" ) ; 
		body.append( "   senderID=\"" ) ; 
		body.append( senderID ) ;
		body.append( "\"\n");
		body.append( "  /> \n");
		body.append( "  <wctp-LookupMessageControl \n") ;
		body.append( "   messageID=\"") ;
		body.append( messageID ) ;
		body.append( "\" \n");
		body.append( "   transactionID=\"");
		body.append( transactionID ) ;
		body.append( "\" \n" ) ;
		body.append( "  /> \n" ) ;
		body.append( "  <wctp-Recipient recipientID=\"" ) ;
		body.append( recipientID  ) ;
		body.append( "\"/> \n" ) ;
		body.append( " </wctp-LookupSubscriber> \n" ) ;
		// Unlike the other builders, this document ends with a space and a newline after the
		// closing root tag.
		body.append( "</wctp-Operation> \n" ) ;

		return body.toString() ;
	}

	public String pollForMessages(String pollerID, String securityCode, int maxMessagesInBatch ) 
	{ 
		StringBuffer body = new StringBuffer( "<?xml version=\"1.0\"?> \n" ) ;
		body.append( 
        "<!DOCTYPE wctp-Operation SYSTEM \"http://www.msg-stds.org/src-dtd/wctpv1-0.dtd\"> \n" ) ;
		body.append( "<wctp-Operation wctpVersion=\"1.0\"> \n" ) ;
		body.append( " <wctp-PollForMessages \n" ) ;
		body.append( "  pollerID=\"" ) ;
		// The string arguments are escaped at the point of append here instead of being reassigned
		// first; the result is the same.
		body.append( escapeXml( pollerID ) ) ;
		body.append( "\" \n" ) ;
		body.append( "  securityCode=\"" ) ;
		body.append( escapeXml( securityCode ) ) ;
		body.append( "\" \n" ) ;
		body.append( "  maxMessagesInBatch=\"" ) ;
		// The int is appended as decimal digits, with a minus sign if negative. None of these
		// characters need escaping. For example, 25 gives maxMessagesInBatch="25".
		body.append( maxMessagesInBatch ) ;
		body.append( "\" \n" ) ;
		// wctp-PollForMessages is self-closing, so all three values travel as attributes and the
		// element has no content.
		body.append( " /> \n " ) ;  
		body.append( "</wctp-Operation>" ) ;
		return body.toString() ;
	}
	public String submitMcrRequest(String recipientID, String messageID, 
	String transactionID, String senderID, String messageText, String[] choices)
	{
		// choices is not escaped here. Each element is escaped separately inside the loop further
		// down, as it is appended.
		recipientID = escapeXml( recipientID ) ;
		messageID = escapeXml( messageID ) ;
		transactionID = escapeXml( transactionID ) ;
		senderID = escapeXml( senderID ) ;
		messageText = escapeXml( messageText ) ;
		StringBuffer body = new StringBuffer( "<?xml version=\"1.0\"?> \n" ) ;
		body.append( 
        "<!DOCTYPE wctp-Operation SYSTEM \"http://www.msg-stds.org/src-dtd/wctpv1-0.dtd\"> \n" ) ;
		body.append( "<wctp-Operation wctpVersion=\"1.0\"> \n" ) ;
  		body.append( " <wctp-SubmitRequest> \n" ) ;
		body.append( "  <wctp-SubmitHeader \n" ) ;
		body.append( "    submitTimestamp=\"" ) ;
  		// The timestamp comes from the inherited getTimestamp() and is appended as returned, with
  		// no escapeXml call.
  		body.append( getTimestamp() ) ;
  		body.append( "\" \n" ) ;
  		body.append( "  > \n" ) ;
		body.append( "   <wctp-Originator \n" ) ;
		body.append( "     senderID=\"" ) ; 
		body.append( senderID ) ;
		body.append( "\" \n" ) ; 
		body.append( "   /> \n" ) ;
		body.append( "   <wctp-MessageControl \n" ) ;
		body.append( "     messageID=\"" ) ;
		body.append( messageID ) ;
		body.append( "\" \n" ) ;
		body.append( "     transactionID=\"") ;
		body.append( transactionID ) ;
		body.append( "\" \n" ) ;
		body.append( "   /> \n" ) ;
		body.append( "   <wctp-Recipient \n" ) ;
		body.append( "     recipientID=\"") ;
		body.append( recipientID ) ;
		body.append( "\" \n" ) ;
		body.append( "   /> \n" ) ;
		body.append( "  </wctp-SubmitHeader> \n" ) ;
	  	// The payload holds a wctp-MCR block: one wctp-MessageText followed by zero or more
	  	// wctp-Choice elements.
	  	body.append( "  <wctp-Payload> \n" ) ;
	  	body.append( "   <wctp-MCR> \n" ) ;
	    body.append( "    <wctp-MessageText>" ) ;
	    body.append( messageText ) ;
	    body.append( "</wctp-MessageText> \n" ) ;
	    
	    // choices must be non-null. Null entries are skipped, so {"Yes", null, "No"} yields two
	    // wctp-Choice elements.
	    for( int i = 0; i < choices.length; i++ ) 
	    {
	    	if ( choices[i] != null )
	    	{
	    		body.append( "    <wctp-Choice>" ) ;
	    		// Each choice is escaped as it is appended because the array elements were never
	    		// reassigned. For example, "A&B" is written as A&amp;B.
	    		body.append( escapeXml( choices[i] ) ) ;
	    		body.append( "</wctp-Choice> \n" ) ;
	    	}
	   	}
       	// The closing tags unwind the nesting in reverse order: MCR, Payload, SubmitRequest, then
       	// the root.
       	body.append( "   </wctp-MCR> \n" ) ;
    	body.append( "  </wctp-Payload> \n" ) ;
    	body.append( " </wctp-SubmitRequest> \n" ) ;
    	body.append( "</wctp-Operation>" ) ;
    	return body.toString() ;
	}
	/**
	 * payload goes into wctp-Alphanumeric. The caller's messageID is used. When sendResponsesToID
	 * is set, responses plus queued and delivered notifications are requested.
	 */
	public String submitRequest(String recipientID, String payload, 
	String senderID, String sendResponsesToID, String messageID )
	{
		recipientID = escapeXml( recipientID ) ;
		payload = escapeXml( payload ) ;
		senderID = escapeXml( senderID ) ;
		sendResponsesToID = escapeXml( sendResponsesToID ) ;
		messageID = escapeXml( messageID ) ;
		StringBuffer body = new StringBuffer( "<?xml version=\"1.0\"?> \n" ) ;
		body.append( 
        "<!DOCTYPE wctp-Operation SYSTEM \"http://www.msg-stds.org/src-dtd/wctpv1-0.dtd\"> \n" ) ;
		body.append( "<wctp-Operation wctpVersion=\"1.0\"> \n" ) ;
 		body.append( " <wctp-SubmitRequest> \n" ) ;
		body.append( "  <wctp-SubmitHeader \n" ) ;
		// submitTimestamp is filled at build time, so two calls with the same arguments can return
		// different strings.
		body.append( "    submitTimestamp=\"" ) ;
  		body.append( getTimestamp() ) ;
  		body.append( "\" \n" ) ;
  		body.append( "  > \n" ) ;
		body.append( "   <wctp-Originator \n" ) ;
		body.append( "     senderID=\"" ) ; 
		body.append( senderID ) ;
		body.append( "\" \n" ) ; 
		body.append( "   /> \n" ) ;
		body.append( "   <wctp-MessageControl \n" ) ;
		// The test runs on the escaped value, which is null only when the argument was null.
		if ( sendResponsesToID != null ){
		// In this branch the attributes are written in a fixed order: sendResponsesToID,
		// allowResponse, messageID, notifyWhenDelivered, notifyWhenQueued, notifyWhenRead. Read
		// notification is always requested as false.
		body.append( "     sendResponsesToID=\"" ) ;
		body.append( sendResponsesToID ) ;
		body.append( "\" \n" ) ;
		body.append( "     allowResponse=\"true\" \n" ) ; 
		body.append( "     messageID=\"" ) ;
		body.append( messageID ) ;
		body.append( "\" \n" ) ;
		body.append( "     notifyWhenDelivered=\"true\" \n") ;
		body.append( "     notifyWhenQueued=\"true\" \n") ;
		body.append( "     notifyWhenRead=\"false\" \n" ) ;
		}
		else
		{
		// Without sendResponsesToID only messageID is written, so none of the allowResponse or
		// notifyWhen flags appear in the control element.
		body.append( "     messageID=\"" ) ;
		body.append( messageID ) ;
		body.append( "\" \n" ) ;
		}
		body.append( "   /> \n" ) ;
		body.append( "   <wctp-Recipient \n" ) ;
		body.append( "     recipientID=\"") ;
		body.append( recipientID ) ;
		body.append( "\" \n" ) ;
		body.append( "   /> \n" ) ;
		body.append( "  </wctp-SubmitHeader> \n" ) ;
	  	body.append( "  <wctp-Payload> \n" ) ;
		// The escaped payload is element content and sits directly against the tags with no
		// padding. For example, "Hi <you>" becomes <wctp-Alphanumeric>Hi
		// &lt;you&gt;</wctp-Alphanumeric>.
		body.append( "   <wctp-Alphanumeric>" ) ;
		body.append( payload ) ;
		body.append( "</wctp-Alphanumeric> \n" ) ;
    	body.append( "  </wctp-Payload> \n" ) ;
    	body.append( " </wctp-SubmitRequest> \n" ) ;
    	body.append( "</wctp-Operation>" ) ;
    	return body.toString() ;
	}
	/**
	 * wctp-Success sits directly under wctp-Operation, while the client builders wrap their result
	 * in a response element.
	 */
	public String success( String successCode, String successText, String messageText ) 
	{
		StringBuffer body = new StringBuffer( "<?xml version=\"1.0\"?> \n" ) ;
			body.append( 
        "<!DOCTYPE wctp-Operation SYSTEM \"http://www.msg-stds.org/src-dtd/wctpv1-0.dtd\"> \n") ;
		body.append( "<wctp-Operation wctpVersion=\"1.0\"> \n" ) ;
		// There is no response wrapper here, so wctp-Success is a direct child of the root. The
		// three values are escaped inline as they are appended.
		body.append( " <wctp-Success \n" ) ;
		body.append( "  successCode=\"" ) ;
		body.append( escapeXml( successCode ) ) ;
		body.append( "\" \n" ) ;
		body.append( "   successText=\"" ) ;
		body.append( escapeXml( successText ) ) ;
		body.append( "\" \n" ) ;
		body.append( "  > \n" ) ;
	    body.append( "   " ) ;
		// The message text is padded like the failure builders: three spaces before it, then a
		// space and a newline after it.
		body.append( escapeXml( messageText ) ) ;
		body.append( " \n" ) ;
    	body.append( "  </wctp-Success> \n" ) ;
		// The document ends at the closing root tag, with no trailing newline.
		body.append( "</wctp-Operation>" ) ;
		return body.toString() ;
	}
}
