package com.renraro.shoplys.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page, with the current page's dot in the active colour.
 */
public class PageIndicatorView extends View {

    private final static int DOT_RADIUS_DP = 4;

    private int numPage = 0;

    private int currentPage = 0;

    private int colorActive = Color.WHITE;

    /**
     * White at about half opacity, alpha 0x80.
     */
    private int colorInactive = 0x80FFFFFF;

    private Paint paint;

    private float radius;

    public PageIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init();
    }

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public PageIndicatorView(Context context) {
        super(context);
        this.init();
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        // Radius in pixels. For example, 4 dp at density 2.0 is 8 px.
        radius = DOT_RADIUS_DP * getResources().getDisplayMetrics().density;
    }

    /**
     * Used by the variants to set their look.
     */
    protected void setDotColors(int colorActive, int colorInactive) {
        this.colorActive = colorActive;
        this.colorInactive = colorInactive;
        invalidate();
    }

    /**
     * Also moves the current page back to the first one if it no longer exists.
     */
    public void setNumPage(int numPage) {
        // A negative count becomes 0, which draws nothing.
        this.numPage = Math.max(0, numPage);
        // Keeps currentPage within 0 to numPage - 1, or at 0 when there are no pages.
        if (currentPage >= this.numPage) {
            currentPage = 0;
        }
        // The measured width depends on the page count, so a new layout is needed as well as a
        // redraw.
        requestLayout();
        invalidate();
    }

    /**
     * A page outside the current count is ignored.
     */
    public void setCurrentPage(int currentPage) {
        if (currentPage >= 0 && currentPage < numPage) {
            this.currentPage = currentPage;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Dots are 2 radii wide with 2 radii of space between them.
        int width = (int) Math.ceil(Math.max(0, numPage * 4 - 2) * radius) + getPaddingLeft() + getPaddingRight();
        // One dot high. With 3 pages and an 8 px radius, the width is (3 * 4 - 2) * 8 = 80 px and
        // the height is 16 px, padding aside.
        int height = (int) Math.ceil(2 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Also keeps the centring below from using the negative row width -2r.
        if (numPage == 0) {
            return;
        }
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // In a view shorter than one dot, the dots shrink to fit the height, and the spacing
        // shrinks with them.
        float r = Math.min(radius, contentHeight / 2);
        float spacing = 4 * r;
        // The row is centred in the view.
        float x = getPaddingLeft() + (contentWidth - (numPage * 4 - 2) * r) / 2 + r;
        float y = getPaddingTop() + contentHeight / 2;
        for (int i = 0; i < numPage; i++) {
            paint.setColor(i == currentPage ? colorActive : colorInactive);
            canvas.drawCircle(x + i * spacing, y, r, paint);
        }
    }
}
