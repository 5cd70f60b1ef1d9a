package myview;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.cemung.anmaster.R;

import java.io.InputStream;

/**
 * Shows either an animated Movie or a still bitmap, scaled by the factor bili and drawn at the
 * origin. A movie comes from the gifSrc attribute in the two-argument constructor, from
 * setGifResource or from setGifMovie; setImageResource takes the still-bitmap path and clears any
 * movie. setImageResource and setGifMovie cap the scaled width at a third of the screen and give
 * the superclass a blank bitmap of that size, so the ImageView measures to it. onDraw picks the
 * frame from elapsed uptime and keeps invalidating while a movie is set.
 */
public class GIFView extends ImageView {

    /**
     * When non-null, this takes priority over setIRbitmap in onDraw.
     */
    private Movie mMovie;
    /**
     * Uptime of the first onDraw. It is set only while zero, so a movie supplied later is timed
     * from that same start.
     */
    private long mMovieStart;
    private int windowwidth;
    private int windowheight;
    private float bili;
    private Paint paint = new Paint();
    /**
     * Adds bitmap filtering to every draw on the canvas it is set on, smoothing the scaled output.
     */
    PaintFlagsDrawFilter mSetfil = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
    Bitmap setIRbitmap;

    public GIFView(Context context) {
        super(context);
    }

    public GIFView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        mMovie = null;
        mMovieStart = 0;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GIFView);
        // The gifSrc attribute is read as a raw resource id; 0 leaves the view without a movie.
        int srcID = a.getResourceId(R.styleable.GIFView_gifSrc, 0);
        if (srcID > 0) {
            InputStream is = context.getResources().openRawResource(srcID);
            mMovie = Movie.decodeStream(is);
        }
        a.recycle();
    }

    public GIFView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setLayerType(int layerType, Paint paint) {
        // Any requested layer type and paint are replaced by a software layer with no paint.
        super.setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    public void setImageResource(int resId) {
        System.out.println("我我我");
        mMovie = null;
        BitmapFactory.Options option;
        option = new BitmapFactory.Options();
        setIRbitmap = BitmapFactory.decodeResource(getResources(), resId, option);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float scale = getResources().getDisplayMetrics().density;
        float standardscale = 2;
        float scalebili = scale / standardscale;
        windowwidth = dm.widthPixels;
        windowheight = dm.heightPixels;
        Bitmap bitmap;
        int bitmapwidth;
        int bitmapheight;
        // 宽度不超过屏幕的三分之一
        if (setIRbitmap.getWidth() * scalebili > windowwidth / 3) {
            // Example: density 3 gives scalebili 1.5 and a 1080 px screen a cap of 360. A 300 px
            // image (450 after scaling) gets bili 360 / 300 = 1.2 and a 360 px view, while a 200
            // px image gets bili 1.5 and 300 px.
            bili = (float) ((double) (windowwidth / 3) / (double) (setIRbitmap.getWidth()));
            bitmapwidth = windowwidth / 3;
            bitmapheight = (int) (setIRbitmap.getHeight() * bili);
        } else {
            bili = scalebili;
            bitmapwidth = (int) (setIRbitmap.getWidth() * scalebili);
            bitmapheight = (int) (setIRbitmap.getHeight() * scalebili);
        }
        // The blank bitmap only gives the ImageView a size; what appears comes from onDraw, which
        // never calls super.onDraw.
        bitmap = Bitmap.createBitmap(bitmapwidth, bitmapheight, Bitmap.Config.ARGB_4444);
        super.setImageBitmap(bitmap);
        bitmap.recycle();
        System.gc();
    }

    public void setGifResource(int resId) {
        // Calling the superclass bypasses the override above, which clears mMovie and decodes a
        // bitmap. The resource's own image, scaled by the screen density, sizes the view, so the
        // movie is drawn at that scale.
        super.setImageResource(resId);
        bili = getResources().getDisplayMetrics().density;
        mMovie = null;
        mMovie = Movie.decodeStream(getResources().openRawResource(resId));
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setGifMovie(Movie movie) {
        Resources mResources = getResources();
        DisplayMetrics dm = mResources.getDisplayMetrics();
        float scale = mResources.getDisplayMetrics().density;
        float standardscale = 2;
        float scalebili = scale / standardscale;
        windowwidth = dm.widthPixels;
        windowheight = dm.heightPixels;
        Bitmap bitmap;
        int bitmapwidth;
        int bitmapheight;
        // Same width cap and scaling as setImageResource, taken from the movie's own dimensions.
        if (movie.width() * scalebili > windowwidth / 3) {
            bili = (float) ((double) (windowwidth / 3) / (double) (movie.width()));
            bitmapwidth = windowwidth / 3;
            bitmapheight = (int) (movie.height() * bili);
        } else {
            bili = scalebili;
            bitmapwidth = (int) (movie.width() * scalebili);
            bitmapheight = (int) (movie.height() * scalebili);
        }
        bitmap = Bitmap.createBitmap(bitmapwidth, bitmapheight, Bitmap.Config.ARGB_4444);
        super.setImageBitmap(bitmap);
        bitmap.recycle();
        System.gc();

        mMovie = null;
        mMovie = movie;
        requestLayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        if (mMovieStart == 0) {
            mMovieStart = now;
        }
        if (mMovie != null) {
            int dur = mMovie.duration();
            // A zero-duration movie gets a one-second cycle, which also keeps the modulo from
            // dividing by zero.
            if (dur == 0) {
                dur = 1000;
            }
            // Position within the current loop, so playback repeats indefinitely.
            int relTime = (int) ((now - mMovieStart) % dur);
            canvas.setDrawFilter(mSetfil);
            canvas.scale(bili, bili);
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);
            mMovie.setTime(relTime);
            mMovie.draw(canvas, 0, 0, paint);
            // Asks for the next frame at once, so redrawing continues while a movie is set.
            invalidate();
        } else if (setIRbitmap != null) {
            canvas.setDrawFilter(mSetfil);
            canvas.scale(bili, bili);
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);
            canvas.drawBitmap(setIRbitmap, 0, 0, paint);
        }
    }
}
