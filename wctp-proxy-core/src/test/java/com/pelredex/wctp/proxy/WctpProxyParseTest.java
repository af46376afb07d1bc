/*
 * Checks WctpProxyParse, which turns incoming WCTP documents into string arrays with fixed slots,
 * or a chosen element, and throws WctpParseException for documents it will not accept. The tests
 * first parse the text, then find the operation, then call the parser for that operation, the same
 * order the proxy needs.
 */
package com.pelredex.wctp.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.Test;

public class WctpProxyParseTest
{
   private static final String CLIENT_MESSAGE = "<?xml version=\"1.0\"?>"
      + "<!DOCTYPE wctp-Operation SYSTEM \"http://dtd.wctp.org/wctp-dtd-v1r1.dtd\">"
      + "<wctp-Operation wctpVersion=\"wctp-dtd-v1r1\" wctpToken=\"tok\"><wctp-SubmitClientMessage>"
      + "<wctp-SubmitClientHeader submitTimestamp=\"2026-01-02T03:04:05\"><wctp-ClientOriginator senderID=\"alice\"/>"
      + "<wctp-ClientMessageControl notifyWhenQueued=\"true\" notifyWhenDelivered=\"true\" notifyWhenRead=\"false\"/>"
      + "<wctp-Recipient recipientID=\"5551234\"/></wctp-SubmitClientHeader>"
      + "<wctp-Payload><wctp-Alphanumeric>hi &amp; bye</wctp-Alphanumeric></wctp-Payload>"
      + "</wctp-SubmitClientMessage></wctp-Operation>";

   private static final String STATUS_INFO = "<wctp-Operation wctpVersion=\"1.0\"><wctp-StatusInfo>"
      + "<wctp-ResponseHeader responseToMessageID=\"trkCo\"><wctp-Originator senderID=\"carrier\"/>"
      + "<wctp-Recipient recipientID=\"5551234\"/></wctp-ResponseHeader>"
      + "<wctp-Notification type=\"DELIVERED\"/></wctp-StatusInfo></wctp-Operation>";

   private final WctpProxyParse parse = new WctpProxyParse();

   private Element operation(String document)
   {
      return parse.identifyOperation(parse.parseIncomingXML(document));
   }

   private void assertRefused(String document)
   {
      try
      {
         // Any step can refuse, from parsing through identifying the operation to the parser for
         // its kind; fail throws an AssertionError, which this catch does not take, so a document
         // accepted throughout still fails the test.
         Element op = operation(document);
         if(op.getName().equals("wctp-SubmitClientMessage")) parse.parseClientMessage(op);
         if(op.getName().equals("wctp-ClientQuery")) parse.parseClientQuery(op);
         if(op.getName().equals("wctp-StatusInfo")) parse.parseStatusInfo(op);
         if(op.getName().equals("wctp-Confirmation")) parse.parseConfirmation(op);
         if(op.getName().equals("wctp-VersionQuery")) parse.parseVersionQuery(op);
         fail("accepted " + document);
      }
      catch(WctpParseException expected)
      {
      }
   }

   @Test
   public void clientMessageGivesItsValuesInSlotOrder()
   {
      Document doc = parse.parseIncomingXML(CLIENT_MESSAGE);
      assertEquals("tok", parse.identifyToken(doc));
      assertEquals("wctp-dtd-v1r1", parse.identifyVersion(doc));
      // Slots are timestamp, sender, recipient, text with its entity decoded, then the queued,
      // delivered and read flags as written.
      assertArrayEquals(new String[] {"2026-01-02T03:04:05", "alice", "5551234", "hi & bye", "true", "true", "false"},
                        parse.parseClientMessage(parse.identifyOperation(doc)));
      // Without the message control element the flags are absent, and slot 5, the delivered flag,
      // is null rather than a default.
      String[] bare = parse.parseClientMessage(operation(CLIENT_MESSAGE.replaceAll("<wctp-ClientMessageControl[^>]*>", "")));
      assertNull(bare[5]);
   }

   @Test
   public void missingPartsAreRefused()
   {
      // A payload other than wctp-Alphanumeric is refused, as are a message without recipient or
      // without originator.
      assertRefused(CLIENT_MESSAGE.replace("wctp-Alphanumeric", "wctp-TransparentData"));
      assertRefused(CLIENT_MESSAGE.replaceAll("<wctp-Recipient[^>]*>", ""));
      assertRefused(CLIENT_MESSAGE.replaceAll("<wctp-ClientOriginator[^>]*>", ""));
      // A client query without a trackingNumber is refused.
      assertRefused("<wctp-Operation><wctp-ClientQuery senderID=\"a\" recipientID=\"b\"/></wctp-Operation>");
      // A status notice needs both its notification and the responseToMessageID that ties it to a
      // stored receipt.
      assertRefused(STATUS_INFO.replace("<wctp-Notification type=\"DELIVERED\"/>", ""));
      assertRefused(STATUS_INFO.replace(" responseToMessageID=\"trkCo\"", ""));
      assertRefused("<wctp-Operation><wctp-Confirmation/></wctp-Operation>");
      assertRefused("<wctp-Operation><wctp-VersionQuery/></wctp-Operation>");
      // An operation the parser does not know, a root other than wctp-Operation and a document
      // that is not well formed are all refused.
      assertRefused("<wctp-Operation><wctp-DeviceLocation/></wctp-Operation>");
      assertRefused("<html><wctp-ClientQuery/></html>");
      assertRefused("<wctp-Operation><wctp-ClientQuery>");
   }

   @Test
   public void queryAndStatusNoticeGiveTheirValues()
   {
      // Query slots are sender, recipient, tracking number; status slots are originator, message
      // ID, recipient, notification type.
      assertArrayEquals(new String[] {"alice", "5551234", "trk"}, parse.parseClientQuery(operation(
         "<wctp-Operation><wctp-ClientQuery senderID=\"alice\" recipientID=\"5551234\" trackingNumber=\"trk\"/></wctp-Operation>")));
      assertArrayEquals(new String[] {"carrier", "trkCo", "5551234", "DELIVERED"}, parse.parseStatusInfo(operation(STATUS_INFO)));
   }

   @Test
   public void confirmationPrefersSuccessAndReadsFailure()
   {
      // The failure comes first in the document, yet the confirmation yields the success.
      Element both = operation("<wctp-Operation><wctp-Confirmation><wctp-Failure errorCode=\"403\" errorText=\"x\"/>"
                               + "<wctp-Success successCode=\"200\" successText=\"ok\">sent</wctp-Success></wctp-Confirmation></wctp-Operation>");
      assertArrayEquals(new String[] {"200", "ok", "sent"}, parse.parseSuccess(parse.parseConfirmation(both)));
      Element failure = parse.parseConfirmation(operation("<wctp-Operation><wctp-Confirmation>"
         + "<wctp-Failure errorCode=\"403\" errorText=\"Invalid Recipient ID\"/></wctp-Confirmation></wctp-Operation>"));
      // A failure without text gives "" in slot 2, not null.
      assertArrayEquals(new String[] {"403", "Invalid Recipient ID", ""}, parse.parseFailure(failure));
   }

   @Test
   public void versionDocumentsWithoutTokenOrVersionAreRefused()
   {
      // A version response without wctpToken is refused, and identifyVersion refuses a root
      // without wctpVersion instead of returning null.
      Document bare = parse.parseIncomingXML("<wctp-Operation><wctp-VersionResponse/></wctp-Operation>");
      try
      {
         parse.parseVersionResponse(bare);
         fail("no token");
      }
      catch(WctpParseException expected)
      {
      }
      try
      {
         parse.identifyVersion(bare);
         fail("no version");
      }
      catch(WctpParseException expected)
      {
      }
   }

   @Test
   public void timestampMustLieWithinTheRange()
   {
      // Timestamps are read as GMT in this pattern; with a 5-minute range, 4 minutes old passes
      // but 6 minutes old or 6 minutes ahead fails, so the range holds in both directions.
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
      format.setTimeZone(TimeZone.getTimeZone("GMT"));
      long now = System.currentTimeMillis();
      assertTrue(parse.checkTimestamp(5, format.format(new Date(now))));
      assertTrue(parse.checkTimestamp(5, format.format(new Date(now - 4 * 60000L))));
      assertFalse(parse.checkTimestamp(5, format.format(new Date(now - 6 * 60000L))));
      assertFalse(parse.checkTimestamp(5, format.format(new Date(now + 6 * 60000L))));
      // Text that does not parse and null both give false instead of an exception.
      assertFalse(parse.checkTimestamp(5, "yesterday"));
      assertFalse(parse.checkTimestamp(5, null));
   }
}
