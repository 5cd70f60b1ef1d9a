/*
 * Drives the app's chat screens under Robolectric while playing the shop owners through the
 * message broker. send publishes a JSON chat message onto the master's queue CJ2Q+ME. received
 * drains the shop's queue CJ2Q+uid, keeps only messages whose sender is ME and reduces each to
 * "MsgType content"; got repeats that until enough have arrived. Most screen tests start from
 * openChat, which signs in, has the shop write first and opens that conversation. The remaining
 * tests call ChatMessagesObj, UsersChatListsObj, ChatGroupsObj and CustomDialog directly, with no
 * screens.
 */
package chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static push.PushTest.mq;

import activity.talk.base.ChatGroups;
import activity.talk.base.ChatGroupsObj;
import activity.talk.base.ChatMessage;
import activity.talk.base.ChatMessagesObj;
import activity.talk.base.CustomDialog;
import activity.talk.base.UsersChatLists;
import activity.talk.base.UsersChatListsObj;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.cemung.anmaster.R;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.GetResponse;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Stream;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import phone.AppTest;
import urltool.MengQConfig;
import xmltool.XMLFetcher;

/** The chat screens between the master (this phone) and shop owners, whose apps the test plays through the broker. */
public class ChatTest extends AppTest {
	/**
	 * ME is the signed-in master's user id and SHOP the shop owner's; every queue name is "CJ2Q"
	 * plus one of them. TALK is the class name that onScreen compares with for the conversation
	 * screen.
	 */
	static final String ME = "10001", SHOP = "10002", TALK = "activity.talk.MengQTalk";

	@Before
	public void shopListens() throws Exception {
		// Declaring and draining the shop's queue before each test means got counts only what that
		// test makes the app send; the drained list is dropped.
		received(SHOP);
	}

	@Test
	public void chatListShowsOpensRenamesAndDeletes() throws Exception {
		signIn(MASTER, PASSWORD);
		send(SHOP, 1, "你好，师傅");
		// A second sender gives the list another row, which the test deletes later.
		send("10003", 1, "在吗");
		phone.tap("StartMsgSys");
		assertTrue(phone.until(() -> phone.find("赵店长") != null && phone.find("王店长") != null, 10000));
		// The unread badge counts the single message; the time must read as month and day, then
		// HH:mm.
		assertEquals("1", text(row("王店长"), "RedPoint_ChatList"));
		assertEquals("你好，师傅", text(row("王店长"), "ChatLastMessage"));
		assertTrue(text(row("王店长"), "LastChatDateTime").matches("\\d+月\\d+日 \\d\\d:\\d\\d"));
		phone.tap("王店长");
		assertTrue(phone.until(() -> onScreen(TALK) && phone.find("你好，师傅") != null, 5000));
		phone.back();
		// Opening the conversation and coming back must clear that row's badge.
		assertFalse(row("王店长").findViewById(id("RedPoint_ChatList")).isShown());
		// A long press opens the row's item dialog: the first row is deleted, the other renamed,
		// and both changes must survive the restart below, with the contacts heading counting 1.
		phone.longTap("赵店长");
		phone.tap("BtnChatlistItemDel");
		phone.longTap("王店长");
		phone.tap("BtnlistBookComment");
		phone.type("mengQSystemSettingEditText", "王老板");
		phone.tap("confirmInput");
		assertNull(phone.find("赵店长"));
		phone.restart();
		// After a restart the map screen may ask for permissions again, so grant is retried inside
		// the wait; phone.screen() serves as the failure message.
		assertTrue(phone.screen(), phone.until(() -> {
			phone.grant();
			return onScreen("activity.gaodemap.MapActivity");
		}, 30000));
		phone.tap("StartMsgSys");
		assertTrue(phone.until(() -> phone.find("王老板") != null, 5000));
		assertNotNull(phone.find("通讯录(1)"));
		assertNull(phone.find("王店长"));
	}

	@Test
	public void textsAndExpressionsGoBothWays() throws Exception {
		openChat();
		// Sending with an empty box must only toast; if it sent anything, the exact list checked
		// by got at the end would gain an entry.
		phone.top().findViewById(id("BtnMengQSend")).performClick();
		assertEquals("发送的文本消息不能为空！", phone.toast());
		phone.type("MengQEditText", "收到，马上来");
		phone.tap("BtnMengQSend");
		// (?s) lets .* cross lines, so this checks the order on screen: the received text with its
		// time, then the sent one below it.
		assertTrue(phone.screen().matches("(?s).*\\d\\d:\\d\\d\n你好，师傅\n.*\\d\\d:\\d\\d\n收到，马上来\n.*"));
		send(SHOP, 1, "好的，等你");
		assertTrue(phone.until(() -> phone.find("好的，等你") != null, 5000));
		// Two expressions are sent, one from the default panel and one after switching to the
		// Mario set; each reaches the shop as type 6 with the content MENGQ_LOCALFACES:set:path.
		phone.tap("BtnMengQExpress");
		phone.tap("MengQExpressGifImageView");
		phone.tap("ShowMarioImageBtn");
		phone.tap("MengQExpressGifImageView");
		assertNotNull(phone.find("expsendMengQPictureIV"));
		assertEquals(List.of("1 收到，马上来", "6 MENGQ_LOCALFACES:1:face-express/face01.gif", "6 MENGQ_LOCALFACES:2:mario-express/mario01.gif"), got(SHOP, 3));
	}

	@Test
	public void picturesFromGalleryAndCameraAndTheViewer() throws Exception {
		openChat();
		// A real PNG is placed under DCIM on external storage, so the gallery answer hands back a
		// file that exists.
		File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/a.png");
		picture.getParentFile().mkdirs();
		Files.copy(Paths.get("src/main/assets/sp.png"), picture.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		phone.tap("BtnMengQMore");
		phone.tap("mengq_pictures");
		// phone.outside records the intents sent to other apps; the last must be the pick intent,
		// and answer returns the file as its result.
		assertEquals(Intent.ACTION_PICK, phone.outside.get(phone.outside.size() - 1).getAction());
		phone.answer(picture.getPath(), 0);
		phone.tap("mengq_photos");
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, phone.outside.get(phone.outside.size() - 1).getAction());
		phone.answer("src/main/assets/sp1.png", 0);
		// Both the gallery and the camera picture are uploaded as JPEG: each sent name ends in
		// .jpg, and the served file starts with FF D8, the start of a JPEG, read as chars by head.
		List<String> sent = got(SHOP, 2);
		for (String m : sent) {
			assertTrue(m, m.matches("2 \\w+\\.jpg"));
			assertEquals("\u00ff\u00d8", head("http://chat-images.app.example/" + m.substring(2)).substring(0, 2));
		}
		phone.tap("imagesendMengQPictureIV");
		assertTrue(onScreen("activity.gallery.AnswerGalleryActivity"));
		// The viewer receives the pictures in the imglist extra; the picname_hospital_s key of the
		// first entry holds the download address of the first sent picture.
		assertEquals("http://chat-images.app.example/" + sent.get(0).substring(2),
				((List<java.util.Map<?, ?>>) phone.top().getIntent().getSerializableExtra("imglist")).get(0).get("picname_hospital_s"));
		phone.back();
		File gif = new File(picture.getParentFile(), "a.gif"); // a GIF stays a GIF
		Files.copy(Paths.get("src/main/assets/face-express/face01.gif"), gif.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		phone.tap("mengq_pictures");
		phone.answer(gif.getPath(), 0);
		// Unlike the PNGs, the GIF keeps its extension and its bytes, which start with GIF8.
		String g = got(SHOP, 1).get(0);
		assertTrue(g, g.matches("2 \\w+\\.gif"));
		assertEquals("GIF8", head("http://chat-images.app.example/" + g.substring(2)));
	}

	@Test
	public void myPortraitAndViewerShowAfterAPictureThatFailed() throws Exception {
		openChat();
		send(SHOP, 2, "100%.png"); // a picture that the server answers with 400
		// The received picture's viewer is opened and given 1.5 s for its failed load, so the
		// picture sent next and my portrait load only after a failure.
		assertTrue(phone.until(() -> phone.find("imagerecvMengQPictureIV") != null, 5000));
		phone.tap("imagerecvMengQPictureIV");
		phone.run(1500);
		phone.back();
		File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/b.png");
		picture.getParentFile().mkdirs();
		Files.copy(Paths.get("src/main/assets/sp.png"), picture.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		phone.tap("BtnMengQMore");
		phone.tap("mengq_pictures");
		phone.answer(picture.getPath(), 0);
		// got only waits here for the upload to be sent; its content is not checked.
		got(SHOP, 1);
		android.widget.ImageView mine = (android.widget.ImageView) phone.need("imagesendPortrait"); // I have no portrait of my own: the default one
		// The stock portrait is decoded from the app's mipmap and compared pixel by pixel with
		// sameAs against what the sent bubble shows.
		android.graphics.Bitmap stock = android.graphics.BitmapFactory.decodeResource(phone.app.getResources(), com.cemung.anmaster.R.mipmap.user_potrait);
		assertTrue(phone.until(() -> mine.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
				&& stock.sameAs(((android.graphics.drawable.BitmapDrawable) mine.getDrawable()).getBitmap()), 5000));
		phone.tap("imagesendMengQPictureIV");
		// The first child of the viewer's pager is the ImageView for the picture just sent, and it
		// must receive a drawable within 5 s.
		android.widget.ImageView shown = (android.widget.ImageView) ((android.view.ViewGroup) phone.need("answergallery_pager")).getChildAt(0);
		assertTrue(phone.until(() -> shown.getDrawable() != null, 5000));
	}

	@Test
	public void voiceClipsAreRecordedSentAndPlayed() throws Exception {
		openChat();
		phone.tap("BtnMengQVoice");
		// A 100 ms hold is refused as too short. The 2 s hold sends type 4 with the content
		// name;seconds, where seconds comes out as 1.
		phone.hold("Talking_Speaking_Record", 100);
		assertEquals("录制的声音时间太短！", phone.toast());
		phone.hold("Talking_Speaking_Record", 2000);
		String sent = got(SHOP, 1).get(0);
		assertTrue(sent, sent.matches("4 \\w+;1"));
		// The clip's name lies between the type and the semicolon, and the uploaded file starts
		// with the AMR header "#!AM".
		assertEquals("#!AM", head("http://chat-voice.app.example/" + sent.substring(2, sent.indexOf(';'))));
		// A three-byte file is put on the server as v1.amr through admin, then the shop announces
		// it as a 3-second clip.
		File clip = File.createTempFile("voice", ".amr");
		Files.write(clip.toPath(), new byte[] { 1, 2, 3 });
		admin("put?path=" + clip + "&name=v1.amr");
		send(SHOP, 4, "v1.amr;3");
		assertTrue(phone.until(() -> phone.find("audiorecvplayVoice") != null, 5000));
		// A received clip starts with an unread dot, and the tap below must clear it.
		assertNotNull(phone.find("audiorecvisreadPoint"));
		View sentBubble = phone.need("audiosendplayvoice"), bubble = phone.need("audiorecvplayvoice");
		assertTrue(sentBubble.getHeight() > 0 && bubble.getHeight() > 0); // both bubbles show, wider for a longer clip
		assertTrue(sentBubble.getWidth() < bubble.getWidth());
		phone.tap("3''"); // the bubble's seconds: the touch reaches the voice that holds them
		assertNull(phone.find("audiorecvisreadPoint"));
		// audioPlayer is read by reflection from the top activity; it only becomes non-null once
		// playback has started.
		assertTrue(phone.until(() -> ReflectionHelpers.getField(phone.top(), "audioPlayer") != null, 5000));
		assertTrue(((MediaPlayer) ReflectionHelpers.getField(phone.top(), "audioPlayer")).isPlaying());
		// Playing downloads the clip into CacheVideoDir under its own name, and its 3 bytes match
		// what was put on the server.
		assertEquals(3, new File(MengQConfig.CacheVideoDir + "v1.amr").length());
	}

	@Test
	public void orderFromTheShopDialog() throws Exception {
		signIn(MASTER, PASSWORD);
		assertTrue(phone.until(() -> { // 未安装, at the right of the bottom bar, lists my open orders
			if (phone.find("格力空调1.5匹挂机") == null) phone.touch("bottomlayout", 0.99f, 0.95f);
			return phone.find("格力空调1.5匹挂机") != null;
		}, 10000));
		phone.tap("格力空调1.5匹挂机");
		phone.tap("西湖空调专营店"); // its marker
		phone.tap("联系店铺");
		// Contacting the shop from the picked order opens the conversation with the order card,
		// which shows the order's description, fee and goods picture.
		assertTrue(phone.until(() -> onScreen(TALK) && phone.find("卧室挂机 需打孔") != null, 10000));
		assertEquals("施工费：￥150", text(phone.need("messageproduct"), "pprice"));
		android.widget.ImageView goods = phone.need("messageproduct").findViewById(id("goodimg"));
		// The goods picture is compared by one pixel, at (20, 20), with the seed order's image
		// file.
		android.graphics.Bitmap seed = android.graphics.BitmapFactory.decodeFile("stubs/server/files/goods1.png");
		assertTrue("the seed order's goods picture", phone.until(() -> goods.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
				&& ((android.graphics.drawable.BitmapDrawable) goods.getDrawable()).getBitmap().getPixel(20, 20) == seed.getPixel(20, 20), 5000));
		// Opening the chat sends the card to the shop as type 20 with the content orderId:sign,
		// here order 1.
		assertTrue(got(SHOP, 1).get(0).matches("20 1:\\w+"));
		phone.tap("卧室挂机 需打孔"); // a text of the card: the touch reaches the card
		assertTrue(onScreen("activity.commonWeb.commonWeb"));
		// The card opens the web screen on order_see.php with the order id and a sign.
		assertTrue(phone.top().getIntent().getStringExtra("URL").matches(".*/order_see\\.php\\?id=1&sign=\\w+"));
	}

	@Test
	public void profileClearsHistoryAndAsksToBeFriends() throws Exception {
		openChat();
		// The profile screen is ready once its testmes box shows; name and sex come from the
		// shop's profile.
		phone.tap("MengQSetting");
		assertTrue(phone.until(() -> phone.find("testmes") != null, 5000));
		assertEquals("王店长", text(phone.top().getWindow().getDecorView(), "name"));
		assertEquals("♂", text(phone.top().getWindow().getDecorView(), "sex"));
		phone.tap("falsebutton");
		// Clearing must delete the conversation's file under MengQDataDir/ME/DataChats/SHOP, and
		// back in the chat no received text bubble may remain.
		phone.tap("cleantalkmess");
		assertEquals("清除完成", phone.toast());
		assertFalse(new File(MengQConfig.MengQDataDir + "/" + ME + "/DataChats/" + SHOP).exists());
		phone.back();
		assertNull(phone.find("textrecvMessageTv"));
		phone.tap("MengQSetting");
		assertTrue(phone.until(() -> phone.find("testmes") != null, 5000));
		phone.type("testmes", "我是李师傅");
		// The friend request reaches the shop as an ordinary type 1 text, and the conversation
		// stays on top.
		phone.tap("truebutton");
		assertTrue(phone.until(() -> "已向好友发送请求".equals(phone.toast()), 5000));
		assertTrue(onScreen(TALK));
		assertEquals(List.of("1 好友“王店长”请求你加为好友"), got(SHOP, 1));
	}

	@Test
	public void atOpensTheMemberPicker() throws Exception {
		openChat();
		// Typing @ opens the member picker. Its one row returns result code 150 with the member's
		// name, and 100 ms later the conversation is back on top.
		phone.type("MengQEditText", "找@");
		Activity picker = phone.top();
		assertEquals("activity.talk.MengQEdittextMemberslist", picker.getClass().getName());
		assertEquals(1, ((android.widget.ListView) phone.need("memberslist")).getCount());
		phone.tap("王店长"); // the row itself takes the touch
		assertEquals(150, shadowOf(picker).getResultCode());
		assertEquals("王店长", shadowOf(picker).getResultIntent().getStringExtra("name"));
		phone.run(100);
		assertTrue(onScreen(TALK));
		// MengQTalk then puts "@王店长 " in the box as one picture of its text; Robolectric's default graphics measure
		// text as 0 px high, so that picture (and the insertion) only happens in GraphicsMode NATIVE.
	}

	@Test
	public void historySavesAMessageWithoutTextAndReadsItBack() throws Exception {
		ArrayList<ChatMessage> l = new ArrayList<>();
		ChatMessage m = new ChatMessage(); // no subject, content or time yet
		m.setSender(SHOP);
		l.add(m);
		// The save writes file h1 under ME's DataChats. The read appends into the very list given
		// to the constructor, so l is cleared first, and a sender without subject, content or time
		// must come back.
		assertTrue(new ChatMessagesObj(l, ME, "h1", null).domSaveFlushToXmlDataFile());
		l.clear();
		assertTrue(new ChatMessagesObj(l, ME, "h1", null).readPullElementsByRoot());
		assertEquals(SHOP, l.get(0).getSender());
		// Lists this process's open descriptors on Linux and fails if any of them still points to
		// h1; a descriptor that vanishes or can't be read counts as no match.
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) { // the read leaves the file closed
			assertFalse(fds.anyMatch(fd -> {
				try {
					return Files.readSymbolicLink(fd).toString().endsWith("/DataChats/h1");
				} catch (Exception e) {
					return false;
				}
			}));
		}
	}

	@Test
	public void chatListReadsBackThroughThePullParser() throws Exception {
		ArrayList<UsersChatLists> l = new ArrayList<>();
		HashMap<String, UsersChatLists> map = new HashMap<>();
		UsersChatLists u = new UsersChatLists(SHOP, "王店长", "", "", "你好", "2024-05-01 10:00:00", 1);
		u.setUnreadCnt(3);
		l.add(u);
		map.put("USER" + SHOP, u);
		// Saving with true writes DataUsersChatList under ME. The second object gets the emptied
		// list and map, and the loop below feeds each pull event to ReadNode2PullXMLNodeCallBack.
		assertTrue(new UsersChatListsObj(l, map, ME, null).getXmlfetch().domSaveFlushToXmlDataFile(true));
		l.clear();
		map.clear();
		XMLFetcher<UsersChatLists> f = new UsersChatListsObj(l, map, ME, null).getXmlfetch();
		XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
		try (InputStream in = new FileInputStream(MengQConfig.MengQDataDir + ME + "/DataUsersChatList")) {
			p.setInput(in, "utf-8");
			for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) f.ReadNode2PullXMLNodeCallBack(p, e, null);
		}
		assertEquals(1, l.size());
		// Reading must fill the list and the map with one and the same object, under the key
		// "USER" plus the id, and keep the unread count of 3.
		assertSame(l.get(0), map.get("USER" + SHOP));
		assertEquals("王店长", l.get(0).getName());
		assertEquals(3, (int) l.get(0).getUnreadCnt());
	}

	@Test
	public void groupIsRemovedByItsKey() {
		HashMap<String, ChatGroups> map = new HashMap<>();
		ChatGroupsObj groups = new ChatGroupsObj(new ArrayList<>(), map, ME, null);
		ChatGroups g = new ChatGroups();
		// WriteChatGroup stores the group in the map under G1; removing it by that key must report
		// true and empty the map.
		groups.WriteChatGroup("G1", g);
		assertTrue(groups.RemoveUsersChatMessages("G1", g));
		assertTrue(map.isEmpty());
	}

	@Test
	public void chatListDialogShowsWithOrWithoutAnchorAndOnlyOnce() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		View[] content = new View[1];
		PopupWindow[] window = new PopupWindow[1];
		// Initialize is overridden to capture the popup window. This non-modal dialog has no
		// anchor view, and showing it must still work.
		CustomDialog d = new CustomDialog(a, null, R.layout.dialogchatlist, CustomDialog.DIALOG_NORMAL, true) {
			@Override
			public void Initialize(Context context, View view, PopupWindow w) {
				window[0] = w;
			}
		};
		d.show();
		assertTrue(window[0].isShowing());
		d.finish();
		d.show(); // once dismissed, it stays so
		assertFalse(window[0].isShowing());
		// The modal dialog, anchored to the decor view, captures its content view; the
		// layout_dialogchatlist frame must sit exactly two levels below it.
		new CustomDialog(a, a.getWindow().getDecorView(), R.layout.dialogchatlist, CustomDialog.DIALOG_MODAL, true) {
			@Override
			public void Initialize(Context context, View view, PopupWindow w) {
				content[0] = view;
			}
		};
		assertSame("the modal dialog shows its centred frame", content[0], content[0].findViewById(id("layout_dialogchatlist")).getParent().getParent());
	}

	@Test
	public void eachOrderCardShowsItsOwnOrder() throws Exception {
		signIn(MASTER, PASSWORD);
		for (String order : new String[] { "格力空调1.5匹挂机", "史密斯60升热水器" }) { // the second comes to a known contact
			assertTrue(phone.until(() -> {
				if (phone.find(order) == null) phone.touch("bottomlayout", 0.99f, 0.95f);
				return phone.find(order) != null;
			}, 10000));
			phone.tap(order);
			phone.tap("滨江家电服务");
			phone.tap("联系店铺");
			// Each pass waits for the first order's card, which stays in this shop's history. Only
			// the aircon pass goes back, so the heater's conversation is still open when its own
			// card is awaited below.
			assertTrue(phone.until(() -> onScreen(TALK) && phone.find("卧室挂机 需打孔") != null, 10000));
			if (order.startsWith("格力")) phone.back();
		}
		assertTrue(phone.until(() -> phone.find("卫生间壁挂 含进出水管") != null, 10000));
		send("10004", 20, "3:d76cfa1de1"); // the shop sends order 3 (with the server's sign of it)
		assertTrue(phone.until(() -> phone.find("厨房台下 需接水龙头") != null, 10000));
		// After 2 more seconds all three cards must still show their own descriptions, none
		// replaced by another order's.
		phone.run(2000);
		for (String dsp : new String[] { "卧室挂机 需打孔", "卫生间壁挂 含进出水管", "厨房台下 需接水龙头" }) assertNotNull(dsp, phone.find(dsp));
	}

	@Test
	public void chatListStartsOnItsOwn() throws Exception {
		openChat();
		// Two backs leave the conversation and the list. ChatList is then started on its own, with
		// MengQEmbed set to "no" and MyUserId, and must load the heading and the row by itself.
		phone.back();
		phone.back();
		phone.top().startActivity(new Intent(phone.app, activity.talk.ChatList.class).putExtra("MengQEmbed", "no").putExtra("MyUserId", ME));
		assertTrue(phone.until(() -> onScreen("activity.talk.ChatList") && phone.find("通讯录(1)") != null && phone.find("王店长") != null, 5000));
	}

	@Test
	public void closedScreensLetGoOfTheService() throws Exception {
		openChat();
		// phone.stack holds references to the open activities; this is the one just under the
		// conversation, whose sconn connection is checked at the end.
		Activity chats = phone.stack.get(phone.stack.size() - 2).get();
		phone.tap("MengQSetting");
		assertTrue(phone.until(() -> phone.find("testmes") != null, 5000));
		Activity profile = phone.top();
		phone.tap("falsebutton");
		// After these backs, neither the profile's conn nor that activity's sconn may remain among
		// the application's bound service connections.
		phone.back();
		phone.back();
		phone.back();
		List<android.content.ServiceConnection> bound = shadowOf(phone.app).getBoundServiceConnections();
		assertFalse(bound.contains(ReflectionHelpers.getField(profile, "conn")));
		assertFalse(bound.contains(ReflectionHelpers.getField(chats, "sconn")));
	}

	@Test
	public void missingVoiceClipIsReported() throws Exception {
		openChat();
		// gone.amr was never put on the server, so tapping the clip must end in the load-failure
		// toast.
		send(SHOP, 4, "gone.amr;3");
		assertTrue(phone.until(() -> phone.find("audiorecvplayVoice") != null, 5000));
		phone.tap("3''");
		assertTrue(phone.until(() -> "加载失败，请查看网络!".equals(phone.toast()), 5000));
	}

	/** A microphone that another app holds: it can't start recording. */
	@org.robolectric.annotation.Implements(android.media.MediaRecorder.class)
	public static class BusyMicrophone extends phone.Device.Microphone {
		@org.robolectric.annotation.Implementation
		@Override
		protected void start() {
			// Throwing from start makes MediaRecorder fail as soon as recording begins.
			throw new IllegalStateException("start failed.");
		}
	}

	@Test
	@org.robolectric.annotation.Config(shadows = BusyMicrophone.class)
	public void busyMicrophoneSendsNoVoice() throws Exception {
		openChat();
		phone.tap("BtnMengQVoice");
		// Even a 2 s hold then ends in the too-short toast, and a second later nothing from ME is
		// on the shop's queue.
		phone.hold("Talking_Speaking_Record", 2000);
		assertEquals("录制的声音时间太短！", phone.toast());
		phone.run(1000);
		assertEquals(List.of(), received(SHOP));
	}

	// ---------- helpers ----------

	/** Signs in, lets the shop owner write first, and opens that chat from the chat list. */
	private void openChat() throws Exception {
		signIn(MASTER, PASSWORD);
		send(SHOP, 1, "你好，师傅");
		phone.tap("StartMsgSys");
		assertTrue(phone.until(() -> phone.find("王店长") != null, 10000));
		phone.tap("王店长");
		assertTrue(phone.until(() -> onScreen(TALK) && phone.find("你好，师傅") != null, 5000));
	}

	private int id(String name) {
		// Resolves a view id name to its resource id in the app's package at run time;
		// getIdentifier gives 0 for an unknown name.
		return phone.app.getResources().getIdentifier(name, "id", phone.app.getPackageName());
	}

	private String text(View in, String id) {
		// Reads the text of the TextView with this id name inside the given view.
		return ((TextView) in.findViewById(id(id))).getText().toString();
	}

	/** The list row that shows this text. */
	private View row(String text) {
		View v = phone.need(text);
		while (!(v.getParent() instanceof android.widget.AdapterView)) v = (View) v.getParent();
		return v;
	}

	/** The first bytes of a file the server serves. */
	private static String head(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			// readNBytes returns fewer than 4 bytes only at end of stream; ISO-8859-1 maps each
			// byte to one char, so magic bytes compare as strings.
			return new String(in.readNBytes(4), StandardCharsets.ISO_8859_1);
		}
	}

	/** The other account's app sends this chat message to me, as qpidsrv.MengQSendMessage does. */
	static void send(String from, int type, String content) throws Exception {
		try (Connection c = mq(); Channel ch = c.createChannel()) {
			// The exchange, the durable queue CJ2Q+ME and its binding, with the queue's own name
			// as routing key, are declared first, so a message published before the app connects
			// is kept.
			ch.exchangeDeclare("CJ2EX", "topic", true);
			ch.queueDeclare("CJ2Q" + ME, true, false, false, null);
			ch.queueBind("CJ2Q" + ME, "CJ2EX", "CJ2Q" + ME);
			String body = new JSONObject().put("sender", from).put("receiver", ME).put("subject", "CJ2Q" + ME).put("content", content)
					.put("potrait", "").put("MsgType", "" + type).put("Utype", "1").toString();
			// MsgType goes into the JSON as a string, and delivery mode 2 makes the message
			// persistent; the try closes the channel and connection afterwards.
			ch.basicPublish("CJ2EX", "CJ2Q" + ME, new AMQP.BasicProperties.Builder().contentType("text/plain").deliveryMode(2).priority(1)
					.timestamp(new Date()).build(), body.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** What the other account's app receives from me ("MsgType content"), once n messages are there. */
	private List<String> got(String uid, int n) throws Exception {
		List<String> l = new ArrayList<>();
		// Each received call removes what it reads, so results pile up across polls. until's
		// result is ignored, so after 10 s whatever arrived is returned and the caller's checks
		// catch a shortfall; the checked exception is wrapped because the lambda can't throw it.
		phone.until(() -> {
			try {
				l.addAll(received(uid));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			return l.size() >= n;
		}, 10000);
		return l;
	}

	/** Takes what waits on the queue CJ2Q<uid> of the other account (declared, so that nothing sent to it is lost). */
	static List<String> received(String uid) throws Exception {
		List<String> l = new ArrayList<>();
		try (Connection c = mq(); Channel ch = c.createChannel()) {
			ch.exchangeDeclare("CJ2EX", "topic", true);
			ch.queueDeclare("CJ2Q" + uid, true, false, false, null);
			ch.queueBind("CJ2Q" + uid, "CJ2EX", "CJ2Q" + uid);
			// basicGet with autoAck true takes one message at a time until it returns null on an
			// empty queue; messages from other senders are dropped, not put back.
			for (GetResponse r; (r = ch.basicGet("CJ2Q" + uid, true)) != null;) {
				JSONObject m = new JSONObject(new String(r.getBody(), StandardCharsets.UTF_8));
				if (!m.getString("sender").equals(ME)) continue;
				l.add(m.getString("MsgType") + " " + m.getString("content"));
			}
		}
		return l;
	}
}
