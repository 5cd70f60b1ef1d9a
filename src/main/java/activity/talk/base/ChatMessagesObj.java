/*
 * Stores one user's chat history with one friend as an XML file and moves messages between that
 * file and a list the caller supplies. The constructor settles the file path and creates an empty
 * `<root></root>` file if none exists, so either method can run next. domSaveFlushToXmlDataFile
 * rebuilds the whole file from the list, overwriting it. readPullElementsByRoot streams the file
 * with an XmlPull parser and appends each stored message to the same list. It does not clear the
 * list first, so a second read appends every message again.
 */
package activity.talk.base;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import urltool.MengQConfig;

public class ChatMessagesObj{

	private ChatMessage TempChatMessages;
	/**
	 * Message being filled while reading: it is replaced at each Message start tag, and each child
	 * tag sets one of its fields.
	 */
	private ChatMessage TempMessage=null;
	/**
	 * When non-null, an end tag with this name adds TempChatMessages to the list instead of the
	 * usual Message handling.
	 */
	private String newUserTag=null;
	private int lastNo=0;
	private String UserId;
	private String FriendId;
	/**
	 * Only the reference is stored, so the caller's list is the one that reading appends to and
	 * saving writes out.
	 */
	private ArrayList<ChatMessage> chatMessagesList;
	/**
	 * Fixed in the constructor and used unchanged by both save and read.
	 */
	private String DataFileName;
	
	/**
	 * A null DataFileFullPath selects the default per-user, per-friend path. I/O errors are
	 * printed and swallowed, so construction always completes.
	 */
	public ChatMessagesObj(ArrayList<ChatMessage> ChatMessages , String userId,String friendId,String DataFileFullPath)
	{
		UserId=userId;
		FriendId=friendId;
		chatMessagesList=ChatMessages;
	 
		try
		{
			DataFileName=DataFileFullPath;
			if(DataFileFullPath==null)
			{
				// For example, a data directory "/d", user "u1" and friend "f9" give
				// "/d/u1/DataChats/f9". Only this default path gets its directory created; a
				// caller-supplied path's parent must already exist.
				DataFileName=MengQConfig.MengQDataDir+"/"+UserId+"/DataChats/"+FriendId;
				File CacheDir=new File(MengQConfig.MengQDataDir+"/"+UserId+"/DataChats/");
				if(!CacheDir.exists())
				{
					CacheDir.mkdirs();
				}
			}
			
			File _DataUsersChatMessages=new File(DataFileName);
			
			// An existing file is left untouched. A new one gets an empty root, so reading it
			// parses cleanly and yields no messages.
			if(!_DataUsersChatMessages.exists())
			{
				String XMLHead="<root></root>";
			    	FileWriter fwriteWriter = new FileWriter(DataFileName,false);
					fwriteWriter.write(XMLHead, 0, XMLHead.length());
					fwriteWriter.flush();
					fwriteWriter.close();
			}
			
			
		}catch(FileNotFoundException e)
		{
			    // If the file could not be created here, a later read fails with
			    // FileNotFoundException and returns false.
			    e.printStackTrace();
			
		} catch (IOException e) {
			
		   e.printStackTrace();
		}
		
	}
	
	/**
	 * Replaces the file's whole content with the current list. Returns true once written, and
	 * false after any caught failure, which is only printed.
	 */
	public boolean domSaveFlushToXmlDataFile()
	{
		// With no messages, it skips DOM work and writes the same empty root that the constructor
		// seeds.
		if(chatMessagesList.size()==0)
		{
			try
			{
				// Makes the user directory only; the default DataChats directory was already
				// created by the constructor.
				File CacheDir=new File(MengQConfig.MengQDataDir+"/"+UserId);
				if(!CacheDir.exists())
				{
					CacheDir.mkdirs();
				}
				
				String XMLHead="<root></root>";
			    FileWriter fwriteWriter = new FileWriter(DataFileName,false);
				fwriteWriter.write(XMLHead, 0, XMLHead.length());
				fwriteWriter.flush();
				fwriteWriter.close();
				return true;
			}catch(FileNotFoundException e)
			{
				    e.printStackTrace();
				
			} catch (IOException e) {
			    	
			   e.printStackTrace();
			}
			return false;
		}
		

		try
		{
		   DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		   DocumentBuilder domBuilder=domFactory.newDocumentBuilder();
		   Document doc = domBuilder.newDocument();
		   Element  rootNode=doc.createElement("root");  
		   doc.appendChild(rootNode);  
		   for(int i=0;i<chatMessagesList.size();i++)
		   {
				   Element    eleMessageNode   =   doc.createElement("Message"); 
			  	   // The id attribute repeats MsgId, but reading takes the id from the MsgId
			  	   // element and ignores attributes.
			  	   eleMessageNode.setAttribute("id", chatMessagesList.get(i).getMsgId()+"");  
	   	   			rootNode.appendChild(eleMessageNode); 

	   	   		Element MsgIdele= doc.createElement("MsgId");
		   		Node   nodeMsgId   =   doc.createTextNode(chatMessagesList.get(i).getMsgId()+"");
		   		MsgIdele.appendChild(nodeMsgId);
		   		eleMessageNode.appendChild(MsgIdele);
		   		
		   		Element eleMsgId   =   doc.createElement("subject");  
			   	// Null subject, content and datetime are written as empty text; the reader then
			   	// returns them as empty strings, not null.
			   	Node   nodesubject   =   doc.createTextNode(chatMessagesList.get(i).getSubject()==null?"":chatMessagesList.get(i).getSubject());
			   	eleMsgId.appendChild(nodesubject);
			   	eleMessageNode.appendChild(eleMsgId);
			   	 		
		   		Element elecontent= doc.createElement("content");
		   		Node   nodecontent   =   doc.createTextNode(chatMessagesList.get(i).getContent()==null?"":chatMessagesList.get(i).getContent());
		   		elecontent.appendChild(nodecontent);
		   		eleMessageNode.appendChild(elecontent);
		   		
		   		Element elesender= doc.createElement("sender");
		   		// The concatenation turns any value, including null, into text, so a null sender
		   		// or receiver is stored as the text null.
		   		Node   nodesender   =   doc.createTextNode(chatMessagesList.get(i).getSender()+"");
		   		elesender.appendChild(nodesender);
		   		eleMessageNode.appendChild(elesender);
		   		
		   		Element elereceiver= doc.createElement("receiver");
		   		Node   nodereceiver   =   doc.createTextNode(chatMessagesList.get(i).getReceiver()+"");
		   		elereceiver.appendChild(nodereceiver);
		   		eleMessageNode.appendChild(elereceiver);
		   		
		   		Element eleMsgType= doc.createElement("MsgType");
		   		Node   nodeMsgType   =   doc.createTextNode(chatMessagesList.get(i).getMsgType()+"");
		   		eleMsgType.appendChild(nodeMsgType);
		   		eleMessageNode.appendChild(eleMsgType);
		   		
		   		Element eleUType= doc.createElement("Utype");
		   		Node   nodeUType   =   doc.createTextNode(chatMessagesList.get(i).getUtype()+"");
		   		eleUType.appendChild(nodeUType);
		   		eleMessageNode.appendChild(eleUType);
		   		
		   		// the portrait is never persisted; an empty element is written
		   		Element elepotrait= doc.createElement("potrait");
		   		String potrait="";
		   		Node   nodepotrait   =   doc.createTextNode(potrait);
		   		elepotrait.appendChild(nodepotrait);
		   		eleMessageNode.appendChild(elepotrait);
		   		
		   		Element eledatetime= doc.createElement("datetime");
		   		Node   nodedatetime   =   doc.createTextNode(chatMessagesList.get(i).getDatetime()==null?"":chatMessagesList.get(i).getDatetime());
		   		eledatetime.appendChild(nodedatetime);
		   		eleMessageNode.appendChild(eledatetime);
		   		
		   		
		   		Element eleisRead= doc.createElement("isRead");
		   		Node   nodeisRead   =   doc.createTextNode(chatMessagesList.get(i).getIsRead()+"");
		   		eleisRead.appendChild(nodeisRead);
		   		eleMessageNode.appendChild(eleisRead);
		           
	   	   		
		   }
		   	Properties    properties    =    new    Properties();
		  	properties.setProperty(OutputKeys.INDENT,    "no");
		  	properties.setProperty(OutputKeys.MEDIA_TYPE,    "xml");
		  	properties.setProperty(OutputKeys.VERSION,    "1.0");
		  	properties.setProperty(OutputKeys.ENCODING,    "utf-8");
		  	properties.setProperty(OutputKeys.METHOD,    "xml");
		  	// Without a declaration or indentation, the output begins directly at `<root>`, in the
		  	// same form as the seeded empty file.
		  	properties.setProperty(OutputKeys.OMIT_XML_DECLARATION,    "yes");
		  	Transformer  t=TransformerFactory.newInstance().newTransformer();
		  	t.setOutputProperties(properties);
	  		
	  	   DOMSource domSource =new  DOMSource(doc.getDocumentElement());
	  	   // Serialising into memory first means the file is truncated only after the transform
	  	   // has succeeded, so a failed transform leaves the old file in place.
	  	   OutputStream output = new ByteArrayOutputStream();
	  	   StreamResult result = new StreamResult(output);
	  	   t.transform(domSource,result);
	  	   String xmlWriter=output.toString();
	  	   FileWriter fwriteWriter = new FileWriter(DataFileName,false);
		   fwriteWriter.write(xmlWriter, 0, xmlWriter.length());
		   fwriteWriter.flush();
		   fwriteWriter.close();
		   return true;
		   } catch (DOMException e)
		   {
		           e.printStackTrace();
		         
		   }catch (TransformerFactoryConfigurationError e)
		   {
		           e.printStackTrace();
		          
		   }catch (TransformerConfigurationException e)
		   {
		           e.printStackTrace();
		          
		   } catch (TransformerException e)
		   {
		           e.printStackTrace();
		          
		   }catch (Exception e)
		   {
			   e.printStackTrace();
			   
		   }
		   return false;
			
	}
	
	/**
	 * Returns false when the parser cannot be created, the file is missing or it is malformed.
	 * Non-numeric MsgId, MsgType, Utype or isRead text throws NumberFormatException, which is not
	 * caught here and reaches the caller.
	 */
	public   boolean readPullElementsByRoot() 
	{
		FileInputStream in=null;
		try
		{
			XmlPullParserFactory   factory=XmlPullParserFactory.newInstance();
	        XmlPullParser   parser=factory.newPullParser();
	        in=new    FileInputStream(DataFileName);
	        parser.setInput(in,"utf-8");
	        int   eventType   =   parser.getEventType();
		    while(eventType!=XmlPullParser.END_DOCUMENT)
		    {
		        	switch(eventType)
		        	{
		        	   // Each nextText call below reads a child's text and stops on that child's
		        	   // end tag, so child end tags never reach the END_TAG case. A child tag that
		        	   // appears before any Message start would hit a null TempMessage.
		        	   case XmlPullParser.START_TAG:
		            			if("Message".equals(parser.getName()))
		                   		 {
		            				TempMessage=new ChatMessage();
		            			 }
		            			else if("MsgId".equals(parser.getName()))
		            			{
		            				TempMessage.setMsgId(Long.parseLong(parser.nextText()));
					            }else if("subject".equals(parser.getName()))
			                   	{
			            			TempMessage.setSubject(parser.nextText());
				                }else if("content".equals(parser.getName()))
				                {
				                	TempMessage.setContent(parser.nextText());
				                }else if("sender".equals(parser.getName()))
				                {
				                	TempMessage.setSender(parser.nextText());
				                }else if("receiver".equals(parser.getName()))
				                { 
				                	TempMessage.setReceiver(parser.nextText());
				                }else if("MsgType".equals(parser.getName()))
				                {
				                	TempMessage.setMsgType(Integer.parseInt(parser.nextText()));
				               }else if("Utype".equals(parser.getName()))
				                {
				                	TempMessage.setUtype(Integer.parseInt(parser.nextText()));
				                }else if("potrait".equals(parser.getName()))
				                {
				                	// No nextText is called here, so the stored text is skipped by
				                	// later next calls, and this end tag reaches the END_TAG case
				                	// without matching.
				                	TempMessage.setPotrait("");
				                }else if("datetime".equals(parser.getName()))
				                {
				                	TempMessage.setDatetime(parser.nextText());
				                }else if("isRead".equals(parser.getName()))
				                {
				                	TempMessage.setIsRead(Integer.parseInt(parser.nextText()));;
				                }
		               break ;
		        	   case XmlPullParser.END_TAG:
		               if(newUserTag!=null&&newUserTag.equals(parser.getName()))
			           {
				           chatMessagesList.add(TempChatMessages);
				           TempMessage=null;
				
			           }else if("Message".equals(parser.getName()))
				       {
			        	  // The message is added only at its end tag, after all of its children
			        	  // have been read.
			        	  chatMessagesList.add(TempMessage);
				       }
		        	   break;
		          default:
		        	  break;
		       	}
		            eventType   =   parser.next();
		    }
		}catch(XmlPullParserException e)
		{
		        e.printStackTrace();
		        return false;
		}catch(FileNotFoundException e)
		{
		        e.printStackTrace();
		        return false;
		}catch(IOException e)
		{
		        e.printStackTrace();
		        return false;
		}finally
		{
			// The stream is closed on every path, including the early returns from the catch
			// blocks.
			if(in!=null)
			{
				try
				{
					in.close();
				}catch(IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		// Also true when the file holds no messages and nothing is appended.
		return true;
	}
}
