/*
 * Sets up the XML-backed store for one user's chat list. When no data directory is passed, the
 * constructor first makes sure a per-user folder and a DataUsersChatList file exist, seeding a new
 * file with an empty root element. It then creates an XMLFetcher bound to that file and to the
 * caller's list and map. The anonymous fetcher maps DOM elements to UsersChatLists and
 * UsersChatLists to USER<id> elements. Its pull-parser callback fills the shared list and map
 * event by event, carrying newUserTag and TempUserChat between calls.
 */
package activity.talk.base;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UsersChatListsObj {

	/**
	 * Shared with the caller by reference; the pull callback appends each finished entry here.
	 */
	private ArrayList<UsersChatLists> UserChatLists;
	/**
	 * Keyed by the user element's first attribute; an entry is put here as soon as its start tag
	 * is seen.
	 */
	private HashMap<String, UsersChatLists> MapUserChatLists;
	private String UserId;
	/**
	 * Name of the user element currently being parsed, kept so its matching end tag can be
	 * recognised.
	 */
	private String newUserTag = null;
	/**
	 * Entry being filled between a USER start tag and its end tag; it is null after that end tag.
	 */
	private UsersChatLists TempUserChat;
	private xmltool.XMLFetcher<UsersChatLists> xmlfetch;
	

	public UsersChatListsObj(ArrayList<UsersChatLists> UserChatList, HashMap<String, UsersChatLists> MapUserChatList,
			String _userId, String DataDirectory) {

		// The caller's list and map themselves are kept, not copies, so entries parsed later show
		// up in the caller's collections.
		UserChatLists = UserChatList;
		MapUserChatLists = MapUserChatList;
		UserId = _userId;
		System.out.println("UsersChatListsObj=========" + _userId + "========" + DataDirectory + "==========" + urltool.MengQConfig.MengQDataDir + UserId);
		// 文件不存在时以空XML初始化
		String XMLHead = "<root></root>";
		// The file is created only on this path; when a directory is passed, nothing is written
		// here.
		if (DataDirectory == null) {
			try {
				File CacheDir = new File(urltool.MengQConfig.MengQDataDir + "/" + UserId);
				if (!CacheDir.exists()) {
					CacheDir.mkdirs();
				}
				File _DataFileUsersChatList = new File(urltool.MengQConfig.MengQDataDir + UserId + "/DataUsersChatList");
				// An existing file is left untouched. A new one gets "<root></root>" so that it
				// parses as a document with an empty root.
				if (!_DataFileUsersChatList.exists()) {
					// The false flag opens the file for overwrite rather than append.
					FileWriter fwriteWriter = new FileWriter(urltool.MengQConfig.MengQDataDir + UserId + "/DataUsersChatList", false);
					fwriteWriter.write(XMLHead, 0, XMLHead.length());
					fwriteWriter.flush();
					fwriteWriter.close();
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		xmlfetch = new xmltool.XMLFetcher<UsersChatLists>(urltool.MengQConfig.MengQDataDir + "/" + UserId
				+ "/DataUsersChatList", UserChatLists, MapUserChatLists) {

			// Reads only the direct element children, matching them by name and ignoring unknown
			// ones. A missing child leaves its field at its default: null, utype 1 or unreadCnt 0.
			// Non-numeric text in utype or unreadCnt makes Integer.parseInt throw
			// NumberFormatException.
			@Override
			public UsersChatLists ReadNodeElementCallBack(Element childNode) {
				UsersChatLists UserChat = new UsersChatLists();
				NodeList ChildrenNodes = childNode.getChildNodes();
				for (int i = 0; i < ChildrenNodes.getLength(); i++) {
					if (ChildrenNodes.item(i).getNodeType() == Element.ELEMENT_NODE) {
						Element node = (Element) ChildrenNodes.item(i);
						if (node.getNodeName().equals("UserId"))
							UserChat.setUserId(node.getTextContent());
						else if (node.getNodeName().equals("Name"))
							UserChat.setName(node.getTextContent());
						else if (node.getNodeName().equals("LoginName"))
							UserChat.setLoginName(node.getTextContent());
						else if (node.getNodeName().equals("Potrait"))
							UserChat.setPotrait(node.getTextContent());
						else if (node.getNodeName().equals("LastestMsg"))
							UserChat.setLastestMsg(node.getTextContent());
						else if (node.getNodeName().equals("LastChatDateTime"))
							UserChat.setLastChatDateTime(node.getTextContent());
						else if (node.getNodeName().equals("utype"))
							UserChat.setUtype(Integer.parseInt(node.getTextContent()));
						else if(node.getNodeName().equals("unreadCnt"))
							UserChat.setUnreadCnt(Integer.parseInt(node.getTextContent()));
					}
					
				}
				return UserChat;

			}

			// The new element goes under the document root when elementId is null, otherwise under
			// the element that getElementById finds.
			@Override
			public Element userNode2XMLNodeCallBack(Document doc, UsersChatLists userNode, String elementId) {

				Node rootNode;
				if (elementId == null) {
					rootNode = doc.getDocumentElement();
				} else {
					rootNode = doc.getElementById(elementId);
				}
				// The element name and its id attribute both embed the user id; user 42 becomes
				// <USER42 id="USER42">.
				Element eleUser = doc.createElement("USER" + userNode.getUserId());
				eleUser.setAttribute("id", "USER" + userNode.getUserId());
				rootNode.appendChild(eleUser);

				Element eleFriendId = doc.createElement("UserId");
				Node nodeFriendId = doc.createTextNode(userNode.getUserId());
				eleFriendId.appendChild(nodeFriendId);
				eleUser.appendChild(eleFriendId);
				
				Element eleName = doc.createElement("Name");
				Node nodeName = doc.createTextNode(userNode.getName());
				eleName.appendChild(nodeName);
				eleUser.appendChild(eleName);

				Element eleLoginName = doc.createElement("LoginName");
				Node nodeLoginName = doc.createTextNode(userNode.getLoginName());
				eleLoginName.appendChild(nodeLoginName);
				eleUser.appendChild(eleLoginName);
				
				Element elePotrait = doc.createElement("Potrait");
				Node nodePotrait = doc.createTextNode(userNode.getPotrait());
				elePotrait.appendChild(nodePotrait);
				eleUser.appendChild(elePotrait);

				Element eleLastestMsg = doc.createElement("LastestMsg");
				// The string concatenation writes a null message as the text "null".
				Node nodeLastestMsg = doc.createTextNode("" + userNode.getLastestMsg());
				eleLastestMsg.appendChild(nodeLastestMsg);
				eleUser.appendChild(eleLastestMsg);

				Element eleLastChatDateTime = doc.createElement("LastChatDateTime");
				Node nodeLastChatDateTime = doc.createTextNode(userNode.getLastChatDateTime());
				eleLastChatDateTime.appendChild(nodeLastChatDateTime);
				eleUser.appendChild(eleLastChatDateTime);

				Element eleutype = doc.createElement("utype");
				// Numbers are written as decimal text and read back with Integer.parseInt.
				Node nodeutype = doc.createTextNode(userNode.getUtype() + "");
				eleutype.appendChild(nodeutype);
				eleUser.appendChild(eleutype);
				
				Element eleunreadCnt = doc.createElement("unreadCnt");
				Node nodeunreadCnt = doc.createTextNode(userNode.getUnreadCnt() + "");
				eleunreadCnt.appendChild(nodeunreadCnt);
				eleUser.appendChild(eleunreadCnt);

				return eleUser;
			}

			@Override
			public Element userNode2XMLNodeCallBackByMap(Document doc, UsersChatLists userNode, String elementId) {
				return null;
			}

			// On a start tag, a USER-prefixed name opens a new entry, and field tags fill it
			// through nextText. The entry is added to the list only when the parser reaches the
			// end tag with the same name.
			@Override
			public void ReadNode2PullXMLNodeCallBack(XmlPullParser parser, int eventType, String elementId) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					try {
						// substring(0, 4) needs tag names of at least four characters; every name
						// written by this class, including root, meets that.
						if ("USER".equals(parser.getName().substring(0, 4))) {
							newUserTag = parser.getName();
							TempUserChat = new UsersChatLists();
							// The key is the first attribute's value, which is the id attribute
							// written above (for example "USER42"), not the bare user id.
							MapUserChatLists.put(parser.getAttributeValue(0)+"", TempUserChat);
						} else if ("UserId".equals(parser.getName())) {
							TempUserChat.setUserId(parser.nextText());
						} else if ("Name".equals(parser.getName())) {
							TempUserChat.setName(parser.nextText());
						} else if ("LoginName".equals(parser.getName())) {
							TempUserChat.setLoginName(parser.nextText());
						} else if ("Potrait".equals(parser.getName())) {
							TempUserChat.setPotrait(parser.nextText());
						} else if ("LastestMsg".equals(parser.getName())) {
							TempUserChat.setLastestMsg(parser.nextText());
						} else if ("LastChatDateTime".equals(parser.getName())) {
							TempUserChat.setLastChatDateTime(parser.nextText());
						} else if ("utype".equals(parser.getName())) {
							TempUserChat.setUtype(Integer.parseInt(parser.nextText()));
						} else if ("unreadCnt".equals(parser.getName())) {
							TempUserChat.setUnreadCnt(Integer.parseInt(parser.nextText()));
						}
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					break;
				// Field end tags do not match newUserTag, so only the user element's own end tag
				// finishes the entry.
				case XmlPullParser.END_TAG:
					// 用户节点结束时加入列表
					if (newUserTag != null && newUserTag.equals(parser.getName())) {
						UserChatLists.add(TempUserChat);
						TempUserChat = null;
					}
					break;
				}

			}

		};
	}

	public boolean WriteUsersChatList(String __UsersChat) {

		return false;

	}

	public xmltool.XMLFetcher<UsersChatLists> getXmlfetch() {
		return xmlfetch;
	}

	public void setXmlfetch(xmltool.XMLFetcher<UsersChatLists> xmlfetch) {
		this.xmlfetch = xmlfetch;
	}

}
