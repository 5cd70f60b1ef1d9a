package activity.talk.base;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import urltool.MengQConfig;
import xmltool.XMLFetcher;

/**
 * Appends messages to the local XML files, and escapes chat text for sending.
 */
public class MessageUtils {

	/**
	 * Appends msg to the chat history with the other party (the receiver when isSend, else the
	 * sender), MengQDataDir/userId/DataChats/<other>, in the form ChatMessagesObj reads. A non-null
	 * content replaces the message's own; the text is stored unescaped.
	 */
	public static boolean Write2DataFile(String userId, ChatMessage msg, String content, int isRead, boolean isSend) {
		String friendId = isSend ? msg.getReceiver() : msg.getSender();
		return appendMessage(MengQConfig.MengQDataDir + userId + "/DataChats/" + friendId, msg, content, isRead);
	}

	/**
	 * Appends a system notice to MengQDataDir/userId/DataNotify, in the same form.
	 */
	public static boolean Write2NotifyDataFile(String userId, ChatMessage msg, String content, int isRead, boolean isSend) {
		return appendMessage(MengQConfig.MengQDataDir + userId + "/DataNotify", msg, content, isRead);
	}

	public static String MsgEntity(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&#39;");
	}

	public static String MsgUnentity(String text) {
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
				.replace("&amp;", "&");
	}

	private static synchronized boolean appendMessage(String path, ChatMessage msg, String content, int isRead) {
		try {
			File file = new File(path);
			file.getParentFile().mkdirs();
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc;
			if (file.length() > 0) {
				doc = builder.parse(file);
			} else {
				doc = builder.newDocument();
				doc.appendChild(doc.createElement("root"));
			}
			Element eleMessage = doc.createElement("Message");
			eleMessage.setAttribute("id", msg.getMsgId() + "");
			doc.getDocumentElement().appendChild(eleMessage);
			String[][] fields = { { "MsgId", msg.getMsgId() + "" }, { "subject", msg.getSubject() },
					{ "content", MsgUnentity(content != null ? content : msg.getContent()) },
					{ "sender", msg.getSender() }, { "receiver", msg.getReceiver() },
					{ "MsgType", msg.getMsgType() + "" }, { "Utype", msg.getUtype() + "" }, { "potrait", "" },
					{ "datetime", msg.getDatetime() }, { "isRead", isRead + "" } };
			for (String[] field : fields) {
				Element ele = doc.createElement(field[0]);
				ele.setTextContent(field[1] == null ? "" : field[1]);
				eleMessage.appendChild(ele);
			}
			XMLFetcher.write(doc, file.getPath());
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
