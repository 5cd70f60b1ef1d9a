package othertool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** Shrinks images to fit in maxW x maxH, keeping the aspect ratio; smaller ones are kept as they are. */
public class BitMapHelper {

	public static Bitmap compressBitmap(String path, int maxW, int maxH) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		while (opts.outWidth / (sample * 2) >= maxW && opts.outHeight / (sample * 2) >= maxH)
			sample *= 2;
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return compressBitmap(BitmapFactory.decodeFile(path, opts), maxW, maxH);
	}

	public static Bitmap compressBitmap(Bitmap src, int maxW, int maxH) {
		float scale = Math.min((float) maxW / src.getWidth(), (float) maxH / src.getHeight());
		if (scale >= 1)
			return src;
		return Bitmap.createScaledBitmap(src, Math.max(1, Math.round(src.getWidth() * scale)),
				Math.max(1, Math.round(src.getHeight() * scale)), true);
	}
}
