/*
 * Takes SYSLOG COOKED XML messages from BEEP channels and either records them in a database or
 * forwards them, depending on whether the server is a reliable collector or a relay. startChannel
 * makes the profile the request handler and session listener, so each MSG reaches
 * receiveMSG(MessageMSG), which buffers the stream, parses it into a DOM element and passes it to
 * the private receiveMSG. State for each session is a SyslogMessage in the server's table, keyed
 * by the socket hash code, which gathers an iam, an optional path and then entries. The collector
 * writes iam, path and entry in one SQL transaction and then calls the abstract
 * entryMessageProcessing hook; the relay opens a new session to each target and sends a new path
 * and then the entry. sessionClosed removes the session's table entry.
 */
package gov.nist.registry.syslog.cooked;

import gov.nist.registry.syslog.SyslogException;
import gov.nist.registry.syslog.cooked.element.EntryElement;
import gov.nist.registry.syslog.cooked.element.IamElement;
import gov.nist.registry.syslog.cooked.element.PathElement;
import gov.nist.registry.syslog.cooked.element.SyslogMessage;
import gov.nist.registry.syslog.reliable.SyslogRelay;
import gov.nist.registry.syslog.reliable.SyslogReliableCollector;
import gov.nist.registry.syslog.reliable.SyslogServer;
import gov.nist.registry.syslog.util.SyslogUtil;
import gov.nist.registry.syslog.util.TimeStamp;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ListIterator;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.beepcore.beep.core.BEEPError;
import org.beepcore.beep.core.BEEPException;
import org.beepcore.beep.core.BEEPInterruptedException;
import org.beepcore.beep.core.ByteOutputDataStream;
import org.beepcore.beep.core.Channel;
import org.beepcore.beep.core.CloseChannelException;
import org.beepcore.beep.core.Message;
import org.beepcore.beep.core.MessageMSG;
import org.beepcore.beep.core.RequestHandler;
import org.beepcore.beep.core.Session;
import org.beepcore.beep.core.StartChannelException;
import org.beepcore.beep.core.StartChannelListener;
import org.beepcore.beep.core.StringOutputDataStream;
import org.beepcore.beep.core.event.SessionEvent;
import org.beepcore.beep.core.event.SessionListener;
import org.beepcore.beep.core.event.SessionResetEvent;
import org.beepcore.beep.lib.Reply;
import org.beepcore.beep.profile.Profile;
import org.beepcore.beep.profile.ProfileConfiguration;
import org.beepcore.beep.transport.tcp.TCPSession;
import org.beepcore.beep.transport.tcp.TCPSessionCreator;
import org.beepcore.beep.util.StringUtil;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A general view of the SYSLOG profile
 * This class handles the SYSLOG profile , it receives the XML tree and parse it.
 * Several Beep callback are declared ( StartChannelListener, ..)
 * 
 * 
 */
public abstract class SyslogProfile implements Profile, StartChannelListener, RequestHandler, SessionListener
	
{
	/** The URI of this profile. */
	public static final String SYS_URI =
		"http://iana.org/beep/SYSLOG/COOKED";

	
	/** Ok Element to send */
	private static final byte [] OK_ELEMENT = StringUtil.stringToAscii("<ok />");
	
	/** Logging facility. */
	private Log log = LogFactory.getLog(this.getClass());
	
	/** Reference to the server **/
	private SyslogServer server;
	
	/** Whether the relay notice has still to be printed **/
	private boolean first = true;

	/**
	 * Leaves server unset; the path code below reads server, so subclasses go through the
	 * constructor that takes one.
	 */
	private SyslogProfile()
	{
		
	}

	/**
	 * The server's runtime type, collector or relay, selects how received messages are handled,
	 * and it also supplies the shared message table.
	 */
	public SyslogProfile(SyslogServer sys)
	{
		// Prints to standard output, once per construction, whether debug logging is enabled for
		// this class.
		System.out.println("Debug enabled ?"+log.isDebugEnabled());
		server = sys;
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.beepcore.beep.profile.Profile#init(java.lang.String)
	 */
	public StartChannelListener init(String uri, ProfileConfiguration config)
		throws BEEPException
	{
		// Returns this same instance for every URI, so every channel of this profile shares
		// server, first and the locks taken on this.
		return this;
	}

	/*
	 * (non-Javadoc)
	 * @see org.beepcore.beep.core.StartChannelListener#startChannel(org.beepcore.beep.core.Channel, java.lang.String, java.lang.String)
	 */
	public void startChannel(Channel channel, String encoding, String data)
		throws StartChannelException
	{
		log.debug("EchoCCL StartChannel Callback");
		// Registering as session listener is what lets sessionClosed drop the session's state from
		// the server table.
		channel.getSession().addSessionListener(this);
		// From here on every MSG on this channel is delivered to receiveMSG(MessageMSG).
		channel.setRequestHandler(this);
	}

	/*
	 * (non-Javadoc)
	 * @see org.beepcore.beep.core.StartChannelListener#closeChannel(org.beepcore.beep.core.Channel)
	 */
	public void closeChannel(Channel channel)
		throws CloseChannelException
	{
		log.debug("EchoCCL CloseChannel Callback");
		// With the handler cleared, no further MSG on the closed channel is dispatched to this
		// profile.
		channel.setRequestHandler(null);
	}

	/**
	 * The profile is always advertised.
	 * 
	 * @param session the session.
	 */
	public boolean advertiseProfile(Session session)
	{
		// The session is not inspected, so the profile is offered in every greeting.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see org.beepcore.beep.core.RequestHandler#receiveMSG(org.beepcore.beep.core.MessageMSG)
	 */
	public void receiveMSG(MessageMSG message)
	{
		
		// Text is collected here across several reads, because a large message can arrive in
		// pieces.
		StringBuffer messageReceived = new StringBuffer();
		Element xmlElt = null;
		for(;;)
		{
		
				// A read happens once at least 1024 bytes are available or the stream is complete;
				// until one of these holds, the loop keeps polling without blocking.
				if(message.getDataStream().available() >= 1024 || message.getDataStream().isComplete())
				{
					// A null result from MessageToString is skipped, so it adds nothing to the
					// buffer.
					String tmpMessage = SyslogUtil.MessageToString(message.getDataStream().getInputStream());
					if(tmpMessage!=null)
					{
						messageReceived.append(tmpMessage);
					}
					
					// Parsing waits for the complete message, since a partial XML document cannot
					// be parsed.
					if(message.getDataStream().isComplete())	
					{
						
						try
						{
							// On ParserConfigurationException or IOException, xmlElt stays null
							// and no reply is sent; on SAXException the sender gets ERR 553.
							xmlElt = SyslogUtil.StringToXMLElement(messageReceived.toString());
						}
				
						catch (ParserConfigurationException e)
						{
							e.printStackTrace();
						}
						
						catch (SAXException e)
						{
							try
							{
								System.err.println("Message not properly received");
								message.sendERR
								(553, "Message not properly received :"+e.getMessage());
							}
							
							catch (BEEPException e1)
							{
								e1.printStackTrace();
							}
						}
						
						catch (IOException e)
						{
						
							e.printStackTrace();
						}
						// With a null element, or a server of neither type, nothing more is done
						// and the method returns.
						if(xmlElt != null && server instanceof SyslogReliableCollector)
						{
							SyslogReliableCollector collector = (SyslogReliableCollector) server;
							try
							{
								// Any exception, including a BEEPException from sending a reply,
								// is printed here and goes no further.
								this.receiveMSG(message, xmlElt, collector);
							}
							
							catch(Exception e)
							{
								e.printStackTrace();
							}
						}
						else if (xmlElt != null && server instanceof SyslogRelay)
						{
							// first belongs to this profile instance, so the relay notice is
							// printed once for all channels sharing it.
							if(first)
							{
								System.out.println("Relay should forward message");
								first = false;
							}
							SyslogRelay relay = (SyslogRelay) server;
							try
							{
								this.receiveMSG(message, xmlElt, relay);
							}
							
							catch (BEEPException e1)
							{
								System.err.println(e1.getMessage());
							}
							
							catch (Exception e1	)
							{
								System.err.println(e1.getMessage());
							}
						}
						// Returns after the first complete message; this is the only exit from the
						// loop.
						return;
					}
				}
		}
	}
	
	
	/**
	 * All valid message type for Message elements.
	 * 
	 * @param inNumber
	 * @return the name of the message type, or an empty string if unknown
	 */
	public String getMessageType(int inNumber) {
		// -1 is checked before the library constants. For example, Message.MESSAGE_TYPE_RPY gives
		// "MESSAGE_TYPE_RPY", and a number matching none of them gives "".
		return inNumber == -1
				? "PIGGYBACKED_MSGNO"
				: inNumber == Message.MESSAGE_TYPE_UNK
					? "MESSAGE_TYPE_UNK"
					: inNumber == Message.MESSAGE_TYPE_MSG
						? "MESSAGE_TYPE_MSG"
						: inNumber == Message.MESSAGE_TYPE_RPY
							? "MESSAGE_TYPE_RPY"
							: inNumber == Message.MESSAGE_TYPE_ERR
								? "MESSAGE_TYPE_ERR"
								: inNumber == Message.MESSAGE_TYPE_ANS
									? "MESSAGE_TYPE_ANS"
									: inNumber == Message.MESSAGE_TYPE_NUL
										? "MESSAGE_TYPE_NUL"
										: "";
	}

	/**
	 * The codes are literals 0 to 4: for example 3 gives "MESSAGE_STATUS_RECEIVED_REPLY", while 5
	 * or -1 gives the empty string.
	 */
	public String getMessageStatusType(int inNumber) {
		return inNumber == 0
				? "MESSAGE_STATUS_UNK"
				: inNumber == 1
					? "MESSAGE_STATUS_NOT_SENT"
					: inNumber == 2
						? "MESSAGE_STATUS_SENT"
						: inNumber == 3
							? "MESSAGE_STATUS_RECEIVED_REPLY"
							: inNumber == 4
								? "MESSAGE_STATUS_RECEIVED_ERROR"
								: "";
	}
	
	/**
	 * Reply a <code>RPY</code> with "OK" to the medium.
	 * 
	 * @param message The currently processing message
	 */
	private void sendOk(MessageMSG message)
	{
		// setComplete marks the single shared OK_ELEMENT body as the whole reply, so the send does
		// not wait for more data.
		ByteOutputDataStream byteOutput = new ByteOutputDataStream("application/beep+xml", OK_ELEMENT);
		byteOutput.setComplete();
		try
		{
			// If the RPY fails, ERR 451 is tried; if that fails too, the whole session is
			// terminated. The caller cannot tell from a return value which of these happened.
			message.sendRPY(byteOutput);
		}
		
		catch (BEEPException e)
		{
			try
			{
				message.sendERR(451,"Error sending RPY");
			}
			
			catch (BEEPException x)
			{
				message.getChannel().getSession().terminate(x.getMessage());
			}
		}
	}
	
	/**
	 * 
	 * Sends the message on the channel and waits for the reply
	 * 
	 * @param
	 * java.lang.String
	 * message
	 * the XML to send
	 * 
	 * @param
	 * Channel
	 * channel
	 * 
	 * @return String the reply, or null on error
	 */
	private String sendMsg(String message,Channel channel)
	{
		// The Reply object collects the peer's answers to this MSG; getNextReply below blocks
		// until the first one arrives.
		Reply reply = new Reply();

		try
		{
			
			StringOutputDataStream ods = new StringOutputDataStream(message);
			ods.setContentType("application/beep+xml");
			ods.setComplete();
			channel.sendMSG(ods, reply);

		}
		
		catch (BEEPException e)
		{
			log.error("bing: Error sending request (" + e.getMessage() + ")");
			return null;
		}
		
		try
		{
			
			// Only the first reply is read. Its text, such as "<ok />" or an error element, is
			// returned for the caller to scan.
			InputStream is = reply.getNextReply().getDataStream().getInputStream();
			return SyslogUtil.MessageToString(is);
		}
		
		catch (BEEPInterruptedException e)
		{
			
			log.error("bing: Error receiving reply (" + e.getMessage() + ")");
			return null;
		}

	}

	/**
	 * Receive the MesSage from sender and handle its iam, entry or path element
	 * 
	 * @param message
	 * @param xmlElt
	 */
	private void receiveMSG(MessageMSG message, Element xmlElt,SyslogServer server) throws BEEPException
    {
    	// The key is the TCP socket's hash code, which is the same for every channel of a session;
    	// sessionClosed removes state under the same key.
    	int hashId = ((TCPSession) message.getChannel().getSession()).getSocket().hashCode();
		// Message number -1 marks the iam that was piggybacked on the channel start, matching the
		// PIGGYBACKED_MSGNO case in getMessageType.
		if(message.getMsgno()==-1)
		{
			
			log.debug("Received SyslogProfile piggypacked message");
			SyslogMessage syslog = new SyslogMessage(); 
			// A new message holds blank elements; none is received yet.
			syslog.setPathElementReceived(null);
			try
			{
				IamElement iam = new IamElement();
				iam.parseElement(xmlElt);
				log.debug("Iam Received and parsed"); 
				syslog.setIamElementReceived(iam);
				// A piggybacked iam replaces whatever state the session had, so the session starts
				// fresh.
				server.getSyslogMessageTable().put(hashId, syslog);
				sendOk(message);
			}
			
			catch(SyslogException sysEx)
			{
		

				// The failure goes back as an RPY that carries an error element with code 554, not
				// as an ERR.
				ByteOutputDataStream byteOutput = new ByteOutputDataStream("application/beep+xml",
                StringUtil.stringToAscii("<error code='554'>Transaction failed "+sysEx.getReason()+"</error>"));
				byteOutput.setComplete();
				log.fatal("<error code='554'>Transaction failed "+sysEx.getReason()+"</error>");
		        message.sendRPY(byteOutput);
		        
		        try
                {
                    // Holding the server's monitor, the thread pauses about 10 ms after the reply
                    // before the session is terminated.
                    synchronized (server)
                    {
                        server.wait(10);
                    }
                }
               
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
				message.getChannel().getSession().terminate("Invalid piggyback message");
			}
			
		}
		else
		{
			// An existing state is reused; otherwise a blank one is stored, so an entry that
			// arrives before any iam is later rejected with 530.
			SyslogMessage sysMessage = null;
			if( server.getSyslogMessageTable().containsKey(hashId))
			{
				sysMessage = server.getSyslogMessageTable().get(hashId);
			}
			else
			{
				sysMessage = new SyslogMessage();
				sysMessage.setIamElementReceived(null);
				sysMessage.setPathElementReceived(null);
				server.getSyslogMessageTable().put(hashId,sysMessage);
			}
			try
			{
				// Any other element ends up as ERR 555 through the outer catch.
				if(SyslogMessage.TypeOfMessage(xmlElt) == SyslogMessage.IAM_ELEMENT) 
				{
					// A later iam replaces the stored one, and the entries that follow take their
					// device defaults from it.
					IamElement iam = new IamElement();
					iam.parseElement(xmlElt);
					log.debug("iam received and parsed");
					sysMessage.setIamElementReceived(iam);
					sendOk(message);
				}
		
				else if (SyslogMessage.TypeOfMessage(xmlElt) == SyslogMessage.ENTRY_ELEMENT)
				{
					
				
					EntryElement entry = new EntryElement();
				 try
					{
						entry.parseElement(xmlElt);
						log.debug("entry received and parsed");
						String messageReceived = entry.getMessage();
						// Only a device's iam supplies defaults, and fields the entry already
						// carries are kept.
						if(sysMessage.getIamElementReceived() != null && sysMessage.getIamElementReceived().getType() == IamElement.DEVICE_TYPE)
						{

							// Only a missing field is filled: an entry without an fqdn takes the
							// device iam's fqdn, and one that has its own keeps it.
							if(entry.getDeviceFqdn() == null)
							{
								entry.setDeviceFqdn(sysMessage.getIamElementReceived().getFqdn());
							}
							if(entry.getDeviceIp() == null)
							{
								entry.setDeviceIp(sysMessage.getIamElementReceived().getIp());
							}
						}
						// The entry is stored even when it is rejected with 530 just below.
						sysMessage.setEntryElementReceived(entry);
						if(sysMessage.getIamElementReceived() == null)
						{
							message.sendERR(530, "Entry received but no Iam received");
							log.error("Entry received but no Iam received, Message not logged");
						}
						else if(server instanceof SyslogRelay)
						{
							SyslogRelay relay = (SyslogRelay) server;
							

							// An ID in the relay's map takes that path. -1 with a stored path
							// takes the stored path's ID. -1 with no path gets ERR 553 and is not
							// relayed. A positive ID not in the map is accepted as it is. Zero or
							// another negative ID not in the map matches no branch, so it is
							// relayed without a reply.
							if(sysMessage.getEntryElementReceived().getPathId() != -1 && relay.getPathElementMapSortedByID().containsKey(sysMessage.getEntryElementReceived().getPathId()))
								
							{
								sysMessage.setPathElementReceived(relay.getPathElementMapSortedByID().get(sysMessage.getEntryElementReceived().getPathId()));
								sysMessage.getEntryElementReceived().setPathId(sysMessage.getPathElementReceived().getPathId());
								sendOk(message);
		
							}

							else if (sysMessage.getEntryElementReceived().getPathId() == -1 && sysMessage.getPathElementReceived() != null)
							{
								sysMessage.getEntryElementReceived().setPathId(sysMessage.getPathElementReceived().getPathId());
								sendOk(message);
							}
							
							else if (sysMessage.getEntryElementReceived().getPathId() == -1)
							{
								message.sendERR(553,"Invalid PathID for Entry Element");
								log.error("Invalid PathID for Entry Element ( pathID=-1)");
								return;
							}
							else if (sysMessage.getEntryElementReceived().getPathId() > 0)
							{
								sendOk(message);
							}
							// Relaying runs on this handler thread after the sender has been
							// answered, so the sender's OK does not wait for the next hops, but
							// this handler does.
							this.relayMessage((SyslogRelay)server, hashId,message);
						}
						else if (server instanceof SyslogReliableCollector)
						{
							int pathId = 0;
							int iamId = 0;
							int entryID = 0;

							if(sysMessage.getPathElementReceived() == null)
							{
								// The next line reads the stored path again, relying on
								// generatePath to have set one on this session's message; oldPath
								// itself is not kept here.
								PathElement oldPath = new PathElement();

								oldPath.generatePath(message,server,hashId);
							}
							sysMessage.getEntryElementReceived().setPathId(sysMessage.getPathElementReceived().getPathId());

							/** Use of a transaction context**/
							
							synchronized (this)
							{
								// The lock on this profile keeps the begin, writes and commit for
								// one entry from interleaving with those of another channel on
								// this profile.
								log.debug("Writing to database");
								java.sql.Statement st = null;
								try
								{
	
									st = ((SyslogReliableCollector) server).getSyslogDatabase().getDatabase().createStatement();
									// The transaction is driven by plain SQL begin, commit and
									// rollback statements, and the elements' toDataBase calls run
									// between them.
									st.execute("begin;");
									log.debug("begin transaction : " );
								
									
									// An iam already in the database is reused by looking up its
									// id rather than being inserted again; the path below is
									// handled the same way.
									if(!sysMessage.getIamElementReceived().exists(IamElement.GetIfIamExists()))
									{
										iamId = sysMessage.getIamElementReceived().toDataBase();
									}
									
									else
									{
										iamId = sysMessage.getIamElementReceived().getIamId(IamElement.GetIamIdStatement());
									}
									if(!sysMessage.getPathElementReceived().exists(PathElement.GetIfPathExists()))
									{
										pathId = sysMessage.getPathElementReceived().toDataBase();
									}
									else 
									{
										pathId = sysMessage.getPathElementReceived().getPathDataBaseId(PathElement.GetStatementPathId());
										// Only an existing path replaces the entry's path ID with
										// the database id; a newly inserted path leaves the ID
										// that was set from the path element.
										sysMessage.getEntryElementReceived().setPathId(pathId);
										log.debug("Path ID exist with ID "+pathId);
									}

								   entryID = sysMessage.getEntryElementReceived().toDataBase();
								   // Links the three database ids for this message under the label
								   // "Reliable".
								   sysMessage.toDatabase(iamId, pathId, entryID, "Reliable");
								   
								   // The hook runs inside the transaction and the lock, so an
								   // SQLException or SyslogException it throws also rolls back the
								   // entry.
								   this.entryMessageProcessing(entryID,messageReceived);
								   
								   log.debug("Data written");
								   st.execute("commit;");
								   log.debug("commit transaction"  );
								   // OK is sent only after the commit, so a database failure never
								   // reaches the sender as an OK.
								   sendOk(message);
							   
								}
								
								catch (SQLException sqlEx)
								{
									// Rollback failures are ignored. The rethrown exception reaches
									// the entry catch below, which sends the sender ERR 553.
									if (st != null)
									{
										try
										{
											log.error("Rollback transaction");
											st.execute("rollback;");
										}
										
										catch (SQLException e)
										{
										}
									}
									
									log.debug("State="+message.getChannel().getState());
									log.error("database error "+sqlEx.getMessage());
									throw new SyslogException(553,"database error "+sqlEx.getMessage(),this.getClass());
								}
								
								catch (SyslogException sysEx)
								{
									// An element or the subclass hook failed after begin: the
									// transaction is rolled back as for a database error.
									try
									{
										log.error("Rollback transaction");
										st.execute("rollback;");
									}
									
									catch (SQLException e)
									{
									}
									throw sysEx;
								}
								
								finally
								{
									if (st != null)
									{
										try
										{
											st.close();
										}
										
										catch (SQLException e)
										{
										}
									}
								}
							}
						
						}
					}
					
					catch(SyslogException sysEx)
					{
						log.debug("State="+message.getChannel().getState());
						// ERR is sent only while the channel is active.
						if(message.getChannel().getState() == Channel.STATE_ACTIVE)
                         {
						message.sendERR(553,sysEx.getReason());
                         }
						// Only failures whose source is EntryElement end the whole session;
						// database errors, raised with this class as source, leave it open.
						if(sysEx.getSource() == EntryElement.class)
						{
							message.getChannel().getSession().terminate(sysEx.getReason());
						}
					}
				}

				else if(SyslogMessage.TypeOfMessage(xmlElt) == SyslogMessage.PATH_ELEMENT) 
				{
					PathElement path = new PathElement();
				
					// A SyslogException from parsing reaches the outer catch and is answered with
					// ERR 555.
					path.parseElement(xmlElt);
					
					sysMessage.setPathElementReceived(path);
					log.debug("path received");
					try
					{
						// The path is stored on sysMessage before verification, so
						// VerifyPathElement sees it in context.
						PathElement.VerifyPathElement(sysMessage,message,server);
					}
					
					catch(SyslogException exception)
					{
						
						// The rejected path is dropped from sysMessage, so the next entry gets a
						// generated one. The sender gets ERR 555 with the reason from
						// VerifyPathElement.
						path = null;
						sysMessage.setPathElementReceived(null);
						log.warn("Invalid path element. It will be generated");
						throw new SyslogException(553,exception.getReason(),this.getClass());
					}
					
					// A path with no destination fqdn is given this server's own fqdn.
					if(path.getToFqdn() == null)
					{
						path.setToFqdn(server.getWhoIam().getFqdn());
						
					}
					if (server instanceof SyslogRelay)
					{
						SyslogRelay relay = (SyslogRelay) server;

						// An ID already known is accepted only from the same source IP; otherwise
						// a path with the same key is reused; otherwise the new path goes into
						// both relay maps. sysMessage's path was set above, so the first test
						// depends only on the ID.
						if(sysMessage.getPathElementReceived() != null && relay.getPathElementMapSortedByID().containsKey(path.getPathId()))
						{
							PathElement tempPath = relay.getPathElementMapSortedByID().get(path.getPathId());
							// Example: path ID 7 stored from address A; a new ID 7 from A gets OK,
							// while one from B gets ERR 553, even though sysMessage keeps the new
							// path.
							if(tempPath.getFromIp().equals(sysMessage.getPathElementReceived().getFromIp()))
							{
								sendOk(message);
							}
							else
							{
								message.sendERR(553,"pathID already exist for another Path Element");
								log.warn("pathID already exist for another Path Element");								
							}
							
						}
						else if (relay.getPathElementMapByHashCode().containsKey(path.getPathKey()))
						{
							log.warn("Path exists with key "+relay.getPathElementMapByHashCode().get(path.getPathKey()).getPathId());
							sysMessage.setPathElementReceived(relay.getPathElementMapByHashCode().get(path.getPathKey()));
							sendOk(message);
						}
						else
						{
							sysMessage.setPathElementReceived(path);
							relay.getPathElementMapSortedByID().put(path.getPathId(),path);
							relay.getPathElementMapByHashCode().put(path.getPathKey(),path);
							sendOk(message);
						}
					}
					
					else if (server instanceof SyslogReliableCollector)
					{
						// The collector only stores the path; it is written to the database with
						// the next entry.
						sysMessage.setPathElementReceived(path);
						sendOk(message);
					}
				}
				
				else
				{
					// Reported to the sender through the catch below as ERR 555.
					throw new SyslogException(553,"Received Invalid element",this.getClass());
				}
			}

			catch(SyslogException sysEx)
			{

				log.debug("State="+message.getChannel().getState());
				message.sendERR(555,sysEx.getReason());

			}
		}
		
	}
	/**
	 * Called after an entry has been written to the database.
	 * 
	 * @param entryID the database id of the entry
	 * @param messageReceived the message of the entry
	 */
	public abstract void entryMessageProcessing(int entryID, String messageReceived) throws SyslogException,SQLException;

	/**
	 * @param msg The MessageMSG received to be relayed
	 * @param relay The relay that received the message
	 * @param toChannel The channel to send the PATH information for the future relaying
	 * @param tableHashId
	 * @return the path from this relay to the next hop
	 */
	private PathElement generateNewPath(MessageMSG msg, SyslogRelay relay,Channel toChannel,int tableHashId) throws SyslogException
	{
		// Builds the hop from this relay to the target and nests the incoming path inside it, so
		// the chain back to the origin travels with the entry.
		PathElement newPath = new PathElement();
		SyslogMessage message = relay.getSyslogMessageTable().get(tableHashId);
		// When the sender gave no path, one is generated and saved on the session's message before
		// it is nested.
		if(message.getPathElementReceived()==null)
		{
			try
			{
				PathElement oldPath = new PathElement();

				oldPath.generatePath(msg,relay,tableHashId);
				message.setPathElementReceived(oldPath);
			}
			
			catch(SyslogException e)
			{
				throw new SyslogException(e);
			}
		}
		
		newPath.setFromFqdn(relay.getWhoIam().getFqdn());
		newPath.setFromIp(relay.getWhoIam().getIp());
		// The destination side is read from the new session's socket, and the cast below takes the
		// address to be IPv4.
		newPath.setToFqdn(((TCPSession)toChannel.getSession()).getSocket().getInetAddress().getCanonicalHostName());
		newPath.setToIp((Inet4Address) ((TCPSession) toChannel.getSession()).getSocket().getInetAddress());
		// The ID comes from the relay's own generator, and the link properties are the fixed
		// string "ULRIo".
		newPath.setPathId(relay.generatePathIDElement());
		newPath.setLinkProps("ULRIo");
		
		newPath.setInternalPath(message.getPathElementReceived());
		
		return newPath;
	}

	/**
	 * @return the channel started on a new session to the given host
	 * @throws BEEPError
	 * @throws BEEPException
	 * @throws SyslogException when the target is this relay itself
	 */
	private Channel createSessionAndChannel(InetAddress ip,int port, SyslogRelay relay) throws BEEPError, BEEPException, SyslogException
	{
		Channel ch;
		// Serializes session creation together with the updates to the relay's shared iam.
		synchronized (this)
		{

			TCPSession session = TCPSessionCreator.initiate(ip,port);
			// Example: a relay listening on 601 that targets its own local address on port 601 is
			// refused; the same address on port 602 goes ahead.
			if(session.getSocket().getLocalAddress().getHostAddress().equals(ip.getHostAddress()) && relay.getPort() == port)
			{
				session.terminate("Cannot relay to the same IP address and port");
				throw new SyslogException(553,"Cannot relay to the same IP address and port\n" +
						"Check the configuration file",this.getClass());
			}
			// The relay's iam is set to the local side of this connection, so the iam sent as
			// channel start data and the new path's source match the interface used.
			relay.getWhoIam().setIp((Inet4Address) session.getSocket().getLocalAddress());
			relay.getWhoIam().setFqdn(session.getSocket().getLocalAddress().getCanonicalHostName());
			try
			{
				// The iam XML goes as start data, which the target handles as the message numbered
				// -1 above.
				ch = session.startChannel(SYS_URI, false, relay.getWhoIam().toXml());
			}
			
			catch (BEEPException e)
			{
				// A target that refuses the channel is left no open session.
				session.terminate(e.getMessage());
				throw e;
			}
			System.err.println("Session and Channel creation to "+ip.getHostAddress()+":"+ port);
		}
		return ch;
	}
	/**
     * @param relay
     * @param sessionHashId
     * @param message
     */
    private void relayMessage(SyslogRelay relay,int sessionHashId,MessageMSG message)
    {
    	
    	// The state of the session whose entry was just accepted; sendRelayMessage reads its entry
    	// and may set its path.
    	SyslogMessage messageToRelay = relay.getSyslogMessageTable().get(sessionHashId);
 	
    	// SEND_TO_ONE tries only the first listed server, with no fallback. SEND_TO_ALL tries each
    	// server in order. Any other mode relays nothing.
    	if(SyslogRelay.getSendTo() == SyslogRelay.SEND_TO_ONE)
    	{
    		ListIterator<IamElement> it = SyslogRelay.getServerList().listIterator();
    		if(it.hasNext())
    		{
    			
    			// sendRelayMessage advances the iterator itself by calling next.
    			sendRelayMessage(relay,messageToRelay, it, message,sessionHashId);
    		}
    	}
    	else if (SyslogRelay.getSendTo() == SyslogRelay.SEND_TO_ALL)
    	{
    		ListIterator<IamElement> it = SyslogRelay.getServerList().listIterator();
    		while(it.hasNext())
    		{
    			sendRelayMessage(relay,messageToRelay, it, message,sessionHashId);

    		}
    		return;
    	}
    }
	/**
     * @param messageToRelay
     * @param it
     */
    private void sendRelayMessage(SyslogRelay relay, SyslogMessage messageToRelay, ListIterator<IamElement> it, MessageMSG message,int sessionHashId)
    {
    
    	// Each call takes exactly one target; the callers' hasNext checks guard this next.
    	IamElement el = it.next();

		// Counts the sends of one element; it is reset between the path and the entry.
		int testNumber = 0;
		try
		{
			// Each target gets a fresh session and channel, both closed after the entry is sent.
			Channel ch = createSessionAndChannel(el.getIp(),el.getPort(), relay);

		
			try
			{

				// generateNewPath also gives the session's message a path if it had none.
				PathElement path = generateNewPath(message,relay,ch,sessionHashId);
					System.out.println("Path to send :"+path.toXml());
				String response;
				// Resends while the reply contains error code 553, up to four sends in all; a null
				// reply or any other reply ends the loop. Example: 553 three times, then OK, means
				// four sends.
				do
				{	
					response = sendMsg(path.toXml(),ch);
					testNumber++;
					System.out.println(response);
				}
				while(testNumber < 4 && response != null && response.indexOf("error code='553'") != -1);
				

				System.out.println("Receive from server :"+response);
				// The forwarded entry carries the new path's ID, so the target links it to the
				// path just sent; with SEND_TO_ALL each target overwrites this ID with its own.
				messageToRelay.getEntryElementReceived().setPathId(path.getPathId());
				testNumber = 0;
			}
			
			catch(SyslogException e)
			{
				// If path generation fails, the session is closed and the entry is not sent to
				// this target.
				ch.getSession().close();
				return;
			}
			
			String response;
			// The entry uses the same retry rule as the path: a 553 reply causes a resend, up to
			// four sends.
			do
			{
				response = sendMsg(messageToRelay.getEntryElementReceived().toXml(),ch);
				testNumber++;
				System.out.println(response);
			}
			while(testNumber < 4 && response != null && response.indexOf("error code='553'") != -1);
			System.out.println("Receive from server :"+response);
			// The channel and then the session are closed once the entry has its reply or the
			// retries are used up.
			ch.close();
			ch.getSession().close();

		}
		
		catch (BEEPError e1)
		{
			// These catches end relaying to this one target only; the SEND_TO_ALL loop goes on to
			// the next server.
			System.err.println("Beep Error");
			return;
			
		}
		
		catch (BEEPException e1)
		{
			System.err.println("Host "+el.getIp().getHostAddress()+":"+el.getPort()+" unreachable");
			return;
		}
		
	
		catch (SyslogException e)
		{
			
			System.err.println("The server will not relay the message");
			return;
		}

    }
	/**
	 * Display the message which is received by the server (DEBUG)
	 * 
	 * @param message the MesssageMSG object received by the server
	 * @param TimeStamp t , the time received 
	 */
	public void displayMessage(MessageMSG message, TimeStamp t)
	{

		// Debug output only; it goes to standard output rather than the log.
		System.out.println("[" + t.toString() + "]" + " server : received message ");
		System.out.println("Profile: " + message.getChannel().getProfile());
		
		try
		{
			// Prints the Content-Type header of the incoming stream when one is available.
			if(message.getDataStream().getInputStream() != null)
			System.out.println(message.getDataStream().getInputStream().getHeaderValue("Content-Type"));
		}
		
		catch (BEEPException e2)
		{
			e2.printStackTrace();
		}

		// The sender's address is read from the session's TCP socket, and the cast assumes a TCP
		// transport.
		System.out.println("From " + ((TCPSession)message.getChannel().getSession()).getSocket().getInetAddress().getHostAddress() + " Channel " + message.getChannel().getNumber());

		
		// getMessageType turns the numeric type into its constant name, or an empty string.
		System.out.println("Message type : " + getMessageType(message.getMessageType()) +
		" Message number : "+message.getMsgno());
	}

	/*
	 * (non-Javadoc)
	 * @see org.beepcore.beep.core.event.SessionListener#greetingReceived(org.beepcore.beep.core.event.SessionEvent)
	 */
	public void greetingReceived(SessionEvent e)
	{
	}

	/*
	 * (non-Javadoc)
	 * @see org.beepcore.beep.core.event.SessionListener#sessionClosed(org.beepcore.beep.core.event.SessionEvent)
	 */
	public void sessionClosed(SessionEvent e)
	{	    		
		// Forget the messages kept for this session
		server.getSyslogMessageTable().remove(((TCPSession) e.getSource()).getSocket().hashCode());
		// The removed key is the socket hash code used by receiveMSG, so a later session keyed to
		// another socket starts without this session's iam or path.
		log.debug("Session closed");
	}

	/*
	 * (non-Javadoc)
	 * @see org.beepcore.beep.core.event.SessionListener#sessionReset(org.beepcore.beep.core.event.SessionResetEvent)
	 */
	public void sessionReset(SessionResetEvent e)
	{
	}

}
