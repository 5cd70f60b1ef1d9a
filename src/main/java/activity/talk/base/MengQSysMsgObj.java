/*
 * Stores one record of 27 integer fields and 2 string fields as an XML file and loads it back into
 * entry 0 of a list shared with the caller. The constructor fixes the file path, seeds a missing
 * file with an empty root element and builds an XMLFetcher whose callbacks turn the record into
 * child elements of the root and back. readPullElementsByRoot reads the same file with its own
 * pull parser, apart from the fetcher. The writer and both readers use one set of element names,
 * so a field added to one of them must be added to all three to survive a save and load.
 */
package activity.talk.base;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import urltool.MengQConfig;
import xmltool.XMLFetcher;

/**
 * Holds the caller's list, the file path and the fetcher built over that path; the readers fill
 * only entry 0 of the list, creating it when the list is empty.
 */
public class MengQSysMsgObj  {
	
	 //存储全部的系统消息
    private ArrayList<MengQSysMsg> MengQSysMsgList;
    /**
     * Only handed to the fetcher's constructor and exposed through its getter and setter; nothing
     * in this class reads or fills it.
     */
    private HashMap<String,MengQSysMsg> mapMengQSysMsg;
    /**
     * Used only in the constructor, to build the default path when no file path is given.
     */
    private String UserId;
    /**
     * Path of the XML file itself, not of a directory, despite the constructor parameter name that
     * feeds it.
     */
    private String  DataFileName;
    private String newUserTag = null;
    

    
    /**
     * Built once in the constructor over DataFileName; setXmlfetch can replace it.
     */
    private XMLFetcher<MengQSysMsg> xmlfetch; 
    
    /**
    * <p>Title: MengQConfig.MengQDataDir +"/"+ UserId + "/DataMengQSysMsg" 系统消息缓存配置文件 </p>
    * @param mengQSysMsgList
    * @param userId
    * @param DataDirectory
    **/
    public MengQSysMsgObj(ArrayList<MengQSysMsg>  mengQSysMsgList,String userId,String DataDirectory){
       
    	// The list is kept by reference, so entries the readers add or fill are visible to the
    	// caller that passed it in.
    	MengQSysMsgList = mengQSysMsgList;
    	// The DataDirectory argument is treated as a full file path: it is opened directly below,
    	// with no file name appended.
    	DataFileName = DataDirectory;
    	UserId = userId;
    	 // Failures here are only printed, so construction always finishes and the fetcher is
    	 // still created even if the file could not be made.
    	 try {
    		  if(DataFileName == null){
  	    		 // Default layout is one directory per user under MengQConfig.MengQDataDir, for
  	    		 // example <dataDir>/42/DataMengQSysMsg for user id 42.
  	    		 DataFileName =  MengQConfig.MengQDataDir +"/"+ UserId + "/DataMengQSysMsg";
  		         //新建 文件夹
  		   	 	File CacheDir = new  File( MengQConfig.MengQDataDir +"/"+ UserId);
  		   	 	// Only the default path gets its parent directory created; when a path is passed
  		   	 	// in, a missing parent makes the FileWriter below throw FileNotFoundException,
  		   	 	// which is caught and printed.
  		   	 	if (!CacheDir.exists()) {
  		   	 		CacheDir.mkdirs();
  			    }
    		  }
  	    	 
  	    	 // An existing file is left untouched, so saved values survive a new instance for the
  	    	 // same path.
  	    	 File _DataMengQSysMsg = new File(DataFileName);
  		     //判断是否存在缓存文件，不存在则初始化
  		     if( _DataMengQSysMsg.exists() != true){
  		 	// Seeds a missing file with an empty root element so that both readers find a root
  		 	// tag; read back, it yields no fields and leaves entry 0 with the values MengQSysMsg
  		 	// starts with.
  		 	FileWriter fwriteWriter = new FileWriter(DataFileName, false);
  		 	String XMLHead = "<root></root>";
  		 	fwriteWriter.write(XMLHead, 0, XMLHead.length());
  		 	fwriteWriter.flush();
  		 	fwriteWriter.close();
  		     }
        } catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	 
    	 // The fetcher is given the same file: the per-user default path, or DataDirectory when
    	 // one was passed.
    	 xmlfetch = new XMLFetcher<MengQSysMsg>( DataFileName ,MengQSysMsgList,mapMengQSysMsg) {

				// Turns one record into elements: each field becomes a child of the document root
				// holding the field's value as text.
				@Override
				public Element userNode2XMLNodeCallBack(Document doc,MengQSysMsg SysMsg,String elementId) {
					
					//管理配置信息
				    	Element rootNode= doc.getDocumentElement(); 
			              // Reused only for the first field; every later field uses its own local
			              // variables.
			              Element eleGid=null;
			              Node nodeGid=null;
				    	  
				    	  // Prints to standard output on every save.
				    	  System.out.println("保存配置。。。。。。。。。。。。。。。。");
			            //联系人数目
					        eleGid = doc.createElement("FriCnt");
						    // String concatenation turns an int into its decimal text and a null
						    // String field into the text "null"; readers parse these same texts
						    // back.
						    nodeGid = doc.createTextNode(""+SysMsg.getFriCnt());
						    eleGid.appendChild(nodeGid);
						    // Appends after any children the root already has; a root that already
						    // held these elements would end up with two of each name.
						    rootNode.appendChild(eleGid);
						    
						    //群聊天数目
					        Element eleMsgId = doc.createElement("GpCnt");
		            	    Node nodeMsgId = doc.createTextNode(""+SysMsg.getGpCnt());
		            	    eleMsgId.appendChild(nodeMsgId);
		            	    rootNode.appendChild(eleMsgId);
		            	    
		            	    //收入
					        Element eleIncome = doc.createElement("Income");
		            	    Node nodeIncome = doc.createTextNode(""+SysMsg.getIncome());
		            	    eleIncome.appendChild(nodeIncome);
		            	    rootNode.appendChild(eleIncome);
		            	    
		            	    //未回答问题数
					        Element eleAQCnt = doc.createElement("AQCnt");
		            	    Node nodeAQCnt = doc.createTextNode(""+SysMsg.getAQCnt());
		            	    eleAQCnt.appendChild(nodeAQCnt);
		            	    rootNode.appendChild(eleAQCnt);
		            	    
		            	    //纠纷数
					        Element elesender = doc.createElement("AppealCnt");
		            	    Node nodesender = doc.createTextNode(""+SysMsg.getAppealCnt());
		            	    elesender.appendChild(nodesender);
		            	    rootNode.appendChild(elesender);
		            	    
		            	    //公告数
					        Element elereceiver = doc.createElement("Announcement");
		            	    Node nodereceiver = doc.createTextNode(""+SysMsg.getAnnouncement());
		            	    elereceiver.appendChild(nodereceiver);
		            	    rootNode.appendChild(elereceiver);
		            	    
		            	    //是否需要升级
					        Element eledIsUpdate = doc.createElement("IsUpdate");
		            	    Node nodeIsUpdate = doc.createTextNode(""+SysMsg.getIsUpdate());
		            	    eledIsUpdate.appendChild(nodeIsUpdate);
		            	    rootNode.appendChild(eledIsUpdate);
		            	    
		            	    //是否震动
					        Element eledEnableVibrate = doc.createElement("EnableVibrate");
		            	    Node nodeEnableVibrate = doc.createTextNode(""+SysMsg.getEnableVibrate());
		            	    eledEnableVibrate.appendChild(nodeEnableVibrate);
		            	    rootNode.appendChild(eledEnableVibrate);
		            	    
		            	    //是否 声响
					        Element eledEnableTone = doc.createElement("EnableTone");
		            	    Node nodeEnableTone = doc.createTextNode(""+SysMsg.getEnableTone());
		            	    eledEnableTone.appendChild(nodeEnableTone);
		            	    rootNode.appendChild(eledEnableTone);
		            	    
		            	    //声响 配置 消息
					        Element eledToneMsg = doc.createElement("ToneMsg");
		            	    // ToneMsg and ToneSys are the only string fields; a null value here is
		            	    // stored as the four letters "null" and read back as that text, not as
		            	    // null.
		            	    Node nodeToneMsg = doc.createTextNode(""+SysMsg.getToneMsg());
		            	    eledToneMsg.appendChild(nodeToneMsg);
		            	    rootNode.appendChild(eledToneMsg);
		            	    
		            	    //声响 配置 系统
					        Element eledToneSys = doc.createElement("ToneSys");
		            	    Node nodeToneSys = doc.createTextNode(""+SysMsg.getToneSys());
		            	    eledToneSys.appendChild(nodeToneSys);
		            	    rootNode.appendChild(eledToneSys);

		            	    //投诉 CNT_COMPLAINT 
					        Element eledComplaint = doc.createElement("Complaint");
		            	    // The order here (Complaint before TotalNotice) differs from the
		            	    // readers' branch order; they match by name, so element order in the
		            	    // file does not matter.
		            	    Node nodeComplaint = doc.createTextNode(""+SysMsg.get_CNT_COMPLAINT());
		            	    eledComplaint.appendChild(nodeComplaint);
		            	    rootNode.appendChild(eledComplaint);	
		            	    
		            	    //公告 CNT_TOTAL_NOTICE
					        Element eledTotalNotice = doc.createElement("TotalNotice");
		            	    Node nodeTotalNotice = doc.createTextNode(""+SysMsg.get_CNT_TOTAL_NOTICE());
		            	    eledTotalNotice.appendChild(nodeTotalNotice);
		            	    rootNode.appendChild(eledTotalNotice);	
		            	    //申诉 CNT_APPEAL
					        Element eledAppeal = doc.createElement("Appeal");
		            	    Node nodeAppeal = doc.createTextNode(""+SysMsg.get_CNT_APPEAL());
		            	    eledAppeal.appendChild(nodeAppeal);
		            	    rootNode.appendChild(eledAppeal);	
		            	    //过期申诉数 CNT_APPEAL_EXPIRE
					        Element eledAppealExpire = doc.createElement("AppealExpire");
		            	    Node nodeAppealExpire = doc.createTextNode(""+SysMsg.get_CNT_APPEAL_EXPIRE());
		            	    eledAppealExpire.appendChild(nodeAppealExpire);
		            	    rootNode.appendChild(eledAppealExpire);	
		            	    //索要求 CNT_DEMAND
					        Element eledDemand = doc.createElement("Demand");
		            	    Node nodeDemand = doc.createTextNode(""+SysMsg.get_CNT_DEMAND());
		            	    eledDemand.appendChild(nodeDemand);
		            	    rootNode.appendChild(eledDemand);	
		            	    //删数据 CNT_DEL_DATA
					        Element eledDelData = doc.createElement("DelData");
		            	    Node nodeDelData = doc.createTextNode(""+SysMsg.get_CNT_DEL_DATA());
		            	    eledDelData.appendChild(nodeDelData);
		            	    rootNode.appendChild(eledDelData);	
		            	    //删问题 CNT_DEL_QUESTION
					        Element eledDelQuestion = doc.createElement("DelQuestion");
		            	    Node nodeDelQuestion = doc.createTextNode(""+SysMsg.get_CNT_DEL_QUESTION());
		            	    eledDelQuestion.appendChild(nodeDelQuestion);
		            	    rootNode.appendChild(eledDelQuestion);	
		            	    //删答案 CNT_DEL_ANSWER
					        Element eledDelAnswer = doc.createElement("DelAnswer");
		            	    Node nodeDelAnswer = doc.createTextNode(""+SysMsg.get_CNT_DEL_ANSWER());
		            	    eledDelAnswer.appendChild(nodeDelAnswer);
		            	    rootNode.appendChild(eledDelAnswer);	
		            	    //禁止用户 CNT_USER_DISABLE
					        Element eledUserDisable = doc.createElement("UserDisable");
		            	    Node nodeUserDisable = doc.createTextNode(""+SysMsg.get_CNT_USER_DISABLE());
		            	    eledUserDisable.appendChild(nodeUserDisable);
		            	    rootNode.appendChild(eledUserDisable);	
		            	    //启用用户 CNT_USER_ENABLE
					        Element eledUserEnable = doc.createElement("UserEnable");
		            	    Node nodeUserEnable = doc.createTextNode(""+SysMsg.get_CNT_USER_ENABLE());
		            	    eledUserEnable.appendChild(nodeUserEnable);
		            	    rootNode.appendChild(eledUserEnable);	
		            	    //禁止模块 CNT_MODULE_DISABLE
					        Element eledModuleDisable = doc.createElement("ModuleDisable");
		            	    Node nodeModuleDisable = doc.createTextNode(""+SysMsg.get_CNT_MODULE_DISABLE());
		            	    eledModuleDisable.appendChild(nodeModuleDisable);
		            	    rootNode.appendChild(eledModuleDisable);	
		            	    //启用模块 CNT_MODULE_ENABLE
					        Element eledModuleEnable = doc.createElement("ModuleEnable");
		            	    Node nodeModuleEnable = doc.createTextNode(""+SysMsg.get_CNT_MODULE_ENABLE());
		            	    eledModuleEnable.appendChild(nodeModuleEnable);
		            	    rootNode.appendChild(eledModuleEnable);	
		            	    //支付卖家 CNT_PAY2SELLER
					        Element eledPay2Seller = doc.createElement("Pay2Seller");
		            	    Node nodePay2Seller = doc.createTextNode(""+SysMsg.get_CNT_PAY2SELLER());
		            	    eledPay2Seller.appendChild(nodePay2Seller);
		            	    rootNode.appendChild(eledPay2Seller);	
		            	    //退款 CNT_REFUND
					        Element eledRefund = doc.createElement("Refund");
		            	    Node nodeRefund = doc.createTextNode(""+SysMsg.get_CNT_REFUND());
		            	    eledRefund.appendChild(nodeRefund);
		            	    rootNode.appendChild(eledRefund);	
		            	    //提款 CNT_WITHDRAW
					        Element eledWithdraw = doc.createElement("Withdraw");
		            	    Node nodeWithdraw = doc.createTextNode(""+SysMsg.get_CNT_WITHDRAW());
		            	    eledWithdraw.appendChild(nodeWithdraw);
		            	    rootNode.appendChild(eledWithdraw);	
		            	    //评论 CNT_COMMENT
					        Element eledComment = doc.createElement("Comment");
		            	    Node nodeComment = doc.createTextNode(""+SysMsg.get_CNT_COMMENT());
		            	    eledComment.appendChild(nodeComment);
		            	    rootNode.appendChild(eledComment);	
		            	    //添加问题 CNT_ADD_QUESTION
					        Element eledAddQuestion = doc.createElement("AddQuestion");
		            	    Node nodeAddQuestion = doc.createTextNode(""+SysMsg.get_CNT_ADD_QUESTION());
		            	    eledAddQuestion.appendChild(nodeAddQuestion);
		            	    rootNode.appendChild(eledAddQuestion);	
		            	    //添加答案 CNT_ADD_ANSWER
					        Element eledAddAnswer = doc.createElement("AddAnswer");
		            	    Node nodeAddAnswer = doc.createTextNode(""+SysMsg.get_CNT_ADD_ANSWER());
		            	    eledAddAnswer.appendChild(nodeAddAnswer);
		            	    rootNode.appendChild(eledAddAnswer);	
		            	    
						// Returns the root element itself; elementId is not used, so every call
						// writes to the same root.
						return rootNode;
				}
				
				// Map-based variant; it always returns null.
				@Override
				public Element userNode2XMLNodeCallBackByMap(Document doc,MengQSysMsg SysMsg,String elementId){
					return null;
				}

				// Reads a document shaped as root, then its field children, then the end of the
				// root. It fills record 0 of the outer list.
				@Override
				public void ReadNode2PullXMLNodeCallBack(XmlPullParser parser,
						int eventType, String elementId) {
					// Any exception, including NumberFormatException from a non-numeric value, is
					// caught and printed, so fields set before the bad element keep their new
					// values and the rest stay as they were.
					try {
						//读取节点信息
						  String TagName,TagValue;
						  
							// Entry 0 is updated in place rather than replaced, so references the
							// caller already holds see the loaded values.
							MengQSysMsg tmpSysMsg;

						  // An empty list gets a fresh record appended, which becomes entry 0;
						  // otherwise entry 0 is reused.
						  if(MengQSysMsgObj.this.MengQSysMsgList.isEmpty() || MengQSysMsgObj.this.MengQSysMsgList.get(0) == null){
								tmpSysMsg = new MengQSysMsg();
								MengQSysMsgObj.this.MengQSysMsgList.add(tmpSysMsg);
						  }else{
							  tmpSysMsg = MengQSysMsgObj.this.MengQSysMsgList.get(0);
						  }
							
							// Assumes the parser is at the start of the document, so one step
							// reaches the root's start tag; the eventType and elementId arguments
							// are not consulted.
							parser.next();
							// If the first tag is not "root", this throws, and the exception is printed below.
							parser.require(XmlPullParser.START_TAG, null, "root");
							// One field per pass, until the root's end tag.
							while (parser.nextTag() == XmlPullParser.START_TAG) {
								// nextTag skips whitespace between elements, but throws on other
								// text there, so each field must sit directly under the root.
								TagName = parser.getName();
								// nextText leaves the parser on this field's end tag, so the next
								// nextTag moves on to the following field; an element with child
								// elements throws here.
								TagValue =parser.nextText();
				    	

								// Each known name sets one field; an unknown name is read and
								// skipped, and a name that appears twice keeps its last value.
								if(("FriCnt".equals(TagName))){   //联系人数目
									tmpSysMsg.setFriCnt( Integer.parseInt(TagValue) ); 
								}else if(("GpCnt".equals(TagName))){   //群聊天数目
									tmpSysMsg.setGpCnt( Integer.parseInt(TagValue) ); 
								}else if(("Income".equals(TagName))){   //收入 
									tmpSysMsg.setIncome( Integer.parseInt(TagValue) ); 
								}else if(("AQCnt".equals(TagName))){   //未回答问题数
									tmpSysMsg.setAQCnt( Integer.parseInt(TagValue) ); 
								}else if(("AppealCnt".equals(TagName))){   //纠纷数
									tmpSysMsg.setAppealCnt( Integer.parseInt(TagValue) ); 
								}else if(("Announcement".equals(TagName))){   //公告数
									tmpSysMsg.setAnnouncement( Integer.parseInt(TagValue) ); 
								}else if(("IsUpdate".equals(TagName))){   //是否需要升级
									tmpSysMsg.setIsUpdate( Integer.parseInt(TagValue) ); 
								}else if(("EnableVibrate".equals(TagName))){   //是否震动
									tmpSysMsg.setEnableVibrate( Integer.parseInt(TagValue) ); 
								}else if(("EnableTone".equals(TagName))){   //是否 声响
									tmpSysMsg.setEnableTone( Integer.parseInt(TagValue) ); 
								}else if(("ToneMsg".equals(TagName))){   //声响 配置 消息
									// String fields take the text as-is, with no parsing.
									tmpSysMsg.setToneMsg( TagValue );
								}else if(("ToneSys".equals(TagName))){   //声响 配置 系统
									tmpSysMsg.setToneSys( TagValue );
								}else if(("TotalNotice".equals(TagName))){   //公告 CNT_TOTAL_NOTICE
									tmpSysMsg.set_CNT_TOTAL_NOTICE( Integer.parseInt(TagValue) );
								}else if(("Complaint".equals(TagName))){   //投诉 CNT_COMPLAINT 
									tmpSysMsg.set_CNT_COMPLAINT( Integer.parseInt(TagValue) );
								}else if(("Appeal".equals(TagName))){   //申诉 CNT_APPEAL
									tmpSysMsg.set_CNT_APPEAL( Integer.parseInt(TagValue) );
								}else if(("AppealExpire".equals(TagName))){   //过期申诉数 CNT_APPEAL_EXPIRE
									tmpSysMsg.set_CNT_APPEAL_EXPIRE( Integer.parseInt(TagValue) );
								}else if(("Demand".equals(TagName))){   //索要求 CNT_DEMAND
									tmpSysMsg.set_CNT_DEMAND( Integer.parseInt(TagValue) );
								}else if(("DelData".equals(TagName))){   //删数据 CNT_DEL_DATA
									tmpSysMsg.set_CNT_DEL_DATA( Integer.parseInt(TagValue) );
								}else if(("DelQuestion".equals(TagName))){   //删问题 CNT_DEL_QUESTION
									tmpSysMsg.set_CNT_DEL_QUESTION( Integer.parseInt(TagValue) );
								}else if(("DelAnswer".equals(TagName))){   //删答案 CNT_DEL_ANSWER
									tmpSysMsg.set_CNT_DEL_ANSWER( Integer.parseInt(TagValue) );
								}else if(("UserDisable".equals(TagName))){   //禁止用户 CNT_USER_DISABLE
									tmpSysMsg.set_CNT_USER_DISABLE( Integer.parseInt(TagValue) );
								}else if(("UserEnable".equals(TagName))){   //启用用户 CNT_USER_ENABLE
									tmpSysMsg.set_CNT_USER_ENABLE( Integer.parseInt(TagValue) );
								}else if(("ModuleDisable".equals(TagName))){   //禁止模块 CNT_MODULE_DISABLE
									tmpSysMsg.set_CNT_MODULE_DISABLE( Integer.parseInt(TagValue) );
								}else if(("ModuleEnable".equals(TagName))){   //启用模块 CNT_MODULE_ENABLE
									tmpSysMsg.set_CNT_MODULE_ENABLE( Integer.parseInt(TagValue) );
								}else if(("Pay2Seller".equals(TagName))){   //支付卖家 CNT_PAY2SELLER
									tmpSysMsg.set_CNT_PAY2SELLER( Integer.parseInt(TagValue) );
								}else if(("Refund".equals(TagName))){   //退款 CNT_REFUND
									tmpSysMsg.set_CNT_REFUND( Integer.parseInt(TagValue) );
								}else if(("Withdraw".equals(TagName))){   //提款 CNT_WITHDRAW
									tmpSysMsg.set_CNT_WITHDRAW( Integer.parseInt(TagValue) );
								}else if(("Comment".equals(TagName))){   //评论 CNT_COMMENT
									tmpSysMsg.set_CNT_COMMENT( Integer.parseInt(TagValue) );
								}else if(("AddQuestion".equals(TagName))){   //添加问题 CNT_ADD_QUESTION
									tmpSysMsg.set_CNT_ADD_QUESTION( Integer.parseInt(TagValue) );
								}else if(("AddAnswer".equals(TagName))){   //添加答案 CNT_ADD_ANSWER
									tmpSysMsg.set_CNT_ADD_ANSWER( Integer.parseInt(TagValue) );
								}
							}
								
							// The loop ends on the root's end tag.
							parser.require(XmlPullParser.END_TAG, null, "root");
							// Steps past the root's end tag; any content after it fails the check
							// that follows.
							parser.next();
							// Nothing may follow the closing root tag.
							parser.require(XmlPullParser.END_DOCUMENT, null, null);

					} catch (XmlPullParserException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}  
				}

				// Element-based reading is not used for this record; it always returns null.
				@Override
				public MengQSysMsg ReadNodeElementCallBack(Element childNode) {
					// Callers of this callback receive null, so the record has to come from one of
					// the pull readers.
					return null;
				} 
    	 };
    	
       
    }
    
	  //解析所有的节点
	  public boolean readPullElementsByRoot() {

	        // Stays true unless the parser or the file throws; a NumberFormatException from a
	        // non-numeric value is not caught here and reaches the caller after the stream is
	        // closed.
	        boolean result = true;
	        FileInputStream in = null;

	        try {
	        	String TagName;
	        	    
	        	MengQSysMsg tmpSysMsg;
	        	
				// Builds a fresh parser on each call, independent of the fetcher.
				XmlPullParserFactory factory =XmlPullParserFactory.newInstance();
				XmlPullParser parser = factory.newPullParser();
					
					// Reads DataFileName, the same file the fetcher writes.
					in = new FileInputStream(DataFileName);
					// Decodes the file as UTF-8 regardless of any encoding named in the file.
					parser.setInput(in,"utf-8");
				
				// Unlike the fetcher callback, only an empty list gets a new record; otherwise
				// entry 0 is reused as is.
				if(this.MengQSysMsgList.size() ==0 ){
					tmpSysMsg = new MengQSysMsg();
					this.MengQSysMsgList.add(tmpSysMsg);
				}else{
					tmpSysMsg = this.MengQSysMsgList.get(0);
				}
								
				

				// Starts at START_DOCUMENT; the loop then visits every event until the end of the
				// file.
				int eventType = parser.getEventType();//返回当前事件类型
					
				// No structure is enforced: the known names are matched at any depth, and root and
				// unknown tags simply fall through.
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
						case XmlPullParser.START_TAG: {//节点开始
					        // Example: for <root><FriCnt>3</FriCnt><ToneMsg>a</ToneMsg></root>,
					        // root matches nothing, FriCnt sets 3, ToneMsg sets "a", and the loop
					        // ends after the root's end tag with result true.
					        TagName = parser.getName();

							// The nextText call in each branch leaves the parser on the field's
							// end tag, which the parser.next below steps past.
							if(("FriCnt".equals(TagName))){   //联系人数目
								tmpSysMsg.setFriCnt( Integer.parseInt(parser.nextText()) ); 
							}else if(("GpCnt".equals(TagName))){   //群聊天数目
								tmpSysMsg.setGpCnt( Integer.parseInt(parser.nextText()) ); 
							}else if(("Income".equals(TagName))){   //收入 
								tmpSysMsg.setIncome( Integer.parseInt(parser.nextText()) ); 
							}else if(("AQCnt".equals(TagName))){   //未回答问题数
								tmpSysMsg.setAQCnt( Integer.parseInt(parser.nextText()) ); 
							}else if(("AppealCnt".equals(TagName))){   //纠纷数
								tmpSysMsg.setAppealCnt( Integer.parseInt(parser.nextText()) ); 
							}else if(("Announcement".equals(TagName))){   //公告数
								tmpSysMsg.setAnnouncement( Integer.parseInt(parser.nextText()) ); 
							}else if(("IsUpdate".equals(TagName))){   //是否需要升级
								tmpSysMsg.setIsUpdate( Integer.parseInt(parser.nextText()) ); 
							}else if(("EnableVibrate".equals(TagName))){   //是否震动
								tmpSysMsg.setEnableVibrate( Integer.parseInt(parser.nextText()) ); 
							}else if(("EnableTone".equals(TagName))){   //是否 声响
								tmpSysMsg.setEnableTone( Integer.parseInt(parser.nextText()) ); 
							}else if(("ToneMsg".equals(TagName))){   //声响 配置 消息
								tmpSysMsg.setToneMsg( parser.nextText() );
							}else if(("ToneSys".equals(TagName))){   //声响 配置 系统
								tmpSysMsg.setToneSys( parser.nextText() );
							}else if(("TotalNotice".equals(TagName))){   //公告 CNT_TOTAL_NOTICE
								tmpSysMsg.set_CNT_TOTAL_NOTICE( Integer.parseInt(parser.nextText()) );
							}else if(("Complaint".equals(TagName))){   //投诉 CNT_COMPLAINT 
								tmpSysMsg.set_CNT_COMPLAINT( Integer.parseInt(parser.nextText()) );
							}else if(("Appeal".equals(TagName))){   //申诉 CNT_APPEAL
								tmpSysMsg.set_CNT_APPEAL( Integer.parseInt(parser.nextText()) );
							}else if(("AppealExpire".equals(TagName))){   //过期申诉数 CNT_APPEAL_EXPIRE
								tmpSysMsg.set_CNT_APPEAL_EXPIRE( Integer.parseInt(parser.nextText()) );
							}else if(("Demand".equals(TagName))){   //索要求 CNT_DEMAND
								tmpSysMsg.set_CNT_DEMAND( Integer.parseInt(parser.nextText()) );
							}else if(("DelData".equals(TagName))){   //删数据 CNT_DEL_DATA
								tmpSysMsg.set_CNT_DEL_DATA( Integer.parseInt(parser.nextText()) );
							}else if(("DelQuestion".equals(TagName))){   //删问题 CNT_DEL_QUESTION
								tmpSysMsg.set_CNT_DEL_QUESTION( Integer.parseInt(parser.nextText()) );
							}else if(("DelAnswer".equals(TagName))){   //删答案 CNT_DEL_ANSWER
								tmpSysMsg.set_CNT_DEL_ANSWER( Integer.parseInt(parser.nextText()) );
							}else if(("UserDisable".equals(TagName))){   //禁止用户 CNT_USER_DISABLE
								tmpSysMsg.set_CNT_USER_DISABLE( Integer.parseInt(parser.nextText()) );
							}else if(("UserEnable".equals(TagName))){   //启用用户 CNT_USER_ENABLE
								tmpSysMsg.set_CNT_USER_ENABLE( Integer.parseInt(parser.nextText()) );
							}else if(("ModuleDisable".equals(TagName))){   //禁止模块 CNT_MODULE_DISABLE
								tmpSysMsg.set_CNT_MODULE_DISABLE( Integer.parseInt(parser.nextText()) );
							}else if(("ModuleEnable".equals(TagName))){   //启用模块 CNT_MODULE_ENABLE
								tmpSysMsg.set_CNT_MODULE_ENABLE( Integer.parseInt(parser.nextText()) );
							}else if(("Pay2Seller".equals(TagName))){   //支付卖家 CNT_PAY2SELLER
								tmpSysMsg.set_CNT_PAY2SELLER( Integer.parseInt(parser.nextText()) );
							}else if(("Refund".equals(TagName))){   //退款 CNT_REFUND
								tmpSysMsg.set_CNT_REFUND( Integer.parseInt(parser.nextText()) );
							}else if(("Withdraw".equals(TagName))){   //提款 CNT_WITHDRAW
								tmpSysMsg.set_CNT_WITHDRAW( Integer.parseInt(parser.nextText()) );
							}else if(("Comment".equals(TagName))){   //评论 CNT_COMMENT
								tmpSysMsg.set_CNT_COMMENT( Integer.parseInt(parser.nextText()) );
							}else if(("AddQuestion".equals(TagName))){   //添加问题 CNT_ADD_QUESTION
								tmpSysMsg.set_CNT_ADD_QUESTION( Integer.parseInt(parser.nextText()) );
							}else if(("AddAnswer".equals(TagName))){   //添加答案 CNT_ADD_ANSWER
								tmpSysMsg.set_CNT_ADD_ANSWER( Integer.parseInt(parser.nextText()) );
							}
							// A repeated element overwrites the earlier value, so the last one in
							// the file wins.
							break;
						}
						default: {
							break;
						}
 
					}
					
					// Advances one event at a time; text, end tags and other events hit the
					// default branch and are skipped.
					eventType = parser.next();
					
				}
	        } catch (XmlPullParserException e) {
	            // On any caught failure, fields already set in entry 0 keep their new values;
	            // false only says the read did not finish.
	            e.printStackTrace();
	            result = false;
	        } catch (FileNotFoundException e) {
	            e.printStackTrace();
	            result = false;
	        } catch (IOException e) {
	            e.printStackTrace();
	            result = false;
	        } finally {
	            // Closed in finally so the file is released on success, caught failures and the
	            // uncaught NumberFormatException alike.
	            if (in != null) {
	                try {
	                    in.close();
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
	            }
	        }
	        // Returns true also for the empty seeded file, when no field was read at all.
	        return result;
	    }

	
   
    
    /**
     * Returns the live list, not a copy; entry 0 is the record the readers fill.
     */
    public ArrayList<MengQSysMsg> getMengQSysMsgList() {
		return MengQSysMsgList;
	}

	/**
	 * Both readers look the list up through this object, so they fill the new list afterwards; the
	 * list reference given to the fetcher's constructor is not changed by this call.
	 */
	public void setMengQSysMsgList(ArrayList<MengQSysMsg> MengQSysMsgList) {
		this.MengQSysMsgList = MengQSysMsgList;
	}

	/**
	 * Returns the field's current value, which stays null unless setMapMengQSysMsg has been
	 * called.
	 */
	public HashMap<String, MengQSysMsg> getMapMengQSysMsg() {
		return mapMengQSysMsg;
	}

	/**
	 * Only updates this field; the value given to the fetcher at construction is not changed by
	 * this call.
	 */
	public void setMapMengQSysMsg(HashMap<String, MengQSysMsg> mapChatGroup) {
		this.mapMengQSysMsg = mapChatGroup;
	}

	


	/**
	 * Returns the fetcher built in the constructor, or whatever setXmlfetch last set.
	 */
	public XMLFetcher<MengQSysMsg> getXmlfetch() {
		return xmlfetch;
	}

	/**
	 * Replacing the fetcher drops the one whose callbacks write and read this record's elements;
	 * readPullElementsByRoot does not use the fetcher and is unaffected.
	 */
	public void setXmlfetch(XMLFetcher<MengQSysMsg> xmlfetch) {
		this.xmlfetch = xmlfetch;
	}

}
