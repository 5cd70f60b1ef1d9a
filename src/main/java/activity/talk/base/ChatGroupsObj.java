/*
 * Keeps a user's chat groups in memory and ties them to an XML file in that user's data directory
 * through an XMLFetcher whose callbacks are defined here. The constructor holds the caller's list
 * and map by reference. When no data directory is passed, it creates the directory and a file
 * holding an empty root element, then builds the fetcher. The pull-parser callback reads each
 * GROUP and its members into new ChatGroups objects and adds each one to both the shared list and
 * the shared map. The DOM callback turns one group into a GROUP element under the document root.
 * WriteChatGroup and RemoveUsersChatMessages change only the map.
 */
package activity.talk.base;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import urltool.MengQConfig;
import xmltool.XMLFetcher;

public class ChatGroupsObj {
    private ChatGpMember GroupMember;
    private ChatGroups TempChatGroup=null;
    private ArrayList<ChatGroups> TempNewChatGroup = new ArrayList<ChatGroups>();
    private String newUserTag=null;
    private XMLFetcher<ChatGroups> xmlfetch;
    /**
     * These are the caller's own collections, passed to the fetcher and filled in place by the
     * pull-parser callback.
     */
    private ArrayList<ChatGroups> chatGroupsList;
    private HashMap<String,ChatGroups> mapChatGroups;
    private String UserId;
    public ChatGroupsObj(ArrayList<ChatGroups> ChatGroupsList,HashMap<String,ChatGroups> MapChatGroups,String _UserId,String DataDirectory){
       UserId=_UserId;
       chatGroupsList=ChatGroupsList;
       mapChatGroups=MapChatGroups;
       String  XMLHead="<root></root>";
        // The argument is only tested for null here. The fetcher below always uses the path under
        // MengQConfig.MengQDataDir, whichever branch runs.
        if (DataDirectory==null){
            try {
                File CacheDir = new File(MengQConfig.MengQDataDir + "/" + UserId);
                if (!CacheDir.exists()) {
                    CacheDir.mkdirs();
                }
                File _DataChatGroups = new File(MengQConfig.MengQDataDir + "/" + UserId + "/DataChatGroupsList");
                // An existing file is left as it is. A new file gets only the empty root element,
                // so there is always a root element to parse.
                if (!_DataChatGroups.exists()) {
                    FileWriter fwriteWriter = new FileWriter(MengQConfig.MengQDataDir + "/" + UserId + "/DataChatGroupsList", false);
                    fwriteWriter.write(XMLHead, 0, XMLHead.length());
                    fwriteWriter.flush();
                    fwriteWriter.close();
                }
            }catch(FileNotFoundException e){
                e.printStackTrace();
            }catch(IOException e){
                e.printStackTrace();
            }
        }
        xmlfetch=new XMLFetcher<ChatGroups>(MengQConfig.MengQDataDir + "/" + UserId + "/DataChatGroupsList",chatGroupsList,mapChatGroups){

            @Override
            public ChatGroups ReadNodeElementCallBack(Element childNode) {
                ArrayList<ChatGroups> ChatGroupList=new ArrayList<ChatGroups>();
                ChatGroups group;
                Node node;
                NodeList ChildrenNodes = childNode.getChildNodes();            //获取所有节点
                NodeList GpNodes = null;
                for (int i = 0; i < ChildrenNodes.getLength(); i++) {        //在所有节点中得到想要的节点
                    if (ChildrenNodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                        GpNodes = ChildrenNodes.item(i).getChildNodes();
                        group = new ChatGroups();
                        for (int j = 0; j < GpNodes.getLength(); j++) {
                            if (GpNodes.item(j).getNodeType() == Node.ELEMENT_NODE) {
                                node = GpNodes.item(j);
                                if (node.getNodeName().equals("Gid")) {
                                    group.setGid(node.getTextContent());
                                } else if (node.getNodeName().equals("Creator")) {
                                    group.setCreator(node.getTextContent());
                                } else if (node.getNodeName().equals("Gname")) {
                                    group.setGname(node.getTextContent());
                                } else if (node.getNodeName().equals("Gdespt")) {
                                    group.setGdespt(node.getTextContent());
                                } else if (node.getNodeName().equals("Potrait")) {
                                    group.setPotrait(node.getTextContent());
                                } else if (node.getNodeName().equals("Mcount")) {
                                    group.setMcount(Integer.parseInt(node.getTextContent()));
                                } else if (node.getNodeName().equals("dt")) {
                                    group.setDt(node.getTextContent());
                                } //群信息节点解析结束

                            }
                        }
                        ChatGroupList.add(group) ;
                    }
                }
                return null;
            }

            @Override
            public Element userNode2XMLNodeCallBack(Document doc, ChatGroups userNode, String elementId) {
                return null;
            }

            @Override
            public void ReadNode2PullXMLNodeCallBack(XmlPullParser parser,int eventType,String elementId){
                    try{
                        parser.next();
                        parser.require(XmlPullParser.START_TAG, null, "root");
                        while (parser.nextTag() != XmlPullParser.END_TAG) {
                            parser.require(XmlPullParser.START_TAG, null, "GROUP");
                            ChatGroups tmpChatGroup = new ChatGroups();
                            // The map key is the GROUP element's first attribute, which is the id
                            // attribute the writer below sets from the Gid, not the Gid child's
                            // text.
                            ChatGroupsObj.this.mapChatGroups.put(""+parser.getAttributeValue(0),tmpChatGroup);
                            ChatGroupsObj.this.chatGroupsList.add(tmpChatGroup);
                            ArrayList<ChatGpMember> tmpChatGpMembersList=new ArrayList<ChatGpMember>();
                            HashMap<String,ChatGpMember> tmpMapChatGpMembers=new HashMap<String,ChatGpMember>();
                            // A fresh member list and map are attached before the members are
                            // parsed, so the members added below go straight into this group.
                            tmpChatGroup.setGroupMembers(tmpChatGpMembersList);
                            tmpChatGroup.setMapGpMember(tmpMapChatGpMembers);
                            // Exactly seven tags are read, whatever their names, to match the
                            // seven field elements the writer emits in order. A tag with any other
                            // name is skipped but still uses up one of the seven reads.
                            for (int i=0;i<7;i++){
                                parser.nextTag();
                                String TagName=parser.getName();
                                // nextText leaves the parser on the field's end tag, so the next
                                // nextTag call lands on the following start tag.
                                String TagValue=parser.nextText();
                                if ("Gid".equals(TagName)){
                                    tmpChatGroup.setGid(TagValue);
                                    continue;
                                }else if ("Creator".equals(TagName)){
                                    tmpChatGroup.setCreator(TagValue);
                                    continue;
                                }else if ("Gname".equals(TagName)){
                                    tmpChatGroup.setGname(TagValue);
                                    continue;
                                }else if ("Gdespt".equals(TagName)){
                                    tmpChatGroup.setGdespt(TagValue);
                                    continue;
                                }else if ("Potrait".equals(TagName)){
                                    tmpChatGroup.setPotrait(TagValue);
                                    continue;
                                }else if ("Mcount".equals(TagName)){
                                    // Integer.parseInt throws on non-numeric text. The exception
                                    // is caught at the bottom, which ends the whole parse, but the
                                    // groups already added to the list and map stay there.
                                    tmpChatGroup.setMcount(Integer.parseInt(TagValue));
                                    continue;
                                }else if ("dt".equals(TagName)){
                                    tmpChatGroup.setDt(TagValue);
                                    continue;
                                } // 到这里解析完一个ChatGroup信息结束
                            }

                            // Loops over Members blocks until the GROUP end tag. The writer emits
                            // one Members block per group, which may hold no USER elements.
                            while (parser.nextTag() != XmlPullParser.END_TAG) {
                                parser.require(XmlPullParser.START_TAG, null, "Members");
                                while (parser.nextTag() != XmlPullParser.END_TAG) {
                                    ChatGpMember GpMember = new ChatGpMember() ;
                                    parser.require(XmlPullParser.START_TAG, null, "USER");
                                    // Each child of USER is matched by name and unknown names are
                                    // skipped. A member without an isInGroup child keeps the
                                    // default value of 1.
                                    while (parser.nextTag() != XmlPullParser.END_TAG) {
                                        String TagName=parser.getName();
                                        String TagValue=parser.nextText();
                                     if ("id".equals(TagName)){
                                         GpMember.setId(TagValue);
                                     }else if ("UserId".equals(TagName)){
                                         GpMember.setUserId(TagValue);
                                     }else if ("Uname".equals(TagName)){
                                         GpMember.setUname(TagValue);
                                     }else if ("isInGroup".equals(TagName)){
                                         GpMember.setIsInGroup(Integer.parseInt(TagValue));
                                     }else if ("Potrait".equals(TagName)){
                                         GpMember.setPotrait(TagValue);
                                     }
                                      // After nextText the parser sits on the child's end tag, and
                                      // require checks this before the loop moves on.
                                      parser.require(XmlPullParser.END_TAG, null, TagName);
                                    }
                                    parser.require(XmlPullParser.END_TAG, null, "USER");
                                    tmpChatGpMembersList.add(GpMember);
                                    // Keyed by UserId. If two USER entries share a UserId, both
                                    // stay in the list but only the later one stays in the map.
                                    tmpMapChatGpMembers.put(GpMember.getUserId(),GpMember);
                                    parser.next();
                                }
                                parser.require(XmlPullParser.END_TAG, null, "Members");
                            }
                            parser.require(XmlPullParser.END_TAG, null, "GROUP");
                            parser.next();
                        }
                        parser.require(XmlPullParser.END_TAG, null, "root");
                        parser.next();
                        parser.require(XmlPullParser.END_DOCUMENT, null, null);
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
             }

            @Override
            public Element userNode2XMLNodeCallBackByMap(Document doc,ChatGroups chatGroup,String elementId){
                Element eleGpMessageNode;
                Element rootNode=doc.getDocumentElement();

                        eleGpMessageNode = doc.createElement("GROUP");
                        eleGpMessageNode.setAttribute("id", "" + chatGroup.getGid());
                        rootNode.appendChild(eleGpMessageNode);
                        Element eleGid = doc.createElement("Gid");
                        // String concatenation turns a null Gid into the text "null", and the
                        // reader stores that text back as the Gid.
                        Node nodeGid = doc.createTextNode("" + chatGroup.getGid());
                        eleGid.appendChild(nodeGid);
                        eleGpMessageNode.appendChild(eleGid);

                        Element eleMsgId = doc.createElement("Creator");
                        Node nodeMsgId = doc.createTextNode("" + chatGroup.getCreator());
                        eleMsgId.appendChild(nodeMsgId);
                        eleGpMessageNode.appendChild(eleMsgId);

                        Element elesubject = doc.createElement("Gname");
                        Node nodesubject = doc.createTextNode(chatGroup.getGname());
                        elesubject.appendChild(nodesubject);
                        eleGpMessageNode.appendChild(elesubject);

                        Element elecontent = doc.createElement("Gdespt");
                        Node nodecontent = doc.createTextNode(chatGroup.getGdespt());
                        elecontent.appendChild(nodecontent);
                        eleGpMessageNode.appendChild(elecontent);

                        Element elesender = doc.createElement("Potrait");
                        Node nodesender = doc.createTextNode("" + chatGroup.getPotrait());
                        elesender.appendChild(nodesender);
                        eleGpMessageNode.appendChild(elesender);

                        Element elereceiver = doc.createElement("Mcount");
                        // Written as decimal text: a count of 12 becomes "12", which the reader's
                        // Integer.parseInt turns back into 12.
                        Node nodereceiver = doc.createTextNode("" + chatGroup.getMcount());
                        elereceiver.appendChild(nodereceiver);
                        eleGpMessageNode.appendChild(elereceiver);
                System.out.println("(((sender="+ chatGroup.getGname() +"))) ---(((receiver="+ chatGroup.getGid() +")))");
                       Element eledatetime = doc.createElement("dt");
                        Node nodedatetime = doc.createTextNode(chatGroup.getDt());
                        eledatetime .appendChild(nodedatetime);
                        eleGpMessageNode.appendChild(eledatetime);
                    HashMap<String,ChatGpMember> mapChatGpMember= chatGroup.getMapGpMember();

                        ArrayList<ChatGpMember> chatGpMemberlist =chatGroup.getGroupMembers();
                       Element eleMembers=doc.createElement("Members");
                        Node nodeUser = doc.createTextNode(""+chatGroup.getMcount());
                    // Members are written from the map, not the list. Their order follows HashMap
                    // iteration, and only members present in the map are saved.
                    for (Map.Entry<String, ChatGpMember> entry : mapChatGpMember.entrySet()) {
                        System.out.println("ChatGroupsObject   key= "+entry.getKey() + " and value= " + entry.getValue());
                        ChatGpMember chatMember=entry.getValue();
                        String key=entry.getKey();
                      Element eleUser = doc.createElement("USER");
                      Element elememberid = doc.createElement("id");
                      Node nodememberid= doc.createTextNode(chatMember.getId());
                      elememberid.appendChild(nodememberid);
                      eleUser.appendChild(elememberid);

                      Element elememberUserId = doc.createElement("UserId");
                      Node nodeUserId= doc.createTextNode(chatMember.getUserId());
                      elememberUserId.appendChild(nodeUserId);
                      eleUser.appendChild(elememberUserId);

                      Element elememUname = doc.createElement("Uname");
                      Node nodememUname= doc.createTextNode(chatMember.getUname());
                      elememUname.appendChild(nodememUname);
                      eleUser.appendChild(elememUname);

                      Element eleIsInGroup = doc.createElement("isInGroup");
                      // Written as decimal text so the reader's Integer.parseInt can restore it;
                      // the default 1 becomes "1".
                      Node nodeIsInGroup= doc.createTextNode(chatMember.getIsInGroup()+"");
                      eleIsInGroup.appendChild(nodeIsInGroup);
                      eleUser.appendChild(eleIsInGroup);

                      Element elememPotrait = doc.createElement("Potrait");
                      Node nodememPotrait= doc.createTextNode(chatMember.getPotrait());
                      elememPotrait.appendChild(nodememPotrait);
                      eleUser.appendChild(elememPotrait);

                      eleMembers.appendChild(eleUser);
                    }

                         // The Members element is appended even when the map is empty, which gives
                         // the reader one empty Members block.
                         eleGpMessageNode.appendChild(eleMembers);

                    System.out.println("$$$$$$$$$$$$$$$$"+ rootNode +"$$$$$$$$$$$$$$$$$$$  Document object="+ doc +"$$$$$$$$$$$$$$$$$$$$$$$$$$");
                        return rootNode;
                     }

        };
    }
    /**
     * Puts the group into the shared map under the given key, replacing any existing entry with
     * that key. The list is not changed, and the method always returns true.
     */
    public boolean WriteChatGroup(String UserId,ChatGroups chatGroup){
        mapChatGroups.put(UserId,chatGroup);
        return true;
    }
    /**
     * Removes the map entry for the given key and returns whether one existed. The list still
     * holds the group afterwards.
     */
    public boolean RemoveUsersChatMessages(String UserId,ChatGroups chatGroup){
        return mapChatGroups.remove(UserId)!=null;
    }
    public ArrayList<ChatGroups> getChatGroupsList() {
        return chatGroupsList;
    }

    public void setChatGroupsList(ArrayList<ChatGroups> chatGroupsList) {
        this.chatGroupsList = chatGroupsList;
    }

    public HashMap<String, ChatGroups> getMapChatGroups() {
        return mapChatGroups;
    }

    public void setMapChatGroups(HashMap<String, ChatGroups> mapChatGroup) {
        this.mapChatGroups = mapChatGroup;
    }

    public XMLFetcher<ChatGroups> getXmlfetch() {
        return xmlfetch;
    }

    public void setXmlfetch(XMLFetcher<ChatGroups> xmlfetch) {
        this.xmlfetch = xmlfetch;
    }


}
