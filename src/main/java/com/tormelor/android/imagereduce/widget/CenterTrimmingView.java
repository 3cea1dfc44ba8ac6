/*
 * Draws a square crop window over an image shown fit-center in an ImageView. The area outside the
 * window gets a translucent mask, and the window gets a border and a 3x3 grid. The window side is
 * the shorter view dimension, and the window slides along the longer one, with its offset kept in
 * position. fitToImage sizes and places this view over the displayed image, sets scale and makes
 * the view visible. getPosition and setPosition convert the offset between view pixels and bitmap
 * pixels through scale.
 */
package com.tormelor.android.imagereduce.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class CenterTrimmingView extends View {
    // 描画関連
    private Paint outerPaint;
    private Paint borderPaint;
    private Paint gridPaint;
    private float density;
    // ビューの幅と高さ
    int viewWidth, viewHeight;
    // 表示座標
    float position;
    // 表示サイズ
    float windowSize;
    private boolean visibilityAllowed;

    GestureDetector gestureDetector;
    int dragMode = 0;
    PointF touchDown = new PointF();
    PointF touchLast = new PointF();

    OnCenterListener centeringListener;

    /**
     * View pixels per bitmap pixel, set by fitToImage; it stays 0 until then.
     */
    private float scale;

    public CenterTrimmingView(Context context) {
        super(context);
        initialize(context);
    }

    public CenterTrimmingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public CenterTrimmingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    private float atLeastOne(float value) {
        return (value < 1f) ? 1f : value;
    }

    /**
     * Limits position to the range 0 to max(viewWidth, viewHeight) - windowSize. For a 300x200
     * view with windowSize 200, position stays within 0..100.
     */
    final void clampPosition() {
        float maxDefinedSize = Math.max(viewWidth, viewHeight);
        if (position < 0) {
            position = 0;
        } else if ((position + windowSize) > maxDefinedSize) {
            position = maxDefinedSize - windowSize;
        }
    }

    /**
     * The window side is the shorter dimension. It is centered only while position is still -1, so
     * an offset set earlier survives a size change.
     */
    private void updateWindowSize(float width, float height) {
        windowSize = Math.min(width, height);
        if (position < 0) {
            centerPosition(width, height);
        }
    }

    private void initialize(Context context) {
        // setVisibility is unlocked just long enough to hide the view, then locked so outside
        // visibility changes are ignored until fitToImage unlocks it.
        visibilityAllowed = true;
        setVisibility(View.GONE);
        visibilityAllowed = false;
        Resources res = context.getResources();
        density = res.getDisplayMetrics().density;

        outerPaint = new Paint();
        outerPaint.setColor(Color.argb(128, 0, 0, 0));

        borderPaint = new Paint();
        borderPaint.setColor(Color.argb(255, 204, 204, 204));

        gridPaint = new Paint();
        gridPaint.setColor(borderPaint.getColor());
        gridPaint.setStyle(Paint.Style.STROKE);
        // Keeps the grid line visible on low-density screens: a density of 0.75 would give 0.75px,
        // which is raised to 1px.
        gridPaint.setStrokeWidth(atLeastOne(1f * density));

        windowSize = 0;
        position = -1;
        gestureDetector = new GestureDetector(context, new GestureHandler(this));
        this.setOnTouchListener(new TouchListener(this));
    }

    private void drawOuterMask(Canvas canvas) {
        // With no window yet, the whole view is masked.
        if (windowSize <= 0 || position < 0) {
            canvas.drawRect(0, 0, viewWidth, viewHeight, this.outerPaint);
            return;
        }

        float edge_v1 = position;
        float edge_v2 = position + windowSize;

        // In landscape the strips left and right of the window are masked; in portrait, those
        // above and below. A square view gets no mask because the window covers it all.
        if (viewWidth > viewHeight) {
            canvas.drawRect(0, 0, edge_v1, viewHeight, this.outerPaint);
            canvas.drawRect(edge_v2, 0, viewWidth, viewHeight, this.outerPaint);
        } else if (viewWidth < viewHeight) {
            canvas.drawRect(0, 0, viewWidth, edge_v1, this.outerPaint);
            canvas.drawRect(0, edge_v2, viewWidth, viewHeight, this.outerPaint);
        }
    }

    /**
     * For w=300, h=200 and windowSize 200, position becomes (300-200)/2 = 50.
     */
    final void centerPosition(float w, float h) {
        float maxDefinedSize = Math.max(w, h);
        position = (maxDefinedSize - windowSize) / 2;
    }

    private void drawBorder(Canvas canvas) {
        // The border is 2dp thick. A square view gets its border around the whole view, whatever
        // the position.
        float thickPx = 2f * density;
        if (windowSize <= 0 || position < 0) {
            return;
        }

        float edge_v1 = position;
        float edge_v2 = position + windowSize;
        if (viewWidth > viewHeight) {
            canvas.drawRect(edge_v1, 0, edge_v2, thickPx, this.borderPaint);
            canvas.drawRect(edge_v1, viewHeight - thickPx, edge_v2, viewHeight, this.borderPaint);
            canvas.drawRect(edge_v1, 0, edge_v1+thickPx, viewHeight, this.borderPaint);
            canvas.drawRect(edge_v2-thickPx, 0, edge_v2, viewHeight, this.borderPaint);
        } else if (viewWidth < viewHeight) {
            canvas.drawRect(0, edge_v1, viewWidth, edge_v1+thickPx, this.borderPaint);
            canvas.drawRect(0, edge_v2-thickPx,  viewWidth, edge_v2, this.borderPaint);
            canvas.drawRect(0, edge_v1, thickPx, edge_v2, this.borderPaint);
            canvas.drawRect(viewWidth-thickPx, edge_v1, viewWidth, edge_v2, this.borderPaint);
        } else {
            canvas.drawRect(0, 0, viewWidth, thickPx, this.borderPaint);
            canvas.drawRect(0, viewHeight - thickPx, viewWidth, viewHeight, this.borderPaint);
            canvas.drawRect(0, 0, thickPx, viewHeight, this.borderPaint);
            canvas.drawRect(viewWidth - thickPx, 0, viewWidth, viewHeight, this.borderPaint);
        }
    }

    private void drawGrid(Canvas canvas) {
        float cellSize = windowSize / 3;
        // Lines are shifted back by half the stroke width. With windowSize 300 and a 2px stroke,
        // cells are 100 and lines sit at 99 and 199 from the window start.
        float adjustedPx = gridPaint.getStrokeWidth() / 2f;

        if (windowSize <= 0 || position < 0 || viewWidth == viewHeight) {
            return;
        }

        float edge_v1 = position;
        float edge_v2 = position + windowSize;
        float cell_p11 = cellSize - adjustedPx;
        float cell_p22 = cellSize * 2 - adjustedPx;
        float edge_p12 = position + cellSize - adjustedPx;
        float edge_p21 = position + cellSize * 2 - adjustedPx;
        // In landscape the window spans the full height, so the horizontal lines are offset from 0
        // and the vertical lines from position; portrait swaps the axes.
        if (viewWidth > viewHeight) {
            canvas.drawLine(edge_v1, cell_p11, edge_v2, cell_p11, gridPaint);
            canvas.drawLine(edge_v1, cell_p22, edge_v2, cell_p22, gridPaint);
            canvas.drawLine(edge_p12, 0, edge_p12, viewHeight, gridPaint);
            canvas.drawLine(edge_p21, 0, edge_p21, viewHeight, gridPaint);
        } else if (viewWidth < viewHeight) {
            canvas.drawLine(0, edge_p12, viewWidth, edge_p12, gridPaint);
            canvas.drawLine(0, edge_p21, viewWidth, edge_p21, gridPaint);
            canvas.drawLine(cell_p11, edge_v1, cell_p11, edge_v2, gridPaint);
            canvas.drawLine(cell_p22, edge_v1, cell_p22, edge_v2, gridPaint);
        } else {
            canvas.drawLine(0, cell_p11, viewWidth, cell_p11, gridPaint);
            canvas.drawLine(0, cell_p22, viewWidth, cell_p22, gridPaint);
            canvas.drawLine(cell_p11, 0, cell_p11, viewHeight, gridPaint);
            canvas.drawLine(cell_p22, 0, cell_p22, viewHeight, gridPaint);
        }
    }

    /**
     * Does nothing, and leaves the view hidden, unless this view has RelativeLayout params and the
     * ImageView has a drawable. It must run after the ImageView is laid out, since it reads that
     * view's size.
     */
    public void fitToImage(ImageView iv, float bitmapWidth, float bitmapHeight) {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (!(layoutParams instanceof RelativeLayout.LayoutParams)) {
            return;
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutParams;

        float bitmapWidth_o;
        float bitmapHeight_o;
        Drawable drawable = iv.getDrawable();
        if (drawable == null) {
            return;
        }
        Rect dBounds = drawable.getBounds();
        bitmapWidth_o = dBounds.width();
        bitmapHeight_o = dBounds.height();
        Log.d("CenterTrimmingView", "setBounds:bitmap:" + bitmapWidth_o + ":" + bitmapHeight_o);

        float imageWidth_o = iv.getWidth();
        float imageHeight_o = iv.getHeight();
        Log.d("CenterTrimmingView", "setBounds:view:" + imageWidth_o + ":" + imageHeight_o);

        float ratio;
        // Uses the fit-center factor, the smaller of the two ratios. For an ImageView of 1080x1600
        // and drawable bounds of 4000x3000, Ratio_W is 0.27 and Ratio_H is 0.533, so ratio is 0.27
        // and the displayed size is 1080x810.
        float Ratio_W = imageWidth_o / bitmapWidth_o;
        float Ratio_H = imageHeight_o / bitmapHeight_o;
        if(Ratio_W < Ratio_H) {
            ratio = Ratio_W;
        } else {
            ratio = Ratio_H;
        }

        float imageWidth = bitmapWidth_o * ratio;
        float imageHeight = bitmapHeight_o * ratio;

        params.width = (int)imageWidth;
        params.height = (int)imageHeight;
        // bitmapWidth and bitmapHeight are the caller's sizes, which can differ from the drawable
        // bounds. Since min is at most max, candidateRatio2 never exceeds candidateRatio1, so
        // scale is the longer displayed side over the longer bitmap side: 1080/4000 = 0.27 in the
        // example above.
        float candidateRatio1 = Math.max(imageWidth,imageHeight)/Math.max(bitmapWidth,bitmapHeight);
        float candidateRatio2 = Math.min(imageWidth,imageHeight)/Math.max(bitmapWidth,bitmapHeight);
        scale = Math.max(candidateRatio1,candidateRatio2);

        // The image is centered on the slack axis. In the example, the top margin is (1600-810)/2
        // = 395.
        if(Ratio_W < Ratio_H) {
            int marginHeight = (int)((imageHeight_o - imageHeight) / 2f);
            params.setMargins(0, marginHeight, 0, 0);
        } else {
            int marginWidth = (int)((imageWidth_o - imageWidth) / 2f);
            params.setMargins(marginWidth, 0, 0, 0);
        }

        // Sizes the window from the displayed image rather than from the current view size, since
        // the new layout params are not applied yet.
        updateWindowSize(imageWidth, imageHeight);

        setLayoutParams(params);
        visibilityAllowed = true;
        setVisibility(View.VISIBLE);
    }

    public int getOuterColor() {
        return (outerPaint != null) ? outerPaint.getColor() : 0;
    }

    public float getPosition() {
        // Returns the offset in bitmap pixels. Offsets that truncate to 0 report exactly 0, and a
        // negative offset reports -1. For example, position 50 with scale 0.27 gives about 185.2.
        return ((int)position == 0) ? 0f : ((int)position > 0) ? position / scale : -1f;
    }

    public int getStrokeColor() {
        return (gridPaint != null) ? gridPaint.getColor() : 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        this.drawOuterMask(canvas);
        this.drawBorder(canvas);
        this.drawGrid(canvas);
    }

    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);

        Log.d("CenterTrimmingView", "onSizeChanged");
        // Keeps the size for the draw methods, which choose landscape or portrait layout by
        // comparing these two values.
        viewWidth = newWidth;
        viewHeight = newHeight;
        updateWindowSize(newWidth, newHeight);
    }

    public void setOnCenteringListener(OnCenterListener listener) {
        centeringListener = listener;
    }

    public void setOuterColor(int color) {
        if (outerPaint != null && outerPaint.getColor() != color) {
            outerPaint.setColor(color);
            invalidate();
        }
    }

    public void setOuterColorResource(int resId) {
        this.setOuterColor(this.getResources().getColor(resId));
    }

    /**
     * Takes bitmap pixels and converts positive values to view pixels through scale. A negative
     * input restores the -1 sentinel without a redraw.
     */
    public void setPosition(float pos) {
        if (pos >= 0f) {
            if (pos > 0f) {
                pos *= scale;
            }
            if (position != pos) {
                position = pos;
                invalidate();
            }
        } else if (pos == 0f) {
            position = 0f;
        } else {
            position = -1f;
        }
    }

    public void setStrokeColor(int color) {
        // The border and grid share one color, and a change is detected through borderPaint alone.
        if (borderPaint != null && gridPaint != null &&
            borderPaint.getColor() != color) {
            borderPaint.setColor(color);
            gridPaint.setColor(color);
            invalidate();
        }
    }

    public void setStrokeColorResource(int resId) {
        this.setStrokeColor(this.getResources().getColor(resId));
    }

    @Override
    public void setVisibility(int visibility) {
        if (visibilityAllowed) {
            super.setVisibility(visibility);
        }
    }
}
