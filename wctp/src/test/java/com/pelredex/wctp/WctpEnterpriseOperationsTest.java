/*
 * Builds enterprise-side requests and acknowledgements with WctpEnterpriseOperations, then parses
 * each back through the Xml helper to check the attributes a gateway would read. Optional
 * arguments are tested both present and absent. When a reply address is missing, the matching
 * attributes must be left out entirely rather than written empty.
 */
package com.pelredex.wctp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.w3c.dom.Element;

public class WctpEnterpriseOperationsTest
{
   private final WctpEnterpriseOperations operations = new WctpEnterpriseOperations();

   @Test
   public void submitRequestCarriesTheCallersMessageID() throws Exception
   {
      // The message ID holds angle brackets and an ampersand and must come back unchanged, so the
      // builder has to escape it, not filter it.
      Element root = Xml.parse(operations.submitRequest("5551234", "hello", "gw", "replies@example", "msg<7>&"));
      Element control = Xml.first(root, "wctp-MessageControl");
      assertEquals("msg<7>&", control.getAttribute("messageID"));
      assertEquals("replies@example", control.getAttribute("sendResponsesToID"));
      assertEquals("5551234", Xml.first(root, "wctp-Recipient").getAttribute("recipientID"));
      assertEquals("hello", Xml.first(root, "wctp-Alphanumeric").getTextContent());
      // A null reply address drops sendResponsesToID altogether, while the caller's message ID is
      // still written.
      control = Xml.first(Xml.parse(operations.submitRequest("5551234", "hello", "gw", null, "m1")), "wctp-MessageControl");
      assertEquals("m1", control.getAttribute("messageID"));
      assertFalse(control.hasAttribute("sendResponsesToID"));
   }

   @Test
   public void submitMcrRequestAsksForDeliveryOnlyWithAReplyAddress() throws Exception
   {
      // Without a trailing reply address, no delivery notice is requested. The null choice is
      // skipped, which leaves two choices.
      Element root = Xml.parse(operations.submitMcrRequest("5551234", "m2", "gw", "Lunch?", new String[] {"Yes", null, "No"}));
      assertEquals("m2", Xml.first(root, "wctp-MessageControl").getAttribute("messageID"));
      assertFalse(Xml.first(root, "wctp-MessageControl").hasAttribute("notifyWhenDelivered"));
      assertEquals(2, root.getElementsByTagName("wctp-Choice").getLength());
      // An empty choice array is accepted. Adding the reply address both sets sendResponsesToID
      // and turns on the delivery notice.
      Element control = Xml.first(Xml.parse(operations.submitMcrRequest("5551234", "m2", "gw", "Lunch?", new String[0],
                                                                         "replies@example")), "wctp-MessageControl");
      assertEquals("true", control.getAttribute("notifyWhenDelivered"));
      assertEquals("replies@example", control.getAttribute("sendResponsesToID"));
   }

   @Test
   public void pollForMessagesNamesPollerAndBatch() throws Exception
   {
      // The batch size is passed as an int and appears as its decimal text.
      Element poll = Xml.first(Xml.parse(operations.pollForMessages("poller", "s&c", 25)), "wctp-PollForMessages");
      assertEquals("poller", poll.getAttribute("pollerID"));
      assertEquals("s&c", poll.getAttribute("securityCode"));
      assertEquals("25", poll.getAttribute("maxMessagesInBatch"));
   }

   @Test
   public void acknowledgementsCarryCodeTextAndMessage() throws Exception
   {
      Element success = Xml.first(Xml.parse(operations.success("200", "No error.", "a<b")), "wctp-Success");
      assertEquals("200", success.getAttribute("successCode"));
      assertEquals("No error.", success.getAttribute("successText"));
      // Text content is trimmed because the builder may wrap the message in whitespace; only the
      // characters themselves are checked.
      assertEquals("a<b", success.getTextContent().trim());
      Element failure = Xml.first(Xml.parse(operations.failure("604", "Internal error", "Could not load motd")),
                                  "wctp-Failure");
      // A failure is placed inside a wctp-SubmitClientResponse element, and this assertion pins
      // that nesting.
      assertEquals("wctp-SubmitClientResponse", failure.getParentNode().getNodeName());
      assertEquals("604", failure.getAttribute("errorCode"));
      assertEquals("Could not load motd", failure.getTextContent().trim());
   }

   @Test
   public void versionQueryIsAnsweredAsADatedQuery() throws Exception
   {
      Element query = Xml.first(Xml.parse(operations.versionQuery("me@example.com")), "wctp-VersionQuery");
      assertEquals("me@example.com", query.getAttribute("inquirer"));
      assertEquals("no", query.getAttribute("listDTDs"));
      assertTrue(query.getAttribute("dateTime").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d"));
   }
}
