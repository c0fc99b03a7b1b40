/*
 * Draws pen points as line segments onto an offscreen bitmap, which onDraw copies to the view.
 * initDraw must run before clearData, drawPoint or the first draw, since it creates the paint,
 * bitmap and canvas. drawPoint scales each point and joins it to lastPoint. clearData and page
 * initialization reset lastPoint, so the first point of a new page never connects to the old page.
 */
package com.telveria.smartpen.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.View;

import com.telveria.smartpen.db.PointDataEntity;

/**
 * 笔迹绘制层：笔迹坐标按页面尺寸归一化后缩放到位图宽度
 */
public class DrawView extends View {
    private Paint mDrawPaint;
    private Canvas canvas;
    public Bitmap bitmap;
    private Point lastPoint;

    public DrawView(Context context) {
        super(context);
    }

    public void initDraw() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        initDraw(dm.widthPixels, dm.heightPixels);
    }

    public void initDraw(int width, int height) {
        mDrawPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        mDrawPaint.setStyle(Paint.Style.STROKE);
        mDrawPaint.setStrokeJoin(Paint.Join.ROUND);
        mDrawPaint.setStrokeCap(Paint.Cap.ROUND);
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        lastPoint = null;
    }

    public void clearData() {
        lastPoint = null;
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        postInvalidate();
    }

    /**
     * 绘制一个笔迹点
     *
     * @param isInit 初始化页面：白色页面上铺背景图；透明背景时清空为透明页面
     * @return 该点在位图上的位置，未绘制时为 null
     */
    public Point drawPoint(String userName, PointDataEntity point, int color, float width, Bitmap pageBg, boolean isInit, int pageBgWidth, int pageBgHeight, boolean transparentBackground) {
        // 页面宽度铺满位图，高度按页面比例；没有背景尺寸时笔迹坐标即位图坐标
        float pageWidth = pageBgWidth > 0 ? pageBgWidth : bitmap.getWidth();
        float pageHeight = pageBgHeight > 0 ? pageBgHeight : bitmap.getHeight();
        // The scale comes from width alone. A page 1000 wide on a bitmap 500 pixels wide gives
        // 0.5, so point (200, 300) lands at (100, 150). With no page width the scale is 1.
        float scale = bitmap.getWidth() / pageWidth;
        if (isInit) {
            lastPoint = null;
            if (transparentBackground) {
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            } else {
                canvas.drawColor(Color.WHITE);
                if (pageBg != null) {
                    // The background is stretched to the bitmap width and the page's scaled
                    // height, so it can run past the bitmap's bottom or stop short of it.
                    canvas.drawBitmap(pageBg, null, new RectF(0, 0, bitmap.getWidth(), pageHeight * scale), null);
                }
            }
            postInvalidate();
            return null;
        }
        Point current = new Point((int) (point.x * scale), (int) (point.y * scale));
        // 笔画起点只画一个点，不与上一笔相连
        Point from = point.si == 0 || lastPoint == null ? current : lastPoint;
        mDrawPaint.setColor(color);
        mDrawPaint.setStrokeWidth(width);
        // At a stroke start both ends are equal, so the segment has zero length; the round cap set
        // in initDraw makes it a visible dot.
        canvas.drawLine(from.x, from.y, current.x, current.y, mDrawPaint);
        lastPoint = current;
        postInvalidate();
        return current;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawBitmap(bitmap, 0, 0, null);
    }
}
