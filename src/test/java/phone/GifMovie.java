/*
 * Stands in for the platform's GIF movie decoder. decodeByteArray checks the header, has the app's
 * GifDecomposeOrGifSynthesis.decode split the bytes into frames, and stores each frame's bitmap
 * with its running end time on the shadow of a new Movie. setTime and draw then pick the frame for
 * the current moment from those end times.
 */
package phone;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;
import activity.GifLoader.GifDecomposeOrGifSynthesis;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The phone's GIF decoder, which Robolectric leaves out: a Movie plays the frames that the app's own GIF decoder reads. */
@Implements(Movie.class)
public class GifMovie {
	private Bitmap[] frames;
	private int[] ends; // the time at which each frame ends
	private int time;

	@Implementation
	protected static Movie decodeStream(InputStream is) throws IOException {
		return is == null ? null : decodeByteArray(is.readAllBytes(), 0, -1);
	}

	@Implementation
	protected static Movie decodeByteArray(byte[] data, int offset, int length) {
		// A negative length, as decodeStream passes, takes the whole array and ignores offset.
		byte[] b = length < 0 ? data : Arrays.copyOfRange(data, offset, offset + length);
		// Anything shorter than four bytes or lacking the GIF8 signature yields null.
		if (b.length < 4 || !new String(b, 0, 4, StandardCharsets.ISO_8859_1).equals("GIF8")) return null;
		List<?> decoded;
		try {
			decoded = ReflectionHelpers.callStaticMethod(GifDecomposeOrGifSynthesis.class, "decode", ClassParameter.from(byte[].class, b));
		} catch (RuntimeException e) {
			return null; // a broken GIF
		}
		Movie movie = ReflectionHelpers.callConstructor(Movie.class, ClassParameter.from(long.class, 1L));
		GifMovie m = Shadow.extract(movie);
		m.frames = new Bitmap[decoded.size()];
		m.ends = new int[decoded.size()];
		for (int i = 0, t = 0; i < m.frames.length; i++) {
			Object f = decoded.get(i);
			int w = ReflectionHelpers.getField(f, "w"), h = ReflectionHelpers.getField(f, "h");
			m.frames[i] = Bitmap.createBitmap(ReflectionHelpers.<int[]>getField(f, "px"), w, h, Bitmap.Config.ARGB_8888);
			// ends holds running totals of the delays: delays 100, 50 and 200 give ends of 100,
			// 150 and 350.
			m.ends[i] = t += ReflectionHelpers.<Integer>getField(f, "delay");
		}
		return movie;
	}

	@Implementation
	protected int width() {
		return frames[0].getWidth();
	}

	@Implementation
	protected int height() {
		return frames[0].getHeight();
	}

	@Implementation
	protected int duration() {
		// The last running total is the whole play time, e.g. 350.
		return ends[ends.length - 1];
	}

	@Implementation
	protected boolean setTime(int ms) {
		// Compares frames before storing the new time, so it is true only when the frame shown
		// changes.
		boolean changed = frame(ms) != frame(time);
		time = ms;
		return changed;
	}

	@Implementation
	protected void draw(Canvas canvas, float x, float y, Paint paint) {
		canvas.drawBitmap(frames[frame(time)], x, y, paint);
	}

	/**
	 * Scans the end times: with ends 100, 150 and 350, ms 120 gives frame 1, and any ms from 150
	 * on stays on the last frame.
	 */
	private int frame(int ms) {
		int i = 0;
		while (i < ends.length - 1 && ms >= ends[i]) i++;
		return i;
	}
}
