/*
 * Follows a video message from the camera to the player, using ChatTest's broker helpers to drain
 * and read the shop's queue. openChat drains first and then opens the conversation as ChatTest
 * does; shoot fires the video-capture intent and answers it with a test clip and its length in
 * seconds. One test checks the fields of the sent type 3 message against the uploaded cover, the
 * encoded clip and the player, and the other that an 11-second clip is refused and nothing is
 * sent.
 */
package chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowVideoView;
import phone.AppTest;
import urltool.MengQConfig;

/** Video messages: the camera's clip is checked, given a cover, encoded by the native encoder, uploaded, sent and played. */
public class VideoTest extends AppTest {
	/** Signs in; the shop owner writes first, and the master opens that chat from the chat list. */
	private void openChat() throws Exception {
		// This class has no @Before hook, so the shop's queue is drained here before the test can
		// send anything.
		ChatTest.received(ChatTest.SHOP);
		signIn(MASTER, PASSWORD);
		ChatTest.send(ChatTest.SHOP, 1, "你好，师傅");
		phone.tap("StartMsgSys");
		assertTrue(phone.until(() -> phone.find("王店长") != null, 10000));
		phone.tap("王店长");
		assertTrue(phone.until(() -> onScreen("activity.talk.MengQTalk") && phone.find("你好，师傅") != null, 5000));
	}

	/** "more" -> "video"; the camera app records the clip (seconds long) into the file that the app named and returns. */
	private void shoot(String clip, int seconds) throws Exception {
		phone.tap("BtnMengQMore");
		phone.tap("mengq_videos");
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, phone.outside.get(phone.outside.size() - 1).getAction());
		// answer hands the test resource back as the recorded file, together with the duration
		// that the app checks against its limit.
		phone.answer("src/test/resources/" + clip, seconds);
	}

	private int id(String name) {
		return phone.app.getResources().getIdentifier(name, "id", phone.app.getPackageName());
	}

	private static byte[] get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void shortClipIsEncodedSentAndPlayed() throws Exception {
		openChat();
		shoot("clip.mp4", 3);
		List<String> sent = new ArrayList<>();
		assertTrue(phone.screen(), phone.until(() -> {
			try {
				sent.addAll(ChatTest.received(ChatTest.SHOP));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			return !sent.isEmpty();
		}, 30000));
		// Splitting on spaces and semicolons gives type, cover name, clip name, size in KB and
		// seconds, so f[2] is the clip name and f[3] the size.
		String[] f = sent.get(0).split("[ ;]");
		assertTrue(sent.get(0), sent.get(0).matches("3 \\d+_10001_\\d+\\.jpg;\\d+_VID_\\d{8}_\\d{6}\\.mp4;\\d+;3"));
		// The encoded file in CacheVideoDir is named cheMeng_ plus the clip name after its first
		// underscore; the served clip must equal it byte for byte.
		String encoded = MengQConfig.CacheVideoDir + "cheMeng_" + f[2].substring(f[2].indexOf('_') + 1);
		assertArrayEquals(Files.readAllBytes(Paths.get(encoded)), get("http://chat-video.app.example/" + f[2]));
		// Byte 1 of the cover must be D8, the second byte of a JPEG start marker.
		assertEquals((byte) 0xd8, get("http://video.example/" + f[1])[1]);
		assertTrue(phone.need("MengChatprogressBar").isShown());
		ListView list = (ListView) phone.need("LVMengQMessageBox");
		phone.run(300);
		View row = list.getChildAt(list.getChildCount() - 1);
		assertEquals("大小：" + f[3] + "KB", ((TextView) row.findViewById(id("videosendvsize_seconds"))).getText().toString());
		row.findViewById(id("videosendMengQPictureIV")).performClick();
		VideoView player = (VideoView) phone.need("MengQplayerVideo");
		String local = MengQConfig.CacheVideoDir + f[2];
		// Tapping the bubble plays the local copy in CacheVideoDir, named as uploaded; the player
		// then hides the chat window and asks for landscape.
		assertTrue(phone.until(() -> local.equals(shadowOf(player).getVideoPath()), 10000));
		assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());
		assertArrayEquals(Files.readAllBytes(Paths.get(encoded)), Files.readAllBytes(Paths.get(local)));
		assertNull(phone.find("mengqChatWindow"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, phone.top().getRequestedOrientation());
	}

	@Test
	public void clipOverTenSecondsIsRefused() throws Exception {
		openChat();
		shoot("clip_long.mp4", 11);
		assertEquals("拍摄的小视频时长为11秒，不能大于10秒", phone.toast());
		// Even after 2.5 s nothing from ME is on the queue, and no progress bar was shown.
		phone.run(2500);
		assertEquals(List.of(), ChatTest.received(ChatTest.SHOP));
		assertNull(phone.find("MengChatprogressBar"));
	}
}
