package datetime;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTime {

	public static String getDataTime() {
		return getDataTime(System.currentTimeMillis());
	}

	public static String getDataTime(long millis) {
		return new SimpleDateFormat(DateUtil.FORMAT).format(new Date(millis));
	}

	/**
	 * "M月d日 HH:mm", with the year in front when withYear is true. Text that does not parse is
	 * returned as it is.
	 */
	public static String FormateDate2ChinaStyle(String datetime, boolean withYear) {
		Date d = datetime == null ? null : DateUtil.str2Date(datetime);
		if (d == null)
			return datetime;
		return new SimpleDateFormat(withYear ? "yyyy年M月d日 HH:mm" : "M月d日 HH:mm").format(d);
	}
}
