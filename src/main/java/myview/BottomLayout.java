/*
 * Draws a bottom bar as one cached bitmap: two bands across the lower part of the view, with a
 * ringed circle between them carrying a two-line label. onMeasure rebuilds the bitmap through
 * myBitmap, which also stores the band rectangles, the circle radius and the circle centre height.
 * onDraw only copies that bitmap, and onTouchEvent reuses the stored geometry to choose which of
 * three listeners to call, so touches depend on a measure pass having run with a non-zero size.
 */
package myview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 底部我的订单、店铺管理和未安装的自定义布局
 */
public class BottomLayout extends View {
    /**
     * Whole bar rendered once per measure pass; null until a pass with a non-zero size.
     */
    private Bitmap canvasBitmap;
    private int width;
    private int height;
    /**
     * Y of the circle centre, equal to height - r, so the circle's lowest point sits on the bottom
     * edge.
     */
    private float circleH;
    private float r;
    private OnShopTouchListener onShopTouchListener;
    private OnMyOrdersTouchListener onMyOrdersTouchListen;
    private OnUninstalledTouchListener onUninstalledTouchListen;
    private Rect rectleft, rectright, rectbig, rectmiddle, rectsmall;

    public BottomLayout(Context context) {
        super(context);
    }

    public BottomLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BottomLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = this.getMeasuredWidth();
        height = this.getMeasuredHeight();
        // Every measure pass with a non-zero size allocates a fresh full-size bitmap and recomputes
        // rectleft, rectright, r and circleH; a zero size leaves nothing to draw.
        canvasBitmap = width > 0 && height > 0 ? myBitmap() : null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setStyle(Paint.Style.FILL);
        // The bitmap already matches the measured size, so it is copied unscaled at the origin.
        if (canvasBitmap != null) {
            canvas.drawBitmap(canvasBitmap, 0, 0, paint);
        }
    }

    /**
     * Paints the layers in order on a fresh bitmap, later ones covering earlier ones: bands, outer
     * disc, inner disc, ring, circle label, band labels. It also writes rectleft, rectright, r and
     * circleH, which onTouchEvent needs; each paint.reset() keeps one layer's style from leaking
     * into the next.
     */
    private Bitmap myBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.reset();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setColor(Color.parseColor("#bbabaaaa"));
        paint.setStyle(Paint.Style.FILL);
        // Bands start a tenth of the height below the middle: with height 200, topy = 100 + 20 =
        // 120, so they cover y 120 to 200.
        int topy = height / 2 + height / 10;
        int bottomy = height;
        rectleft = new Rect(0, topy, width / 2, bottomy);
        canvas.drawRect(rectleft, paint);

        paint.reset();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setColor(Color.parseColor("#bbabaaaa"));
        paint.setStyle(Paint.Style.FILL);
        rectright = new Rect(width / 2, topy, width, bottomy);
        canvas.drawRect(rectright, paint);
        r = (float) (height / 2.5);
        // With height 200, r = 80 and circleH = 200 - 160 + 80 = 120, so the circle spans y 40 to
        // 200.
        circleH = height - 2 * r + r;
        paint.reset();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setColor(Color.parseColor("#eeeeef"));
        paint.setStyle(Paint.Style.FILL);
        // Outer disc of radius r, then a filled disc of r - 30 and a 5 px ring at r - 20, leaving
        // a gap between them; with r 80 these are 80, 50 and 60.
        canvas.drawCircle(width / 2, circleH, r, paint);
        paint.reset();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setColor(Color.parseColor("#fbc70a"));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(width / 2, circleH, r - 30, paint);
        paint.reset();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setStrokeWidth(5);
        paint.setColor(Color.parseColor("#fbc70a"));
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(width / 2, circleH, r - 20, paint);
        paint.reset();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        // Text size is a seventh of the height, 28 for height 200; the circle label's baselines
        // are circleH - 9 and circleH + 28, i.e. 111 and 148.
        int textsise = height / 7;
        paint.setTextSize(textsise);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText("店铺", width / 2, circleH - (textsise / 3), paint);
        canvas.drawText("管理", width / 2, circleH + textsise, paint);

        paint.reset();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        textsise = height / 7;
        paint.setTextSize(textsise);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        // Each label is centred in the part of its half left uncovered by the circle: width 1080
        // and r 80 give x = (540 - 80) / 2 = 230 on the left and 620 + 230 = 850 on the right. The
        // baseline is the band's middle plus a third of the text size, 160 + 9 = 169.
        canvas.drawText("我的订单", ((width / 2) - r) / 2, (((bottomy - topy) / 2) + topy + (textsise / 3)), paint);
        canvas.drawText("未安装", ((width / 2) + r) + ((width / 2) - r) / 2, (((bottomy - topy) / 2) + topy + (textsise / 3)), paint);
        return bitmap;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Listeners fire on the press, not the release, and at most one per press. The circle is
        // tested first, so its parts over either band count as the shop area; a press above the
        // bands and outside the circle calls nothing.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            int v_centerx = width / 2;
            int v_centery = (int) circleH;
            int x_distance = Math.abs(v_centerx - x);
            int y_distance = Math.abs(v_centery - y);
            // The distance is truncated to an int before comparing with r, so points just under r
            // + 1 away still count as inside.
            int z_distance = (int) Math.sqrt(Math.pow(x_distance, 2) + Math.pow(y_distance, 2));
            if (z_distance <= r) {
                if (this.onShopTouchListener != null) {
                    this.onShopTouchListener.onTouch();
                }
            } else if (rectleft.contains(x, y)) {
                if (this.onMyOrdersTouchListen != null) {
                    this.onMyOrdersTouchListen.onTouch();
                }
            } else if (rectright.contains(x, y)) {
                if (this.onUninstalledTouchListen != null) {
                    this.onUninstalledTouchListen.onTouch();
                }
            }
        }
        // The press still goes to View's own handling, so the return value follows the view's
        // clickable state, not whether a listener ran.
        return super.onTouchEvent(event);
    }

    public void setOnShopOnClickListen(OnShopTouchListener onShopTouchListener) {
        this.onShopTouchListener = onShopTouchListener;
    }

    public void setOnMyOrdersOnClickListen(OnMyOrdersTouchListener onMyOrdersTouchListen) {
        this.onMyOrdersTouchListen = onMyOrdersTouchListen;
    }
    public void setOnUninstalledOnClickListen(OnUninstalledTouchListener onUninstalledTouchListen) {
        this.onUninstalledTouchListen = onUninstalledTouchListen;
    }
    public interface OnShopTouchListener {
        void onTouch();
    }
    public interface OnMyOrdersTouchListener {
        void onTouch();
    }
    public interface OnUninstalledTouchListener {
        void onTouch();
    }
}
