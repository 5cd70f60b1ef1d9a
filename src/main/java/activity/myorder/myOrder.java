package activity.myorder;

import activity.commonWeb.commonWeb;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import urltool.Cemung_Url;

/**
 * 我的订单网页：点选订单（order_see.php?id=N 的链接）后以结果码 200 和 extra "id" 返回地图
 */
public class myOrder extends commonWeb {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				if (url.startsWith(Cemung_Url.checkorder) && uri.getQueryParameter("id") != null) {
					setResult(200, new Intent().putExtra("id", uri.getQueryParameter("id")));
					finish();
					return true;
				}
				return false;
			}
		});
	}

	@Override
	protected String getUrl() {
		return Cemung_Url.myorderwebip;
	}
}
