/*
 * Checks the WCTP 1.0 documents that WctpProxyOperationsV1R0 builds by parsing them back with
 * WctpProxyParse and reading the values where a receiver would find them. A value that comes back
 * unchanged after containing <, & or a quote shows it was escaped, because an unescaped one would
 * make the document fail to parse or read differently.
 */
package com.pelredex.wctp.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.jdom.Element;
import org.junit.Test;

public class WctpProxyOperationsV1R0Test
{
   private final WctpProxyOperationsV1R0 operations = new WctpProxyOperationsV1R0();
   private final WctpProxyParse parse = new WctpProxyParse();

   private Element operation(String document)
   {
      // Every built document must parse, carry wctpVersion "1.0" and have its operation as the
      // first child of the root, which this helper returns.
      Element root = parse.parseIncomingXML(document).getRootElement();
      assertEquals("1.0", root.getAttributeValue("wctpVersion"));
      return (Element)root.getChildren().get(0);
   }

   @Test
   public void answersCarryCodeTextAndEscapedMessage()
   {
      String[] failure = parse.parseFailure(operation(operations.clientFailure("403", "Invalid <ID>", "a&b")).getChild("wctp-Failure"));
      // The message text is trimmed because the element may carry whitespace around it.
      assertEquals("403|Invalid <ID>|a&b", failure[0] + "|" + failure[1] + "|" + failure[2].trim());
      assertEquals(operations.clientFailure("301", "x", "y"), operations.failure("301", "x", "y"));
      // A failure to a client query is wrapped in wctp-ClientQueryResponse, not in the
      // confirmation used by the other failures.
      Element queryFailure = operation(operations.clientQueryFailure("504", "Unknown", "none"));
      assertEquals("wctp-ClientQueryResponse", queryFailure.getName());
      assertEquals("504", queryFailure.getChild("wctp-Failure").getAttributeValue("errorCode"));
      Element success = operation(operations.clientMessageResponse("200", "ok", "-5d:1:-8000", "\"sent\""))
         .getChild("wctp-ClientSuccess");
      assertEquals("-5d:1:-8000", success.getAttributeValue("trackingNumber"));
      assertEquals("\"sent\"", success.getTextTrim());
      String[] posted = parse.parseSuccess(operation(operations.success("200", "Post successful", "Receipt received")));
      assertEquals("200|Post successful|Receipt received", posted[0] + "|" + posted[1] + "|" + posted[2].trim());
   }

   @Test
   public void queryResponseJoinsHeaderBodiesAndFooter()
   {
      // The header opens the document, each body adds one wctp-ClientMessage and the footer closes
      // it, so only the joined string is well formed; here two bodies give two messages in the
      // order added.
      Element response = operation(operations.clientQueryResponseHeader()
                                   + operations.clientQueryResponseBody("alice", "5551234", "QUEUED")
                                   + operations.clientQueryResponseBody("alice", "5551234", "DELIVERED")
                                   + operations.clientQueryResponseFooter());
      List messages = response.getChildren("wctp-ClientMessage");
      assertEquals(2, messages.size());
      Element info = ((Element)messages.get(1)).getChild("wctp-ClientStatusInfo");
      assertEquals("DELIVERED", info.getChild("wctp-Notification").getAttributeValue("type"));
      assertEquals("alice", info.getChild("wctp-ClientResponseHeader").getChild("wctp-Originator").getAttributeValue("senderID"));
   }

   @Test
   public void submitRequestUsesTheCallersMessageIDAndAsksForNoticesOnlyWithAReplyAddress()
   {
      // The fifth argument becomes the messageID as given; notifyWhenDelivered is set to "true"
      // only when the fourth argument, the reply address, is not null.
      Element request = operation(operations.submitRequest("5551234", "hi & bye", "proxy", "proxy", "track-1Co"));
      Element control = request.getChild("wctp-SubmitHeader").getChild("wctp-MessageControl");
      assertEquals("track-1Co", control.getAttributeValue("messageID"));
      assertEquals("true", control.getAttributeValue("notifyWhenDelivered"));
      assertEquals("hi & bye", request.getChild("wctp-Payload").getChildText("wctp-Alphanumeric"));

      control = operation(operations.submitRequest("5551234", "hi", "proxy", null, "track-1Co"))
         .getChild("wctp-SubmitHeader").getChild("wctp-MessageControl");
      assertEquals("track-1Co", control.getAttributeValue("messageID"));
      assertNull(control.getAttributeValue("notifyWhenDelivered"));
   }

   @Test
   public void otherRequestsNameTheirValues()
   {
      // A null entry in the choices array is skipped, so three entries with one null give two
      // wctp-Choice elements.
      Element mcr = operation(operations.submitMcrRequest("5551234", "m1", "t1", "proxy", "Lunch?", new String[] {"Yes", null, "No"}));
      assertEquals("t1", mcr.getChild("wctp-SubmitHeader").getChild("wctp-MessageControl").getAttributeValue("transactionID"));
      assertEquals(2, mcr.getChild("wctp-Payload").getChild("wctp-MCR").getChildren("wctp-Choice").size());
      Element poll = operation(operations.pollForMessages("poller", "code", 5));
      assertEquals("5", poll.getAttributeValue("maxMessagesInBatch"));
      // lookupSubscriber is static and is called here with its third argument null.
      Element lookup = operation(WctpProxyOperationsV1R0.lookupSubscriber("m2", "t2", null, "proxy", "5551234"));
      assertEquals("m2", lookup.getChild("wctp-LookupMessageControl").getAttributeValue("messageID"));
      assertEquals("5551234", lookup.getChild("wctp-Recipient").getAttributeValue("recipientID"));
      assertEquals("proxy", lookup.getChild("wctp-Originator").getAttributeValue("senderID"));
   }
}
