/*
 * Draws a speech-bubble background with its tail on the left, sized to the whole canvas rather
 * than the drawable's bounds. One closed outline is filled with backgroundColor and then stroked
 * with strokeColor. Both colours are static, so a change reaches every instance at its next draw.
 */
package myview;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;

/**
 * 气泡聊天框背景
 * 居左
 */

public class LeftTextBgCanvas extends Drawable {
    private Paint paint = new Paint();
    private Path path = new Path();
    public static int strokeColor = Color.BLACK;
    public static int backgroundColor = Color.WHITE;
    private int viewWidth;
    private int viewHeight;

    @Override
    public void draw(Canvas canvas) {
        viewWidth = canvas.getWidth();
        viewHeight = canvas.getHeight();
        paint.reset();
        path.reset();
        // Starts at the tail tip; the body's left edge is x 21 and its corners are rounded over 10
        // px. close() joins (21, 43) back to the tip, so the tail is the triangle between y 23 and
        // 43.
        path.moveTo(1, 23);
        path.lineTo(21, 23);
        path.lineTo(21, 11);
        path.quadTo(21, 1, 31, 1);
        path.lineTo(viewWidth - 11, 1);
        path.quadTo(viewWidth - 1, 1, viewWidth - 1, 11);
        path.lineTo(viewWidth - 1, viewHeight - 11);
        path.quadTo(viewWidth - 1, viewHeight - 1, viewWidth - 11, viewHeight - 1);
        path.lineTo(31, viewHeight - 1);
        path.quadTo(21, viewHeight - 1, 21, viewHeight - 11);
        path.lineTo(21, 43);
        path.close();
        paint.reset();
        paint.setColor(backgroundColor);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1);
        canvas.drawPath(path, paint);
        paint.reset();
        paint.setColor(strokeColor);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0.5F);
        canvas.drawPath(path, paint);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        // 0 is PixelFormat.UNKNOWN.
        return 0;
    }
}
