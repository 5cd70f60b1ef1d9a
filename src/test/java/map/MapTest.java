/*
 * Drives the map screen after sign-in. Shop markers are found as MapView children by content
 * description, and their icons are named by comparing one pixel with the sp, sp1 and spselected
 * images. The map's centre is read by reflection from AMap's centre field, and the bottom bar is
 * touched at fractions of its size. admin calls change the server's data (shop positions, logos,
 * session expiry) before sign-in, and the last tests cover logo loading through the ImageLoading
 * memory and disk caches.
 */
package map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import activity.gaodemap.MapActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.poisearch.PoiResult;
import com.cemung.anmaster.R;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import org.json.JSONObject;
import org.junit.Test;
import phone.AppTest;
import urltool.Cemung_Url;
import usershare.UserSharePerference;

/** The map screen after sign-in: shops, unarranged orders, search, the shop dialog, my orders, the network receiver. */
public class MapTest extends AppTest {
	static final String WEST = "西湖空调专营店", EAST = "城东水电安装", RIVER = "滨江家电服务"; // categories 1;4, 2;3, 1;2;4
	static final String AIRCON = "格力空调1.5匹挂机", HEATER = "史密斯60升热水器"; // orders 1 (category 1), 2 (category 2)

	@Test
	public void shopsAndMyPositionShow() throws Exception {
		// A last-known GPS fix is set before the map opens; the map must centre on exactly that
		// point and show my position's untitled marker.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(30.25);
		here.setLongitude(120.17);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) phone.app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		map(MASTER);
		assertTrue(phone.until(() -> marker(null) != null, 5000));
		assertNotNull(marker(WEST));
		assertNotNull(marker(EAST));
		assertNotNull(marker(RIVER));
		assertCentre(30.25, 120.17);
	}

	@Test
	public void pickedOrderHighlightsItsShops() throws Exception {
		map(MASTER);
		pick(HEATER);
		// A shop is highlighted as sp1 when its categories include the order's, so the heater
		// (category 2) lights EAST and RIVER, and the aircon (category 1) lights RIVER and WEST.
		assertEquals("sp1 sp1 sp", looks(EAST, RIVER, WEST));
		pick(AIRCON);
		assertEquals("sp sp1 sp1", looks(EAST, RIVER, WEST));
	}

	@Test
	public void noOpenOrdersSaysSo() throws Exception {
		// OWNER has no open orders, so the right of the bar only toasts, and no order list with
		// its close button opens.
		map(OWNER);
		phone.run(2000);
		bar(0.95f, 0.95f);
		assertEquals("没有未安装订单", phone.toast());
		assertNull(phone.find("关闭"));
	}

	@Test
	public void unplacedShopLeavesHighlightsOnTheRightShops() throws Exception {
		// A non-numeric position keeps shop 1 off the map, while the other two shops still
		// highlight for the heater.
		admin("shop?id=1&lbs=" + java.net.URLEncoder.encode("未定位,未定位", "UTF-8"));
		map(MASTER);
		assertNull(marker(WEST));
		pick(HEATER);
		assertEquals("sp1 sp1", looks(EAST, RIVER));
	}

	@Test
	public void shopPlacedWithoutACommaIsLeftOff() throws Exception {
		admin("shop?id=1&lbs=120.1552");
		map(MASTER);
		assertNull(marker(WEST));
		assertNotNull(marker(RIVER));
	}

	@Test
	public void orderPageAnswerWithoutOpenOrdersKeepsTheMap() throws Exception {
		map(OWNER); // no open order: the unarranged-order reply is no success
		phone.run(2000);
		bar(0.05f, 0.95f);
		// The order-check link from the my-orders page must bring back the map, with no shop
		// highlighted.
		phone.link(Cemung_Url.checkorder + "?id=4");
		assertTrue(phone.until(() -> onScreen("activity.gaodemap.MapActivity"), 3000));
		assertEquals("sp sp sp", looks(WEST, EAST, RIVER));
	}

	@Test
	public void searchFindsShopsAndPlaces() throws Exception {
		map(MASTER);
		// A shop name selects its marker and centres on it. A key matching several shops lists
		// each only once, and choosing one selects it, closes the list and centres there; a place
		// that is no shop centres on the place.
		search("西湖");
		assertEquals("spselected", looks(WEST));
		assertCentre(30.2741, 120.1552);
		search("电");
		java.util.ArrayList<View> found = new java.util.ArrayList<>();
		phone.need("shoplist").findViewsWithText(found, EAST, View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, found.size());
		phone.tap(RIVER);
		assertEquals("sp spselected sp", looks(WEST, RIVER, EAST));
		assertNull(phone.find("shoplist"));
		assertCentre(30.2082, 120.2110);
		search("天安门");
		phone.run(200);
		assertCentre(39.9087, 116.3975);
	}

	@Test
	public void searchWithoutMatchFails() throws Exception {
		map(MASTER);
		int toasts = shadowOf(phone.app).getShownToasts().size();
		// A blank key shows no toast at all; a key that matches nothing toasts failure and leaves
		// every icon plain.
		search("  ");
		phone.run(300);
		assertEquals(toasts, shadowOf(phone.app).getShownToasts().size());
		search("火星基地");
		assertTrue(phone.until(() -> "搜索失败".equals(phone.toast()), 3000));
		assertEquals("sp sp sp", looks(WEST, EAST, RIVER));
		// the map service's answer to a search that succeeds with no place
		Constructor<PoiResult> none = PoiResult.class.getDeclaredConstructor(ArrayList.class);
		none.setAccessible(true);
		int shown = shadowOf(phone.app).getShownToasts().size();
		((MapActivity) phone.top()).onPoiSearched(none.newInstance(new ArrayList<>()), 1000);
		assertTrue(phone.until(() -> shadowOf(phone.app).getShownToasts().size() > shown && "搜索失败".equals(phone.toast()), 3000));
	}

	@Test
	public void shopDialogTalksAndOrders() throws Exception {
		// Reads the shop's queue itself: the queue is declared and purged before sign-in, so the
		// first message taken is the order.
		try (Connection mq = new ConnectionFactory().newConnection()) {
			Channel c = mq.createChannel();
			String q = "CJ2Q10002";
			c.exchangeDeclare("CJ2EX", "topic", true);
			c.queueDeclare(q, true, false, false, null);
			c.queueBind(q, "CJ2EX", q);
			c.queuePurge(q);
			map(MASTER);
			pick(AIRCON);
			shop(WEST);
			assertNotNull(phone.find("4.5分"));
			assertNotNull(phone.find("空调销售与安装"));
			// Ordering closes the dialog and sends Utype 240 from 10001 to 10002, whose content is
			// JSON holding the order's id, name and fee; the message carries a timestamp.
			phone.tap("司机下单");
			assertNull(phone.find("司机下单"));
			GetResponse[] got = new GetResponse[1];
			assertTrue(phone.until(() -> {
				try {
					return (got[0] = c.basicGet(q, true)) != null;
				} catch (Exception e) {
					return false;
				}
			}, 5000));
			JSONObject m = new JSONObject(new String(got[0].getBody(), StandardCharsets.UTF_8));
			assertEquals("240 10001 10002", m.getString("Utype") + " " + m.getString("sender") + " " + m.getString("receiver"));
			JSONObject order = new JSONObject(m.getString("content"));
			assertEquals("1 " + AIRCON + " 150", order.getString("id") + " " + order.getString("onm") + " " + order.getString("itfee"));
			assertNotNull(got[0].getProps().getTimestamp());
			shop(WEST);
			phone.tap("联系店铺");
			assertTrue(phone.screen(), phone.until(() -> onScreen("activity.talk.MengQTalk") && phone.find(AIRCON) != null, 10000));
			Intent talk = phone.top().getIntent();
			// Contacting the shop then opens the conversation with the shop as AnonymousId and the
			// picked order's id.
			assertEquals("10002 1", talk.getStringExtra("AnonymousId") + " " + talk.getStringExtra("orderid"));
		}
	}

	@Test
	public void shopDialogNeedsAMatchingOrder() throws Exception {
		delete(new File(urltool.MengQConfig.CacheImageDir)); // a phone that has not opened a chat yet
		map(MASTER);
		shop(WEST);
		assertTrue("the shop's logo", phone.until(() -> ((ImageView) phone.need("img")).getDrawable() != null, 5000));
		phone.tap("联系店铺");
		// Without a picked order, contacting only toasts and closes the dialog. With the heater
		// picked, which is no category of WEST, ordering toasts the mismatch, and contacting
		// closes the dialog and leaves the map on screen.
		assertEquals("请选择未安装的订单", phone.toast());
		assertNull(phone.find("联系店铺"));
		pick(HEATER);
		shop(WEST);
		phone.tap("司机下单");
		assertEquals("请选择匹配店面下单", phone.toast());
		phone.tap("联系店铺");
		assertNull(phone.find("联系店铺"));
		assertTrue(onScreen("activity.gaodemap.MapActivity"));
	}

	@Test
	public void myOrdersShopPageAndSettings() throws Exception {
		map(MASTER);
		pick(AIRCON);
		// The centre of the bar opens the shop-management page and the left opens my orders; each
		// screen's text names its web address.
		bar(0.5f, 0.6f);
		assertTrue(onScreen("activity.shopmanage.ShopManageWeb"));
		assertTrue(phone.screen().contains("web: " + Cemung_Url.shopmanagewebip + "\n"));
		phone.back();
		phone.tap("set");
		assertTrue(onScreen("activity.setting.SetActivtiy"));
		phone.back();
		bar(0.05f, 0.95f);
		assertTrue(onScreen("activity.myorder.myOrder"));
		assertTrue(phone.screen().contains("web: " + Cemung_Url.myorderwebip + "\n"));
		phone.link(Cemung_Url.checkorder + "?id=2");
		assertTrue(phone.until(() -> onScreen("activity.gaodemap.MapActivity"), 3000));
		// The link for order 2 returns to the map with the heater picked, so its shops are
		// highlighted.
		assertEquals("sp1 sp1 sp", looks(EAST, RIVER, WEST));
		pick(AIRCON);
		assertEquals("sp sp1 sp1", looks(EAST, RIVER, WEST));
	}

	@Test
	public void netReceiverSignsInAgain() throws Exception {
		map(MASTER);
		UserSharePerference prefs = new UserSharePerference(phone.app);
		// Losing the network toasts and opens the Wi-Fi settings. Getting it back signs in again,
		// which changes the stored session; a screen off/on keeps a valid session, but after the
		// server expires it a new one is fetched.
		phone.network(false);
		assertEquals("网络不给力，已经断开网络", phone.toast());
		assertEquals(Settings.ACTION_WIFI_SETTINGS, phone.outside.get(phone.outside.size() - 1).getAction());
		String session = prefs.getStringInfo("CEMUNGSESSION");
		phone.network(true);
		assertTrue(phone.until(() -> !session.equals(prefs.getStringInfo("CEMUNGSESSION")), 5000));
		String again = prefs.getStringInfo("CEMUNGSESSION");
		screenOffOn();
		phone.run(2000);
		assertEquals(again, prefs.getStringInfo("CEMUNGSESSION"));
		admin("expire");
		screenOffOn();
		assertTrue(phone.until(() -> !again.equals(prefs.getStringInfo("CEMUNGSESSION")), 5000));
	}

	@Test
	public void bottomBarSurvivesAZeroMeasure() throws Exception {
		map(MASTER);
		View bar = phone.need("bottomlayout"); // a parent's passing measure at zero height, then a draw
		// A measure at an exact height of 0 followed by a draw into an 8x8 bitmap must not throw;
		// the test asserts nothing else.
		bar.measure(View.MeasureSpec.makeMeasureSpec(bar.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY));
		bar.draw(new android.graphics.Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void logoShowsAfterOneThatFailed() throws Exception {
		admin("shop?id=2&lgicon=100%25.png"); // a logo that the server answers with 400
		freshLogos();
		map(MASTER);
		shop(EAST);
		// The failed logo is given 1.5 s before the dialog closes, then another shop's logo must
		// still load.
		phone.run(1500);
		phone.tap("closedialog");
		assertTrue(logo(WEST) > 0);
	}

	@Test
	public void gifLogoShows() throws Exception {
		// The face GIF is put on the server as logo1.gif and made shop 1's logo.
		admin("put?path=" + new File("src/main/assets/face-express/face01.gif").getAbsolutePath() + "&name=logo1.gif");
		admin("shop?id=1&lgicon=logo1.gif");
		freshLogos();
		map(MASTER);
		assertTrue(logo(WEST) > 0);
	}

	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the phone's decoder: null for a broken file
	public void brokenCachedLogoIsFetchedAgain() throws Exception {
		freshLogos();
		map(MASTER);
		byte[] png = java.nio.file.Files.readAllBytes(new File("stubs/server/files/shop1.png").toPath());
		// Only the first 60 bytes are kept as the cached shop1.png. NATIVE graphics make that
		// broken file decode to null, so the logo can only show if it is downloaded again.
		java.nio.file.Files.write(new File(urltool.MengQConfig.CacheImageDir, "shop1.png").toPath(), java.util.Arrays.copyOf(png, 60)); // a download cut short
		assertTrue(logo(WEST) > 0);
	}

	@Test
	public void cachedLogoLooksAsDownloaded() throws Exception {
		File big = File.createTempFile("logo", ".png");
		// A 600x600 PNG: once the memory cache is cleared, the logo comes from disk and must have
		// the same width as when it was first downloaded.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(600, 600, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", big);
		admin("put?path=" + big + "&name=big1.png");
		admin("shop?id=1&lgicon=big1.png");
		freshLogos();
		map(MASTER);
		int downloaded = logo(WEST);
		phone.tap("closedialog");
		imageloading.ImageLoading.mMemoryCache.evictAll(); // its soft reference is gone: the disk cache has it
		assertEquals(downloaded, logo(WEST));
	}

	@Test
	public void recycledRowKeepsItsNewPicture() throws Exception {
		imageloading.ImageLoading.mMemoryCache.evictAll();
		imageloading.ImageLoading loader = new imageloading.ImageLoading(phone.app);
		String a = new File("src/main/assets/sp.png").getAbsolutePath(), b = new File("src/main/assets/sp1.png").getAbsolutePath();
		loader.ishaveimage(new ImageView(phone.app), b, 0, 0, 1, 1); // b is in memory from now on
		ImageView row = new ImageView(phone.app);
		loader.ishaveimage(row, a, 0, 0, 1, 1); // the row is bound to a, then recycled to b before a lands
		loader.ishaveimage(row, b, 0, 0, 1, 1);
		phone.run(100);
		// After 100 ms the row must show b's bitmap, the very object held in the memory cache, not
		// a late a.
		assertEquals(imageloading.ImageLoading.mMemoryCache.get(b).get(), ((BitmapDrawable) row.getDrawable()).getBitmap());
	}

	/** A phone that holds no shop logo yet, on disk or in memory. */
	private void freshLogos() {
		delete(new File(urltool.MengQConfig.CacheImageDir));
		imageloading.ImageLoading.mMemoryCache.evictAll();
	}

	/** The width of the logo that the shop's dialog shows, 0 for none. */
	private int logo(String name) {
		shop(name);
		ImageView img = (ImageView) phone.need("img");
		// Waits up to 5 s without asserting, then returns the bitmap's width, or 0 if none was
		// shown.
		java.util.function.Supplier<Bitmap> shown = () -> img.getDrawable() == null ? null : ((BitmapDrawable) img.getDrawable()).getBitmap();
		phone.until(() -> shown.get() != null, 5000);
		return shown.get() == null ? 0 : shown.get().getWidth();
	}

	private void screenOffOn() {
		phone.broadcast(Intent.ACTION_SCREEN_OFF);
		phone.broadcast(Intent.ACTION_SCREEN_ON);
	}

	/** Signs in and waits until the server's shops show on the map. */
	private void map(String user) {
		signIn(user, PASSWORD);
		// EAST's marker appearing is taken as the sign that the server's shops are on the map.
		assertTrue(phone.until(() -> marker(EAST) != null, 10000));
	}

	private MapView mapView() {
		return phone.top().findViewById(R.id.map);
	}

	/** The marker whose title is this, or the untitled one (my position) for null. */
	private View marker(String title) {
		MapView m = mapView();
		for (int i = 0; i < m.getChildCount(); i++) {
			CharSequence d = m.getChildAt(i).getContentDescription();
			// A null description is compared as "", so untitled markers never match a title, and
			// only null finds them.
			if (title == null ? d == null : title.contentEquals(d == null ? "" : d)) return m.getChildAt(i);
		}
		return null;
	}

	/** Which icon (sp, sp1, spselected: a file in /sdcard/cemungsp wins over the asset, as in the app) each named marker shows. */
	private String looks(String... shops) throws Exception {
		StringBuilder b = new StringBuilder();
		for (String s : shops) {
			// Pixel (24, 24) of each marker is compared with the same pixel of each icon, decoded
			// every time; every icon that matches is named, so a marker matching none adds
			// nothing.
			int px = ((BitmapDrawable) ((ImageView) marker(s)).getDrawable()).getBitmap().getPixel(24, 24);
			for (String a : new String[] { "sp", "sp1", "spselected" }) {
				File f = new File(Environment.getExternalStorageDirectory(), "cemungsp/" + a + ".png");
				Bitmap icon = f.exists() ? BitmapFactory.decodeFile(f.getPath()) : BitmapFactory.decodeStream(phone.app.getAssets().open(a + ".png"));
				if (icon.getPixel(24, 24) == px) b.append(b.length() == 0 ? "" : " ").append(a);
			}
		}
		return b.toString();
	}

	private void assertCentre(double lat, double lng) throws Exception {
		// centre is a private field of AMap. The string comparison needs exact doubles, so 30.25
		// against 30.2500001 fails.
		Field f = AMap.class.getDeclaredField("centre");
		f.setAccessible(true);
		LatLng c = (LatLng) f.get(mapView().getMap());
		assertEquals(lat + "," + lng, c.latitude + "," + c.longitude);
	}

	/** A touch on the bottom bar at this fraction of its size: left 我的订单, centre 店铺管理, right 未安装. */
	private void bar(float fx, float fy) {
		phone.touch("bottomlayout", fx, fy);
	}

	/** Opens "未安装" (once the orders are in) and picks this order. */
	private void pick(String order) {
		assertTrue(phone.until(() -> {
			// Orders load after sign-in, so the right of the bar is touched again until the order
			// shows; tapping it picks the order and closes the list.
			if (phone.find(order) == null) bar(0.95f, 0.95f);
			return phone.find(order) != null;
		}, 10000));
		phone.tap(order);
		assertNull(phone.find(order));
	}

	private void shop(String name) {
		phone.tap(name); // its marker
		// Tapping a marker opens the shop's dialog; after 100 ms its contact button must be there.
		phone.run(100);
		assertNotNull(phone.find("联系店铺"));
	}

	private void search(String key) {
		phone.type("checkkey", key);
		phone.tap("find");
	}
}
