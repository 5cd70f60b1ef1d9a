package activity.shopmanage;

import activity.commonWeb.commonWeb;
import urltool.Cemung_Url;

/**
 * 店铺管理网页
 */
public class ShopManageWeb extends commonWeb {
	@Override
	protected String getUrl() {
		return Cemung_Url.shopmanagewebip;
	}
}
