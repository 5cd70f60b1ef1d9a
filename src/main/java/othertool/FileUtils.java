package othertool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

public class FileUtils {

	/** size of a file or of everything under a directory; unit 1 = B, 2 = KB, 3 = MB, 4 = GB */
	public static double getFileOrFilesSize(String path, int unit) {
		double size = sizeOf(new File(path));
		for (int i = 1; i < unit; i++)
			size /= 1024;
		return size;
	}

	private static long sizeOf(File f) {
		if (!f.isDirectory())
			return f.length();
		long size = 0;
		File[] files = f.listFiles();
		if (files != null)
			for (File c : files)
				size += sizeOf(c);
		return size;
	}

	public static boolean FileIsExists(String path) {
		return new File(path).exists();
	}

	public static Bitmap readImageByPath(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/** PNG for a .png path, JPEG otherwise; creates the directories; errors are only printed */
	public static void saveBitmap(Bitmap bitmap, String path) {
		try {
			File file = new File(path);
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			try {
				bitmap.compress(path.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
