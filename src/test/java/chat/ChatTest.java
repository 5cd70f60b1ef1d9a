package chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static push.PushTest.mq;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.GetResponse;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import phone.AppTest;
import urltool.MengQConfig;

/** The chat screens between the master (this phone) and shop owners, whose apps the test plays through the broker. */
public class ChatTest extends AppTest {
	static final String ME = "10001", SHOP = "10002", TALK = "activity.talk.MengQTalk";

	@Before
	public void shopListens() throws Exception {
		received(SHOP);
	}

	@Test
	public void chatListShowsOpensRenamesAndDeletes() throws Exception {
		signIn(MASTER, PASSWORD);
		send(SHOP, 1, "你好，师傅");
		send("10003", 1, "在吗");
		phone.tap("StartMsgSys");
		assertTrue(phone.until(() -> phone.find("赵店长") != null && phone.find("王店长") != null, 10000));
		assertEquals("1", text(row("王店长"), "RedPoint_ChatList"));
		assertEquals("你好，师傅", text(row("王店长"), "ChatLastMessage"));
		assertTrue(text(row("王店长"), "LastChatDateTime").matches("\\d+月\\d+日 \\d\\d:\\d\\d"));
		phone.tap("王店长");
		assertTrue(phone.until(() -> onScreen(TALK) && phone.find("你好，师傅") != null, 5000));
		phone.back();
		assertFalse(row("王店长").findViewById(id("RedPoint_ChatList")).isShown());
		phone.longTap("赵店长");
		phone.tap("BtnChatlistItemDel");
		phone.longTap("王店长");
		phone.tap("BtnlistBookComment");
		phone.type("mengQSystemSettingEditText", "王老板");
		phone.tap("confirmInput");
		assertNull(phone.find("赵店长"));
		phone.restart();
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
		phone.top().findViewById(id("BtnMengQSend")).performClick();
		assertEquals("发送的文本消息不能为空！", phone.toast());
		phone.type("MengQEditText", "收到，马上来");
		phone.tap("BtnMengQSend");
		assertTrue(phone.screen().matches("(?s).*\\d\\d:\\d\\d\n你好，师傅\n.*\\d\\d:\\d\\d\n收到，马上来\n.*"));
		send(SHOP, 1, "好的，等你");
		assertTrue(phone.until(() -> phone.find("好的，等你") != null, 5000));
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
		File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/a.png");
		picture.getParentFile().mkdirs();
		Files.copy(Paths.get("src/main/assets/sp.png"), picture.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		phone.tap("BtnMengQMore");
		phone.tap("mengq_pictures");
		assertEquals(Intent.ACTION_PICK, phone.outside.get(phone.outside.size() - 1).getAction());
		phone.answer(picture.getPath(), 0);
		phone.tap("mengq_photos");
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, phone.outside.get(phone.outside.size() - 1).getAction());
		phone.answer("src/main/assets/sp1.png", 0);
		List<String> sent = got(SHOP, 2);
		for (String m : sent) {
			assertTrue(m, m.matches("2 \\w+\\.jpg"));
			assertEquals("\u00ff\u00d8", head("http://chat-images.app.example/" + m.substring(2)).substring(0, 2));
		}
		phone.tap("imagesendMengQPictureIV");
		assertTrue(onScreen("activity.gallery.AnswerGalleryActivity"));
		assertEquals("http://chat-images.app.example/" + sent.get(0).substring(2),
				((List<java.util.Map<?, ?>>) phone.top().getIntent().getSerializableExtra("imglist")).get(0).get("picname_hospital_s"));
		phone.back();
		File gif = new File(picture.getParentFile(), "a.gif"); // a GIF stays a GIF
		Files.copy(Paths.get("src/main/assets/face-express/face01.gif"), gif.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		phone.tap("mengq_pictures");
		phone.answer(gif.getPath(), 0);
		String g = got(SHOP, 1).get(0);
		assertTrue(g, g.matches("2 \\w+\\.gif"));
		assertEquals("GIF8", head("http://chat-images.app.example/" + g.substring(2)));
	}

	@Test
	public void myPortraitAndViewerShowAfterAPictureThatFailed() throws Exception {
		openChat();
		send(SHOP, 2, "100%.png"); // a picture that the server answers with 400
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
		got(SHOP, 1);
		android.widget.ImageView mine = (android.widget.ImageView) phone.need("imagesendPortrait"); // I have no portrait of my own: the default one
		android.graphics.Bitmap stock = android.graphics.BitmapFactory.decodeResource(phone.app.getResources(), com.cemung.anmaster.R.mipmap.user_potrait);
		assertTrue(phone.until(() -> mine.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
				&& stock.sameAs(((android.graphics.drawable.BitmapDrawable) mine.getDrawable()).getBitmap()), 5000));
		phone.tap("imagesendMengQPictureIV");
		android.widget.ImageView shown = (android.widget.ImageView) ((android.view.ViewGroup) phone.need("answergallery_pager")).getChildAt(0);
		assertTrue(phone.until(() -> shown.getDrawable() != null, 5000));
	}

	@Test
	public void voiceClipsAreRecordedSentAndPlayed() throws Exception {
		openChat();
		phone.tap("BtnMengQVoice");
		phone.hold("Talking_Speaking_Record", 100);
		assertEquals("录制的声音时间太短！", phone.toast());
		phone.hold("Talking_Speaking_Record", 2000);
		String sent = got(SHOP, 1).get(0);
		assertTrue(sent, sent.matches("4 \\w+;1"));
		assertEquals("#!AM", head("http://chat-voice.app.example/" + sent.substring(2, sent.indexOf(';'))));
		File clip = File.createTempFile("voice", ".amr");
		Files.write(clip.toPath(), new byte[] { 1, 2, 3 });
		admin("put?path=" + clip + "&name=v1.amr");
		send(SHOP, 4, "v1.amr;3");
		assertTrue(phone.until(() -> phone.find("audiorecvplayVoice") != null, 5000));
		assertNotNull(phone.find("audiorecvisreadPoint"));
		View sentBubble = phone.need("audiosendplayvoice"), bubble = phone.need("audiorecvplayvoice");
		assertTrue(sentBubble.getHeight() > 0 && bubble.getHeight() > 0); // both bubbles show, wider for a longer clip
		assertTrue(sentBubble.getWidth() < bubble.getWidth());
		phone.tap("3''"); // the bubble's seconds: the touch reaches the voice that holds them
		assertNull(phone.find("audiorecvisreadPoint"));
		assertTrue(phone.until(() -> ReflectionHelpers.getField(phone.top(), "audioPlayer") != null, 5000));
		assertTrue(((MediaPlayer) ReflectionHelpers.getField(phone.top(), "audioPlayer")).isPlaying());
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
		assertTrue(phone.until(() -> onScreen(TALK) && phone.find("卧室挂机 需打孔") != null, 10000));
		assertEquals("施工费：￥150", text(phone.need("messageproduct"), "pprice"));
		android.widget.ImageView goods = phone.need("messageproduct").findViewById(id("goodimg"));
		android.graphics.Bitmap seed = android.graphics.BitmapFactory.decodeFile("stubs/server/files/goods1.png");
		assertTrue("the seed order's goods picture", phone.until(() -> goods.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
				&& ((android.graphics.drawable.BitmapDrawable) goods.getDrawable()).getBitmap().getPixel(20, 20) == seed.getPixel(20, 20), 5000));
		assertTrue(got(SHOP, 1).get(0).matches("20 1:\\w+"));
		phone.tap("卧室挂机 需打孔"); // a text of the card: the touch reaches the card
		assertTrue(onScreen("activity.commonWeb.commonWeb"));
		assertTrue(phone.top().getIntent().getStringExtra("URL").matches(".*/order_see\\.php\\?id=1&sign=\\w+"));
	}

	@Test
	public void profileClearsHistoryAndAsksToBeFriends() throws Exception {
		openChat();
		phone.tap("MengQSetting");
		assertTrue(phone.until(() -> phone.find("testmes") != null, 5000));
		assertEquals("王店长", text(phone.top().getWindow().getDecorView(), "name"));
		assertEquals("♂", text(phone.top().getWindow().getDecorView(), "sex"));
		phone.tap("falsebutton");
		phone.tap("cleantalkmess");
		assertEquals("清除完成", phone.toast());
		assertFalse(new File(MengQConfig.MengQDataDir + "/" + ME + "/DataChats/" + SHOP).exists());
		phone.back();
		assertNull(phone.find("textrecvMessageTv"));
		phone.tap("MengQSetting");
		assertTrue(phone.until(() -> phone.find("testmes") != null, 5000));
		phone.type("testmes", "我是李师傅");
		phone.tap("truebutton");
		assertTrue(phone.until(() -> "已向好友发送请求".equals(phone.toast()), 5000));
		assertTrue(onScreen(TALK));
		assertEquals(List.of("1 好友“王店长”请求你加为好友"), got(SHOP, 1));
	}

	@Test
	public void atOpensTheMemberPicker() throws Exception {
		openChat();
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
		return phone.app.getResources().getIdentifier(name, "id", phone.app.getPackageName());
	}

	private String text(View in, String id) {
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
			return new String(in.readNBytes(4), StandardCharsets.ISO_8859_1);
		}
	}

	/** The other account's app sends this chat message to me, as qpidsrv.MengQSendMessage does. */
	static void send(String from, int type, String content) throws Exception {
		try (Connection c = mq(); Channel ch = c.createChannel()) {
			ch.exchangeDeclare("CJ2EX", "topic", true);
			ch.queueDeclare("CJ2Q" + ME, true, false, false, null);
			ch.queueBind("CJ2Q" + ME, "CJ2EX", "CJ2Q" + ME);
			String body = new JSONObject().put("sender", from).put("receiver", ME).put("subject", "CJ2Q" + ME).put("content", content)
					.put("potrait", "").put("MsgType", "" + type).put("Utype", "1").toString();
			ch.basicPublish("CJ2EX", "CJ2Q" + ME, new AMQP.BasicProperties.Builder().contentType("text/plain").deliveryMode(2).priority(1)
					.timestamp(new Date()).build(), body.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** What the other account's app receives from me ("MsgType content"), once n messages are there. */
	private List<String> got(String uid, int n) throws Exception {
		List<String> l = new ArrayList<>();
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
			for (GetResponse r; (r = ch.basicGet("CJ2Q" + uid, true)) != null;) {
				JSONObject m = new JSONObject(new String(r.getBody(), StandardCharsets.UTF_8));
				if (!m.getString("sender").equals(ME)) continue;
				l.add(m.getString("MsgType") + " " + m.getString("content"));
			}
		}
		return l;
	}
}
