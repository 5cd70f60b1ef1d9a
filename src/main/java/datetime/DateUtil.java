package datetime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
	static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static String getCurrentDataTime() {
		return date2Str(new Date());
	}

	/** 今天零点 */
	public static String getDataTimeDayBegin() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " 00:00:00";
	}

	/** null when the text is not in the format of getCurrentDataTime */
	public static Date str2Date(String str) {
		try {
			return new SimpleDateFormat(FORMAT).parse(str);
		} catch (ParseException e) {
			return null;
		}
	}

	/** null for a null date */
	public static String date2Str(Date date) {
		return date == null ? null : new SimpleDateFormat(FORMAT).format(date);
	}

	public static String date2JustTimeStr(Date date) {
		return new SimpleDateFormat("HH:mm").format(date);
	}
}
