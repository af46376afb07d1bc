/*
 * Exercises the transport half of WctpFactory against a loopback HttpServer that records each
 * request and echoes its body back, so one stub plays both carrier and HTTP proxy. Each send is
 * paired with readResponse or readByteResponse to read the echo. The recorded line then checks the
 * path, content type and body that arrived. Proxy properties and the default Authenticator apply
 * to the whole process, so teardown clears them after each test as well as stopping the peer.
 */
package com.pelredex.wctp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;

public class WctpFactoryTest
{
   /**
    * Declared as the factory type, so only the inherited transport and conversion methods are
    * exercised, through a client operations instance.
    */
   private final WctpFactory factory = new WctpClientOperations();
   private final List<String> seen = new ArrayList<String>();
   private HttpServer peer;

   /** A loopback peer that notes each request and answers with its body; as a proxy it asks for
       "user"/"secret" first when askCredentials is set. */
   private URL startPeer(final boolean askCredentials) throws IOException
   {
      // Port 0 lets the system pick a free port, which is read back when the URL is built.
      peer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      peer.createContext("/", (HttpExchange exchange) -> {
         String credentials = exchange.getRequestHeaders().getFirst("Proxy-Authorization");
         String expected = "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8));
         if(askCredentials && !expected.equals(credentials))
         {
            exchange.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"wctp\"");
            exchange.sendResponseHeaders(407, -1);
            exchange.close();
            return;
         }
         byte[] body = exchange.getRequestBody().readAllBytes();
         // Each record is the request URI, the Content-type header and the trimmed body, separated
         // by spaces. Through a proxy the URI is absolute, as the proxy tests assert.
         seen.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Content-type") + " "
                  + new String(body, StandardCharsets.UTF_8).trim());
         exchange.sendResponseHeaders(200, body.length);
         try(OutputStream out = exchange.getResponseBody())
         {
            out.write(body);
         }
      });
      peer.start();
      return new URL("http://127.0.0.1:" + peer.getAddress().getPort() + "/wctp");
   }

   @After
   public void stopPeerAndForgetProxy()
   {
      if(peer != null)
      {
         peer.stop(0);
      }
      // These are cleared whether or not a test set them, so a proxy or authenticator left by one
      // test cannot redirect a later one.
      System.clearProperty("proxySet");
      System.clearProperty("http.proxyHost");
      System.clearProperty("http.proxyPort");
      Authenticator.setDefault(null);
   }

   @Test
   public void sendsDirectlyAndReadsTheReply() throws Exception
   {
      URL carrier = startPeer(false);
      assertEquals("<a>x</a>", factory.readResponse(factory.sendWctpPacket(carrier, "<a>x</a>")).trim());
      assertEquals("/wctp text/xml <a>x</a>", seen.get(0));
   }

   @Test
   public void aCarrierThatCannotBeReachedIsAWctpException() throws Exception
   {
      // Starting and then stopping the peer yields a loopback port with nothing listening. The
      // peer is set to null so teardown does not stop it twice.
      URL carrier = startPeer(false);
      peer.stop(0);
      peer = null;
      try
      {
         factory.sendWctpPacket(carrier, "<a>x</a>");
         fail("unreachable carrier not reported");
      }
      catch(WctpException expected)
      {
      }
   }

   @Test
   public void sendsThroughAnHttpProxy() throws Exception
   {
      URL proxy = startPeer(false);
      String reply = factory.readResponse(factory.sendWctpPacket(new URL("http://carrier.test/wctp"), "<b/>",
                                                                 proxy.getHost(), proxy.getPort()));
      assertEquals("<b/>", reply.trim());
      assertEquals("http://carrier.test/wctp text/xml <b/>", seen.get(0));
   }

   @Test
   public void answersTheProxysRequestForCredentials() throws Exception
   {
      // The peer first answers 407 with a Basic challenge. The send succeeds only if the given
      // credentials are sent on a retried request.
      URL proxy = startPeer(true);
      String reply = factory.readResponse(factory.sendWctpPacket(new URL("http://carrier.test/wctp"), "<c/>",
                                                                 proxy.getHost(), proxy.getPort(), "user", "secret"));
      assertEquals("<c/>", reply.trim());
      assertEquals("http://carrier.test/wctp text/xml <c/>", seen.get(0));
   }

   @Test
   public void readByteResponsePrintsEachByteAsANumber() throws Exception
   {
      URL carrier = startPeer(false);
      PrintStream console = System.out;
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      System.setOut(new PrintStream(printed, true));
      try
      {
         factory.readByteResponse(factory.sendWctpPacket(carrier, "AB"));
      }
      finally
      {
         System.setOut(console);
      }
      // 65 and 66 are the byte values of A and B. The trailing 10 is a line feed that came back
      // with the echoed body, so the packet went out ending in a newline.
      assertEquals("65 66 10", printed.toString().trim());
   }

   @Test
   public void conversionsReplaceEachSpecialCharacter()
   {
      // convertAll replaces angle brackets and both kinds of quote in one call.
      assertEquals("&lt;a href=&apos;x&apos;&gt;&quot;q&quot;&lt;/a&gt;", factory.convertAll("<a href='x'>\"q\"</a>"));
      assertEquals("a&amp;b&amp;&amp;", factory.convertAmp("a&b&&"));
      // Converting CR and then LF turns each CRLF pair into two character references, in the same
      // order.
      assertEquals("a&#13;&#10;b&#13;&#10;", factory.convertLF(factory.convertCR("a\r\nb\r\n")));
      assertEquals("", factory.convertQuote(""));
   }

   @Test
   public void timestampIsNowInGmt() throws Exception
   {
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
      format.setTimeZone(TimeZone.getTimeZone("GMT"));
      // The timestamp has whole seconds, so now minus its parsed value is normally 0 to 999 ms.
      // For example, a stamp at second 05 read at 05.400 gives 400. The window allows one second
      // of skew and up to five seconds of delay.
      long offset = System.currentTimeMillis() - format.parse(factory.getTimestamp()).getTime();
      assertTrue(offset >= -1000 && offset < 5000);
   }
}
