/*
 * Builds directory paths under the external storage root and creates them when they are absent.
 * getCacheDir and getDataDir each compose a path, call mkdirs if it is missing, and return the
 * path with a trailing separator. Initial creates the data, cache, image, icon and video
 * directories named in MengQConfig.
 */
package urltool;

import android.os.Environment;

import java.io.File;

public class CacheUtilsMengQ {

	/** 获取当前缓存地址 **/
	public static final String getCacheDir() {

		StringBuilder cacheDir = new StringBuilder();
		// The trailing File.separator lets callers append a file name directly, for example a root
		// of /storage/x gives /storage/x/CJDATA/Cache/.
		cacheDir.append(Environment.getExternalStorageDirectory().getPath())
				.append("/CJDATA").append("/Cache").append(File.separator);

		File file = new File(cacheDir.toString());
		// The result of mkdirs is not checked, so the path is returned either way.
		if (!file.exists()) {
			file.mkdirs();
		}

		return cacheDir.toString();
	}

	/** 获取当前下载地址 **/
	public static final String getDataDir() {

		StringBuilder cacheDir = new StringBuilder();
		cacheDir.append(Environment.getExternalStorageDirectory().getPath())
				.append("/CJDATA").append(File.separator);

		File file = new File(cacheDir.toString());
		if (!file.exists()) {
			file.mkdirs();
		}

		return cacheDir.toString();
	}
	
	 public final static void Initial(){
		 
		 File MengQDataDir = new File(MengQConfig.MengQDataDir);
	 		if(!MengQDataDir.exists()){
	 			MengQDataDir.mkdirs();
	 		}
	 		File CacheDir = new File(MengQConfig.CacheDir);
	 		if(!CacheDir.exists()){
	 			CacheDir.mkdirs();
	 		}
	 		   // 缓存文件夹
	 		File ImageCacheDir = new File(MengQConfig.CacheImageDir);
	 		if(!ImageCacheDir.exists()){
	 			ImageCacheDir.mkdirs();
	 		}
	 		File IconCacheDir = new File(MengQConfig.CacheIconDir);
	 		if(!IconCacheDir.exists()){
	 			IconCacheDir.mkdirs();
	 		}
	 		File IconVideoDir = new File(MengQConfig.CacheVideoDir);
	 		if(!IconVideoDir.exists()){
	 			IconVideoDir.mkdirs();
	 		}
	 		
	 }

}
