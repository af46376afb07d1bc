/*
 * Servlet that accepts posted WCTP XML status notices and writes back a WCTP success or failure
 * XML reply. On each post it reloads database settings from a context resource into the static
 * fields of WctpDatabaseOps, reads the whole request body, strips any DOCTYPE and hands the text
 * to WctpProxyParse. A wctp-StatusInfo operation is recorded through
 * WctpDatabaseOps.updateNotification. Every other outcome is answered with a failure reply. The
 * parsed document and operation element are kept in instance fields between steps, so doPost is
 * synchronized.
 */
package com.pelredex.wctp.proxy;

import com.pelredex.wctp.WctpException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.Element;

public class WctpPushlet extends HttpServlet {
    private WctpProxyOperationsV1R0 wctpProxy;
    private WctpProxyParse          wctpParse;
    private WctpDatabaseOps         wctpDb;
    private Document                doc;
    private Element                 opType;
    private static Properties       dbProps;
    private static String           parser;
    private static String           contentType;

    
    
    /**
     * Constructor creates instance variables
     */
    public WctpPushlet() {
        wctpProxy = new WctpProxyOperationsV1R0();
		wctpParse = new WctpProxyParse();
		wctpDb    = new WctpDatabaseOps();
		doc       = null;
		opType    = null;
		// dbProps is static, so each new instance replaces the Properties object that all
		// instances share.
		dbProps   = new Properties();
		contentType = "text/xml";
    }
    
    /**
     * Handles one status notice at a time, as the notices share this servlet's fields.
     */
    public synchronized void doPost(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException {

		// The settings resource path comes from the "dbProps" context init parameter and is
		// reloaded on every post. A failure here is only logged, and the post continues with
		// whatever settings WctpDatabaseOps already holds.
		ServletContext context = getServletContext();
		try {
			InputStream dbIn = context
			.getResource(context.getInitParameter("dbProps"))
			.openStream();
			dbProps.load(dbIn);
			dbIn.close();

			// Only non-empty values override the database settings; a missing or empty key keeps
			// the previous value.
			String buff = null;
			if (!(buff = dbProps.getProperty("db_driver", "")).equals(""))
				WctpDatabaseOps.dbDriver = buff;
			if (!(buff = dbProps.getProperty("db_URL", "")).equals(""))
				WctpDatabaseOps.dbURL = buff;
			if (!(buff = dbProps.getProperty("db_user", "")).equals(""))
				WctpDatabaseOps.dbUser = buff;
			if (!(buff = dbProps.getProperty("db_password", "")).equals(""))
				WctpDatabaseOps.dbPassword = buff;
		}
		catch (Exception e) {
			System.out
				.println("WctpPushlet Error: The system was unable to load db.properties");
			e.printStackTrace();
		}


        res.setContentType(contentType);
        PrintWriter out = res.getWriter();

        try {
	  	String incomingContentType = req.getContentType();
	  	// A request with no Content-Type header gets a plain "no input" line instead of a WCTP
	  	// reply.
	  	if ( incomingContentType == null ){
			out.println("no input");
			out.close();
		} else {
	  	try {
	      StringBuffer inputLine = new StringBuffer();
	      ByteArrayOutputStream inputBytes = new ByteArrayOutputStream();
	      DataInputStream dis = null;
	      try {
		  dis = new DataInputStream(req.getInputStream());
		  // Read the request body byte by byte until the end of the stream
		  while(true) {
		      // readByte throws EOFException at the end of the body, and that exception is the
		      // loop's normal exit.
		      inputBytes.write(dis.readByte());
		  }
	      }
	      catch (EOFException e) {
		  // End of the request body reached
	      }
	      catch (Exception e) {
		  isError(out);
		  return;
	      }
	      finally {
		  dis.close();
	      }
	      // The body is decoded as UTF-8 whatever charset the request declares.
	      inputLine.append(inputBytes.toString("UTF-8"));
	      System.out.println(inputLine.toString());
	      doc = wctpParse.parseIncomingXML(stripDoctype(inputLine).toString());
	      opType = wctpParse.identifyOperation(doc);
          // We have an operation type (OPTYPE)
          if (opType.getName().equals("wctp-StatusInfo")) {
              isWctpPost(out);

          // We have other tags that can not be parsed
          }
          else {
              isError(out);
          }

      }
      catch (WctpParseException e) {
          isError(out);
      }
      catch (WctpException e) {
		  isError(out);
      }
	  }
	}
        catch (Exception e) {
            System.out.println(e);
        }
    }

    private void isWctpPost(PrintWriter out) {
        String[] statusInfo = null;
        String senderID = null;
        String messageID = null;
        String recipientID = null;
        String type = null;

        try {
            // The returned array is read positionally as sender, message, recipient and type.
            statusInfo = wctpParse.parseStatusInfo(opType);
            senderID = statusInfo[0];
            messageID = statusInfo[1];
            recipientID = statusInfo[2];
            type = statusInfo[3];
            int responseCode = wctpDb.updateNotification(senderID, messageID, recipientID, type);
            // A zero count means no matching receipt. The thrown WctpException lands in the
            // generic catch and so yields a 504 reply, not 301.
            if (responseCode == 0)
				throw new WctpException("Wctp Pushlet: No receipts found.");

            String body = wctpProxy.success("200", "Post successful", "Receipt received");
            out.println(body);
            out.close();
        }
        catch (WctpParseException e) {
            System.out.println("Parse Exception caught during post..."+e);
            isError(out);
        }
        catch (WctpDatabaseException e) {
            System.out.println("Database Exception caught during post..."+e);
            isNoReceipt(out);
        }
        catch (Exception e) {
            System.out.println("WctpPushlet.isWctpPost(): Unknown exception: "+e);
            isNoReceipt(out);
        }
    }

    private void isNoReceipt(PrintWriter out) {
        // Code 504 is used when the notice parsed but could not be matched or stored.
        out.println(wctpProxy.failure("504", "Unknown message reference",
                                      "A receipt is not available at this time"));
        out.close();
    }

    private void isError(PrintWriter out) {
        // Code 301 is used for unparsable or unsupported input.
        out.println(wctpProxy.failure("301", "Input can not be parsed.",
                                      "The XML appears to be invalid or not well formed"));
        out.close();
    }
 /**
   * This method removes the DOCTYPE line from a StringBuffer containing an XML request.
   * @param	srBuff	The unstripped StringBuffer
   * @return	The stripped StringBuffer
   */
  protected StringBuffer stripDoctype(StringBuffer srBuff) {
    String srString = srBuff.toString();
    // Only the first DOCTYPE is removed. For "<a/><!DOCTYPE x SYSTEM \"d\"><x/>", pos1 is 4, pos2
    // is the index of the first '>' after it, and the slice from pos1 through pos2 is deleted,
    // leaving "<a/><x/>".
    int pos1 = srString.indexOf("<!DOCTYPE");
    if (pos1 < 0)
      return srBuff;
    // The search for '>' stops at the first one found, so it ends the cut there.
    int pos2 = srString.indexOf(">",pos1+2);
    if (pos2 < 0)
      return srBuff;
    // The buffer passed in is edited in place and returned, so the caller's StringBuffer also
    // changes.
    srBuff.delete(pos1,pos2+1);
    return srBuff;
  }
}
