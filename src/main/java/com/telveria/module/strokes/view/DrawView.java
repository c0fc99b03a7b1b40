/*
 * Renders pen points onto an offscreen bitmap the size of the display, and shows that bitmap when
 * the view draws. initDraw must run first, because it creates the paint, bitmap and canvas that
 * drawBmpPoint, clearData and onDraw use. Each drawBmpPoint call divides a point by the page size
 * and scales it to the on-screen page size. It then shifts the point down by a top offset and
 * draws a segment from the previous point. A new paper type or page id first clears the bitmap and
 * recomputes the sizes.
 */
package com.telveria.module.strokes.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.bbb.bpen.model.PointData;
import com.telveria.module.strokes.common.Util;

public class DrawView extends View {
    Paint mDrawpaint;
    float StrokeWidth = 3;
    float PENWIDTH_MIN = 0.1f;
    /**
     * Both start at -1, so the first point normally fails the match and triggers page setup.
     */
    int pagetype = -1;
    long pageid = -1;
    float page_width;
    float page_height;
    public float page_width_forscreen;
    public float page_height_forscreen;

    /**
     * Previous point of the current stroke; the next segment is drawn from it.
     */
    PointData lastpoint;
    Context context;

    public DrawView(Context context) {
        super(context);
        this.context = context;
    }

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public DrawView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public void initDraw() {
        mDrawpaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        mDrawpaint.setStyle(Paint.Style.STROKE);
        mDrawpaint.setStrokeWidth(1f);
        mDrawpaint.setColor(Color.BLACK);
        mDrawpaint.setAntiAlias(true);
        mDrawpaint.setStrokeJoin(Paint.Join.ROUND);
        mDrawpaint.setStrokeCap(Paint.Cap.ROUND);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Strokes that fall outside the display's pixel size are clipped by this bitmap.
        bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        canvas = new Canvas();
        // The filter adds anti-aliasing and bitmap filtering to every paint used on this canvas.
        PaintFlagsDrawFilter pfd = new
                PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.setDrawFilter(pfd);
        canvas.setBitmap(bitmap);

    }


    private int getStatusBarHeight() {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height",
                "dimen", "android");
        // If the dimen is not found, getIdentifier returns 0 and this lookup throws
        // Resources.NotFoundException.
        return resources.getDimensionPixelSize(resourceId);
    }

    public void drawBmpPoint(PointData pdata, int color, float extraWidth, int bmpWidth, int bmpHeight) {
        // A different paper type or page id means a new page, so sizes are recomputed and the
        // whole bitmap is cleared to transparent before drawing.
        if (pagetype != pdata.getPaper_type() || pageid != pdata.getPage_id()) {
            pagetype = pdata.getPaper_type();
            pageid = pdata.getPage_id();
            float[] pageSize = Util.getPageSize(bmpWidth, bmpHeight);
            page_width = pageSize[0];
            page_height = pageSize[1];

            float[] screenSize = Util.getPageSizeOnScreen(context, pageSize[0], pageSize[1]);
            page_width_forscreen = screenSize[0];
            page_height_forscreen = screenSize[1];
            Paint mClearPaint = new Paint();
            mClearPaint.setColor(0);
            mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            mClearPaint.setStyle(Paint.Style.FILL);
            Rect r = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
            canvas.drawRect(r, mClearPaint);
        }


        // Turns the point into a fraction of the page: a get_x of 50 over a page_width of 200
        // gives 0.25, and times a page_width_forscreen of 800 this lands at x 200.
        float x = pdata.get_x() / page_width;
        float y = pdata.get_y() / page_height;
        mDrawpaint.setColor(color);

        // On the first point or a stroke start, the segment runs from the point to itself, so the
        // round cap draws a single dot.
        if (lastpoint == null || pdata.isStroke_start()) {

            lastpoint = pdata;
        }
        float lastx = lastpoint.get_x() / page_width;
        float lasty = lastpoint.get_y() / page_height;
        float sl = pdata.getlinewidth();
        // With sl 1 and extraWidth 2, the width is 0.1 + 3 + 2 = 5.1.
        float lineWidth = (PENWIDTH_MIN + StrokeWidth * sl + extraWidth);
        mDrawpaint.setStrokeWidth(lineWidth);
        lastpoint = pdata;


        float statusBar = getStatusBarHeight();   //状态栏高度


        // scale the top offset by the actual status bar height
        float ratio = (float) (statusBar/statusBarHeight);
        // With topHeight 25, a system bar of 72 and statusBarHeight 48, the ratio is 1.5 and 37.5
        // truncates to 37.
        float topShow = (int) (topHeight * ratio);


        drawline(x * page_width_forscreen, (y * page_height_forscreen) + topShow, lastx * page_width_forscreen, (lasty * page_height_forscreen) + topShow, mDrawpaint);

    }
    /**
     * Both must be set before drawBmpPoint; statusBarHeight is the divisor for ratio.
     */
    public double topHeight = 0;
    public double statusBarHeight = 0;

    /**
     * Draws into the offscreen bitmap, not the view; callers pass the new point first and the
     * previous point second.
     */
    public void drawline(float x, float y, float lastx, float lasty, Paint mDrawpaint) {
        canvas.drawLine(x, y, lastx, lasty, mDrawpaint);
    }


    /**
     * Only the point history and the pixels are reset; page type, id and sizes stay, so the next
     * point on the same page skips setup.
     */
    public void clearData() {
        lastpoint = null;
        canvas.drawColor(Color.TRANSPARENT,
                PorterDuff.Mode.CLEAR);
    }

    private Bitmap bitmap;
    private Canvas canvas;

    @Override
    protected void onDraw(Canvas canvas2) {
        super.onDraw(canvas2);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        canvas2.setMatrix(null);
        setLayerType(View.LAYER_TYPE_NONE, null);
        // Draws the whole offscreen bitmap at the origin, using the stroke paint as it was last
        // set.
        canvas2.drawBitmap(bitmap, 0, 0, mDrawpaint);
    }


}
