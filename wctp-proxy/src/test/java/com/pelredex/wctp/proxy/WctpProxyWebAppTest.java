package com.pelredex.wctp.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.pelredex.wctp.WctpClientOperations;
import com.pelredex.wctp.WctpClientReceive;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web application as shipped (web.xml, settings, schema) in Jetty, forwarding to the carrier
 * gateway stand-in of stubs/ on the port that the shipped receivelet.properties names.
 */
public class WctpProxyWebAppTest
{
   private static final int GATEWAY_PORT = 8081;
   /**
    * The proxy sends the tracking number followed by this name as the message ID, so the gateway's
    * acceptance text and every status notice must use trackNo + COMPANY_NAME.
    */
   private static final String COMPANY_NAME = "ExampleCompany";

   private static Process gateway;
   private static Server jetty;
   private static String base;

   private final WctpClientOperations client = new WctpClientOperations();
   private final WctpClientReceive receive = new WctpClientReceive();

   @BeforeClass
   public static void startGatewayAndProxy() throws Exception
   {
      // The working directory is set to the parent folder so the relative path
      // stubs/CarrierGateway.java resolves, and the process's output goes to target/gateway.log.
      gateway = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CarrierGateway.java",
                                   String.valueOf(GATEWAY_PORT))
         .directory(new File("..")).redirectErrorStream(true).redirectOutput(new File("target/gateway.log")).start();
      // Port 0 lets Jetty choose a free port, which is read back afterwards to build base.
      jetty = new Server(0);
      jetty.setHandler(new WebAppContext("src/main/webapp", "/"));
      jetty.start();
      base = "http://localhost:" + ((ServerConnector)jetty.getConnectors()[0]).getLocalPort();
      // Waits for the gateway to accept connections, retrying every 100 ms for 300 retries (about
      // 30 seconds) before rethrowing the last failure.
      for(int i = 0; ; i++)
      {
         try(Socket probe = new Socket("localhost", GATEWAY_PORT))
         {
            break;
         }
         catch(Exception notYet)
         {
            if(i == 300) throw notYet;
            Thread.sleep(100);
         }
      }
   }

   @AfterClass
   public static void stopProxyAndGateway() throws Exception
   {
      jetty.stop();
      gateway.destroy();
   }

   private String post(String path, String body) throws Exception
   {
      return client.readResponse(client.sendWctpPacket(new URL(base + path), body));
   }

   private static String asVersion10(String document)
   {
      // Only the wctpVersion value followed directly by ">" matches, so the DOCTYPE's DTD name is
      // left as it is.
      return document.replace("wctp-dtd-v1r1\">", "1.0\">");
   }

   private static String withToken(String document)
   {
      // Adds a client token right after the 1.1 version attribute, giving the tokened form of a
      // 1.1 request.
      return document.replace("wctpVersion=\"wctp-dtd-v1r1\"", "wctpVersion=\"wctp-dtd-v1r1\" wctpToken=\"client-token\"");
   }

   private static String statusInfo(String messageID, String type)
   {
      // A 1.0 status notice as the carrier would push it; messageID must be the message ID the
      // proxy sent to the gateway, not the bare tracking number.
      return "<?xml version=\"1.0\"?>\n<wctp-Operation wctpVersion=\"1.0\">\n <wctp-StatusInfo>\n"
         + "  <wctp-ResponseHeader responseToMessageID=\"" + messageID + "\">\n"
         + "   <wctp-Originator senderID=\"carrier\"/>\n   <wctp-Recipient recipientID=\"5551234\"/>\n"
         + "  </wctp-ResponseHeader>\n  <wctp-Notification type=\"" + type + "\"/>\n </wctp-StatusInfo>\n</wctp-Operation>";
   }

   private String submit(String document) throws Exception
   {
      String reply = post("/receive", document);
      // The reply is the assertion message, so a failure shows what the proxy answered.
      assertEquals(reply, 200, receive.getResponseCode(reply));
      return receive.getTrackingCode(reply);
   }

   private String query(String trackingNumber) throws Exception
   {
      return post("/receive", client.clientQuery("5551234", trackingNumber, "alice"));
   }

   @Test
   public void clientsOfEachKindGetATrackingNumberForTheirForwardedMessage() throws Exception
   {
      String message = client.submitMessage(client.getTimestamp(), "5551234", "hello", "alice", true);
      // The same submission in 1.0 form, in 1.1 without token and in 1.1 with a client token; a
      // 1.1 request without token is answered with "proxy-token", one with a token gets a
      // different token back.
      String oneZero = post("/receive", asVersion10(message));
      String trackNo = receive.getTrackingCode(oneZero);
      assertEquals(200, receive.getResponseCode(oneZero));
      assertTrue(oneZero, oneZero.contains("Message " + trackNo + COMPANY_NAME + " accepted for 5551234"));

      String noToken = post("/receive", client.submitMessage(client.getTimestamp(), "5551234", "hello", "alice"));
      assertEquals(200, receive.getResponseCode(noToken));
      assertEquals("proxy-token", receive.getToken(noToken));

      String token = post("/receive", withToken(message));
      trackNo = receive.getTrackingCode(token);
      assertEquals(200, receive.getResponseCode(token));
      assertNotEquals("proxy-token", receive.getToken(token));
      assertTrue(token, token.contains("Message " + trackNo + COMPANY_NAME + " accepted for 5551234"));
   }

   @Test
   public void aMessageWrittenWithOneAttributePerLineIsForwarded() throws Exception
   {
      String message = asVersion10(client.submitMessage(client.getTimestamp(), "5551234", "hello", "alice"));
      // Strips spaces before line breaks and indentation after them, so the attributes that the
      // client writes on separate lines start at the beginning of each line.
      String reply = post("/receive", message.replace(" \n", "\n").replaceAll("\n\\s+", "\n"));
      assertEquals(reply, 200, receive.getResponseCode(reply));
   }

   @Test
   public void concurrentClientsAndNoticesAreKeptApart() throws Exception
   {
      ExecutorService clients = Executors.newFixedThreadPool(8);
      List<Future<String>> outcomes = new ArrayList<Future<String>>();
      // 400 submissions on 8 threads, each to its own recipient, each pushing DELIVERED for its
      // own message ID and then querying it; "true true" means the reply named that task's
      // recipient and its receipt shows delivered, so concurrent requests did not mix up tracking
      // numbers or receipts.
      for(int i = 0; i < 400; i++)
      {
         final String recipient = "555" + i;
         outcomes.add(clients.submit(() -> {
            String reply = post("/receive", asVersion10(client.submitMessage(client.getTimestamp(), recipient, "hi", "alice", true)));
            String trackNo = receive.getTrackingCode(reply);
            post("/push", statusInfo(trackNo + COMPANY_NAME, "DELIVERED"));
            return reply.contains("Message " + trackNo + COMPANY_NAME + " accepted for " + recipient) + " "
               + receive.checkIfDelivered(query(trackNo));
         }));
      }
      for(Future<String> outcome : outcomes)
      {
         assertEquals("true true", outcome.get());
      }
      clients.shutdown();
   }

   @Test
   public void gatewayFailureComesBackAsAFailure() throws Exception
   {
      // An empty recipient makes the gateway answer 403, and the proxy passes that code back for
      // both the 1.0 and the tokened 1.1 form.
      String message = client.submitMessage(client.getTimestamp(), "", "hello", "alice");
      assertEquals(403, receive.getResponseCode(post("/receive", asVersion10(message))));
      assertEquals(403, receive.getResponseCode(post("/receive", withToken(message))));
   }

   @Test
   public void queryFollowsTheCarriersStatusNotices() throws Exception
   {
      String trackNo = submit(asVersion10(client.submitMessage(client.getTimestamp(), "5551234", "hi", "alice", true)));
      // Before any notice for the message the query finds no status and answers 504.
      assertEquals(504, receive.getResponseCode(query(trackNo)));

      assertEquals(200, receive.getResponseCode(post("/push", statusInfo(trackNo + COMPANY_NAME, "QUEUED"))));
      String queued = query(trackNo);
      assertTrue(queued, receive.checkIfQueued(queued));
      assertFalse(receive.checkIfDelivered(queued));

      HttpURLConnection push = client.sendWctpPacket(new URL(base + "/push"), statusInfo(trackNo + COMPANY_NAME, "DELIVERED"));
      // The answer to a notice must be sent as text/xml.
      assertTrue(push.getContentType(), push.getContentType().startsWith("text/xml"));
      assertEquals(200, receive.getResponseCode(client.readResponse(push)));
      String delivered = query(trackNo);
      // After DELIVERED the query reports both queued and delivered, and the 1.0 form of the query
      // gets the same answer.
      assertTrue(receive.checkIfQueued(delivered));
      assertTrue(receive.checkIfDelivered(delivered));
      assertTrue(receive.checkIfDelivered(post("/receive", asVersion10(client.clientQuery("5551234", trackNo, "alice")))));

      // An unknown tracking number also gives 504, and a client query posted to /push is refused
      // with 301.
      assertEquals(504, receive.getResponseCode(query("no-such-number")));
      assertEquals(301, receive.getResponseCode(post("/push", client.clientQuery("5551234", trackNo, "alice"))));
   }

   @Test
   public void versionQueryIsAnsweredByTheProxy() throws Exception
   {
      String reply = post("/receive", client.versionQuery("me@example.com"));
      // The proxy answers the version query itself, echoing the inquirer and its own token.
      assertTrue(reply, reply.contains("<wctp-VersionResponse"));
      assertTrue(reply.contains("inquirer=\"me@example.com\""));
      assertEquals("proxy-token", receive.getToken(reply));
   }

   @Test
   public void unsupportedOrUnreadableRequestsAreRefused() throws Exception
   {
      String poll = "<?xml version=\"1.0\"?><wctp-Operation wctpVersion=\"1.0\">"
         + "<wctp-PollForMessages pollerID=\"p\" securityCode=\"s\"/></wctp-Operation>";
      // Polling and a client's own wctp-SubmitRequest are not supported in either version and give
      // 300.
      assertEquals(300, receive.getResponseCode(post("/receive", poll)));
      assertEquals(300, receive.getResponseCode(post("/receive", poll.replace("1.0\">", "1.1\">"))));
      String submit = poll.replace("PollForMessages", "SubmitRequest");
      assertEquals(300, receive.getResponseCode(post("/receive", submit)));
      assertEquals(300, receive.getResponseCode(post("/receive", submit.replace("1.0\">", "1.1\">"))));
      // A document that is not well formed and a version query in 1.0 form give 301.
      assertEquals(301, receive.getResponseCode(post("/receive", "<wctp-Operation><unclosed>")));
      assertEquals(301, receive.getResponseCode(post("/receive", asVersion10(client.versionQuery("me")))));

      HttpURLConnection get = (HttpURLConnection)new URL(base + "/receive").openConnection();
      // A GET, which has no body, also gives 301, while a POST with an empty body gets the plain
      // text "no input" instead of a WCTP document.
      assertEquals(301, receive.getResponseCode(client.readResponse(get)));
      HttpURLConnection empty = (HttpURLConnection)new URL(base + "/receive").openConnection();
      empty.setRequestMethod("POST");
      assertEquals("no input", client.readResponse(empty).trim());
   }
}
