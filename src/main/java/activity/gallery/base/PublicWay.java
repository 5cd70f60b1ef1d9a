/*
 * Holds static state shared across the app: two limits, both set to eight, and one shared list of
 * activities.
 */
package activity.gallery.base;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class PublicWay {
	public static int num = 8;  //应该选几幅图片
	public static int uploadData_num = 8;
	public PublicWay() {}
	public  static  List<Activity> activityList=new ArrayList<Activity>();
}
