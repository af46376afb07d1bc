/*
 * Checks the WCTP 1.1 documents that WctpProxyOperationsV1R1 builds by parsing them back with
 * WctpProxyParse. Besides the values and their escaping, each check states which wctpToken the
 * root carries, since in 1.1 most answers repeat the token passed as the last argument.
 */
package com.pelredex.wctp.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.Test;

public class WctpProxyOperationsV1R1Test
{
   private final WctpProxyOperationsV1R1 operations = new WctpProxyOperationsV1R1();
   private final WctpProxyParse parse = new WctpProxyParse();

   private Element operation(String document, String token)
   {
      Document doc = parse.parseIncomingXML(document);
      // JDOM gives null for a missing attribute, so passing null asserts that the root has no
      // wctpToken at all.
      assertEquals(token, doc.getRootElement().getAttributeValue("wctpToken"));
      return (Element)doc.getRootElement().getChildren().get(0);
   }

   @Test
   public void submitRequestCarriesTheCallersMessageID()
   {
      // The submit request is checked for no root token although "tok" is passed; the messageID
      // with & comes back intact, and sendResponsesToID appears only when the fourth argument is
      // not null.
      Element request = operation(operations.submitRequest("5551234", "hi", "proxy", "proxy", "-5d:1:-8000Co&Sons", "tok"), null);
      Element control = request.getChild("wctp-SubmitHeader").getChild("wctp-MessageControl");
      assertEquals("-5d:1:-8000Co&Sons", control.getAttributeValue("messageID"));
      assertEquals("proxy", control.getAttributeValue("sendResponsesToID"));
      assertEquals("5551234", request.getChild("wctp-SubmitHeader").getChild("wctp-Recipient").getAttributeValue("recipientID"));
      control = operation(operations.submitRequest("5551234", "hi", "proxy", null, "m1", "tok"), null)
         .getChild("wctp-SubmitHeader").getChild("wctp-MessageControl");
      assertEquals("m1", control.getAttributeValue("messageID"));
      assertNull(control.getAttributeValue("sendResponsesToID"));
   }

   @Test
   public void versionQueryAndResponseRoundTrip()
   {
      assertEquals("10.0.0.1", parse.parseVersionQuery(operation(operations.versionQuery("10.0.0.1"), null)));
      Document response = parse.parseIncomingXML(operations.versionResponse("me<", "tok"));
      assertEquals("me<", parse.identifyOperation(response).getAttributeValue("inquirer"));
      // parseVersionResponse gives the token in slot 0 and the version in slot 1.
      String[] tokenAndVersion = parse.parseVersionResponse(response);
      assertEquals("tok", tokenAndVersion[0]);
      assertEquals("wctp-dtd-v1r1", tokenAndVersion[1]);
   }

   @Test
   public void answersCarryTheToken()
   {
      // The token "t&1" is read back unchanged, so it is escaped inside the wctpToken attribute as
      // well.
      String[] failure = parse.parseFailure(operation(operations.clientFailure("403", "Invalid", "a&b", "t&1"), "t&1").getChild("wctp-Failure"));
      assertEquals("403|Invalid|a&b", failure[0] + "|" + failure[1] + "|" + failure[2].trim());
      assertEquals(operations.clientFailure("301", "x", "y", "t"), operations.failure("301", "x", "y", "t"));
      Element success = operation(operations.clientMessageResponse("200", "ok", "trk", "sent", "t"), "t").getChild("wctp-ClientSuccess");
      assertEquals("trk", success.getAttributeValue("trackingNumber"));
      assertEquals("200", parse.parseSuccess(success)[0]);
      Element queryFailure = operation(operations.clientQueryFailure("504", "Unknown", "none", "t"), "t");
      assertEquals("wctp-ClientQueryResponse", queryFailure.getName());
      // The query response's first child is the one wctp-ClientMessage added by the single body.
      Element query = operation(operations.clientQueryResponseHeader("t")
                                + operations.clientQueryResponseBody("alice", "5551234", "QUEUED")
                                + operations.clientQueryResponseFooter(), "t");
      assertEquals("QUEUED", ((Element)query.getChildren().get(0)).getChild("wctp-ClientStatusInfo")
                   .getChild("wctp-Notification").getAttributeValue("type"));
      assertEquals("Receipt", parse.parseSuccess(operation(operations.success("200", "ok", "Receipt", "t"), "t"))[2].trim());
   }

   @Test
   public void otherRequestsNameTheirValues()
   {
      // With the null choice skipped, "Yes" becomes the first wctp-Choice, which getChildText
      // reads.
      Element mcr = operation(operations.submitMcrRequest("5551234", "m1", "t1", "proxy", "Lunch?", new String[] {null, "Yes"}, "t"), "t");
      assertEquals("m1", mcr.getChild("wctp-SubmitHeader").getChild("wctp-MessageControl").getAttributeValue("messageID"));
      assertEquals("Yes", mcr.getChild("wctp-Payload").getChild("wctp-MCR").getChildText("wctp-Choice"));
      assertEquals("poller", operation(operations.pollForMessages("poller", "code", 5, "t"), "t").getAttributeValue("pollerID"));
      Element lookup = operation(WctpProxyOperationsV1R1.lookupSubscriber("m2", "t2", null, "proxy", "5551234", "t"), "t");
      assertEquals("t2", lookup.getChild("wctp-LookupMessageControl").getAttributeValue("transactionID"));
   }
}
