/*
 * Feeds literal reply strings to WctpClientReceive and checks what it reads out of them: tracking
 * number, token, numeric response code, delivery state and reply text. Some inputs are fragments
 * rather than whole WCTP documents. The reader is expected to work on these and return null, false
 * or -1 when a field is missing, rather than throw.
 */
package com.pelredex.wctp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WctpClientReceiveTest
{
   /**
    * A successful submit reply that carries both a token and a tracking number. It is also reused
    * as the case with no status notifications and no reply text.
    */
   private static final String SUCCESS = "<wctp-Operation wctpVersion=\"wctp-dtd-v1r1\" wctpToken=\"tok-9\">"
      + "<wctp-SubmitClientResponse><wctp-ClientSuccess successCode=\"200\" successText=\"ok\""
      + " trackingNumber=\"-5d:18f:-8000\">queued</wctp-ClientSuccess></wctp-SubmitClientResponse></wctp-Operation>";

   /**
    * Builds a query response with one notification for each given type, in the given order, so a
    * test controls which status comes first and which comes last.
    */
   private static String status(String... types)
   {
      StringBuffer buff = new StringBuffer("<wctp-Operation><wctp-ClientQueryResponse>");
      for(int i = 0; i < types.length; i++)
      {
         buff.append("<wctp-ClientMessage><wctp-Notification type=\"" + types[i] + "\" /></wctp-ClientMessage>");
      }
      return buff.append("</wctp-ClientQueryResponse></wctp-Operation>").toString();
   }

   private final WctpClientReceive receive = new WctpClientReceive();

   @Test
   public void readsTrackingNumberAndTokenOfAReply()
   {
      assertEquals("-5d:18f:-8000", receive.getTrackingCode(SUCCESS));
      assertEquals("tok-9", receive.getToken(SUCCESS));
      assertNull(receive.getTrackingCode("<wctp-Operation/>"));
      assertNull(receive.getToken("<wctp-Operation/>"));
   }

   @Test
   public void responseCodeComesFromErrorOrSuccessCodeElseMinusOne()
   {
      assertEquals(200, receive.getResponseCode(SUCCESS));
      assertEquals(403, receive.getResponseCode("<wctp-Failure errorCode=\"403\" errorText=\"x\"/>"));
      // A code that is not a number falls back to -1, the same result as input with no code at
      // all.
      assertEquals(-1, receive.getResponseCode("<wctp-Failure errorCode=\"abc\"/>"));
      assertEquals(-1, receive.getResponseCode("no input"));
      assertEquals("Invalid Recipient ID", receive.findCode(403));
      assertEquals("Unknown error code: 999", receive.findCode(999));
   }

   @Test
   public void queuedReadsTheFirstStatusAndDeliveredTheLast()
   {
      // With QUEUED then DELIVERED, both checks pass. With the order reversed, the queued check
      // fails, because only the first notification counts for it.
      assertTrue(receive.checkIfQueued(status("QUEUED", "DELIVERED")));
      assertTrue(receive.checkIfDelivered(status("QUEUED", "DELIVERED")));
      assertTrue(receive.checkIfQueued(status("QUEUED")));
      assertFalse(receive.checkIfDelivered(status("QUEUED")));
      assertFalse(receive.checkIfQueued(status("DELIVERED", "QUEUED")));
      assertFalse(receive.checkIfQueued(SUCCESS));
      assertFalse(receive.checkIfDelivered(SUCCESS));
   }

   @Test
   public void checkForReplyGivesTheFirstAlphanumericText()
   {
      assertEquals("Yes", receive.checkForReply("<a><wctp-Alphanumeric>Yes</wctp-Alphanumeric>"
                                                + "<wctp-Alphanumeric>No</wctp-Alphanumeric></a>"));
      assertNull(receive.checkForReply(SUCCESS));
   }
}
