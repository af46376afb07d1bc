package com.pelredex.wctp;

/**
 * Builds WCTP client request documents as strings and sends nothing itself. Caller values are
 * escaped before they go into element text or attributes.
 */
public class WctpClientOperations extends WctpFactory {

   /**
    * Escapes the XML special characters of a value for use in element text or attribute values.
    */
   private static String escapeXml(String value) {
      // A null value stays null. StringBuffer.append then writes the four characters "null" into
      // the document.
      if (value == null) {
         return null;
      }
      // The capacity is only a starting size. Each escape grows the output, so "a&b" (3 chars)
      // becomes "a&amp;b" (7 chars).
      StringBuffer out = new StringBuffer(value.length());
      for (int i = 0; i < value.length(); i++) {
         char c = value.charAt(i);
         // Both quote characters are escaped, so the same result is valid inside a double-quoted
         // attribute and inside element text.
         switch (c) {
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
    * message to a clientID number
    */
   public String submitMessage(String timeStmp, String deviceID, String mssg, String senderID) {
      // Default: no queued or delivered notifications, and no preformatted attribute.
      return submitMessage(timeStmp, deviceID, mssg, senderID, false, false);
   }

   /**
    * submit message to a deviceID, with code for Delivered and Queued
    */
   public String submitMessage(String timeStmp, String deviceID, String mssg, String senderID, boolean receipt) {
      return submitMessage(timeStmp, deviceID, mssg, senderID, receipt, false);
   }

   /**
    * submit message to a deviceID, with optional response code for Delivered and Queued
    * supports optional preformatted parameter for message text (see DTD)
    */
   public String submitMessage(String timeStmp, String deviceID, String mssg, String senderID, boolean receipt, boolean preformatted) {
      StringBuffer buff = new StringBuffer();
      buff.append("<?xml version=\"1.0\"?> \n");
      buff.append("<!DOCTYPE wctp-Operation SYSTEM \"http://dtd.wctp.org/wctp-dtd-v1r1.dtd\"> \n");
      buff.append("<wctp-Operation wctpVersion=\"wctp-dtd-v1r1\"> \n");
      buff.append(" <wctp-SubmitClientMessage> \n");
      buff.append("  <wctp-SubmitClientHeader submitTimestamp=\"");
      buff.append(escapeXml(timeStmp));
      buff.append("\"> \n");
      buff.append("   <wctp-ClientOriginator senderID=\"");
      buff.append(escapeXml(senderID));
      buff.append("\"/> \n");
      // A receipt asks for queued and delivered notices. notifyWhenRead is false in both branches.
      if (receipt) {
         buff.append("   <wctp-ClientMessageControl \n");
         buff.append("    notifyWhenQueued=\"true\" \n");
         buff.append("    notifyWhenDelivered=\"true\" \n");
         // The element is left open here so that the preformatted attribute, if any, can be added
         // before "/>" closes it.
         buff.append("    notifyWhenRead=\"false\"");
      }
      else {
         buff.append("   <wctp-ClientMessageControl \n");
         buff.append("    notifyWhenQueued=\"false\" \n");
         buff.append("    notifyWhenDelivered=\"false\" \n");
         buff.append("    notifyWhenRead=\"false\"");
      }
      // The preformatted attribute is written only when true. Otherwise it is absent, not "false".
      if (preformatted) {
         buff.append("    preformatted=\"true\" />");
      }
      else {
         // No newline follows, so wctp-Recipient starts on the same line. This is still
         // well-formed XML.
         buff.append(" />");
      }
      buff.append("   <wctp-Recipient recipientID=\"");
      buff.append(escapeXml(deviceID));
      buff.append("\"/> \n");
      buff.append("  </wctp-SubmitClientHeader> \n");
      buff.append("  <wctp-Payload> \n");
      buff.append("   <wctp-Alphanumeric>");
      buff.append(escapeXml(mssg));
      buff.append("</wctp-Alphanumeric> \n");
      buff.append("  </wctp-Payload> \n");
      buff.append(" </wctp-SubmitClientMessage> \n");
      buff.append("</wctp-Operation>");
      return buff.toString();
   }

   /**
    * submit message to a clientID number
    */
   public String submitMCRMessage(String timeStmp, String deviceID, String mssg, String senderID, String[] choices) {
      return submitMCRMessage(timeStmp, deviceID, mssg, senderID, choices, false, false);
   }

   /**
    * submit message to a deviceID, with code for Delivered and Queued
    */
   public String submitMCRMessage(String timeStmp, String deviceID, String mssg, String senderID, String[] choices, boolean receipt) {
      return submitMCRMessage(timeStmp, deviceID, mssg, senderID, choices, receipt, false);
   }

   /**
    * submit message to a deviceID, with optional response code for Delivered and Queued
    * supports optional preformatted parameter for message text (see DTD)
    */
   public String submitMCRMessage(String timeStmp, String deviceID, String mssg, String senderID, String[] choices, boolean receipt, boolean preformatted) {
      // Same layout as submitMessage, except that allowResponse is always true and the payload is
      // an MCR block.
      StringBuffer buff = new StringBuffer();
      buff.append("<?xml version=\"1.0\"?> \n");
      buff.append("<!DOCTYPE wctp-Operation SYSTEM \"http://dtd.wctp.org/wctp-dtd-v1r1.dtd\"> \n");
      buff.append("<wctp-Operation wctpVersion=\"wctp-dtd-v1r1\"> \n");
      buff.append(" <wctp-SubmitClientMessage> \n");
      buff.append("  <wctp-SubmitClientHeader submitTimestamp=\"");
      buff.append(escapeXml(timeStmp));
      buff.append("\"> \n");
      buff.append("   <wctp-ClientOriginator senderID=\"");
      buff.append(escapeXml(senderID));
      buff.append("\"/> \n");
      if (receipt) {
         buff.append("   <wctp-ClientMessageControl \n");
         buff.append("    allowResponse=\"true\" \n");
         buff.append("    notifyWhenQueued=\"true\" \n");
         buff.append("    notifyWhenDelivered=\"true\" \n");
         buff.append("    notifyWhenRead=\"false\"");
      }
      else {
         buff.append("   <wctp-ClientMessageControl \n");
         buff.append("    allowResponse=\"true\" \n");
         buff.append("    notifyWhenQueued=\"false\" \n");
         buff.append("    notifyWhenDelivered=\"false\" \n");
         buff.append("    notifyWhenRead=\"false\"");
      }
      if (preformatted) {
         buff.append("    preformatted=\"true\" />");
      }
      else {
         buff.append(" />");
      }
      buff.append("   <wctp-Recipient recipientID=\"");
      buff.append(escapeXml(deviceID));
      buff.append("\"/> \n");
      buff.append("  </wctp-SubmitClientHeader> \n");
      buff.append("  <wctp-Payload> \n");
      buff.append("   <wctp-MCR> \n");
      buff.append("    <wctp-MessageText>");
      buff.append(escapeXml(mssg));
      buff.append("</wctp-MessageText> \n");
      // choices must be a non-null array. Null entries are skipped and order is kept. An empty
      // array gives an MCR block with only the message text.
      for (int i = 0; i < choices.length; i++) {
         if (choices[i] != null) {
            buff.append("    <wctp-Choice>");
            buff.append(escapeXml(choices[i]));
            buff.append("</wctp-Choice> \n");
         }
      }
      buff.append("   </wctp-MCR> \n");
      buff.append("  </wctp-Payload> \n");
      buff.append(" </wctp-SubmitClientMessage> \n");
      buff.append("</wctp-Operation> \n");
      return buff.toString();
   }

   /**
    * Queries the status of a previously submitted message by its tracking number.
    */
   public String clientQuery(String deviceID, String trackNo, String senderID) {
      // No timestamp is sent. trackNo is the tracking number returned for an earlier submission.
      StringBuffer buff = new StringBuffer();
      buff.append("<?xml version=\"1.0\"?> \n");
      buff.append("<!DOCTYPE wctp-Operation SYSTEM \"http://dtd.wctp.org/wctp-dtd-v1r1.dtd\"> \n");
      buff.append("<wctp-Operation wctpVersion=\"wctp-dtd-v1r1\"> \n");
      buff.append(" <wctp-ClientQuery \n");
      buff.append("  senderID=\"");
      buff.append(escapeXml(senderID));
      buff.append("\" \n");
      buff.append("  recipientID=\"");
      buff.append(escapeXml(deviceID));
      buff.append("\" \n");
      buff.append("  trackingNumber=\"");
      buff.append(escapeXml(trackNo));
      buff.append("\" \n");
      buff.append(" /> \n");
      buff.append("</wctp-Operation> \n");
      return buff.toString();
   }
   
   /**
    * Submits a message of base64 encoded binary data.
    */
   public String submitBinaryMessage(String timeStmp, String deviceID, String payload, String senderID) {
      // payload must already be base64 text. The base64 alphabet contains none of the escaped
      // characters, so escaping leaves it unchanged.
      StringBuffer buff = new StringBuffer();
      buff.append("<?xml version=\"1.0\"?> \n");
      buff.append("<!DOCTYPE wctp-Operation SYSTEM \"http://dtd.wctp.org/wctp-dtd-v1r1.dtd\"> \n");
      buff.append("<wctp-Operation wctpVersion=\"wctp-dtd-v1r1\"> \n");
      buff.append(" <wctp-SubmitClientMessage> \n");
      buff.append("  <wctp-SubmitClientHeader submitTimestamp=\"");
      buff.append(escapeXml(timeStmp));
      buff.append("\"> \n");
      buff.append("   <wctp-ClientOriginator senderID=\"");
      buff.append(escapeXml(senderID));
      buff.append("\"/> \n");
      // Responses are disallowed and no notification attributes are sent.
      buff.append("   <wctp-ClientMessageControl allowResponse=\"false\"/> \n");
      buff.append("   <wctp-Recipient recipientID=\"");
      buff.append(escapeXml(deviceID));
      buff.append("\"/> \n");
      buff.append("  </wctp-SubmitClientHeader> \n");
      buff.append("  <wctp-Payload> \n");
      buff.append("   <wctp-TransparentData \n");
      buff.append("    type=\"OPAQUE\" \n");
      buff.append("    encoding=\"base64\" \n");
      buff.append("   >");
      buff.append(escapeXml(payload));
      buff.append("</wctp-TransparentData> \n");
      buff.append("  </wctp-Payload> \n");
      buff.append(" </wctp-SubmitClientMessage> \n");
      buff.append("</wctp-Operation>");
      return buff.toString();
   }

   /**
    * Query wctp version without a list of supported DTDs.
    *
    * @param inquirer Email address of inquirer
    *
    * @return the XML string to send to the WCTP server
    */
   public String versionQuery(String inquirer) {
      return versionQuery(inquirer, false);
   }

   /**
    * Query wctp version, and optionally get a list of DTDs supported
    * by the WCTP server
    *
    * @param inquirer Email address of inquirer
    * @param listDTDs true if list of supported DTDs is to be included in response
    *
    * @return the XML string to send to the WCTP server
    */
   public String versionQuery(String inquirer, boolean listDTDs) {
      StringBuffer buff = new StringBuffer();
      buff.append("<?xml version=\"1.0\"?> \n");
      buff.append("<!DOCTYPE wctp-Operation SYSTEM \"http://dtd.wctp.org/wctp-dtd-v1r1.dtd\"> \n");
      buff.append("<wctp-Operation wctpVersion=\"wctp-dtd-v1r1\"> \n");
      buff.append(" <wctp-VersionQuery \n");
      buff.append("  inquirer=\"");
      buff.append(escapeXml(inquirer));
      buff.append("\"\n");
      buff.append("  dateTime=\"");
      // The timestamp comes from getTimestamp at build time, not from the caller, and is not
      // escaped.
      buff.append(getTimestamp());
      buff.append("\"\n");
      buff.append("  listDTDs=\"");
      // The value is written as "yes" or "no", not "true" or "false".
      if (listDTDs) {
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
