package com.pelredex.wctp.proxy;

import com.pelredex.wctp.WctpFactory;

/**
 * <B>WctpProxyOperationsV1R1.java</B><P>
 *
 * Contains the methods to construct any WCTP operations a proxy will need
 * to send out.  Methods include:<P>
 *
 *  	<B> XML Construction methods</B>
 * 	<li> Success message sender
 *  <li> Failure message sender
 *  <li> Submit request sender
 *  <li> Message response sender.<P>
 */
public class WctpProxyOperationsV1R1 extends WctpFactory 
{

 public WctpProxyOperationsV1R1()
  {
  }

    /**
     * Encodes a value for use as XML character data or attribute content.
     */
    private static String escapeXml(String value)
    {
	// A null input gives null. StringBuffer.append(String) writes that as the four characters
	// null, so every builder below emits the word null for a null argument rather than leaving the
	// value empty.
	if (value == null)
	    return null;
	StringBuffer out = new StringBuffer(value.length());
	for (int i = 0; i < value.length(); i++)
	    {
		char c = value.charAt(i);
		switch (c)
		    {
		    case '&': out.append("&amp;"); break;
		    case '<': out.append("&lt;"); break;
		    case '>': out.append("&gt;"); break;
		    case '"': out.append("&quot;"); break;
		    case '\'': out.append("&apos;"); break;
		    default: out.append(c);
		    }
	    }
	return out.toString();
    }

    /**
     * Creates a wctp-ClientMessage element for included in
     * a wctp-ClientQueryResponse.  Useful for determining the status
     * of a particular client message
     *
     *	  @param senderID	The actual sender of the original message
     *	  @param recipientID	The actual recipient of the original message
     *	  @param type	Queued, in progress, undelivered?
     */
    public String clientQueryResponseBody(String senderID, String recipientID, 
					String type)
    {
	StringBuffer body = new StringBuffer("  <wctp-ClientMessage>\n");
	body.append("   <wctp-ClientStatusInfo>\n");
	body.append("    <wctp-ClientResponseHeader>\n");
	body.append("     <wctp-Originator senderID=\"");
	body.append(escapeXml(senderID));
	body.append("\" />\n");
	body.append("     <wctp-Recipient recipientID=\"");
	body.append(escapeXml(recipientID));
	body.append("\" />\n");
	body.append("    </wctp-ClientResponseHeader>\n");
	body.append("    <wctp-Notification type=\"");
	body.append(escapeXml(type));
	body.append("\" />\n");
	body.append("   </wctp-ClientStatusInfo>\n");
	body.append("  </wctp-ClientMessage>\n");
	
	return body.toString();
    }

    /**
     * Creates a wctp-ClientQueryResponse footer to finish off a
     * wctp-ClientQueryResponse.  Useful for determining the status
     * of a particular client message
     */
    public String clientQueryResponseFooter()
    {
        StringBuffer body = new StringBuffer(" </wctp-ClientQueryResponse>\n");
	body.append("</wctp-Operation>");
 	return body.toString();
     }

    
    /**
    * Creates an WCTP wctp-Failure packet
    *
    * @return String	String representation of the packet
    *	  @param errorCode	An error code
    *	  @param errorText	A text output for error
    *	  @param messageText   Explains the failure
    *	  @param token	Token to prove authorization
    */
    public String clientFailure(String errorCode, String errorText, 
		      String messageText, String token)
    {
      StringBuffer body = new StringBuffer("<?xml version=\"1.0\"?> \n");
      body.append("<!DOCTYPE wctp-Operation SYSTEM");
      body.append(" \"http://dtd.wctp.org/wctp-dtd-v1r1.dtd\"> \n");
      body.append("<wctp-Operation wctpVersion=\"wctp-dtd-v1r1\" wctpToken=");
      body.append("\"");
      body.append(escapeXml(token));
      body.append("\"> \n");
      body.append(" <wctp-SubmitClientResponse> \n");
      body.append("  <wctp-Failure ");
      body.append("\n   errorCode=\"");
      body.append(escapeXml(errorCode));
      body.append("\" \n");
      body.append("   errorText=\""); 
      body.append(escapeXml(errorText));
      body.append("\" \n  > \n");
      // The message text sits between three leading spaces and a trailing space plus newline. A
      // reader of the element text gets that whitespace too and must trim to recover the bare
      // text.
      body.append("   ");
      body.append(escapeXml(messageText));
      body.append(" \n  </wctp-Failure> \n");
      body.append(" </wctp-SubmitClientResponse> \n");
      body.append("</wctp-Operation>");

     
      return body.toString();
  }


    /**
     * Creates a wctp-ClientSuccess packet used to respond to client calls.
     * Returns success message response to the client
     *
     *	  @param successCode	WCTP success code
     *	  @param successText	The success string
     *	  @param trackingNumber	Message tracking id
     *	  @param messageText   Message text to return
     *	  @param token	Token to prove authorization
     */
 
    public String clientMessageResponse(String successCode, String successText,
		       String trackingNumber, String messageText, 
		       String token)
    {
      StringBuffer body = new StringBuffer("<?xml version=\"1.0\"?> \n");
      body.append("<!DOCTYPE wctp-Operation SYSTEM");
      body.append(" \"http://dtd.wctp.org/wctp-dtd-v1r1.dtd\"> \n");
      body.append("<wctp-Operation wctpVersion=\"wctp-dtd-v1r1\" wctpToken=");
      body.append("\"");
      body.append(escapeXml(token));
      body.append("\"> \n");
      body.append(" <wctp-SubmitClientResponse> \n");
      body.append("  <wctp-ClientSuccess ");
      body.append("\n   successCode=\"");
      body.append(escapeXml(successCode));
      body.append("\" \n");
      body.append("   successText=\""); 
      body.append(escapeXml(successText));
      body.append("\" \n");
      body.append("   trackingNumber=\""); 
      body.append(escapeXml(trackingNumber));
      body.append("\" \n  > \n");
      body.append("   ");
      body.append(escapeXml(messageText));
      body.append(" \n  </wctp-ClientSuccess> \n");
      body.append(" </wctp-SubmitClientResponse> \n");
      body.append("</wctp-Operation>");
	
      return body.toString();
    }

    /**
     * Creates an WCTP wctp-Failure packet inside a wctp-ClientQueryResponse
     * @return String	String representation of the packet
     *	  @param errorCode	An error code
     *	  @param errorText	A text output for error
     *	  @param messageText   Explains the failure
     *	  @param token	Token to prove authorization
     */
    public String clientQueryFailure(String errorCode, String errorText, 
		     String messageText, String token)
    {
        StringBuffer body = new StringBuffer("<?xml version=\"1.0\"?> \n");
	body.append("<!DOCTYPE wctp-Operation SYSTEM");
	body.append(" \"http://dtd.wctp.org/wctp-dtd-v1r1.dtd\"> \n");
	body.append("<wctp-Operation wctpVersion=\"wctp-dtd-v1r1\" wctpToken=");
	body.append("\"");
	body.append(escapeXml(token));
	body.append("\"> \n");
	body.append(" <wctp-ClientQueryResponse> \n");
	body.append("  <wctp-Failure ");
	body.append("\n   errorCode=\"");
	body.append(escapeXml(errorCode));
	body.append("\" \n");
	body.append("   errorText=\""); 
	body.append(escapeXml(errorText));
	body.append("\" \n  > \n");
	body.append("   ");
	body.append(escapeXml(messageText));
	body.append(" \n  </wctp-Failure> \n");
	body.append(" </wctp-ClientQueryResponse> \n");
	body.append("</wctp-Operation>");

	
	return body.toString();
    }

    /**
     * Creates a wctp-ClientQueryResponse to send header to the client
     * Header portion sent to the client
     *
     *	  @param token	Token to prove authorization
     */
    public String clientQueryResponseHeader(String token)
    {
      StringBuffer body = new StringBuffer("<?xml version=\"1.0\"?> \n");
      body.append("<!DOCTYPE wctp-Operation SYSTEM");
      body.append(" \"http://dtd.wctp.org/wctp-dtd-v1r1.dtd\"> \n");
      body.append("<wctp-Operation wctpVersion=\"wctp-dtd-v1r1\" wctpToken=");
      body.append("\"");
      body.append(escapeXml(token));
      body.append("\"> \n");
      body.append(" <wctp-ClientQueryResponse>\n");
        	
        return body.toString();
    }

  /**
   * Creates an WCTP wctp-Failure packet
   * @param errorCode	An error code
   * @param errorText	A text output for error
   * @param messageText   Explains the failure
   * @param token	Token to prove authorization
   * @return String	String representation of the packet
   */
    public String failure(String errorCode, String errorText, 
		      String messageText, String token)
    {
      StringBuffer body = new StringBuffer("<?xml version=\"1.0\"?> \n");
      body.append("<!DOCTYPE wctp-Operation SYSTEM");
      body.append(" \"http://dtd.wctp.org/wctp-dtd-v1r1.dtd\"> \n");
      body.append("<wctp-Operation wctpVersion=\"wctp-dtd-v1r1\" wctpToken=");
      body.append("\"");
      body.append(escapeXml(token));
      body.append("\"> \n");
      body.append(" <wctp-SubmitClientResponse> \n");
      body.append("  <wctp-Failure ");
      body.append("\n   errorCode=\"");
      body.append(escapeXml(errorCode));
      body.append("\" \n");
      body.append("   errorText=\""); 
      body.append(escapeXml(errorText));
      body.append("\" \n  > \n");
      body.append("   ");
      body.append(escapeXml(messageText));
      body.append(" \n  </wctp-Failure> \n");
      body.append(" </wctp-SubmitClientResponse> \n");
      body.append("</wctp-Operation>");
	
	return body.toString();
    }

  /**
   * Creates an WCTP LookupSubscriber packet
   * @param messageID	Message identifier
   * @param transactionID	Transaction identifier
   * @param sendResponsesToID   Who to send the response to (not used)
   * @param senderID	Sender ID
   * @param recipientID	Recipient ID
   * @param token	Token to prove authorization
   * @return String	String representation of the packet
   */
    public static String lookupSubscriber(String messageID, 
		      String transactionID, 
		      String sendResponsesToID, 
		      String senderID, 
		      String recipientID, 
		      String token)
    
    {
	StringBuffer body = new StringBuffer("<?xml version=\"1.0\"?> \n");
	body.append("<!DOCTYPE wctp-Operation SYSTEM");
	body.append(" \"http://dtd.wctp.org/wctp-dtd-v1r1.dtd\"> \n");
	body.append("<wctp-Operation wctpVersion=\"wctp-dtd-v1r1\"");
	body.append(" wctpToken=\"");
	body.append(escapeXml(token));
	body.append("\"> \n");
	body.append(" <wctp-LookupSubscriber> \n");
	body.append("  <wctp-Originator \n");
	body.append("   senderID=\"");
	body.append(escapeXml(senderID));
	body.append("\"\n");
	body.append("  /> \n");
	body.append("  <wctp-LookupMessageControl \n");
	body.append("   messageID=\"");
	body.append(escapeXml(messageID));
	body.append("\" \n");
	body.append("   transactionID=\"");
	body.append(escapeXml(transactionID));
	body.append("\" \n");
	body.append("  /> \n");
	body.append("  <wctp-Recipient recipientID=\"");
	body.append(escapeXml(recipientID));
	body.append("\"/> \n");
	body.append(" </wctp-LookupSubscriber> \n");
	body.append("</wctp-Operation> \n");
	return body.toString();
    }

    /**
     * Creates an WCTP wctp-PollForMessages
     * This will grab all messages from the poller
     *
     * @param pollerID	PollerID of the Poller
     * @param securityCode A security code for polling
     * @param maxMessagesInBatch Max number of messages to poll
     * @param token	Token to prove authorization
     * @return String	String representation of the packet
     */
    public String pollForMessages (String pollerID, String securityCode, 
			       int maxMessagesInBatch, String token)
    {
	StringBuffer body = new StringBuffer("<?xml version=\"1.0\"?> \n");
        body.append("<!DOCTYPE wctp-Operation SYSTEM");
	body.append(" \"http://dtd.wctp.org/wctp-dtd-v1r1.dtd\"> \n");
        body.append("<wctp-Operation wctpVersion=\"wctp-dtd-v1r1\"");
	body.append(" wctpToken=\"");
	body.append(escapeXml(token));
	body.append("\"> \n");
        body.append(" <wctp-PollForMessages \n");
        body.append("  pollerID=\"");
	body.append(escapeXml(pollerID));
	body.append("\" \n");
        body.append("  securityCode=\"");
	body.append(escapeXml(securityCode));
	body.append("\" \n");
        body.append("  maxMessagesInBatch=\"");
        // The int is written as plain decimal digits, with a leading minus sign if negative, so it
        // needs no escaping.
        body.append(maxMessagesInBatch);
	body.append("\" \n");
        body.append(" /> \n ");
	body.append("</wctp-Operation>");


	return body.toString();
    }

    /**
     * Creates an WCTP wctp-SubmitRequest MCR packet
     *
     * @param recipientID	Recipient ID
     * @param messageID	Message identifier
     * @param transactionID     Transaction identifier
     * @param senderID          Sender ID
     * @param messageText	The text message
     * @param choices		A String array with possible replies
     * @param token	        Authorization
     * @return String	String representation of the packet
     */
    public String submitMcrRequest(String recipientID, 
		       String messageID, 
		       String transactionID, 
		       String senderID, 
		       String messageText, 
		       String[] choices, 
		       String token)
    {
      StringBuffer body = new StringBuffer("<?xml version=\"1.0\"?> \n");
      body.append("<!DOCTYPE wctp-Operation SYSTEM");
      body.append(" \"http://dtd.wctp.org/wctp-dtd-v1r1.dtd\"> \n");
      body.append("<wctp-Operation wctpVersion=\"wctp-dtd-v1r1\"");
      body.append(" wctpToken");
      body.append("=");
      body.append("\"");
      body.append(escapeXml(token));
      body.append("\"> \n");
      body.append(" <wctp-SubmitRequest> \n");
      body.append("  <wctp-SubmitHeader \n");
      body.append("    submitTimestamp=\"");
      // The submit timestamp comes from the inherited getTimestamp and is written without
      // escaping.
      body.append(getTimestamp());
      body.append("\" \n");
      body.append("  > \n");
      body.append("   <wctp-Originator \n");
      body.append("     senderID=\"");
      body.append(escapeXml(senderID));
      body.append("\" \n");
      body.append("   /> \n");
      body.append("   <wctp-MessageControl \n");
      body.append("     messageID=\"");
      body.append(escapeXml(messageID));
      body.append("\" \n");
      body.append("     transactionID=\"");
      body.append(escapeXml(transactionID));
      body.append("\" \n");
      body.append("   /> \n");
      body.append("   <wctp-Recipient \n");
      body.append("     recipientID=\"");
      body.append(escapeXml(recipientID));
      body.append("\" \n");
      body.append("   /> \n");
      body.append("  </wctp-SubmitHeader> \n");
      body.append("  <wctp-Payload> \n");
      body.append("   <wctp-MCR> \n");
      body.append("    <wctp-MessageText>");
      body.append(escapeXml(messageText));
      body.append("</wctp-MessageText> \n");

      // A null choices array throws NullPointerException at choices.length. Null entries are
      // skipped, and the remaining choices keep their array order. An empty array yields an MCR
      // payload holding only the message text.
      for (int i =0; i < choices.length; i++) 
	{
	  if (choices[i] != null)
	    {
	      body.append("    <wctp-Choice>");
	      body.append(escapeXml(choices[i]));
	      body.append("</wctp-Choice> \n");
	    }
	}
      
      body.append("   </wctp-MCR> \n");
      body.append("  </wctp-Payload> \n");
      body.append(" </wctp-SubmitRequest> \n");
      body.append("</wctp-Operation>");
	
	
	return body.toString();
    }
    
    /**
    * Creates an WCTP wctp-SubmitRequest packet
    *
    * @param recipientID	Recipient ID
    * @param payload	String to send to reciever
    * @param senderID	SenderID to send as
    * @param sendResponsesToID	Who to send responses to
    * @param messageID	Message identifier
    * @param token	 	Not used
    * @return String	String representation of the packet
    */

    public String submitRequest(String recipientID, String payload, 
				      String senderID, 
				      String sendResponsesToID, 
				      String messageID, 
				      String token)
     
    {
      StringBuffer body = new StringBuffer("<?xml version=\"1.0\"?> \n");
      body.append("<!DOCTYPE wctp-Operation SYSTEM");
      body.append(" \"http://dtd.wctp.org/wctp-dtd-v1r1.dtd\"> \n");
      // This root carries wctpVersion "1.1" and no wctpToken attribute. Its layout differs from
      // the other builders, which write "wctp-dtd-v1r1" plus the token.
      body.append("<wctp-Operation wctpVersion=\"1.1\"> \n"); 
      body.append(" <wctp-SubmitRequest> \n");
      body.append("  <wctp-SubmitHeader \n");
      body.append("    submitTimestamp=\"");
      body.append(this.getTimestamp());
      body.append("\" \n");
      body.append("  > \n");
      body.append("   <wctp-Originator \n");
      body.append("     senderID=\"");
      body.append(escapeXml(senderID));
      body.append("\" \n");
      body.append("   /> \n");
      body.append("   <wctp-MessageControl \n");
      // sendResponsesToID is the one optional attribute in this class. It is left out entirely
      // when null, rather than written as the text null.
      if(sendResponsesToID != null)
	{
	  body.append("     sendResponsesToID=\"");
	  body.append(escapeXml(sendResponsesToID));
	  body.append("\" \n");
	}
      // The delivery and response flags are fixed here and do not depend on any argument.
      body.append("     allowResponse=\"true\" \n");
      body.append("     messageID=\"");
      body.append(escapeXml(messageID));
      body.append("\" \n");
      body.append("     notifyWhenDelivered=\"true\" \n");
      body.append("     notifyWhenQueued=\"true\" \n");
      body.append("     notifyWhenRead=\"false\" \n");
      body.append("   /> \n");
      body.append("   <wctp-Recipient \n");
      body.append("     recipientID=\"");
      body.append(escapeXml(recipientID));
      body.append("\" \n");
      body.append("   /> \n"); 
      body.append("  </wctp-SubmitHeader> \n");
      body.append("  <wctp-Payload> \n");
      body.append("   <wctp-Alphanumeric>");
      body.append(escapeXml(payload));
      body.append("</wctp-Alphanumeric> \n");
      body.append("  </wctp-Payload> \n");
      body.append(" </wctp-SubmitRequest> \n");
      body.append("</wctp-Operation>");
      
	return body.toString();
    }


    /**
     * Creates an WCTP wctp-Success packet
     *
     * @param successCode WCTP success
     * @param successText The success string
     * @param messageText Message payload
     * @param token Token to prove authorization
     * @return String	String representation of the packet
     */
    public String success(String successCode, String successText, 
		      String messageText, String token)
    {
        StringBuffer body = new StringBuffer("<?xml version=\"1.0\"?> \n");
	body.append("<!DOCTYPE wctp-Operation SYSTEM");
	body.append(" \"http://dtd.wctp.org/wctp-dtd-v1r1.dtd\"> \n");
	body.append("<wctp-Operation wctpVersion=\"wctp-dtd-v1r1\" wctpToken=");
	body.append("\"");
	body.append(escapeXml(token));
	body.append("\"> \n");
	body.append(" <wctp-Success \n");
	body.append("  successCode=\"");
	body.append(escapeXml(successCode));
	body.append("\" \n");
	body.append("   successText=\""); 
	body.append(escapeXml(successText));
	body.append("\" \n");
	body.append("  > \n");
	body.append("   ");
	body.append(escapeXml(messageText));
	body.append(" \n  </wctp-Success> \n");
	body.append("</wctp-Operation>");

			
	return body.toString();
    }


    /**
     * Creates a string of a wctp-VersionQuery packet
     * Used by proxy servers or agent that want to get version information
     * from someone.
     *
     *  @param inquirer  The name of the proxy/agent that is inquiring
     */
    public String versionQuery(String inquirer)
    {         
	StringBuffer buff = new StringBuffer("<?xml version=\"1.0\"?> \n");
	buff.append("<!DOCTYPE wctp-Operation SYSTEM");
	buff.append(" \"http://dtd.wctp.org/wctp-dtd-v1r1.dtd\"> \n");
	buff.append("<wctp-Operation wctpVersion=\"wctp-dtd-v1r1\" > \n");
	buff.append(" <wctp-VersionQuery \n");
	buff.append("  inquirer=\"");
	buff.append(escapeXml(inquirer));
	buff.append("\"\n");
	buff.append("  dateTime=\"");
	buff.append(this.getTimestamp());
	buff.append("\"\n");
	buff.append(" />\n");
	buff.append("</wctp-Operation>");


	return buff.toString();
    }

    
    /**
     * Creates a string of a wctp-VersionResponse packet.
     * Used by proxy servers or agent that want to get version information
     * from someone.
     *
     *  @param inquirer  The name of the proxy/agent that is receiving
     *  @param token     Token provided for authentication
     */
    public String versionResponse(String inquirer, String token)
    {
	StringBuffer buff = new StringBuffer("<?xml version=\"1.0\"?> \n");
	buff.append("<!DOCTYPE wctp-Operation SYSTEM");
	buff.append(" \"http://dtd.wctp.org/wctp-dtd-v1r1.dtd\"> \n");
	buff.append("<wctp-Operation wctpVersion=\"wctp-dtd-v1r1\" wctpToken=");
	buff.append("\"");
	buff.append(escapeXml(token));
	buff.append("\"> \n");
	buff.append(" <wctp-VersionResponse \n");
	buff.append("  inquirer=\"");
	buff.append(escapeXml(inquirer));
	buff.append("\"\n");
	buff.append(" >\n");
	buff.append("  <wctp-DTDSupport \n");
	buff.append("   dtdName=\"WCTP-DTD-v1r0\" \n");
	buff.append("   supportType=\"Deprecated\" \n");
	buff.append("   exceptions=\"yes\" \n");
	buff.append("   replacement=\"WCTP-DTD-v1r1\" \n");
	buff.append("  /> \n");
	buff.append("  <wctp-DTDSupport \n");
	buff.append("   dtdName=\"WCTP-DTD-v1r1\" \n");
	buff.append("   supportType=\"Supported\" \n");
	buff.append("   exceptions=\"yes\" \n");
	buff.append("  /> \n");
	buff.append(" </wctp-VersionResponse> \n");
	buff.append("</wctp-Operation>");

	return buff.toString();
    }
}
