/*
 * Stand-in for the carrier's WCTP gateway, the paging carrier's server that the proxy forwards
 * to, which cannot be had here. It is not the carrier's software: it answers what the proxy sends
 * it, from the request's own values, and delivers nothing.
 *
 *   java stubs/CarrierGateway.java [port]      (port 8081 by default)
 *
 * wctp-VersionQuery gets a wctp-VersionResponse for version 1.1 with a fresh wctpToken;
 * wctp-SubmitRequest gets wctp-Success 200 naming the recipient and the messageID accepted, or
 * wctp-Failure 403 when the recipientID is empty; any other operation gets wctp-Failure 300.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CarrierGateway
{
   public static void main(String[] args) throws IOException
   {
      int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
      HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
      server.createContext("/", CarrierGateway::answer);
      server.start();
      System.out.println("Carrier gateway stand-in listening on port " + port);
   }

   private static void answer(HttpExchange exchange) throws IOException
   {
      String reply;
      try
      {
         reply = reply(exchange.getRequestBody().readAllBytes());
      }
      catch(Exception e)
      {
         reply = confirmation("<wctp-Failure errorCode=\"301\" errorText=\"Input Can Not be Parsed\"/>");
      }
      byte[] body = reply.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "text/xml");
      exchange.sendResponseHeaders(200, body.length);
      try(OutputStream out = exchange.getResponseBody())
      {
         out.write(body);
      }
   }

   private static String reply(byte[] request) throws Exception
   {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request)).getDocumentElement();
      Element operation = firstElement(root.getChildNodes());
      String name = operation == null ? "" : operation.getTagName();
      if(name.equals("wctp-VersionQuery"))
      {
         StringBuffer buff = new StringBuffer("<?xml version=\"1.0\"?>\n");
         buff.append("<wctp-Operation wctpVersion=\"1.1\" wctpToken=\"");
         buff.append(UUID.randomUUID());
         buff.append("\">\n <wctp-VersionResponse inquirer=\"");
         buff.append(escape(operation.getAttribute("inquirer")));
         buff.append("\"/>\n</wctp-Operation>");
         return buff.toString();
      }
      if(name.equals("wctp-SubmitRequest"))
      {
         String recipientID = attribute(operation, "wctp-Recipient", "recipientID");
         String messageID = attribute(operation, "wctp-MessageControl", "messageID");
         // Any recipientID that is not empty is accepted here, whereas a real paging carrier's
         // gateway checks the recipient against the pagers it actually serves.
         if(recipientID.equals(""))
         {
            return confirmation("<wctp-Failure errorCode=\"403\" errorText=\"Invalid Recipient ID\"/>");
         }
         StringBuffer buff = new StringBuffer("<wctp-Success successCode=\"200\" successText=\"Accepted\">");
         buff.append("Message ");
         buff.append(escape(messageID));
         buff.append(" accepted for ");
         buff.append(escape(recipientID));
         buff.append("</wctp-Success>");
         return confirmation(buff.toString());
      }
      return confirmation("<wctp-Failure errorCode=\"300\" errorText=\"Operation Not Supported\"/>");
   }

   private static String confirmation(String result)
   {
      return "<?xml version=\"1.0\"?>\n<wctp-Operation wctpVersion=\"1.1\">\n <wctp-Confirmation>"
         + result + "</wctp-Confirmation>\n</wctp-Operation>";
   }

   private static String attribute(Element operation, String tag, String name)
   {
      NodeList found = operation.getElementsByTagName(tag);
      return found.getLength() == 0 ? "" : ((Element)found.item(0)).getAttribute(name);
   }

   private static Element firstElement(NodeList nodes)
   {
      for(int i = 0; i < nodes.getLength(); i++)
      {
         if(nodes.item(i).getNodeType() == Node.ELEMENT_NODE)
         {
            return (Element)nodes.item(i);
         }
      }
      return null;
   }

   private static String escape(String value)
   {
      return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
   }
}
