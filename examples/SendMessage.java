/*
 * Example of the library: submits a message with receipt to a WCTP server (the running proxy),
 * prints the reply's code and tracking number, then queries the message's status.
 *
 *   java -cp wctp/target/classes examples/SendMessage.java URL recipient text
 */
import com.pelredex.wctp.WctpClientOperations;
import com.pelredex.wctp.WctpClientReceive;

import java.net.URL;

public class SendMessage
{
   public static void main(String[] args) throws Exception
   {
      URL server = new URL(args[0]);
      String senderID = "example@localhost";
      WctpClientOperations operations = new WctpClientOperations();
      WctpClientReceive receive = new WctpClientReceive();

      String body = operations.submitMessage(operations.getTimestamp(), args[1], args[2], senderID, true);
      String reply = operations.readResponse(operations.sendWctpPacket(server, body));
      int code = receive.getResponseCode(reply);
      String trackingNumber = receive.getTrackingCode(reply);
      System.out.println("code: " + code + " " + receive.findCode(code));
      System.out.println("tracking number: " + trackingNumber);

      body = operations.clientQuery(args[1], trackingNumber, senderID);
      String status = operations.readResponse(operations.sendWctpPacket(server, body));
      System.out.println("queued: " + receive.checkIfQueued(status) + ", delivered: " + receive.checkIfDelivered(status));
   }
}
