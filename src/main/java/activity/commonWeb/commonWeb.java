package activity.commonWeb;

import activity.base.BaseActivity;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import usershare.UserSharePerference;

/**
 * 通用网页：显示 extra "URL" 的页面，带上登录会话 CEMUNGSESSION
 */
public class commonWeb extends BaseActivity {
	protected WebView web;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		web = new WebView(this);
		setContentView(web);
		String url = getUrl();
		CookieManager.getInstance().setCookie(url,
				"CEMUNGSESSION=" + new UserSharePerference(this).getStringInfo("CEMUNGSESSION"));
		web.setWebViewClient(new WebViewClient());
		web.loadUrl(url);
	}

	protected String getUrl() {
		return getIntent().getStringExtra("URL");
	}
}
