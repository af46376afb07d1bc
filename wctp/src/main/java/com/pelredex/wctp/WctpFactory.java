package com.pelredex.wctp;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

public abstract class WctpFactory
{
   /** Performs the special character conversions for <, >, " and '.
       input String is the String which must have the special characters
       transformed. */
   public String convertAll(String inputString)
   {
      // convertAmp is not part of this chain. If it is applied to the result, the entities made
      // here are escaped again, so "<" ends up as "&amp;lt;".
      String outBuff = convertLessThan(inputString);
      outBuff = convertGreaterThan(outBuff);
      outBuff = convertQuote(outBuff);
      outBuff = convertApos(outBuff);
      return outBuff;
   }


   /** Transformes all " characters into &quot;.
       input String is the String which must have the special characters
       transformed. */
   public String convertQuote(String inputString)
   {
      int index   = 0;
      int startAt = 0;
      int offset  = 0;

      StringBuffer tempBuff = new StringBuffer();
      // The search always runs on the unchanged inputString, so positions in tempBuff drift by
      // offset. A null input throws NullPointerException at indexOf, and an empty input comes back
      // empty.
      tempBuff.insert(0, inputString);
      while(index != -1)
      {
         index   = inputString.indexOf('\"', startAt);
         startAt = index + 1;
         if(index != -1)
         {
            tempBuff.deleteCharAt(index + offset);
            tempBuff.insert(index + offset, "&quot;");
            // Each replacement puts 6 characters in place of 1, which adds 5. For "a\"b\"", the
            // second quote at index 3 sits at 3 + 5 = 8 in the buffer.
            offset += 5;
         }
      } // end while loop

    return tempBuff.toString();
   }


   /** Transformes all ' characters into &apos;.
       input String is the String which must have the special characters
       transformed. */
   public String convertApos(String inputString)
   {
      int index   = 0;
      int startAt = 0;
      int offset  = 0;

      StringBuffer tempBuff = new StringBuffer();
      tempBuff.insert(0, inputString);

      while(index != -1)
      {
         index   = inputString.indexOf('\'', startAt);
         startAt = index + 1;
         if(index != -1)
         {
            tempBuff.deleteCharAt(index + offset);
            tempBuff.insert(index + offset, "&apos;");
            // "&apos;" puts 6 characters in place of 1, so later positions shift by 5.
            offset += 5;
         }
      } // end while loop
    return tempBuff.toString();
   }


   /** Transformes all > characters into &gt;.
       input String is the String which must have the special characters
       transformed. */
   public String convertGreaterThan(String inputString)
   {
      int index   = 0;
      int startAt = 0;
      int offset  = 0;

      StringBuffer tempBuff = new StringBuffer();
      tempBuff.insert(0, inputString);
      while(index != -1)
      {
         index   = inputString.indexOf('>', startAt);
         startAt = index + 1;
         if(index != -1)
         {
            tempBuff.deleteCharAt(index + offset);
            tempBuff.insert(index + offset, "&gt;");
            // "&gt;" puts 4 characters in place of 1, so later positions shift by 3.
            offset += 3;
         }
      } // end while loop

    return tempBuff.toString();
   }


   /** Transformes all < characters into &lt;.
       input String is the String which must have the special characters
       transformed. */
   public String convertLessThan(String inputString)
   {
      int index   = 0;
      int startAt = 0;
      int offset  = 0;

      StringBuffer tempBuff = new StringBuffer();

      tempBuff.insert(0, inputString);
      while(index != -1)
      {
         index   = inputString.indexOf('<', startAt);
         startAt = index + 1;
         if(index != -1)
         {
            tempBuff.deleteCharAt(index + offset);
            tempBuff.insert(index + offset, "&lt;");
            // "&lt;" puts 4 characters in place of 1, so later positions shift by 3.
            offset += 3;
         }
      } // end while loop
    return tempBuff.toString();
   }


   /** Transformes all & characters into &amp;.
       input String is the String which must have the special character
       transformed. */
   public String convertAmp(String inputString)
   {
      int index   = 0;
      int startAt = 0;
      int offset  = 0;

      StringBuffer tempBuff = new StringBuffer();
      tempBuff.insert(0, inputString);

      while(index != -1)
      {
         index   = inputString.indexOf('&', startAt);
         startAt = index + 1;
         if(index != -1)
         {
            tempBuff.deleteCharAt(index + offset);
            tempBuff.insert(index + offset, "&amp;");
            // "&amp;" puts 5 characters in place of 1, so later positions shift by 4.
            offset += 4;
         }
      }
      return tempBuff.toString();
   }


   /** Transformes all carriage return characters into &#13;.
       input String is the String which must have the special character
       transformed. */
   public String convertCR(String inputString)
   {
      int index   = 0;
      int startAt = 0;
      int offset  = 0;

      String replString = "&#13;";

      StringBuffer tempBuff = new StringBuffer();
      tempBuff.insert(0, inputString);

      while(index != -1)
      {
         // 13 is the carriage return character code. "&#13;" is 5 characters, hence the shift of
         // 4.
         index   = inputString.indexOf(13, startAt);
         startAt = index + 1;
         if(index != -1)
         {
            tempBuff.deleteCharAt(index + offset);
            tempBuff.insert(index + offset, replString);
            offset += 4;
         }
      }
      return tempBuff.toString();
   }


   /** Transformes all line feed characters into &#10;.
       input String is the String which must have the special character
       transformed. */
   public String convertLF(String inputString)
   {
      int index   = 0;
      int startAt = 0;
      int offset  = 0;

      String replString = "&#10;";

      StringBuffer tempBuff = new StringBuffer();
      tempBuff.insert(0, inputString);

      while(index != -1)
      {
         // 10 is the line feed character code. "&#10;" is 5 characters, hence the shift of 4.
         index   = inputString.indexOf(10, startAt);
         startAt = index + 1;
         if(index != -1)
         {
            tempBuff.deleteCharAt(index + offset);
            tempBuff.insert(index + offset, replString);
            offset += 4;
         }
      }
      return tempBuff.toString();
   }


   /** Date code, GMT, formatted as yyyy-MM-dd. */
   protected String getDate()
   {
      String pattern = "yyyy-MM-dd";
      SimpleDateFormat sdf = new SimpleDateFormat(pattern);
      // Without this the formatter uses the JVM default zone rather than GMT.
      sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
      return sdf.format(new Date());
   }


   /** Time code, GMT, formatted as HH:mm:ss. */
   protected String getTime()
   {
      String pattern = "HH:mm:ss";
      SimpleDateFormat sdf = new SimpleDateFormat(pattern);
      sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
      return sdf.format(new Date());
   }


   /** Timestamp function, GMT, date and time joined by a 'T'. */
   public String getTimestamp()
   {
      // The result has the form yyyy-MM-ddTHH:mm:ss in GMT.
      StringBuffer timeStmp = new StringBuffer(getDate());

      timeStmp.append("T");
      timeStmp.append(getTime());

      return timeStmp.toString();
   }


   /** Posts the WCTP packet body as text/xml to the carrier address and
       returns the open connection. The String body is the content of the
       WCTP packet to be sent. A failure to reach the carrier or to send the
       body is thrown as a WctpException. */
   public HttpURLConnection sendWctpPacket(URL carrierAddr, String body)
   {
      HttpURLConnection connCarrier = null;
      try
      {
         connCarrier = (HttpURLConnection)carrierAddr.openConnection();
         connCarrier.setDoOutput(true);
         connCarrier.setRequestMethod("POST");
         connCarrier.setRequestProperty("Accept", "text/xml, application/x-www-form-urlencoded");
         connCarrier.setRequestProperty("Content-type", "text/xml");
         connCarrier.setAllowUserInteraction(false);
         connCarrier.setDefaultUseCaches(false);
         // Closing the writer sends the body, in UTF-8. println also adds the platform line
         // separator after the body.
         PrintWriter out = new PrintWriter(new OutputStreamWriter(connCarrier.getOutputStream(), "UTF-8"));
         out.println(body.toString());
         out.close();
      }
      catch(ConnectException e)
      {
         System.out.println("There were problems connecting to the remote port/address.");
         throw new WctpException(e.toString());
      }
      catch(MalformedURLException e)
      {
         System.out.println("The URL does not appear to be formed correctly");
         throw new WctpException(e.toString());
      }
      catch(NoRouteToHostException e)
      {
         System.out.println("No route to the host.");
         throw new WctpException(e.toString());
      }
      catch(UnknownHostException e)
      {
         System.out.println("Host not found.");
         throw new WctpException(e.toString());
      }
      catch(IOException e)
      {
         System.out.println("Bad IO operation" + e);
         throw new WctpException(e.toString());
      }
      return connCarrier;
   }


   /** Adds a few properties to the environment to support firewall. */
   public HttpURLConnection sendWctpPacket(URL  carrierAddr,
                                                String body,
                                                String proxyAddr,
                                                int    proxyPort)
   {
      Properties      prop       = System.getProperties();
      // These are JVM-wide system properties and are not reset afterward. Every later HTTP
      // connection in the process therefore uses this proxy.
      prop.put("proxySet", "true");
      prop.put("http.proxyHost", proxyAddr);
      prop.put("http.proxyPort", String.valueOf(proxyPort));
      System.setProperties(prop);
      return sendWctpPacket(carrierAddr, body);
   }


   /** Sends through the proxy as the variant above does, and answers the
       proxy's request for credentials with the user name and password. */
   public HttpURLConnection sendWctpPacket(URL  carrierAddr,
                                                String body,
                                                String proxyAddr,
                                                int    proxyPort,
                                                String username,
                                                String password)
   {
      // Like the proxy properties, the authenticator is JVM-wide and stays set. It answers
      // proxies only, so the credentials never go to the carrier itself.
      Authenticator.setDefault(new Authenticator()
      {
         protected PasswordAuthentication getPasswordAuthentication()
         {
            if(getRequestorType() != RequestorType.PROXY)
            {
               return null;
            }
            return new PasswordAuthentication(username, password.toCharArray());
         }
      });
      return sendWctpPacket(carrierAddr, body, proxyAddr, proxyPort);
   }


   /** Reads the response from the connection. The response
       is decoded from UTF-8 into a String and returned. A failure to read
       it, such as an HTTP error status, is thrown as a WctpException. */
   public String readResponse(HttpURLConnection connCarrier)
   {
      ByteArrayOutputStream inputBytes = new ByteArrayOutputStream();
      DataInputStream in      = null;
      try
      {
         in = new DataInputStream(connCarrier.getInputStream());
         // EOFException from readByte is the normal way out of this loop.
         while(true)
         {
            // The bytes are collected and decoded together, so multi-byte characters come through.
            inputBytes.write(in.readByte());
         }
      }
      catch(EOFException e)
      {
         System.out.println("");
      }
      catch(IOException e)
      {
         System.out.println("\n\nBad IO operation\n" + e);
         throw new WctpException(e.toString());
      }
      finally
      {
          try
          {
              if( in != null) in.close();
          }
          catch(IOException ioException)
          {
              System.out.println("I/O Error");
          }
          // This always runs, so the connection cannot be reused after the response is read.
          connCarrier.disconnect();
      }
      return new String(inputBytes.toByteArray(), StandardCharsets.UTF_8);
   }


   /** Prints each byte of the response as a number, separated by spaces. */
   public void readByteResponse(URLConnection connCarrier)
   {
      DataInputStream in = null;
      try
      {
         in = new DataInputStream(connCarrier.getInputStream());
         while(true)
         {
            // readByte is signed, so bytes 128 to 255 print as negative numbers; 0xFF prints -1.
            int inputByte = in.readByte();
            System.out.print(inputByte + " ");
         }
      }
      catch(EOFException e)
      {
         System.out.println("");
      }
      catch(IOException e)
      {
         System.out.println("Bad IO operation\n" + e);
      }
      finally
      {
          try
          {
              if( in != null) in.close();
          }
          catch(IOException ioException)
          {
              System.out.println("I/O Error");
          }
      }
   }
}
