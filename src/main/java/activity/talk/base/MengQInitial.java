package activity.talk.base;

import java.io.File;

import urltool.MengQConfig;

/**
 * Creates the chat's data and cache directories, the GIF frame directory included.
 */
public class MengQInitial {
	public static void initialCacheDir() {
		String[] dirs = {MengQConfig.MengQDataDir, MengQConfig.CacheDir, MengQConfig.CacheImageDir,
				MengQConfig.CacheVideoDir, MengQConfig.CacheIconDir, MengQConfig.CacheGifDir};
		for (String dir : dirs) {
			File f = new File(dir);
			if (!f.exists()) {
				f.mkdirs();
			}
		}
	}
}
