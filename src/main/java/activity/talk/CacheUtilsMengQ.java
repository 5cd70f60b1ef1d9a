/*
 * Builds and creates the app's storage folders on external storage. getCacheDir and getDataDir
 * each build a path under the external storage root, create it with any parents if missing, and
 * return it ending in a separator. Initial creates the five folders whose paths MengQConfig
 * supplies.
 */
package activity.talk;

import android.os.Environment;

import java.io.File;

import urltool.MengQConfig;

public class CacheUtilsMengQ {
	
    /**
     * 获取缓存目录
     */
	public static final String getCacheDir() {
		// The trailing separator lets a file name be appended directly: a root of "/storage/x"
		// gives "/storage/x/MengqCache/".
		String path = Environment.getExternalStorageDirectory().getPath() + "/MengqCache" + File.separator;
		File file = new File(path);
		if (!file.exists()){
			file.mkdirs();
		}
		return path;
	}
	
	/**
	 * 获取保存文件的目录
	 */
	public static final String getDataDir() {
		String path = Environment.getExternalStorageDirectory().getPath() + "/MengQDataV8" + File.separator;
		File file = new File(path);
		if (!file.exists()){
			file.mkdirs();
		}
		return path;
	}
	
	/**
	 * Existing folders are skipped, so repeated calls only create those still missing.
	 */
	public static final void Initial(){
		File  MengQDataDir = new  File(MengQConfig.MengQDataDir);
		if (!MengQDataDir.exists()){
			MengQDataDir.mkdirs();
		}
		File CacheDir = new File(MengQConfig.CacheDir);
		if (!CacheDir.exists()){
			CacheDir.mkdirs();
		}
		File ImageCacheDir = new File(MengQConfig.CacheImageDir);
		if (!ImageCacheDir.exists()){
			ImageCacheDir.mkdirs();
		}
		File IconCacheDir = new File(MengQConfig.CacheIconDir);
		if (!IconCacheDir.exists()){
			IconCacheDir.mkdirs();
		}
		File IconVideoDir = new File(MengQConfig.CacheVideoDir);
		if (!IconVideoDir.exists()){
			IconVideoDir.mkdirs();
		}
	}
	
}
