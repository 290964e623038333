/*
 * Image view that can show loading progress over its picture. When the porterduff_mode attribute
 * is set and the drawable is a bitmap, onDraw paints that bitmap centered, darkens its lower part
 * in proportion to progress with a translucent red strip, and writes the percentage in the middle.
 * Otherwise it draws like a plain image view. The bitmap and its sizes are taken once at
 * construction, so setProgress only triggers a redraw.
 */
package xu.two.tv.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;

import java.text.DecimalFormat;

public class PorterDuffView extends AppCompatImageView {
    /**
     * ARGB with alpha 0x77, so the overlay is a half-transparent red.
     */
    public static final int FOREGROUND_COLOR = 0x77FF0000;
    public static final int FG_HEIGHT = 1;
    public static final int FONT_SIZE = 50;
    public static final int TEXT_COLOR = 0xFF7FFF00;
    private static final String TAG = "PorterDuffView";
    private Bitmap bitmapBg;
    private Bitmap bitmapFg;
    private Paint paint;
    private int progress;
    private int width;
    private int height;
    private float txtBaseY;
    private DecimalFormat decFormat;
    private boolean loading;
    private boolean porterduffMode;

    public PorterDuffView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Clears the no-draw flag so that onDraw is always called.
        setWillNotDraw(false);
        init(context, attrs);
    }

    /**
     * Builds a strip one pixel high and w pixels wide; onDraw stretches it over the progress area.
     */
    private static Bitmap createForegroundBitmap(int w) {
        Log.d(TAG, "createForegroundBitmap: ");
        Bitmap bm = Bitmap.createBitmap(w, FG_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(FOREGROUND_COLOR);
        c.drawRect(0, 0, w, FG_HEIGHT, p);

        return bm;
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArr = context.obtainStyledAttributes(attrs, R.styleable.com_anbo_ubmarket_PorterDuffView);
            porterduffMode = typedArr.getBoolean(R.styleable.com_anbo_ubmarket_PorterDuffView_porterduff_mode, false);
            typedArr.recycle();
        }

        Drawable drawable = getDrawable();
        // Falls back to plain drawing unless the attribute asked for the mode and the drawable set
        // at inflation is a BitmapDrawable.
        if (porterduffMode && drawable != null && drawable instanceof BitmapDrawable) {
            bitmapBg = ((BitmapDrawable) drawable).getBitmap();
            width = bitmapBg.getWidth();
            height = bitmapBg.getHeight();
            bitmapFg = createForegroundBitmap(width);
        } else {
            porterduffMode = false;
        }

        paint = new Paint();
        paint.setFilterBitmap(false);
        paint.setAntiAlias(true);
        paint.setTextSize(FONT_SIZE);

        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // Centers the text vertically because top is negative and bottom positive: with height
        // 200, top -46 and bottom 12, the baseline is (200 - 12 + 46) / 2 = 117.
        txtBaseY = (height - fontMetrics.bottom - fontMetrics.top) / 2;

        decFormat = new DecimalFormat(".0%");
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (porterduffMode) {
            // These offsets center the bitmap in the view; a 300-wide view with a 200-wide bitmap
            // gives offsetX 50.
            int offsetX = (getWidth() - width) / 2;
            int offsetY = (getHeight() - height) / 2;

            // The foreground strip, stretched over the lower progress share, darkens the image.
            canvas.drawBitmap(bitmapBg, offsetX, offsetY, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
            // The strip covers the bottom progress percent: height 200 and progress 30 put its top
            // at offsetY + 140, darkening the lowest 60 pixels.
            canvas.drawBitmap(bitmapFg, null, new Rect(offsetX, offsetY + height * (100 - progress) / 100,
                    offsetX + width, offsetY + height), paint);
            paint.setXfermode(null);
            int oriColor = paint.getColor();
            paint.setColor(TEXT_COLOR);
            paint.setTextSize(FONT_SIZE);
            float textWidth = paint.measureText(progress + "%");
            // A progress of -1 or 0 draws no text.
            if (progress == -1 || progress == 0) { // 不显示任何文字。
                return;
            }

            canvas.drawText(progress + "%", offsetX + (width - textWidth) / 2, offsetY + txtBaseY, paint);
            paint.setColor(oriColor);
        } else {
            super.onDraw(canvas);
        }
    }

    /**
     * Ignored outside the mode; postInvalidate lets this be called from a background thread. The
     * value is treated as a percentage from 0 to 100.
     */
    public void setProgress(int progress) {
        if (porterduffMode) {
            this.progress = progress;
            postInvalidate();
        }
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setPorterDuffMode(boolean bool) {
        this.porterduffMode = bool;
    }
}
