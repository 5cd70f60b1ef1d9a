/*
 * Draws five stars in a row. Each star is drawn first in the empty colour, then drawn again in the
 * filled colour, clipped to the share of the mark that falls on it.
 */
package myview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * 五星评分条：按分数（0-5）填充星星
 */
public class StarBar extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean integerMark;
	private float starMark;

	public StarBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** true: 分数向上取整为整颗星 */
	public void setIntegerMark(boolean integerMark) {
		this.integerMark = integerMark;
		invalidate();
	}

	public void setStarMark(float starMark) {
		this.starMark = Math.max(0, Math.min(5, starMark));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Each star gets an s-wide square cell: a 200 x 50 view gives s = 40 and r = 20, and star
		// n is centred at (40n + 20, 20).
		float s = Math.min(getWidth() / 5f, getHeight()), r = s / 2;
		float mark = integerMark ? (float) Math.ceil(starMark) : starMark;
		for (int n = 0; n < 5; n++) {
			Path star = new Path();
			for (int k = 0; k < 10; k++) {
				double a = Math.PI * k / 5 - Math.PI / 2;
				float rr = k % 2 == 0 ? r : r * 0.4f;
				float x = n * s + r + (float) (rr * Math.cos(a)), y = r + (float) (rr * Math.sin(a));
				if (k == 0)
					star.moveTo(x, y);
				else
					star.lineTo(x, y);
			}
			star.close();
			paint.setColor(0xffdddddd);
			canvas.drawPath(star, paint);
			// With a mark of 3.5, stars 0 to 2 fill fully, star 3 fills its left half (x 120 to
			// 140 above), and star 4 gets -0.5 and stays empty.
			float fill = Math.min(1, mark - n);
			if (fill > 0) {
				canvas.save();
				canvas.clipRect(n * s, 0, n * s + s * fill, s);
				paint.setColor(0xfffbc70a);
				canvas.drawPath(star, paint);
				canvas.restore();
			}
		}
	}
}
