/*
 * Accepts WCTP XML posted by clients, forwards client messages to a carrier gateway, and answers
 * with WCTP replies built by version-specific operation helpers. Each POST reloads two property
 * files named by init parameters, strips any DOCTYPE, parses the body, and dispatches on the
 * request's WCTP version and first operation element. For 1.1 requests carrying a token, the
 * gateway is queried first, and its reply sets the token and gateway version used by the sends.
 * Those values live in instance fields and persist between requests. A message send creates a
 * tracking number and can store a receipt in the database, which a later client query reads back
 * by its notification type.
 */
package com.pelredex.wctp.proxy;

import com.pelredex.wctp.WctpException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.server.UID;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.Element;

/**
 * WCTPReceivlet receives WCTPRequests and handles them.
 */
public class WctpReceivlet extends HttpServlet {  

	/**
	 * Created anew for each 1.0 request in doPost; the 1.0 send path builds its own separate local
	 * instance instead.
	 */
	private WctpProxyOperationsV1R0 wctpProxyV1R0 = null;
	private WctpDatabaseOps wctpDb = null;
	/**
	 * Last parsed XML document. doPost, checkToken and both send methods overwrite it in turn, so
	 * after a token check or send it holds the gateway's reply.
	 */
	private Document doc = null;
	/**
	 * Static settings are shared by every instance of this class. The constructor reassigns them,
	 * and getServletProps overwrites them on each POST when the property file supplies a non-empty
	 * value.
	 */
	private static Properties servletProps;
	private static String carrier;
	private static String contentType;
	private static String enterpriseRecipientID;
	private static String companyName;
	private static Properties dbProps;
	private static String dbDriver = null;
	private static String dbPassword = null;
	private static String dbURL = null;
	private static String dbUser = null;
	private WctpProxyParse wctpParse;
	private WctpProxyOperationsV1R1 wctpProxyV1R1;
	/**
	 * Format used towards the gateway. It persists across requests, so a value learned in
	 * checkToken during one request also governs the sends of later ones.
	 */
	private String gatewayVersion = null;
	/**
	 * Token placed in 1.1 replies and requests; set by the serverToken property or by the
	 * gateway's version response, whichever ran last.
	 */
	private String localToken = null;
	private HttpURLConnection gatewayConnection = null;

	/**
	 * Default Constructor
	 */
	public WctpReceivlet() {
	super();
	//Set up internal properties
	wctpProxyV1R1 = new WctpProxyOperationsV1R1();
	wctpParse = new WctpProxyParse();
	wctpDb = new WctpDatabaseOps();
	// These static assignments reset the shared settings for all instances whenever a new instance
	// is constructed.
	servletProps = new Properties();
	carrier = "http://gateway.example:80/WCTP"; //set to something so checks can be made
	contentType = "text/xml";
	gatewayVersion = "1.1";
	enterpriseRecipientID = null;
	companyName = null;
	dbProps = new Properties();
	}
    
	/**
	 * This method responds to incoming WCTP requests. It checks the type of
	 * operation and then dispatches it to the appropriate method. Requests are
	 * handled one at a time, as they share this servlet's fields.
	 */
    
	public synchronized void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		// The content type is set before getWriter is called, so every POST reply is declared as
		// XML, including failures.
		res.setContentType("text/xml");
		PrintWriter out = res.getWriter();
		ServletContext context = getServletContext();
		// Reloading on every request means edits to the property files take effect without a
		// restart; a missing key keeps the value already held.
		getServletProps(context);
		getDbProps(context);
		try {
			// This local shadows the static contentType field. A request without a Content-Type
			// header gets the plain text "no input" instead of a WCTP reply.
			String contentType = req.getContentType();
			if ( contentType == null) {
				out.println("no input");
			} else {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(req.getInputStream(), "UTF-8"));
					StringBuffer inputXML = new StringBuffer();
					String input = null;
					// readLine drops the line breaks, so each line is put back with a "\n" after it.
					while ((input = in.readLine()) != null) {
						inputXML.append(input);
						inputXML.append("\n");
					}
					in.close();
					// Example: a body of an XML declaration, a DOCTYPE line and a wctp-Operation
					// element reaches the parser without the DOCTYPE line; the version and first
					// operation element are then read from the parsed document.
					doc = this.wctpParse.parseIncomingXML(stripDoctype(inputXML).toString());
					String wctpVersion = this.wctpParse.identifyVersion(doc);
					Element initialOpType = this.wctpParse.identifyOperation(doc);
					// Only "1.0", "1.1" and "wctp-dtd-v1r1" are dispatched; any other version
					// string matches neither branch and the response gets no body.
					if (wctpVersion.equals("1.0")) {
						// The 1.0 handlers take this instance as a parameter, while the 1.1
						// handlers use the field built in the constructor.
						this.wctpProxyV1R0 = new WctpProxyOperationsV1R0();
						if (initialOpType.getName().equals("wctp-SubmitClientMessage")) {
							isClientMessage(out, this.wctpProxyV1R0, initialOpType);
						} else if (initialOpType.getName().equals("wctp-ClientQuery")) {
							isClientQuery(out, wctpProxyV1R0, initialOpType);
						} else if (initialOpType.getName().equals("wctp-PollForMessages")) {
							//not supported - this proxy only accepts messages from transient clients currently
							out.println(this.wctpProxyV1R0.failure("300", "Operation not Supported.", "This proxy only accepts operations from transient clients."));
						} else if (initialOpType.getName().equals("wctp-SubmitRequest")) {
							//not supported - this proxy only accepts messages from transient clients currently
							out.println(this.wctpProxyV1R0.failure("300", "Operation not Supported.", "This proxy only accepts operations from transient clients."));
							out.close();						
						} else {
							isError(out);
						}
					} else if (wctpVersion.equals("1.1") || (wctpVersion.equals("wctp-dtd-v1r1"))) {
						// Runs before dispatch because it can change localToken and
						// gatewayVersion, which the handlers read. It replaces doc, but
						// initialOpType was taken from the request's document beforehand, so the
						// handlers still see the client's operation.
						checkToken(out, context);					
						if (initialOpType.getName().equals("wctp-SubmitClientMessage")) {
							isClientMessage(out, initialOpType);
						} else if (initialOpType.getName().equals("wctp-ClientQuery")) {
							isClientQuery(out, initialOpType);
						} else if (initialOpType.getName().equals("wctp-PollForMessages")) {
							//not supported - this proxy only accepts messages from transient clients currently
							out.println(this.wctpProxyV1R1.failure("300", "Operation not Supported.", "This proxy only accepts operations from transient clients.", localToken));
							out.close();
						} else if (initialOpType.getName().equals("wctp-SubmitRequest")) {
							//not supported - this proxy only accepts messages from transient clients currently
							out.println(this.wctpProxyV1R1.failure("300", "Operation not Supported.", "This proxy only accepts operations from transient clients.", localToken));
							out.close();
						} else if (initialOpType.getName().equals("wctp-VersionQuery")) {
						   isVersionQuery(out, initialOpType);
						} else {
							isError(out);
						}
					}
				} catch (WctpParseException wp) {
					// Any failure while reading, parsing or handling ends in the generic 301
					// parse-failure reply from isError.
					System.out.println(wp);
					isError(out);
				} catch (WctpException w) {
					isError(out);
				} catch (Exception e) {
					System.out.println(e);
					isError(out);
				}
			}
		} catch (Exception e) {
			// Catches only what escapes the inner handlers, such as an exception thrown inside
			// isError; it is logged and no further reply is written.
			System.out.println("Error in doPost: " + e);
		}
	}
	
	/**
	 * Writes the parse failure response and closes the writer.
	 */
	private void isError(PrintWriter out) {
		//error message
		out.println(this.wctpProxyV1R1.failure("301", "Input can not be parsed.", "The XML appears to be invalid or not well formed", this.localToken));
		// The reply is built by the 1.1 helper with localToken for 1.0 requests too. Closing the
		// writer means nothing more can be written for this request.
		out.close();	
    }

	/**
	 * Removes the DOCTYPE declaration from the buffer, if there is one.
	 */
	protected StringBuffer stripDoctype(StringBuffer srBuff) {
		int pos1, pos2;
		String srString = srBuff.toString();
		// Only the first "<!DOCTYPE" is looked for; with none, the buffer comes back untouched.
		pos1 = srString.indexOf("<!DOCTYPE");
		if (pos1 < 0) {
			return srBuff;
		}
		// The closing ">" is searched from two characters into the marker, and the deletion runs
		// through that ">" inclusive. Example: for "ab<!DOCTYPE x>cd", pos1 is 2, pos2 is 13, and
		// delete(2,14) leaves "abcd".
		pos2 = srString.indexOf(">",pos1+2);
		// The buffer passed in is modified in place and also returned, so callers may use either
		// reference.
		srBuff.delete(pos1,pos2+1);
		return srBuff;
	}
	
	/**
	 * Disable doget
	 */
	 public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		// Every GET gets the same fixed 1.0 SubmitClientResponse failure with code 301, declared
		// as text/html.
		res.setContentType("text/html");
		PrintWriter out = res.getWriter();
		StringBuffer body = new StringBuffer("<?xml version=\"1.0\"?> \n");
		body.append("<!DOCTYPE wctp-Operation SYSTEM \"http://www.msg-stds.org/src-dtd/wctpv1-0.dtd\"> \n");
		body.append("<wctp-Operation wctpVersion=\"1.0\"> \n");
		body.append(" <wctp-SubmitClientResponse> \n");
		body.append("  <wctp-Failure \n");
		body.append("   errorCode=\"" + "301" + "\" \n");
		body.append("   errorText=\"" + "Parse Error" +"\" \n");
		body.append("  > \n");
	    body.append("   " + "GET method not supported" + " \n");
	    body.append("  </wctp-Failure> \n");
	    body.append(" </wctp-SubmitClientResponse> \n");
		body.append("</wctp-Operation>");
		out.println(body.toString());
    }	
	
	/**
	 * Loads the database settings named by the "dbProps" init parameter.
	 */
	private void getDbProps(ServletContext context) {
		try {
			// The init parameter names a resource inside the web application. If it is absent or
			// the resource cannot be opened, the exception is logged and the previous database
			// settings stay in effect.
			URL dbpropsurl = context.getResource(context.getInitParameter("dbProps"));
			InputStream dbIn = dbpropsurl.openStream();
			// Properties.load adds to the shared static table without clearing it, so keys from an
			// earlier load remain if a later file drops them.
			dbProps.load(dbIn);
			dbIn.close();
			String buff = null;
			
			// The same rules apply as for the servlet properties: an empty or missing value keeps the
			// current WctpDatabaseOps setting.
			if (!(buff = dbProps.getProperty("db_driver", "")).equals("")) {
				// Values go into static fields of WctpDatabaseOps, so they apply to every user of
				// that class, not only this servlet's wctpDb.
				WctpDatabaseOps.dbDriver = buff;
			}
			if (!(buff = dbProps.getProperty("db_URL", "")).equals("")) {
				WctpDatabaseOps.dbURL = buff;
			} 
			if (!(buff = dbProps.getProperty("db_user", "")).equals("")) {
				WctpDatabaseOps.dbUser = buff;
			}
			if (!(buff = dbProps.getProperty("db_password", "")).equals("")) {
				WctpDatabaseOps.dbPassword = buff;
			}
		} catch (Exception e) {
			System.out.println("WctpReceivlet Error: The system was unable to load db.properties");
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads the servlet settings named by the "rxProps" init parameter.
	 */
	private void getServletProps(ServletContext context) {
		try {
			URL rxpropsurl = context.getResource(context.getInitParameter("rxProps"));
			InputStream rxIn = rxpropsurl.openStream();
			// Loaded into the shared static Properties, so keys read on earlier requests survive
			// even when the file later omits them.
			servletProps.load(rxIn);
			rxIn.close();
			String buff = null;
			
			// A key that is absent or has an empty value keeps the current value or the constructor
			// default.
			if (!(buff = servletProps.getProperty("carrier", "")).equals("")) {
				carrier = buff;
			} 
			if (!(buff = servletProps.getProperty("enterpriseID", "")).equals("")) {
				enterpriseRecipientID = buff;
			} 
			if (!(buff = servletProps.getProperty("companyName", "")).equals("")) {
				companyName = buff;
			} 
			if (!(buff = servletProps.getProperty("serverToken", "")).equals("")) {
				// A token set here can be replaced by the gateway's token in checkToken later in
				// the same request.
				localToken = buff;
			}
		} catch (Exception e) {
			System.out.println("WctpReceivlet Error: The system was unable to load receivelet.properties, using defaults");
			e.printStackTrace();
		}
	}
	
	/**
	 * Queries the carrier gateway for its version and token when the request carries a token.
	 */
	private void checkToken(PrintWriter out, ServletContext context) {
		Element versionOpType = null;
		String serverToken = "";
		try {
			// An empty token skips the gateway query, so the request is handled with the current
			// gateway version and token.
			serverToken = this.wctpParse.identifyToken(doc);
			if (!serverToken.equals("")) { //1.1
				// The version query goes to the carrier URL, and the reply is DOCTYPE-stripped and
				// parsed the same way as client input.
				String versionQueryBody = this.wctpProxyV1R1.versionQuery("203.0.113.84");
				this.gatewayConnection = this.wctpProxyV1R1.sendWctpPacket(new URL(carrier), versionQueryBody);
				StringBuffer srBuff = new StringBuffer (this.wctpProxyV1R1.readResponse(this.gatewayConnection));
				srBuff = stripDoctype(srBuff);
				doc = this.wctpParse.parseIncomingXML(srBuff.toString());
				versionOpType = this.wctpParse.identifyOperation(doc);
				System.out.println("Operation Type = " + versionOpType);
				// A wctp-Confirmation or any other operation leaves token and version unchanged;
				// only a wctp-VersionResponse supplies them, the token as element 0 and the
				// version as element 1.
				if (!versionOpType.getName().equals("wctp-Confirmation")) {
					if (versionOpType.getName().equals("wctp-VersionResponse")) {
						String[] versionResponse = this.wctpParse.parseVersionResponse(doc);
						this.localToken = versionResponse[0];
						this.gatewayVersion = versionResponse[1];
					} 
				} //end -- if wctp-Confirmation
			} //end -- if !serverToken.equals("")
		} catch (WctpParseException wp) {
			// A reply that cannot be parsed is taken to mean the gateway speaks 1.0, so sends use
			// the 1.0 format until a later check changes it.
			this.gatewayVersion = "1.0"; 
		} catch (Exception e) {
			// Other errors, such as a failed connection, are logged and the current version and
			// token are kept; the request then proceeds normally.
			System.out.println("Unknown error during version check");
		}
	}

	/**
	 * Stores a delivery receipt for the message.
	 */
	private void createReceipt(String trackNo, String senderID, String recipient, String timestamp) {
		try {
			// The receipt is keyed by the tracking number and also stores trackNo + companyName,
			// the same reference the send methods hand to the gateway; e.g. trackNo "u1" and
			// companyName "X" give "u1X".
			int status = this.wctpDb.insertReceipt(trackNo, trackNo + this.companyName, senderID, recipient, timestamp);
			// A zero status counts as a failed insert, but the failure is only logged, so the
			// message is still sent without a stored receipt.
			if (status == 0) {
				throw new WctpDatabaseException("Insert Failed");
			}
		} catch (WctpDatabaseException db) {
			System.out.println("DBerror: " + db);
		}		
	}

	/**
	 * Forwards a 1.0 client message to the gateway and answers the client.
	 */
	private void isClientMessage(PrintWriter out, WctpProxyOperationsV1R0 wctpProxy, Element opType) {
		try {
			// Fields are read by position: 0 timestamp, 1 sender, 2 recipient, 3 payload and 5 the
			// delivery-notification flag; index 4 is not read.
			String[] clientMssg = this.wctpParse.parseClientMessage(opType);
			String timestamp = clientMssg[0];
			String senderID = clientMssg[1];
			String recipient = clientMssg[2];
			String payload = clientMssg[3];
			String notifyWhenDelivered = clientMssg[5];
			// The UID serves as the tracking number returned to the client and later used by
			// client queries to find the receipt.
			String trackNo = new UID().toString();
		
			// Only the exact string "true" requests a receipt. Otherwise the shared static
			// enterpriseRecipientID is cleared, so this send goes without it; the next POST
			// restores it if the property file sets it.
			if (notifyWhenDelivered.equals("true")) {
				createReceipt(trackNo, senderID, recipient, timestamp);
			} else {
				this.enterpriseRecipientID = null;
			}
			Element confirmType = null;
			// 1.0 and 1.1 (also written "wctp-dtd-v1r1") are handled, and the choice follows the
			// gateway's version, not the client's.
			if (this.gatewayVersion.equals("1.0")) {
				confirmType = sendEnterpriseMessageV1R0(out, recipient, payload, enterpriseRecipientID, trackNo);
			} else if (this.gatewayVersion.equals("1.1") || this.gatewayVersion.equals("wctp-dtd-v1r1")) {
				confirmType = sendEnterpriseMessageV1R1(out, recipient, payload, enterpriseRecipientID, trackNo);
			}
			
			String[] confirm;
			
			// The 1.0 success reply always reports code 200, taking text and extra data from
			// elements 1 and 2 of the parsed success; a failure is passed on with its code, text
			// and detail.
			if (confirmType.getName().equals("wctp-Success")) {
			    confirm = this.wctpParse.parseSuccess(confirmType);
				out.println(wctpProxy.clientMessageResponse("200", confirm[1], trackNo, confirm[2]));
				out.close();
			} else if (confirmType.getName().equals("wctp-Failure")) {
				confirm = this.wctpParse.parseFailure(confirmType);
				out.println(wctpProxy.clientFailure(confirm[0], confirm[1], confirm[2]));
				out.close();
			} else {
				isError(out);
			}
		} catch (WctpParseException wp) {
			isError(out);
		} catch (WctpException w) {
			isError(out);
		}
	}
	
	/**
	 * Forwards a 1.1 client message to the gateway and answers the client.
	 */
	private void isClientMessage(PrintWriter out, Element opType) {
		try {
			String[] clientMssg = this.wctpParse.parseClientMessage(opType);
			String timestamp = clientMssg[0];
			String senderID = clientMssg[1];
			String recipient = clientMssg[2];
			String payload = clientMssg[3];
			String notifyWhenDelivered = clientMssg[5];
			String trackNo = new UID().toString();
		
			if (notifyWhenDelivered.equals("true")) {
				createReceipt(trackNo, senderID, recipient, timestamp);
			} else {
				this.enterpriseRecipientID = null;
			}
			Element confirmType = null;
			// gatewayVersion, set by checkToken in this request or an earlier one, picks the
			// format used towards the gateway, independent of the client's version.
			if (this.gatewayVersion.equals("1.0")) {
				confirmType = sendEnterpriseMessageV1R0(out, recipient, payload, enterpriseRecipientID, trackNo);
			} else if (this.gatewayVersion.equals("1.1") || this.gatewayVersion.equals("wctp-dtd-v1r1")) {
				confirmType = sendEnterpriseMessageV1R1(out, recipient, payload, enterpriseRecipientID, trackNo);
			}
			String[] confirm;
			
			if (confirmType.getName().equals("wctp-Success")) {
			    confirm = this.wctpParse.parseSuccess(confirmType);
				// Unlike the 1.0 path, the success code is taken from the gateway's reply as
				// element 0, and each reply carries localToken.
				out.println(this.wctpProxyV1R1.clientMessageResponse(confirm[0], confirm[1], trackNo, confirm[2], this.localToken));
				out.close();
			} else if (confirmType.getName().equals("wctp-Failure")) {
				confirm = this.wctpParse.parseFailure(confirmType);
				out.println(this.wctpProxyV1R1.clientFailure(confirm[0], confirm[1], confirm[2], this.localToken));
				out.close();
			} else {
				isError(out);
			}
		} catch (WctpParseException wp) {
			isError(out);
		} catch (WctpException w) {
			isError(out);
		}
	}

	/**
	 * Answers a 1.0 client query from the stored receipt.
	 */
	private void isClientQuery(PrintWriter out, WctpProxyOperationsV1R0 wctpProxy, Element opType) throws WctpException {
		int notification = 0;
		try {
			// Fields by position: 0 sender, 1 recipient, 2 tracking number, the value
			// isClientMessage returned to the client.
			String[] clientQuery = this.wctpParse.parseClientQuery(opType);
			String senderID = clientQuery[0];
			String recipientID = clientQuery[1];
			String trackingNumber = clientQuery[2];
			try {
				// The stored notification type picks the status list: 1 reports QUEUED only; 2 and
				// 3 report QUEUED then DELIVERED; 4 and any other value throw and end in the 504
				// reply below.
				notification = this.wctpDb.getNotificationType(trackingNumber);
				StringBuffer body = new StringBuffer("");
				switch (notification) {
					case 1:
						body.append(wctpProxy.clientQueryResponseHeader());
						body.append(wctpProxy.clientQueryResponseBody(senderID, recipientID, "QUEUED"));
						body.append(wctpProxy.clientQueryResponseFooter());
						out.println(body.toString());
						out.close();
						break;
					case 2:
						body.append(wctpProxy.clientQueryResponseHeader());
						body.append(wctpProxy.clientQueryResponseBody(senderID, recipientID, "QUEUED"));
						body.append(wctpProxy.clientQueryResponseBody(senderID, recipientID, "DELIVERED"));
						body.append(wctpProxy.clientQueryResponseFooter());
						out.println(body.toString());
						out.close();
						break;
					case 3:
						body.append(wctpProxy.clientQueryResponseHeader());
						body.append(wctpProxy.clientQueryResponseBody(senderID, recipientID, "QUEUED"));
						body.append(wctpProxy.clientQueryResponseBody(senderID, recipientID, "DELIVERED"));
						body.append(wctpProxy.clientQueryResponseFooter());
						out.println(body.toString());
						out.close();
						break;
					case 4:
						// Thrown inside the inner try, so the inner handler catches it and answers
						// 504, not the outer handler that sends the 301 parse failure.
						throw new WctpException();
					default:
						throw new WctpException("Notification type unknown");
				}
			} catch (WctpDatabaseException wdb) {
				//failure - DB error
				out.println(wctpProxy.clientFailure("504", "Unknown message reference", "A receipt is not available at this time"));
				out.close();
			} catch (WctpException wp) {
				//failure - no usable receipt
				out.println(wctpProxy.clientFailure("504", "Unknown message reference", "A receipt is not available at this time"));
				out.close();
			}
		} catch (WctpParseException wp) {
			isError(out);
		} catch (WctpException w) {
			isError(out);
		}
	}

	/**
	 * Answers a 1.1 client query from the stored receipt.
	 */
	private void isClientQuery(PrintWriter out, Element opType) throws WctpException {
		int notification = 0;
		try {
			String[] clientQuery = this.wctpParse.parseClientQuery(opType);
			String senderID = clientQuery[0];
			String recipientID = clientQuery[1];
			String trackingNumber = clientQuery[2];
			try {
				// Same mapping from notification type to status list as the 1.0 query, with
				// localToken in the header and in the 504 failure.
				notification = this.wctpDb.getNotificationType(trackingNumber);
				StringBuffer body = new StringBuffer("");
				switch (notification) {
					case 1:
						body.append(this.wctpProxyV1R1.clientQueryResponseHeader(this.localToken));
						body.append(this.wctpProxyV1R1.clientQueryResponseBody(senderID, recipientID, "QUEUED"));
						body.append(this.wctpProxyV1R1.clientQueryResponseFooter());
						out.println(body.toString());
						out.close();
						break;
					case 2:
						body.append(this.wctpProxyV1R1.clientQueryResponseHeader(this.localToken));
						body.append(this.wctpProxyV1R1.clientQueryResponseBody(senderID, recipientID, "QUEUED"));
						body.append(this.wctpProxyV1R1.clientQueryResponseBody(senderID, recipientID, "DELIVERED"));
						body.append(this.wctpProxyV1R1.clientQueryResponseFooter());
						out.println(body.toString());
						out.close();
						break;
					case 3:
						body.append(this.wctpProxyV1R1.clientQueryResponseHeader(this.localToken));
						body.append(this.wctpProxyV1R1.clientQueryResponseBody(senderID, recipientID, "QUEUED"));
						body.append(this.wctpProxyV1R1.clientQueryResponseBody(senderID, recipientID, "DELIVERED"));
						body.append(this.wctpProxyV1R1.clientQueryResponseFooter());
						out.println(body.toString());
						out.close();
						break;
					case 4:
						throw new WctpException();
					default:
						throw new WctpException("Notification type unknown");
				}
			} catch (WctpDatabaseException wdb) {
				//failure - DB error
				out.println(this.wctpProxyV1R1.clientFailure("504", "Unknown message reference", "A receipt is not available at this time", this.localToken));
				out.close();
			} catch (WctpException wp) {
				//failure - no usable receipt
				out.println(this.wctpProxyV1R1.clientFailure("504", "Unknown message reference", "A receipt is not available at this time", this.localToken));
				out.close();
			}
		} catch (WctpParseException wp) {
			isError(out);
		} catch (WctpException w) {
			isError(out);
		}
	}

	/**
	 * Answers a version query.
	 */
	private void isVersionQuery(PrintWriter out, Element opType) {
		try {
			String inquirer = this.wctpParse.parseVersionQuery(opType);
			// The reply names the inquirer and carries localToken, which may have come from the
			// gateway's version response in checkToken.
			out.println(this.wctpProxyV1R1.versionResponse(inquirer, this.localToken));
			out.close();
		} catch (WctpParseException wp) {
			isError(out);
		}
	}

	/**
	 * Sends the message to the carrier gateway using WCTP 1.0 and returns its confirmation.
	 */
	private Element sendEnterpriseMessageV1R0(PrintWriter out, String recipient, String payload, String enterpriseRecipientID, String trackNo) {
		//send the enterprise message
		WctpProxyOperationsV1R0 wctpProxyV1R0 = new WctpProxyOperationsV1R0();
		// A local V1R0 helper, separate from the field of the same name, builds the request;
		// enterpriseRecipientID fills two parameters, and trackNo + companyName matches the
		// reference createReceipt stored.
		String body = wctpProxyV1R0.submitRequest(recipient, payload, enterpriseRecipientID, enterpriseRecipientID, trackNo + this.companyName);
		try {
			// A malformed carrier URL is printed to the client and flushed, then rethrown. This
			// method declares no checked exception, so WctpException is unchecked; isClientMessage
			// catches it and appends the 301 reply.
			this.gatewayConnection = wctpProxyV1R0.sendWctpPacket(new URL(carrier), body);
		} catch (MalformedURLException m) {
			out.println(m);
			out.flush();
			throw new WctpException(m.toString());
		}
		//read response
		StringBuffer srBuff = new StringBuffer(wctpProxyV1R0.readResponse(this.gatewayConnection));
		srBuff = stripDoctype(srBuff);
		// The gateway's reply replaces doc, and parseConfirmation yields the element whose name,
		// wctp-Success or wctp-Failure, the caller checks.
		doc = this.wctpParse.parseIncomingXML(srBuff.toString());
		Element response = this.wctpParse.identifyOperation(doc);
		//parse response
		return this.wctpParse.parseConfirmation(response);
	}
	
	/**
	 * Sends the message to the carrier gateway using WCTP 1.1 and returns its confirmation.
	 */
	private Element sendEnterpriseMessageV1R1(PrintWriter out, String recipient, String payload, String enterpriseRecipientID, String trackNo) {
		//send the enterprise message
		String body = this.wctpProxyV1R1.submitRequest(recipient, payload, enterpriseRecipientID, enterpriseRecipientID, trackNo + this.companyName, this.localToken);
		// Same steps as the 1.0 send, but through the shared 1.1 helper and with localToken added
		// to the request.
		try {
			this.gatewayConnection = this.wctpProxyV1R1.sendWctpPacket(new URL(carrier), body);
		} catch (MalformedURLException m) {
			out.println(m);
			out.flush();
			throw new WctpException(m.toString());
		}
		//read response
		StringBuffer srBuff = new StringBuffer(this.wctpProxyV1R1.readResponse(this.gatewayConnection));
		srBuff = stripDoctype(srBuff);
		// Parse errors here propagate to isClientMessage, which answers with the 301 failure.
		doc = this.wctpParse.parseIncomingXML(srBuff.toString());
		Element response = this.wctpParse.identifyOperation(doc);
		//parse response
		return this.wctpParse.parseConfirmation(response);
	}
		
}
