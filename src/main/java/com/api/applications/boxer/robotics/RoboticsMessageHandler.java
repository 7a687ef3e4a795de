/*
 * Assembles SOAP-style XML messages from a robotics client one character at a time and turns each
 * one into a typed RoboticsMessage. Characters from the socket layer are appended to a buffer
 * until it ends with the envelope end tag. The full text is then parsed by walking the children of
 * soap:Body, and the result is kept in m_CurrentRoboticsMessage. That stored message is then
 * posted as a status-table row event and handed to the shared RoboticsStateMachine. Parsing must
 * finish before notification, because notification reads the field that parsing sets; both fields
 * are replaced on every completed message.
 */
package com.api.applications.boxer.robotics;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.robotics.messages.Abort;
import com.api.applications.boxer.robotics.messages.Cancel;
import com.api.applications.boxer.robotics.messages.ClientMessage;
import com.api.applications.boxer.robotics.messages.Configure;
import com.api.applications.boxer.robotics.messages.CopyProtocolCmd;
import com.api.applications.boxer.robotics.messages.CreateProtocolCmd;
import com.api.applications.boxer.robotics.messages.DeleteProtocolCmd;
import com.api.applications.boxer.robotics.messages.GetAppName;
import com.api.applications.boxer.robotics.messages.GetImagerState;
import com.api.applications.boxer.robotics.messages.GetImagerStatus;
import com.api.applications.boxer.robotics.messages.GetLampStatus;
import com.api.applications.boxer.robotics.messages.GetLastImageStack;
import com.api.applications.boxer.robotics.messages.GetPlateHeaterStatus;
import com.api.applications.boxer.robotics.messages.GetPlateSensorStatus;
import com.api.applications.boxer.robotics.messages.GetPlateStatus;
import com.api.applications.boxer.robotics.messages.GetProtocolList;
import com.api.applications.boxer.robotics.messages.GetSerialNumber;
import com.api.applications.boxer.robotics.messages.GetVersionNumber;
import com.api.applications.boxer.robotics.messages.ImageStack;
import com.api.applications.boxer.robotics.messages.Password;
import com.api.applications.boxer.robotics.messages.PlateInserted;
import com.api.applications.boxer.robotics.messages.Protocol;
import com.api.applications.boxer.robotics.messages.RoboticsMessage;
import com.api.applications.boxer.robotics.messages.SetAcquisitionMapCmd;
import com.api.applications.boxer.robotics.messages.SetAcquisitionModeCmd;
import com.api.applications.boxer.robotics.messages.SetCameraCmd;
import com.api.applications.boxer.robotics.messages.SetLaserAutoFocusCmd;
import com.api.applications.boxer.robotics.messages.SetObjectiveCmd;
import com.api.applications.boxer.robotics.messages.SetPlateCmd;
import com.api.applications.boxer.robotics.messages.SetPlateHeaterCmd;
import com.api.applications.boxer.robotics.messages.SetPlateID;
import com.api.applications.boxer.robotics.messages.SetProjectInfoCmd;
import com.api.applications.boxer.robotics.messages.SetUserCommentCmd;
import com.api.applications.boxer.robotics.messages.SetWavelengthsCmd;
import com.api.applications.boxer.robotics.messages.SetZDimensionParametersCmd;
import com.api.applications.boxer.robotics.messages.StartScan;
import com.api.applications.boxer.robotics.messages.jaxb.CopyProtocol;
import com.api.applications.boxer.robotics.messages.jaxb.CreateProtocol;
import com.api.applications.boxer.robotics.messages.jaxb.DeleteProtocol;
import com.api.applications.boxer.robotics.messages.jaxb.JaxbUtilities;
import com.api.applications.boxer.robotics.messages.jaxb.SetAcquisitionMap;
import com.api.applications.boxer.robotics.messages.jaxb.SetAcquisitionMode;
import com.api.applications.boxer.robotics.messages.jaxb.SetCamera;
import com.api.applications.boxer.robotics.messages.jaxb.SetLaserAutoFocus;
import com.api.applications.boxer.robotics.messages.jaxb.SetObjective;
import com.api.applications.boxer.robotics.messages.jaxb.SetPlate;
import com.api.applications.boxer.robotics.messages.jaxb.SetPlateHeater;
import com.api.applications.boxer.robotics.messages.jaxb.SetProjectInfo;
import com.api.applications.boxer.robotics.messages.jaxb.SetUserComment;
import com.api.applications.boxer.robotics.messages.jaxb.SetWavelengths;
import com.api.applications.boxer.robotics.messages.jaxb.SetZDimensionParameters;
import com.api.applications.boxer.utils.Unicode;
import com.api.framework.util.Debug;
import com.api.iwl.util.XmlDom;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Receives characters as a RoboticsClientSocketListener and keeps just two pieces of state between
 * calls: the partial message text and the last parsed message.
 */
public class RoboticsMessageHandler 
	implements RoboticsClientSocketListener
{

	/**
	 * Holds every character received since the last complete envelope. A new buffer is swapped in
	 * as soon as the end tag is detected, so each parse sees exactly one envelope.
	 */
	private StringBuffer  m_Buffer = null;
	
	/**
	 * Null until the first message is parsed. Each parse resets it to null, so after a failed or
	 * unrecognised message it stays null and nothing is forwarded.
	 */
	private RoboticsMessage m_CurrentRoboticsMessage = null;
	
	/**
	 * Only MESSAGE_TYPE_XML has parsing logic; with any other value, characters are still appended
	 * to m_Buffer but never parsed or cleared.
	 */
	private int				m_MessageHandlerType = MESSAGE_TYPE_XML;
	
	/**
	 * The single handler type that newCharacterReceived knows how to frame and parse.
	 */
	public static final int MESSAGE_TYPE_XML = 0;
	
	
	public RoboticsMessageHandler()
	{
		super();

		// Created here so that newCharacterReceived can append from its very first call.
		m_Buffer = new StringBuffer();
	}

	/**
	 * returns the current message (if there is one) if not then null
	 * 
	 * @return RoboticsMessage returned
	 */
	public RoboticsMessage getCurrentRoboticsMessage()
	{
		// The message stays in place until the next complete envelope arrives. It can be null, or
		// a partly filled object if parsing threw after the object was created.
		return m_CurrentRoboticsMessage;
	}
	
	/**
	 * returns the message handler type
	 * 
	 * @return int MESSAGE_TYPE_XML Usually
	 */
	public int getMessageHandlerType()
	{
		return m_MessageHandlerType;
	}
	
	/**
	 * sets the message handler type
	 * 
	 * @param messageHandlerType
	 */
	public void setMessageHandlerType(int messageHandlerType)
	{
		// Takes effect on the next character received. Characters already buffered stay in
		// m_Buffer under the new type.
		m_MessageHandlerType = messageHandlerType;
	}
		
	/**
	 * RoboticsClientSocketListener implementation
	 * characters from comm layer end up here.
	 * this logic works differently based on message type but the 
	 * general idea is to accumulate characters into a buffer and
	 * once a complete message has been assembled then parse it.
	 */
	@Override
	public void newCharacterReceived(char character) 
	{
		// Appended before the end-tag test so that the closing '>' is part of the text being
		// tested.
		m_Buffer.append(character);
		
		if(m_MessageHandlerType == MESSAGE_TYPE_XML)
		{
			String endTag = "</soap:Envelope>";
			// The end tag is 16 characters long, so with 100 buffered characters tailStart is 84.
			// The search then covers only the last 16 characters, keeping the cost per character
			// constant rather than rescanning the whole buffer. The value is negative while fewer
			// than 16 characters have arrived.
			int tailStart = m_Buffer.length() - endTag.length();
			
			// Because the search starts at tailStart and only 16 characters remain, a match can
			// only sit flush at the end of the buffer. The match is case-sensitive, unlike the
			// element-name checks during parsing.
			if(tailStart >= 0 && m_Buffer.indexOf(endTag, tailStart) != -1)
			{
				// Snapshot the whole envelope text before the buffer is replaced.
				String messageString = m_Buffer.toString();
				
				// Reset before parsing, so the next character begins a fresh message whatever the
				// parse does; any parse exception is caught inside the parse method.
				m_Buffer = new StringBuffer();
	
				/*
				 * parse out of the message using the referenced parser for the message type.
				 */
				_parseRoboticsSoapMessage(messageString); 

				// Must follow the parse, since _messageReceived reads the m_CurrentRoboticsMessage
				// that the parse just set.
				_messageReceived(messageString);
			}
		}
	}

	/**
	 * when message is fully received notify whomever needs to know
	 * involves sending the message both over events and through direct 
	 * callouts to the robotics state machine
	 */
	private void _messageReceived(String messageString)
	{
		// Reads the result of the preceding parse rather than the text argument; a null result
		// means nothing is posted or forwarded.
		RoboticsMessage message = m_CurrentRoboticsMessage;
		
		if(message != null)
		{
			// The row is labelled "Robot" and carries the parsed message for the status table.
			StatusTableRowItem statusRowItem = new StatusTableRowItem("Robot");
			statusRowItem.setRoboticsMessage(message);

			// Asks main-frame listeners to add the row; the third argument is passed as null.
			EventNotifier.notifyOthMainFrameRequestListeners(
				 OthMainFrameRequestEvent.RC_STATUS_TABLE_ADD_ITEM, statusRowItem, null);

			// The state machine receives the message only after the status-table event has been
			// sent.
			RoboticsStateMachine.getSharedInstance().messageReceivedFromRobot(message);
		}
	}
	
	/**
	 * figures out which message was recieved and populates 
	 * the m_CurrentRoboticsMessageVariable when successful.
	 */
	private void _parseRoboticsSoapMessage(String soapMessage)
	{
		// Cleared first so a failed or unrecognised message leaves null behind. The log line that
		// follows replaces any text between m:Password tags with *** and swaps platform line
		// separators for spaces before writing the message out.
		m_CurrentRoboticsMessage = null;

		/* parse based on tag names; the message elements are children of the soap:Body */
		
		Debug.rc(this, "Message Received: " + soapMessage.replaceAll("(?is)(<m:Password(?:\\s[^>]*)?(?<!/)>).*?(</m:Password\\s*>)", "$1***$2").replace(System.getProperty("line.separator"), " ") + "\n");
		
		// Every exception in parsing, DOM casts and JAXB unmarshalling ends in the single catch
		// below.
		try
		{
			XmlDom dom = new XmlDom();
			
			// Parse failures on malformed text throw here, before any message object is created,
			// so the field stays null.
			dom.parseString(soapMessage); 

			// Only the direct children of the root element are searched for the body.
			Node rootNode= dom.getRootNode();

			NodeList list = rootNode.getChildNodes();

			for(int j=0; j<list.getLength();j++)
			{
				Node theNode = list.item(j);		
            
				// Element names are matched by their full prefixed name, ignoring case. A body
				// written with a prefix other than "soap", or element children without the "m:"
				// prefix, will not match.
				if((theNode != null) && (theNode.getNodeName().equalsIgnoreCase("soap:Body")))
				{
					NodeList childNodes = theNode.getChildNodes();
					
					// Every child of the body is examined. If the body holds several recognised
					// elements, each one overwrites the field, so the last one wins.
					for(int k=0;k<childNodes.getLength();k++)
					{
						if(childNodes.item(k) != null)
						{
							Node node = childNodes.item(k);
						
							// The message object is assigned before its children are read. If a
							// later cast or call throws, the catch keeps this object and it is
							// still forwarded, without its reason.
							if(node.getNodeName().equalsIgnoreCase("m:Abort"))
							{
								m_CurrentRoboticsMessage = new Abort();

								NodeList list3 = node.getChildNodes();

								for(int l=0; l<list3.getLength(); l++)
								{
									Node singleNode = list3.item(l);

									if(singleNode != null)
									{
										// Only the first child node of m:Reason is read, cast to
										// Text. An empty element leaves the reason unset, and a
										// repeated m:Reason replaces the earlier value.
										if(singleNode.getNodeName().equalsIgnoreCase("m:Reason"))
                                                                                {
                                                                                        Text text = (Text)singleNode.getFirstChild();
 
                                                                                        if(text != null)
                                                                                        {
												String reason = text.getData();
                                                                                        	      	((Abort)m_CurrentRoboticsMessage).setReason(reason);
									
											}
                                                                                	
                                                                                }


									}
								}
							}
							else if(node.getNodeName().equalsIgnoreCase("m:Cancel"))
							{
								// Handled like Abort: the object is created first, then a reason
								// is taken from an m:Reason child if present.
								m_CurrentRoboticsMessage = new Cancel();

								NodeList list3 = node.getChildNodes();

								for(int l=0; l<list3.getLength(); l++)
								{
									Node singleNode = list3.item(l);

									if(singleNode != null)
									{
										if(singleNode.getNodeName().equalsIgnoreCase("m:Reason"))
                                                                                {
                                                                                        Text text = (Text)singleNode.getFirstChild();
 
                                                                                        if(text != null)
                                                                                        {
												String reason = text.getData();
                                                                                        	      	((Cancel)m_CurrentRoboticsMessage).setReason(reason);
							
											}
                                                                                	
                                                                                }


									}
								}
							}
							else if(node.getNodeName().equalsIgnoreCase("m:GetImagerState"))
							{
								// A request with no parameters, so only the element name matters.
								m_CurrentRoboticsMessage = new GetImagerState();
							}
							else if(node.getNodeName().equalsIgnoreCase("m:ClientMessage"))
							{
								// The text of the m:Message child becomes the client message; with
								// no such child the message is forwarded with no text set.
								m_CurrentRoboticsMessage = new ClientMessage();

								NodeList list3 = node.getChildNodes();

								for(int l=0; l<list3.getLength(); l++)
								{
									Node singleNode = list3.item(l);

									if(singleNode != null)
									{
										if(singleNode.getNodeName().equalsIgnoreCase("m:Message"))
                                                                                {
                                                                                        Text text = (Text)singleNode.getFirstChild();
 
                                                                                        if(text != null)
                                                                                        {
												String message = text.getData();
                                                                                        	      	((ClientMessage)m_CurrentRoboticsMessage).setClientMessage(message);
                                                                                	}
                                                                                }


									}
								}
							}
							else if(node.getNodeName().equalsIgnoreCase("m:GetImagerStatus") || node.getNodeName().equalsIgnoreCase("m:GetStatus"))
							{
								/* GetStatus is handled the same way as GetImagerStatus */

								m_CurrentRoboticsMessage = new GetImagerStatus();
							} 
							else if(node.getNodeName().equalsIgnoreCase("m:GetVersionNumber"))
							{
								// A request with no parameters.
								m_CurrentRoboticsMessage = new GetVersionNumber();
							}
							else if(node.getNodeName().equalsIgnoreCase("m:GetSerialNumber"))
							{
								// A request with no parameters.
								m_CurrentRoboticsMessage = new GetSerialNumber();
							}
							else if(node.getNodeName().equalsIgnoreCase("m:SetPlateID"))
							{
								// Unlike Abort, the plate ID is the element's own text rather than
								// a child element's.
								m_CurrentRoboticsMessage = new SetPlateID();
								
  								// For <m:SetPlateID>P1</m:SetPlateID> the first child is the text
  								// "P1"; an empty element gives null and no ID is set.
  								Text text = (Text)node.getFirstChild();
 
  								if(text != null)
  								{
									String plateId = text.getData();
									((SetPlateID)m_CurrentRoboticsMessage).setPlateID(plateId);
  								}
							}
							else if(node.getNodeName().equalsIgnoreCase("m:GetAppName"))
							{
								// A request with no parameters.
								m_CurrentRoboticsMessage = new GetAppName();
							}
							else if(node.getNodeName().equalsIgnoreCase("m:PlateInserted"))
							{
								// A request with no parameters.
								m_CurrentRoboticsMessage = new PlateInserted();
							}
							else if(node.getNodeName().equalsIgnoreCase("m:ImageStack"))
							{
								// Each recognised child sets one field of the ImageStack; unknown
								// children are skipped, and repeated ones overwrite earlier
								// values.
								m_CurrentRoboticsMessage = new ImageStack();
								NodeList list4 = node.getChildNodes();
    

                                                                for(int m=0; m<list4.getLength(); m++)
                                                                {
                                                                        Node singleNode = list4.item(m);

                                                                        if(singleNode != null)
                                                                        {
										// Only the first text node is taken, so the value is used
										// exactly as sent, surrounding whitespace included.
										if(singleNode.getNodeName().equalsIgnoreCase("m:BaseFolder"))
										{
                                                                			Text text = (Text)singleNode.getFirstChild();
									
                                                                			if(text != null)
                                                                			{
                                                                        			String baseFolder = text.getData();
                                                                        			((ImageStack)m_CurrentRoboticsMessage).setBaseFolderPath(baseFolder);
                                                                			}
										}
										else if(singleNode.getNodeName().equalsIgnoreCase("m:Annotation"))
										{
                                                                			// The presence of m:PrependAnnotation alone turns
                                                                			// prepending on. Its content is never read, so
                                                                			// <m:PrependAnnotation>false</m:PrependAnnotation>
                                                                			// still sets it to true.
                                                                			Text text = (Text)singleNode.getFirstChild();
									
                                                                			if(text != null)
                                                                			{
                                                                        			String annotation = text.getData();
												/* the annotation may arrive with encoded Unicode characters, so decode it */
												annotation =Unicode.decode(annotation);
												
                                                                        			((ImageStack)m_CurrentRoboticsMessage).setAnnotation(annotation);
                                                                			}
										}
										else if(singleNode.getNodeName().equalsIgnoreCase("m:PrependAnnotation"))
										{
                                                                			((ImageStack)m_CurrentRoboticsMessage).setPrependAnnotation(true);
										}
										else if(singleNode.getNodeName().equalsIgnoreCase("m:FolderNaming"))
										{
                                                                			// The folder-naming text is stored without any
                                                                			// checking or decoding.
                                                                			Text text = (Text)singleNode.getFirstChild();
									
                                                                			if(text != null)
                                                                			{
                                                                        			String folderNaming = text.getData();
												
                                                                        			((ImageStack)m_CurrentRoboticsMessage).setFolderNaming(folderNaming);
	                                                                			}
										}
										else if(singleNode.getNodeName().equalsIgnoreCase("m:ReviewScanFolder"))
										{
                                                                			// The review scan folder name is stored as given; an
                                                                			// empty element leaves it unset.
                                                                			Text text = (Text)singleNode.getFirstChild();
									
                                                                			if(text != null)
                                                                			{
                                                                        			String reviewScanFolderName = text.getData();
												
                                                                        			((ImageStack)m_CurrentRoboticsMessage).setReviewScanFolderName(reviewScanFolderName);
                                                                			}
										}

									}
								}
							}
							else if(node.getNodeName().equalsIgnoreCase("m:Password"))
							{
								// The password is the element's own text, as with SetPlateID; it
								// is masked only in the log line, not in the stored message.
								m_CurrentRoboticsMessage = new Password();
								
  								Text text = (Text)node.getFirstChild();
 
  								if(text != null)
  								{
									String theText = text.getData();
									
									((Password)m_CurrentRoboticsMessage).setPassword(theText);
  								}
							}
							else if(node.getNodeName().equalsIgnoreCase("m:Protocol"))
							{
								// Only the m:XAQP child supplies the protocol name; without it the
								// Protocol message is forwarded with no name.
								m_CurrentRoboticsMessage = new Protocol();

								NodeList list4 = node.getChildNodes();

                                                                for(int m=0; m<list4.getLength(); m++)
                                                                {
                                                                        Node singleNode = list4.item(m);

                                                                        if(singleNode != null)
									{
										// A later m:XAQP child replaces the name set by an earlier
										// one.
										if(singleNode.getNodeName().equalsIgnoreCase("m:XAQP"))
                                                                                {
                                                                        		Text text = (Text)singleNode.getFirstChild();

                                                                        		if(text != null)
                                                                        		{
												String protocolName = text.getData();
                                                                        			
												((Protocol)m_CurrentRoboticsMessage).setProtocolName(protocolName);
                                                                			}
										}
                                                                        	
                                                                        }
	
                                                                }

							}
							else if(node.getNodeName().equalsIgnoreCase("m:GetProtocolList"))
							{
								m_CurrentRoboticsMessage = new GetProtocolList();
							}
							else if(node.getNodeName().equalsIgnoreCase("m:StartScan"))
							{
								m_CurrentRoboticsMessage = new StartScan();
							}
							else if(node.getNodeName().equalsIgnoreCase("m:GetLastImageStack"))
							{
								m_CurrentRoboticsMessage = new GetLastImageStack();
							}
							else if(node.getNodeName().equalsIgnoreCase("m:GetPlateHeaterStatus"))
							{
								m_CurrentRoboticsMessage = new GetPlateHeaterStatus();
							}
							else if(node.getNodeName().equalsIgnoreCase("m:GetLampStatus"))
							{
								m_CurrentRoboticsMessage = new GetLampStatus();
							}
							else if(node.getNodeName().equalsIgnoreCase("m:GetPlateStatus"))
							{
								m_CurrentRoboticsMessage = new GetPlateStatus();
							}
							else if(node.getNodeName().equalsIgnoreCase("m:GetPlateSensorStatus"))
							{
								m_CurrentRoboticsMessage = new GetPlateSensorStatus();
							}
							else if(node.getNodeName().equalsIgnoreCase("m:Configure"))
							{
								// Configure stores nothing on the message object; it changes
								// application configuration directly while parsing, before the
								// message reaches the state machine.
								m_CurrentRoboticsMessage = new Configure();
								NodeList list4 = node.getChildNodes();	
								
                                                                for(int m=0; m<list4.getLength(); m++)
                                                                {
                                                                        Node singleNode = list4.item(m);

                                                                        if(singleNode != null)
									{
										if(singleNode.getNodeName().equalsIgnoreCase("m:SuppressUnsolicited"))
                                                                                {
                                                                        		Text text = (Text)singleNode.getFirstChild();

                                                                        		if(text != null)
                                                                        		{
												String theText = text.getData();
												// Starts from the current setting, so text other
												// than "true" or "false" in any case leaves it
												// unchanged. For example, "yes" writes back the
												// existing value, while "TRUE" sets it to true.
												boolean isSuppressUnsolicitedTrue = 
													BoxerConfigEngine.getSharedInstance().getAppConfig().getSuppressUnsolicited();
												
												if(theText.equalsIgnoreCase("true"))
												{
													isSuppressUnsolicitedTrue = true;
												}
												else if (theText.equalsIgnoreCase("false"))
												{
													isSuppressUnsolicitedTrue = false;
												}
												
												// Written back on every m:SuppressUnsolicited
												// element that has text, even when the value is
												// unchanged.
												BoxerConfigEngine.getSharedInstance().getAppConfig().setSuppressUnsolicited(isSuppressUnsolicitedTrue); 
                                                                        		}
										} 
                                                                        }
								}
							} 
							else if(node.getNodeName().equalsIgnoreCase("m:CreateProtocol"))
							{
								// This and the following JAXB branches unmarshal the whole
								// envelope string, not just this node, into the typed class. The
								// field is assigned only after fromXML returns, so an
								// unmarshalling exception leaves any earlier value in place.
								CreateProtocol object = (CreateProtocol)
										JaxbUtilities.fromXML(CreateProtocol.class, soapMessage);
								
								m_CurrentRoboticsMessage = new CreateProtocolCmd(object);
							} 
							else if(node.getNodeName().equalsIgnoreCase("m:DeleteProtocol"))
							{
								// Built the same way as CreateProtocol, from the full envelope
								// text.
								DeleteProtocol object = (DeleteProtocol)
										JaxbUtilities.fromXML(DeleteProtocol.class, soapMessage);
								
								m_CurrentRoboticsMessage = new DeleteProtocolCmd(object);
							} 
							else if(node.getNodeName().equalsIgnoreCase("m:CopyProtocol"))
							{
								// Built the same way as CreateProtocol, from the full envelope
								// text.
								CopyProtocol object = (CopyProtocol)
										JaxbUtilities.fromXML(CopyProtocol.class, soapMessage);
								
								m_CurrentRoboticsMessage = new CopyProtocolCmd(object);
							} 
							else if(node.getNodeName().equalsIgnoreCase("m:SetLaserAutoFocus"))
							{
								// Built the same way as CreateProtocol, from the full envelope
								// text.
								SetLaserAutoFocus object = (SetLaserAutoFocus)
										JaxbUtilities.fromXML(SetLaserAutoFocus.class, soapMessage);
								
								m_CurrentRoboticsMessage = new SetLaserAutoFocusCmd(object);
							} 
							else if(node.getNodeName().equalsIgnoreCase("m:SetObjective"))
							{
								// Built the same way as CreateProtocol, from the full envelope
								// text.
								SetObjective object = (SetObjective)
										JaxbUtilities.fromXML(SetObjective.class, soapMessage);
								
								m_CurrentRoboticsMessage = new SetObjectiveCmd(object);
							} 
							else if(node.getNodeName().equalsIgnoreCase("m:SetPlate"))
							{
								// Names are compared in full, so m:SetPlate never matches
								// m:SetPlateHeater or m:SetPlateID.
								SetPlate object = (SetPlate)
										JaxbUtilities.fromXML(SetPlate.class, soapMessage);
								
								m_CurrentRoboticsMessage = new SetPlateCmd(object);
							} 
							else if(node.getNodeName().equalsIgnoreCase("m:SetPlateHeater"))
							{
								// Built the same way as CreateProtocol, from the full envelope
								// text.
								SetPlateHeater object = (SetPlateHeater)
										JaxbUtilities.fromXML(SetPlateHeater.class, soapMessage);
								
								m_CurrentRoboticsMessage = new SetPlateHeaterCmd(object);
							} 
							else if(node.getNodeName().equalsIgnoreCase("m:SetProjectInfo"))
							{
								// Built the same way as CreateProtocol, from the full envelope
								// text.
								SetProjectInfo object = (SetProjectInfo)
										JaxbUtilities.fromXML(SetProjectInfo.class, soapMessage);
								
								m_CurrentRoboticsMessage = new SetProjectInfoCmd(object);
							} 
							else if(node.getNodeName().equalsIgnoreCase("m:SetUserComment"))
							{
								// Built the same way as CreateProtocol, from the full envelope
								// text.
								SetUserComment object = (SetUserComment)
										JaxbUtilities.fromXML(SetUserComment.class, soapMessage);
								
								m_CurrentRoboticsMessage = new SetUserCommentCmd(object);
							} 
							else if(node.getNodeName().equalsIgnoreCase("m:SetCamera"))
							{
								// Built the same way as CreateProtocol, from the full envelope
								// text.
								SetCamera object = (SetCamera)
										JaxbUtilities.fromXML(SetCamera.class, soapMessage);
								
								m_CurrentRoboticsMessage = new SetCameraCmd(object);
							} 
							else if(node.getNodeName().equalsIgnoreCase("m:SetWavelengths"))
							{
								// Built the same way as CreateProtocol, from the full envelope
								// text.
								SetWavelengths object = (SetWavelengths)
										JaxbUtilities.fromXML(SetWavelengths.class, soapMessage);
								
								m_CurrentRoboticsMessage = new SetWavelengthsCmd(object);
							} 
							else if(node.getNodeName().equalsIgnoreCase("m:SetZDimensionParameters"))
							{
								// Built the same way as CreateProtocol, from the full envelope
								// text.
								SetZDimensionParameters object = (SetZDimensionParameters)
										JaxbUtilities.fromXML(SetZDimensionParameters.class, soapMessage);
								
								m_CurrentRoboticsMessage = new SetZDimensionParametersCmd(object);
							} 
							else if(node.getNodeName().equalsIgnoreCase("m:SetAcquisitionMode"))
							{
								// Built the same way as CreateProtocol, from the full envelope
								// text.
								SetAcquisitionMode object = (SetAcquisitionMode)
										JaxbUtilities.fromXML(SetAcquisitionMode.class, soapMessage);
								
								m_CurrentRoboticsMessage = new SetAcquisitionModeCmd(object);
							} 
							else if(node.getNodeName().equalsIgnoreCase("m:SetAcquisitionMap"))
							{
								// Built the same way as CreateProtocol, from the full envelope
								// text.
								SetAcquisitionMap object = (SetAcquisitionMap)
										JaxbUtilities.fromXML(SetAcquisitionMap.class, soapMessage);
								
								m_CurrentRoboticsMessage = new SetAcquisitionMapCmd(object);
							} 
							else if (node.getNodeName().equals("#text"))
							{
								// whitespace text nodes between elements are ignored
							}
							else
							{
								// Any other node ends up here, including comment nodes. The field
								// is left as it was, so an envelope holding only unrecognised
								// elements forwards nothing.
								Debug.warn(this, "Unrecognized RC command received from client: " + node.getNodeName());
							}
						}
					} 
				}
			}
		}
		catch(Exception exception)
		{
			// The exception is logged and swallowed. Whatever was assigned before the failure
			// stays in the field and is still passed to _messageReceived.
			Debug.warn(this, "Exception parsing RC message", exception);
		}
	}	
}
