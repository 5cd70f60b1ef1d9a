package activity.talk.base;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import urltool.MengQConfig;

/**
 * Reads the locally kept login profiles into the given list. With a null path the file is
 * MengQDataDir/userId/DataLocalUserInfo: a root holding one User element per profile, its fields
 * as attributes named like the stored login reply (uid, Name, image, sex, ...).
 */
public class LoadUserInfoObj {
	private ArrayList<LocalUsersLoginInfo> UserInfoList;
	private String DataFileName;

	public LoadUserInfoObj(ArrayList<LocalUsersLoginInfo> UserInfoList, String DataFileFullPath, String userId) {
		this.UserInfoList = UserInfoList;
		DataFileName = DataFileFullPath != null ? DataFileFullPath
				: MengQConfig.MengQDataDir + "/" + userId + "/" + MengQConfig.DataLocalUserInfo;
	}

	/**
	 * Appends every User element to the list. Returns false when the file is missing or unreadable.
	 */
	public boolean readPullElementsByRoot() {
		if (!new File(DataFileName).exists()) {
			return false;
		}
		try {
			XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
			FileInputStream in = new FileInputStream(DataFileName);
			p.setInput(in, "utf-8");
			for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
				if (e == XmlPullParser.START_TAG && "User".equals(p.getName())) {
					UserInfoList.add(new LocalUsersLoginInfo(attr(p, "uid"), attr(p, "Name"), attr(p, "image"), intAttr(p, "sex"),
							attr(p, "LoginName"), intAttr(p, "utype"), attr(p, "real_name"), attr(p, "born"), attr(p, "PhoneNo"),
							attr(p, "publicKey"), attr(p, "RsaKeyVersion"), attr(p, "rsaid"), attr(p, "introduction"),
							intAttr(p, "status"), attr(p, "RegDt")));
				}
			}
			in.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private static String attr(XmlPullParser p, String name) {
		String v = p.getAttributeValue(null, name);
		return v == null ? "" : v;
	}

	private static int intAttr(XmlPullParser p, String name) {
		try {
			return Integer.parseInt(attr(p, name).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
