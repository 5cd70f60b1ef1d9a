package xmltool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;

/**
 * An XML store under <root>: the subclass turns one item into nodes under the root and one child
 * element of the root back into an item. The list and map are the caller's, kept by reference.
 */
public abstract class XMLFetcher<T> {

	private String FilePath;
	private ArrayList<T> list;
	private HashMap<String, T> map;

	public XMLFetcher(String filePath, ArrayList<T> list, HashMap<String, T> map) {
		FilePath = filePath;
		this.list = list;
		this.map = map;
	}

	public abstract T ReadNodeElementCallBack(Element childNode);

	// elementId null: the nodes go under the document root.
	public abstract Element userNode2XMLNodeCallBack(Document doc, T item, String elementId);

	public abstract Element userNode2XMLNodeCallBackByMap(Document doc, T item, String elementId);

	public abstract void ReadNode2PullXMLNodeCallBack(XmlPullParser parser, int eventType, String elementId);

	/**
	 * Rewrites the file from the map (the list when there is no map): each item through
	 * userNode2XMLNodeCallBack when byNode is true, else through userNode2XMLNodeCallBackByMap.
	 * The callbacks append their own nodes.
	 */
	public boolean domSaveFlushToXmlDataFile(boolean byNode) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			doc.appendChild(doc.createElement("root"));
			Collection<T> items = map != null ? map.values() : list;
			for (T item : items) {
				if (byNode)
					userNode2XMLNodeCallBack(doc, item, null);
				else
					userNode2XMLNodeCallBackByMap(doc, item, null);
			}
			emptyNullText(doc.getDocumentElement());
			write(doc, FilePath);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/** Writes the document's root to the file (UTF-8, no declaration), making its folder. */
	public static void write(Document doc, String path) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		t.transform(new DOMSource(doc.getDocumentElement()), new StreamResult(output));
		new File(path).getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(path, false);
		output.writeTo(out);
		out.close();
	}

	// A text node made from a null value is written as empty text.
	private static void emptyNullText(Node node) {
		if (node.getNodeType() == Node.TEXT_NODE && node.getNodeValue() == null)
			node.setNodeValue("");
		for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling())
			emptyNullText(c);
	}

	/**
	 * Reloads the list and the map from the file: every element child of the root, keyed by its
	 * id attribute. Returns the map.
	 */
	public HashMap<String, T> readElementsByRoot() {
		list.clear();
		if (map != null)
			map.clear();
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(FilePath))
					.getDocumentElement();
			NodeList children = root.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				if (children.item(i).getNodeType() != Node.ELEMENT_NODE)
					continue;
				Element child = (Element) children.item(i);
				T item = ReadNodeElementCallBack(child);
				if (item == null)
					continue;
				list.add(item);
				if (map != null)
					map.put(child.getAttribute("id"), item);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}
}
