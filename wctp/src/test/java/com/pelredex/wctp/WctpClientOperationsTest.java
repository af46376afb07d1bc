/*
 * Builds each client request with WctpClientOperations, parses the returned string back into a DOM
 * through the Xml helper, and checks the attributes and text a carrier would read. Parsing, rather
 * than comparing strings, keeps the checks independent of attribute order, whitespace and how
 * special characters are escaped. One operations instance serves all the tests in a class, so the
 * builder methods are expected to keep no state between calls.
 */
package com.pelredex.wctp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.w3c.dom.Element;

public class WctpClientOperationsTest
{
   private final WctpClientOperations operations = new WctpClientOperations();

   @Test
   public void submitMessageAsksForReceiptAndPreformattedOnlyWhenTold() throws Exception
   {
      // The four-argument form is the baseline. It must still write notifyWhenDelivered, as false,
      // rather than leave the attribute out.
      Element plain = Xml.parse(operations.submitMessage("2026-01-02T03:04:05", "5551234", "hello", "alice"));
      assertEquals("2026-01-02T03:04:05", Xml.first(plain, "wctp-SubmitClientHeader").getAttribute("submitTimestamp"));
      assertEquals("alice", Xml.first(plain, "wctp-ClientOriginator").getAttribute("senderID"));
      assertEquals("5551234", Xml.first(plain, "wctp-Recipient").getAttribute("recipientID"));
      assertEquals("hello", Xml.first(plain, "wctp-Alphanumeric").getTextContent());
      assertEquals("false", Xml.first(plain, "wctp-ClientMessageControl").getAttribute("notifyWhenDelivered"));

      // A fifth argument of true turns on both queued and delivered notices, and must not add the
      // preformatted attribute.
      Element receipt = Xml.first(Xml.parse(operations.submitMessage("t", "5551234", "hello", "alice", true)),
                                  "wctp-ClientMessageControl");
      assertEquals("true", receipt.getAttribute("notifyWhenQueued"));
      assertEquals("true", receipt.getAttribute("notifyWhenDelivered"));
      assertFalse(receipt.hasAttribute("preformatted"));

      // With a sixth argument, receipt false and preformatted true give the opposite mix, which
      // shows the two flags are set independently.
      Element preformatted = Xml.first(Xml.parse(operations.submitMessage("t", "5551234", "hello", "alice", false, true)),
                                       "wctp-ClientMessageControl");
      assertEquals("true", preformatted.getAttribute("preformatted"));
      assertEquals("false", preformatted.getAttribute("notifyWhenDelivered"));
   }

   @Test
   public void valuesWithXmlSpecialCharactersComeBackAsText() throws Exception
   {
      // Holds the five characters XML escapes: ampersand, less-than, greater-than, double quote
      // and single quote.
      String awkward = "a&b<c>\"d'e";
      // Passing the same value to every field covers escaping in both attributes and text content.
      // If any field went in raw, parsing would fail or return different text.
      Element root = Xml.parse(operations.submitMessage(awkward, awkward, awkward, awkward));
      assertEquals(awkward, Xml.first(root, "wctp-SubmitClientHeader").getAttribute("submitTimestamp"));
      assertEquals(awkward, Xml.first(root, "wctp-ClientOriginator").getAttribute("senderID"));
      assertEquals(awkward, Xml.first(root, "wctp-Recipient").getAttribute("recipientID"));
      assertEquals(awkward, Xml.first(root, "wctp-Alphanumeric").getTextContent());
   }

   @Test
   public void submitMCRMessageListsChoicesInOrderSkippingNull() throws Exception
   {
      // The null in the middle must be dropped without leaving an empty choice, so three entries
      // give two choices in their given order. The ampersand checks escaping inside a choice.
      Element root = Xml.parse(operations.submitMCRMessage("t", "5551234", "Lunch?", "alice",
                                                           new String[] {"Yes", null, "No & never"}, true));
      assertEquals("Lunch?", Xml.first(root, "wctp-MessageText").getTextContent());
      assertEquals(2, root.getElementsByTagName("wctp-Choice").getLength());
      assertEquals("Yes", root.getElementsByTagName("wctp-Choice").item(0).getTextContent());
      assertEquals("No & never", root.getElementsByTagName("wctp-Choice").item(1).getTextContent());
      // The final true both allows a response and, as the next line asserts, asks for a delivery
      // notice.
      assertEquals("true", Xml.first(root, "wctp-ClientMessageControl").getAttribute("allowResponse"));
      assertEquals("true", Xml.first(root, "wctp-ClientMessageControl").getAttribute("notifyWhenDelivered"));
   }

   @Test
   public void submitBinaryMessageCarriesBase64Payload() throws Exception
   {
      // The payload is passed through as given, so the caller does the encoding and the builder
      // only labels it base64.
      Element data = Xml.first(Xml.parse(operations.submitBinaryMessage("t", "5551234", "AAEC/w==", "alice")),
                               "wctp-TransparentData");
      assertEquals("base64", data.getAttribute("encoding"));
      assertEquals("AAEC/w==", data.getTextContent());
   }

   @Test
   public void clientQueryNamesTheTrackingNumber() throws Exception
   {
      Element query = Xml.first(Xml.parse(operations.clientQuery("5551234", "track-1", "alice")), "wctp-ClientQuery");
      assertEquals("alice", query.getAttribute("senderID"));
      assertEquals("5551234", query.getAttribute("recipientID"));
      assertEquals("track-1", query.getAttribute("trackingNumber"));
   }

   @Test
   public void versionQueryIsDatedAndAsksForDtdListOnlyWhenTold() throws Exception
   {
      Element plain = Xml.first(Xml.parse(operations.versionQuery("me@example.com")), "wctp-VersionQuery");
      assertEquals("me@example.com", plain.getAttribute("inquirer"));
      assertEquals("no", plain.getAttribute("listDTDs"));
      // The timestamp is made at call time, so only its shape is checked: a four-digit year, then
      // two-digit fields, with no zone or fraction.
      assertTrue(plain.getAttribute("dateTime").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d"));
      // The extra true switches listDTDs from no to yes; the attribute takes these words, not
      // booleans.
      Element listed = Xml.first(Xml.parse(operations.versionQuery("me@example.com", true)), "wctp-VersionQuery");
      assertEquals("yes", listed.getAttribute("listDTDs"));
   }
}
