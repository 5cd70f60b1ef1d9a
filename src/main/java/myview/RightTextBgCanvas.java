/*
 * Draws the mirror image of the left bubble: a closed outline with its tail on the right, sized
 * from the canvas dimensions, filled with backgroundColor and then stroked with strokeColor. Its
 * static colours are shared by all instances of this class and are separate from the left
 * bubble's.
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
 * 居右
 */

public class RightTextBgCanvas extends Drawable {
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
        path.reset();
        // The tail tip sits on the right edge at y 23 and the body's right edge at viewWidth - 21;
        // close() runs from (viewWidth - 21, 43) back to the tip. The top-left corner curve starts
        // 15 px in, the others 10 px.
        path.moveTo(viewWidth-1, 23);
        path.lineTo(viewWidth-21, 23);
        path.lineTo(viewWidth-21,11);
        path.quadTo(viewWidth-21, 1, viewWidth-31, 1);
        path.lineTo(16, 1);
        path.quadTo(1, 1, 1, 11);
        path.lineTo(1, viewHeight-11);
        path.quadTo(1, viewHeight-1, 11, viewHeight-1);
        path.lineTo(viewWidth-31, viewHeight-1);
        path.quadTo(viewWidth-21, viewHeight-1, viewWidth-21, viewHeight-11);
        path.lineTo(viewWidth-21, 43);
        path.close();
        paint.reset();
        paint.setColor(backgroundColor);
        paint.setAntiAlias( true );
        paint.setStrokeWidth ( 1 ); //线宽
        paint.setStyle (Paint.Style. FILL);//填充
        canvas.drawPath(path, paint);
        paint.reset();
        paint.setColor(strokeColor);
        paint.setAntiAlias( true );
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
        return 0;
    }
}
