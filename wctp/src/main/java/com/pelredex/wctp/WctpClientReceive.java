/*
 * Reads WCTP server replies by plain string search, with no XML parser. Each method finds a fixed
 * attribute or tag marker, takes the text after the opening quote or tag up to the next closing
 * quote or tag, and turns index errors into false, null or -1. findCode turns a numeric status,
 * such as one returned by getResponseCode, into a readable description. No method keeps state, so
 * they can be called in any order on the same response string.
 */
package com.pelredex.wctp;

public class WctpClientReceive extends WctpFactory {
   
   /**
    * Checks whether the last status type in the response is DELIVERED.
    */
   public boolean checkIfDelivered(String response) {
      String type = null;
      try {
         // The last "type=" wins, so a reply listing several statuses is judged by its final one.
         // For type="DELIVERED" at i=0, the value runs from 6 to the quote at 15, giving
         // "DELIVERED".
         int i = response.lastIndexOf("type=");
         int j = response.indexOf("\"", i + 7);
         // j is computed before this test, so when i is -1 the quote search just starts at 6 and
         // its result is never used.
         if (i != -1) {
            type = response.substring(i + 6, j);
            if (type.equals("DELIVERED")) {
               return true;
            }
            else {
               return false;
            }
         }
         else {
            return false;
         }
      }
      catch (StringIndexOutOfBoundsException e) {
         // No closing quote leaves j at -1, and substring then throws, so this gives false; a null
         // response throws NullPointerException, which is not caught here.
         return false;
      }
   }

   /**
    * Checks whether the first status type in the response is QUEUED.
    */
   public boolean checkIfQueued(String response) {
      String type = null;
      try {
         // Unlike checkIfDelivered this takes the first "type=", so only the earliest status
         // decides QUEUED.
         int i = response.indexOf("type=");
         int j = response.indexOf("\"", i + 7);
         if (i != -1) {
            type = response.substring(i + 6, j);
            if (type.equals("QUEUED")) {
               return true;
            }
            else {
               return false;
            }
         }
         else {
            return false;
         }
      }
      catch (StringIndexOutOfBoundsException e) {
         // This prints to standard output as well as returning false when the closing quote is
         // missing.
         System.out.println("No tracking code received?");
         return false;
      }
   }

   /**
    * Finds a description for wctp codes
    *
    * @param wctpCode the WCTP status code
    * @return        description of the code
    */
   public String findCode(int wctpCode) {
      // Some texts repeat under two codes (211 and 411, for example), so a description alone does
      // not identify its code.
      switch (wctpCode) {
         case 200:
            return "Acknowledged";
         case 210:
            return "Deprecated Version";
         case 211:
            return "Message Exceeds Allowable Length";
         case 212:
            return "Devliery ACK Not Supported by Device";
         case 213:
            return "Read ACK Not Supported by Device";
         case 215:
            return "Multiple Choice Responses Not Supported by Device";
         case 216:
            return "Multiple Choice Responses Exceeds Allowable Length";
         case 217:
            return "Max Multiple Choice Responses Exceeded";
         case 218:
            return "Delivery ACK Not Supported";
         case 219:
            return "Read ACK Not Supported";
         case 220:
            return "Multiple Choice Responses Not Supported";
         case 300:
            return "Operation Not Supported";
         case 301:
            return "Input Can Not be Parsed";
         case 302:
            return "XML Validation Error";
         case 303:
            return "Version Error.";
         case 304:
            return "Can't Accept Operation";
         case 400:
            return "Function not Supported";
         case 401:
            return "Invalid Sender ID";
         case 402:
            return "Invalid Security Code";
         case 403:
            return "Invalid Recipient ID";
         case 404:
            return "Invalid Authorization Code.";
         case 405:
            return "Invalid Date or Time Format.";
         case 406:
            return "Date/time ranges specify an unsupported combination.";
         case 407:
            return "Invalid date/time period.";
         case 408:
            return "Date/time specified has already expired.";
         case 411:
            return "Message Exceeds Allowable Length";
         case 412:
            return "Delivery ACK not Supported by Device";
         case 413:
            return "Read ACK Not Supported by Device";
         case 414:
            return "Multiple Choice Response not Supported by Device";
         case 415:
            return "Multiple Choice Responses Exceeds Allowable Length";
         case 416:
            return "Max Multiple Choice Responses Exceeded";
         case 417:
            return "Delivery ACK not Supported";
         case 418:
            return "Read ACK Not Supported";
         case 419:
            return "Multiple Choice Responses not Supported";
         case 430:
            return "Binary Message Not Supported";
         case 431:
            return "Subscriber Limit Exceeded";
         case 432:
            return "Invalid Poller or Security Code";
         case 500:
            return "Message has Timed Out";
         case 501:
            return "Message has Expired";
         case 502:
            return "No furthur responses possible";
         case 503:
            return "Sender Permanently Disabled due to Excessive Polling or Traffic";
         case 504:
            return "Unknown Message Reference";
         case 600:
            return "Poll Rate Exceeded";
         case 601:
            return "Excessive Polling";
         case 602:
            return "Traffic Rate Exceeded.";
         case 603:
            return "Traffic Rrate Excessive.";
         case 604:
            return "Internal Server Error";
         case 605:
            return "Service Unavailable";
         default:
            // Any code not listed, including the -1 from getResponseCode, gets this generic text
            // with the number appended.
            return "Unknown error code: " + wctpCode;
      }
   }

   /**
    * Reads the three digit errorCode or successCode from a response, or -1 if none can be read.
    */
   public int getResponseCode(String inputLine) {
      // codeSwitch records which code was parsed, and only that one is returned. The return inside
      // finally discards any exception, so a null line or non-digit text yields -1.
      int codeSwitch = -1;
      int errCode = -1;
      int succeedCode = -1;
      try {
         try {
            // Exactly three characters after the opening quote are read: errorCode="401" at i=0
            // gives substring(11,14), which is "401". Longer or shorter codes are cut or run into
            // the closing quote.
            int i = inputLine.indexOf("errorCode=");
            if (i != -1) {
               errCode = Integer.parseInt(inputLine.substring(i + 11, i + 14));
               codeSwitch = 1;
            }
            else {
               // "ccessCode=" matches the tail of "successCode=", also 10 characters long, so the
               // same +11 offset applies. An errorCode is checked first and wins if both appear.
               int j = inputLine.indexOf("ccessCode=");
               if (j != -1) {
                  succeedCode = Integer.parseInt(inputLine.substring(j + 11, j + 14));
                  codeSwitch = 2;
               }
            }
         }
         catch (StringIndexOutOfBoundsException e) {
            System.out.println("No code received?");
         }
      }
      finally {
         // A NumberFormatException from parseInt is not caught above, but this return still runs
         // and codeSwitch is still -1.
         switch (codeSwitch) {
            case 1:
               return errCode;
            case 2:
               return succeedCode;
            default:
               return -1;
         }
      }
   }

   /**
    * Gets the value of the wctpToken attribute, or null if there is none.
    */
   public String getToken(String inputLine) {
      try {
         int i = inputLine.indexOf("wctpToken=");
         // For wctpToken="abc" at i=0, the search from 11 finds the quote at 14, so
         // substring(11,14) gives "abc".
         int j = inputLine.indexOf("\"", i + 11);
         if (i != -1) {
            // The parameter is reused to hold the result, so the caller's string is not changed
            // and this method returns either the value or null.
            inputLine = inputLine.substring(i + 11, j);
         }
         else {
            inputLine = null;
         }
      }
      catch (StringIndexOutOfBoundsException e) {
         inputLine = null;
      }
      return inputLine;
   }

   /**
    * Gets the TrackingCode.
    */
   public String getTrackingCode(String inputLine) {
      try {
         // "ingNumber=" matches the tail of "trackingNumber=". The value starts at i+11, where
         // the search for the closing quote starts too, so an empty value returns "".
         int i = inputLine.indexOf("ingNumber=");
         int j = inputLine.indexOf("\"", i + 11);
         if (i != -1) {
            inputLine = inputLine.substring(i + 11, j);
         }
         else {
            inputLine = null;
         }
      }
      catch (StringIndexOutOfBoundsException e) {
         // A missing closing quote makes j -1, and substring throws; the message is printed and
         // null is returned.
         System.out.println("No tracking code received?");
         inputLine = null;
      }
      return inputLine;
   }

   /**
    * Extracts the text of the first wctp-Alphanumeric element of a response,
    * or null if there is none.
    */
   public String checkForReply(String response) {
      String reply = null;
      try {
         // For <wctp-Alphanumeric>Yes</wctp-Alphanumeric> at i=0 the close tag is found at 22, and
         // the 19-character open tag is skipped, giving substring(19,22) = "Yes".
         int i = response.indexOf("<wctp-Alphanumeric>");
         int j = response.indexOf("</wctp-Alphanumeric>", i + 7);
         if (i != -1) {
            // The text is returned as it appears, so entities such as &amp; are not decoded; it is
            // also printed to standard output.
            reply = response.substring(i + 19, j);
            System.out.println("type = " + reply);
         }
         else {
            return null;
         }
      }
      catch (StringIndexOutOfBoundsException e) {
         return null;
      }
      return reply;
   }

}
