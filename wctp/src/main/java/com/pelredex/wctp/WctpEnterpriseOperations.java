package com.pelredex.wctp;

/**
 * WctpOperations to be sent to an Enterprise gateway.
 */
public class WctpEnterpriseOperations extends WctpFactory {

	/**
	 * Escapes the XML special characters of a value for use in element text or attribute values.
	 */
	private static String escapeXml(String value) {
		// Same escaping as WctpClientOperations. A null value stays null and is written as "null".
		if ( value == null ) {
			return null;
		}
		StringBuffer out = new StringBuffer(value.length());
		for ( int i = 0; i < value.length(); i++ ) {
			char c = value.charAt(i);
			switch ( c ) {
				case '&':
					out.append("&amp;");
					break;
				case '<':
					out.append("&lt;");
					break;
				case '>':
					out.append("&gt;");
					break;
				case '"':
					out.append("&quot;");
					break;
				case '\'':
					out.append("&apos;");
					break;
				default:
					out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Responds to a previous WCTP request with a failure ack.
	 * @param errorCode The WCTP failure code.
	 * @param errorText The WCTP failure text. *Internal error
	 * @param messageText Other richer text. *Could not load motd
	 * @return An XML string that can be used in a WCTP response
	 */
	public String failure(String errorCode, String errorText, String messageText) {
		// Codes are strings and are written as given after escaping. messageText is surrounded by
		// spaces and a newline inside wctp-Failure, so a receiver sees that whitespace around it.
		StringBuffer body = new StringBuffer();
		body.append("<?xml version=\"1.0\"?> \n");
		body.append("<!DOCTYPE wctp-Operation SYSTEM \"http://dtd.wctp.org/wctp-dtd-v1r1.dtd\"> \n");
		body.append("<wctp-Operation wctpVersion=\"wctp-dtd-v1r1\"");	
		body.append(" > \n");	
		body.append(" <wctp-SubmitClientResponse> \n");
		body.append("  <wctp-Failure \n");	
		body.append("   errorCode=\"");
		body.append(escapeXml(errorCode));
		body.append("\" \n");
		body.append("   errorText=\"");
		body.append(escapeXml(errorText));
		body.append("\" \n");
		body.append("  > \n");
		body.append("   ");
		body.append(escapeXml(messageText));
		body.append(" \n");
		body.append("  </wctp-Failure> \n");
		body.append(" </wctp-SubmitClientResponse> \n");
		body.append("</wctp-Operation>");
		return body.toString();	
	}

	/**
	 * Polls the WCTP server for pending messages.
	 * @param pollerID The ID of the poller.
	 * @param securityCode The security code of the poller.
	 * @param maxMessagesInBatch The maximum number of messages to return in one batch.
	 * @return An XML string to request pending messages from the WCTP server.
	 */
	public String pollForMessages(String pollerID, String securityCode, int maxMessagesInBatch) {
		// maxMessagesInBatch is written as a decimal with no range check, so zero or negative
		// values are sent as is.
		StringBuffer body = new StringBuffer();
		body.append("<?xml version=\"1.0\"?> \n");
		body.append("<!DOCTYPE wctp-Operation SYSTEM \"http://dtd.wctp.org/wctp-dtd-v1r1.dtd\"> \n");
		body.append("<wctp-Operation wctpVersion=\"wctp-dtd-v1r1\"");	
		body.append(" > \n");
		body.append(" <wctp-PollForMessages \n");
		body.append("  pollerID=\"");
		body.append(escapeXml(pollerID));
		body.append("\" \n");
		body.append("  securityCode=\"");
		body.append(escapeXml(securityCode));
		body.append("\" \n");
		body.append("  maxMessagesInBatch=\"");
		body.append(maxMessagesInBatch);
		body.append("\" \n");
		body.append(" /> \n ");
		body.append("</wctp-Operation>");
		return body.toString();
	}

	/**
	 * Message for MCR capable devices.
	 * @param recipientID The ID of the subscriber to receive the pager.
	 * @param senderID The ID of the sender.  *PostMaster
	 * @param messageText The text of the message to send.
	 * @param choices Response choices.
	 * @param messageID The Message ID to return to the client when success.
	 * @return An XML string to send the information to the WCTP server.
	 */
	public String submitMcrRequest(String recipientID, String messageID, String senderID, String messageText, String[] choices) {
		// Without sendResponsesToID, no delivery notification or response routing is requested.
		return submitMcrRequest(recipientID, messageID, senderID, messageText, choices, null);
	}
	
	/**
	 * Message for MCR capable devices.
	 * @param recipientID The ID of the subscriber to receive the pager.
	 * @param senderID The ID of the sender.  *PostMaster
	 * @param messageText The text of the message to send.
	 * @param choices Response choices.
	 * @param messageID The Message ID to return to the client when success.
	 * @param sendResponsesToID An address to route mcr responses to. *postmaster@mail.example
	 * @return An XML string to send the information to the WCTP server.
	 */
	public String submitMcrRequest(String recipientID, String messageID, String senderID, String messageText, String[] choices, String sendResponsesToID) {
		StringBuffer body = new StringBuffer();
		body.append("<?xml version=\"1.0\"?> \n");
		body.append("<!DOCTYPE wctp-Operation SYSTEM \"http://dtd.wctp.org/wctp-dtd-v1r1.dtd\"> \n");
		body.append("<wctp-Operation wctpVersion=\"wctp-dtd-v1r1\"");	
		body.append(" > \n");
		body.append(" <wctp-SubmitRequest> \n");
		body.append("  <wctp-SubmitHeader \n");
		body.append("    submitTimestamp=\"");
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
		// notifyWhenDelivered is sent only together with sendResponsesToID.
		if ( sendResponsesToID != null ) {
			body.append("     notifyWhenDelivered=\"true\" \n");
			body.append("     sendResponsesToID=\"");
			body.append(escapeXml(sendResponsesToID));
			body.append("\" \n");
		}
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
		// choices must be a non-null array. Null entries are skipped and order is kept.
		for ( int i = 0; i < choices.length; i++) {
			if ( choices[i] != null ) {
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
	 * Message for text only devices.
	 * @param recipientID The ID of the subscriber to receive the pager.
	 * @param senderID The ID of the sender.  *PostMaster
	 * @param payload The text of the message to send.
	 * @param sendResponsesToID The wctpID to respond to. *Null for no response
	 * @param messageID The Message ID to return to the client when success.
	 * @return An XML string to send the information to the WCTP server.
	 */
	public String submitRequest(String recipientID, String payload, String senderID, String sendResponsesToID, String messageID) {
		StringBuffer body = new StringBuffer();
		body.append("<?xml version=\"1.0\"?> \n");
		body.append("<!DOCTYPE wctp-Operation SYSTEM \"http://dtd.wctp.org/wctp-dtd-v1r1.dtd\"> \n");
		body.append("<wctp-Operation wctpVersion=\"wctp-dtd-v1r1\"> \n");
		body.append(" <wctp-SubmitRequest> \n");
		body.append("  <wctp-SubmitHeader \n");
		body.append("    submitTimestamp=\"");
		body.append(getTimestamp());
		body.append("\" \n");
		body.append("  > \n");
		body.append("   <wctp-Originator \n");
		body.append("     senderID=\"");
		body.append(escapeXml(senderID));
		body.append("\" \n");
		body.append("   /> \n");
		body.append("   <wctp-MessageControl \n");
		// sendResponsesToID is optional, but allowResponse is always true.
		if ( sendResponsesToID != null ) {
			body.append("     sendResponsesToID=\"");    
			body.append(escapeXml(sendResponsesToID));
			body.append("\" \n");
		}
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
	 * Responds to a previous WCTP request with a success ack.
	 * @param successCode The code to send back to the server to acknowledge success.
	 * @param successText The text that may be displayed to users by the WCTP server. *No error.
	 * @param messageText Used to convey other information to clients.
	 * @return An XML string that can be used in a WCTP response
	 */
	public String success(String successCode, String successText, String messageText) {
		// Unlike failure, wctp-Success sits directly under wctp-Operation with no
		// wctp-SubmitClientResponse wrapper.
		StringBuffer body = new StringBuffer();
		body.append("<?xml version=\"1.0\"?> \n");
		body.append("<!DOCTYPE wctp-Operation SYSTEM \"http://dtd.wctp.org/wctp-dtd-v1r1.dtd\"> \n");
		body.append("<wctp-Operation wctpVersion=\"wctp-dtd-v1r1\"");	
		body.append(" > \n");	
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
		body.append(" \n"); 
		body.append("  </wctp-Success> \n");
		body.append("</wctp-Operation>");
		return body.toString();	
	}

	/**
	 * Query wctp version without a list of supported DTDs.
	 *
	 * @param inquirer Email address of inquirer
	 *
	 * @return the XML string to send to the WCTP server.
	 */
	public String versionQuery(String inquirer) {
		return versionQuery(inquirer, false);
	}

	/**
	 * Query wctp version, and optionally get a list of DTDs supported
	 * by this WCTP server.
	 *
	 * @param inquirer Email address of inquirer
	 * @param listDTDs true if list of supported DTDs is to be included in response
	 *
	 * @return the XML string to send to the WCTP server.
	 */
	public String versionQuery(String inquirer, boolean listDTDs) {
		// The date and time come from getTimestamp at build time. listDTDs is written as "yes" or
		// "no".
		StringBuffer buff = new StringBuffer();
		buff.append("<?xml version=\"1.0\"?> \n");
		buff.append("<!DOCTYPE wctp-Operation SYSTEM \"http://dtd.wctp.org/wctp-dtd-v1r1.dtd\"> \n");
		buff.append("<wctp-Operation wctpVersion=\"wctp-dtd-v1r1\"> \n");
		buff.append(" <wctp-VersionQuery \n");
		buff.append("  inquirer=\"");
		buff.append(escapeXml(inquirer));
		buff.append("\"\n");
		buff.append("  dateTime=\"");
		buff.append(getTimestamp());
		buff.append("\"\n");
		buff.append("  listDTDs=\"");
		if ( listDTDs ) {
			buff.append("yes");
		}
		else {
			buff.append("no");
		}
		buff.append("\"\n");
		buff.append(" />\n");
		buff.append("</wctp-Operation>");
		return buff.toString();
	}

}
