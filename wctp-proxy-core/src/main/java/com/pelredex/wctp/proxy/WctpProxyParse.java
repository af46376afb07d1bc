package com.pelredex.wctp.proxy;

import com.pelredex.wctp.WctpException;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * <B>WctpProxyParse.java</B><P>
 *
 * Parsing methods for incoming WCTP operations received by a proxy.
 */
public class WctpProxyParse  
{
  public String wctpData[] = new String[20];



  /**
   * Identifies operation type
   *
   * @param doc Document to parse
   * @return Element element to what the wctp-Operation element
   *                 contains (root)
   * @exception WctpParseException  If there is any error parsing
   */

    public Element identifyOperation (Document doc) throws WctpParseException  {
          Element opType = null;
          Element root = doc.getRootElement();
          
          opType = root.getChild("wctp-SubmitClientMessage");
          if ( opType != null) return opType;
	  
          opType = root.getChild("wctp-ClientQuery");
          if ( opType != null) return opType;
	  
          opType = root.getChild("wctp-Confirmation");
          if ( opType != null) return opType;
	  
          opType = root.getChild("wctp-StatusInfo");
          if ( opType != null) return opType;
	  
	  opType = root.getChild("wctp-VersionQuery");
	  if ( opType != null ) return opType;

	  opType = root.getChild("wctp-VersionResponse");
	  if ( opType != null ) return opType;

	  opType = root.getChild("wctp-SubmitRequest");
	  if ( opType != null ) return opType;

	  opType = root.getChild("wctp-PollForMessages");
	  if ( opType != null ) return opType;

	  opType = root.getChild("wctp-LookupSubscriber");
	  if ( opType != null ) return opType;

	  opType = root.getChild("wctp-BindDomainAlias");
	  if ( opType != null ) return opType;

	  throw new WctpParseException("Error parsing while trying to " +
				       "identify operation type.");

    }
    

  /**
   * Gets appropriate data from a wctp-Failure packet
   *
   * @param wctpFailure wctp-Failure element
   * @return String an Array of string parsed data 
   * @exception WctpParseException  If there is any error parsing
   */

    public String[] parseFailure(Element wctpFailure) throws WctpParseException
    {
	// Slots: 0 errorCode, 1 errorText, 2 element text. Both attributes are required; the text
	// falls back to the empty string.
	String wctpData[] = new String[3];
	if((wctpData[0] = wctpFailure.getAttributeValue("errorCode")) == null )
	    {
		throw new WctpParseException("Error while parsing " +
					 "wctp-Failure: " +
					 "no error code found");
	    }
	else
	    if((wctpData[1] = wctpFailure.getAttributeValue("errorText")) 
	       == null)
		{
		    throw new WctpParseException("Error while parsing " +
					     "wctp-Failure: no children in " +
					     "root element");
		}
	    else
		if((wctpData[2] = wctpFailure.getText()) == null )
		    {
			wctpData[2] = "";
		    }
	
	return wctpData;
    }


  /**
   * Gets some wctp data from a parsed wctp document (Submit Client Message)
   *
   * @param root Element element to what the Submit Client Message element
   *        contains wctp-SubmitClientMessage
   * @return String an Array of string parsed data
   * @exception WctpParseException  If there is any error parsing
   */

    public String[] parseClientMessage(Element root) throws WctpParseException {       
      // Slots: 0 submitTimestamp, 1 senderID, 2 recipientID, 3 payload text, 4 to 6 the notify
      // flags. Only slot 3 and the elements are required. Slot 0 and slots 4 to 6 stay null when
      // the attribute or wctp-ClientMessageControl is absent.
      String[] wctpData = new String[7];
      
      Element element, child = null;


                
      if ((element = root.getChild("wctp-SubmitClientHeader")) != null ) {
        wctpData[0] = element.getAttributeValue("submitTimestamp");
	  
        if ((child = element.getChild("wctp-ClientOriginator")) != null ) {
          wctpData[1] = child.getAttributeValue("senderID");
	  
          if ((child = element.getChild("wctp-Recipient")) != null ) {
	    wctpData[2] = child.getAttributeValue("recipientID");
	    
            // wctp-Payload is looked up under the root, while the originator, recipient and
            // message control are looked up under the header.
            if ((child = root.getChild("wctp-Payload")) != null) {
              if ((child = child.getChild("wctp-Alphanumeric")) != null) {
                wctpData[3] = child.getText(); 
		
		if ((child = element.getChild("wctp-ClientMessageControl")) 
		    != null ) {
                  wctpData[4] = child.getAttributeValue("notifyWhenQueued");	
                  wctpData[5] = child.getAttributeValue("notifyWhenDelivered");	
                  wctpData[6] = child.getAttributeValue("notifyWhenRead");
                }
		return wctpData;
              } else throw new WctpParseException("Error on wctp-Alphanumeric element while parsing wctp-SubmitClientHeader.");
            } else throw new WctpParseException("Error on wctp-Payload element while parsing wctp-SubmitClientHeader.");
          } else throw new WctpParseException("Error on recipient while parsing wctp-SubmitClientHeader.");
        } else throw new WctpParseException("Error on clientOriginator while parsing wctp-SubmitClientHeader.");	
      } else throw new WctpParseException("Error on submitClientHeader while parsing wctp-SubmitClientHeader.");
    }


  /**
   * Gets some wctp data from a parsed wctp document (Client Query)
   *
   * @param root Element element to what the Client Query element
   *        contains wctp-ClientQuery
   * @return String an Array of string parsed data
   * @exception WctpParseException  If there is any error parsing
   */

    public String[] parseClientQuery(Element root) throws WctpParseException {
	// All three values are attributes of the query element itself. They are checked in slot order,
	// and the first missing one throws.
	String wctpData[] = new String[3];
        

	if ((wctpData[0] = root.getAttributeValue("senderID")) == null ) {
	    throw new WctpParseException("Error parsing senderID in a Client Query");
	} else if ((wctpData[1] = root.getAttributeValue("recipientID")) == null) {
	    throw new WctpParseException("Error parsing recipientID in a Client Query");
	} else if ((wctpData[2] = root.getAttributeValue("trackingNumber")) == null) {
	    throw new WctpParseException("Error parsing trackingNumber in a Client Query");
	}


	return wctpData;
    }


  /**
   * Gets some wctp data from a parsed wctp document (status Info)
   *
   * @param root Element element to what the Status Info element
   *        contains wctp-StatusInfo
   * @return String an Array of string parsed data
   * @exception WctpParseException  If there is any error parsing
   */

    public String[] parseStatusInfo(Element root) throws WctpParseException {
        // Slots: 0 senderID, 1 responseToMessageID (an attribute of the header itself), 2
        // recipientID, 3 notification type. wctp-Notification is a child of the root, not the
        // header. The first missing item throws.
        String[] wctpData = new String[4];
	Element header = null;
	Element originator = null;
	Element recipient = null;
	Element notification = null;
	if ((header = root.getChild("wctp-ResponseHeader")) == null) {
	    throw new WctpParseException("Error parsing element wctp-ResponseHeader in a StatusInfo operation.");
        } else if ((originator = header.getChild("wctp-Originator")) == null) {
	    throw new WctpParseException("Error parsing element wctp-Originator in a StatusInfo operation.");
        } else if ((wctpData[0] = originator.getAttributeValue("senderID")) == null) {
	    throw new WctpParseException("Error parsing senderID in a StatusInfo operation.");
	} else if ((wctpData[1] = header.getAttributeValue("responseToMessageID")) == null) {
	    throw new WctpParseException("Error parsing responseToMessageID in a Client Query");
	} else if ((recipient = header.getChild("wctp-Recipient")) == null) {
	    throw new WctpParseException("Error parsing element wctp-Recipient in a StatusInfo operation.");
	} else if ((wctpData[2] = recipient.getAttributeValue("recipientID")) == null) {
	    throw new WctpParseException("Error parsing recipientID in a Client Query");
        } else if ((notification = root.getChild("wctp-Notification")) == null) {
	    throw new WctpParseException("Error parsing element wctp-Notification in a StatusInfo operation.");
	} else if ((wctpData[3] = notification.getAttributeValue("type")) == null) {
	    throw new WctpParseException("Error parsing type in a Client Query");
	}


        return wctpData;
    }


    /**
     * Checks to make sure timestamps are properly synchronized.
     *
     * @param acceptableRange time range can be off in minutes
     * @param timestamp the submit timestamp, GMT, as getTimestamp writes it
     * @return true when the timestamp lies within acceptableRange minutes of
     *         now, before or after; false when further off or unreadable
     */
    public boolean checkTimestamp(int acceptableRange, String timestamp)  {
      boolean result = false;
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
      sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
      sdf.setLenient(false);
      try {
        long offset = System.currentTimeMillis() - sdf.parse(timestamp).getTime();
        result = Math.abs(offset) <= acceptableRange * 60000L;
      } catch (Exception e) {
        // an unreadable timestamp leaves result false
      }
      return result;  
    }


  /**
   * Gets some wctp data from a parsed wctp document (confirmation)
   *
   * @param root Element element to what the Confirmation element
   *        contains wctp-Confirmation
   * @return Element  proper success or failure element
   * @exception WctpParseException  If there is any error parsing
   */
    public Element parseConfirmation(Element root) throws WctpParseException  {
      Element confirmType = null;
      
      // When both children are present, wctp-Success is returned and wctp-Failure is ignored.
      if ((confirmType = root.getChild("wctp-Success")) != null ) {
          return confirmType;	
      } else if ((confirmType = root.getChild("wctp-Failure")) != null ) {
          return confirmType;
      }	 

      throw new WctpParseException("WctpProxyParse: Error while parsing wctp-Confirmation");  
    }


    /**
     * Any failure is caught, including a root that is not wctp-Operation. The stack trace is
     * printed and the failure is rethrown as WctpParseException with the cause's text appended.
     */
    public Document parseIncomingXML(String WCTPPacket) throws WctpException, WctpParseException{
      try {
        SAXBuilder parser =  new SAXBuilder(false);
        parser.setValidation(false);  
        // never fetch external DTDs or entities named in the packet
        parser.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });

        Document doc = parser.build(new StringReader(WCTPPacket));
          Element root = doc.getRootElement();
          if (!root.getName().equals("wctp-Operation"))
            throw new WctpParseException();
        
        return doc;
      } catch (Exception e) {
        e.printStackTrace();
        throw new WctpParseException("An unknown error occured during parsing:" + e);
      }
    }
    
    
  /**
   * Gets appropriate data from a wctp-Success packet
   *
   * @param wctpSuccess wctp-Success element
   * @return String an Array of string parsed data 
   * @exception WctpParseException  If there is any error parsing
   */
    public String[] parseSuccess(Element wctpSuccess) throws WctpParseException {
        // Slots: 0 successCode, 1 successText, 2 element text. Both attributes are required; the
        // text falls back to the empty string.
        String[] wctpData = new String[3];


        if ((wctpData[0] = wctpSuccess.getAttributeValue("successCode")) == null ) {
	    throw new WctpParseException("Error getting success code while parsing a wctp-Confirmation packet.");
	} else if ((wctpData[1] = wctpSuccess.getAttributeValue("successText")) == null) {
  	    throw new WctpParseException("Error parsing element wctp-Success in a wctp-Confirmation packet.");
        } else if ((wctpData[2] = wctpSuccess.getText()) == null ) {
	    wctpData[2] = "";
	}

        return wctpData;
    }

    public String identifyToken(Document doc) throws WctpParseException  {
    
    	String wctpToken = null;
      	Element root = doc.getRootElement();

        // The token is read from the root attribute. Packets built without wctpToken make this
        // throw.
        if ((wctpToken = root.getAttributeValue("wctpToken")) == null)
        {
            throw new WctpParseException("No token found.");
        }

        return wctpToken;
    }


    public String identifyVersion(Document doc) throws WctpParseException  {
    
    	String wctpVersion = null;
      	Element root = doc.getRootElement();

        if ((wctpVersion = root.getAttributeValue("wctpVersion")) == null)
        {
            throw new WctpParseException("No version found.");
        }

        return wctpVersion;
    }


    /**
     * Gets some wctp data from a parsed wctp document (version request)
     *
     * @param root version query element
     * @return String the inquirer named in the query
     */
    public String parseVersionQuery(Element root)
    {
	String inquirer = null;

	if((inquirer = root.getAttributeValue("inquirer")) == null)
	{
	   throw new WctpParseException("Error getting inquirer" +
	    			" while parsing a wctp-versionQuery packet.");
	}

	return inquirer;

    }


    /**
     * Gets some wctp data from a parsed wctp document (version response)
     *
     * @param doc The parsed document
     * @return String an Array of string parsed data (token, version)
     */
    public String[] parseVersionResponse(Document doc)
    {
	// Only slots 0 (token) and 1 (version) are filled; slot 2 stays null. A missing token is
	// reported before a missing version.
	String vr_data[] = new String[3];
	vr_data[0] = identifyToken(doc);
	vr_data[1] = identifyVersion(doc);
	return vr_data;
    }

}
