package com.renraro.shoplys.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A vertical strip of the letters A to Z. A touch reports its start, the letter under the finger
 * each time it changes, and its end to the listener.
 */
public class ViewComponentAZIndexer extends View {

    private final static String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private EventAZIndexer listener;

    private Paint paint;

    /**
     * Index of the letter last reported in the current touch, -1 before the first.
     */
    private int touchedIndex = -1;

    public ViewComponentAZIndexer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init();
    }

    public ViewComponentAZIndexer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public ViewComponentAZIndexer(Context context) {
        super(context);
        this.init();
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.GRAY);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * May be null. Events are then dropped.
     */
    public void setListener(EventAZIndexer listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        // Each of the 26 letters gets an equal slot. For example, a 520 px content height gives 20
        // px per letter.
        float letterHeight = contentHeight / LETTERS.length();
        // The text is 80% of the smaller of slot height and strip width, so the letters also fit a
        // narrow strip.
        paint.setTextSize(Math.min(letterHeight * 0.8f, contentWidth * 0.8f));
        float x = getPaddingLeft() + contentWidth / 2;
        // Each letter is centred vertically in its slot.
        float baselineOffset = letterHeight / 2 - (paint.descent() + paint.ascent()) / 2;
        for (int i = 0; i < LETTERS.length(); i++) {
            canvas.drawText(LETTERS, i, i + 1, x, getPaddingTop() + i * letterHeight + baselineOffset, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking the drag along the strip.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // Reset so that the first letter of a new touch is reported even when it matches
                // the last touch's final letter.
                touchedIndex = -1;
                if (listener != null) {
                    listener.onStartTouch();
                }
                // The start of the touch is reported before its first letter.
                updateTouch(event.getY());
                // Returning true on DOWN is what lets this view receive the rest of the gesture.
                return true;
            case MotionEvent.ACTION_MOVE:
                updateTouch(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancelled touch also ends with onStopTouch, so each start is matched by a
                // stop.
                if (listener != null) {
                    listener.onStopTouch();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * A touch above or below the strip counts as its first or last letter.
     */
    private void updateTouch(float y) {
        float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // Before layout the height is 0. Returning here avoids a division by zero below.
        if (contentHeight <= 0) {
            return;
        }
        // For example, with a 520 px content height, no top padding and y = 250: 250 / 520 * 26 =
        // 12.5, so index 12, the letter M.
        int index = (int) ((y - getPaddingTop()) / contentHeight * LETTERS.length());
        index = Math.max(0, Math.min(LETTERS.length() - 1, index));
        // Only changes are reported, so a finger resting on one letter fires once.
        if (index != touchedIndex) {
            touchedIndex = index;
            if (listener != null) {
                listener.onTouchUpdate(LETTERS.subSequence(index, index + 1));
            }
        }
    }

    public interface EventAZIndexer {
        void onStartTouch();

        void onStopTouch();

        void onTouchUpdate(CharSequence letter);
    }
}
