package com.renraro.shoplys.components.staggeredgridview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;

/**
 * A vertically scrolling grid of adapter views in columns of equal width. Each item goes to the
 * column that ends highest (the leftmost on a tie), so items of different heights pack tightly; an
 * item with a span of more than one column starts below all the columns it covers. All items are
 * created at once (no recycling), and again whenever the adapter reports a change.
 */
public class StaggeredGridView extends ScrollView {

    /**
     * setColumnCount keeps this at least 1.
     */
    private int columnCount = 2;

    /**
     * Gap in pixels between columns and between items of one column.
     */
    private int itemMargin = 0;

    private ListAdapter adapter;

    private GridContainer container;

    /**
     * Any adapter change rebuilds every item view, since views are not recycled.
     */
    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }

        @Override
        public void onInvalidated() {
            populate();
        }
    };

    public StaggeredGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init();
    }

    public StaggeredGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public StaggeredGridView(Context context) {
        super(context);
        this.init();
    }

    private void init() {
        // ScrollView accepts one direct child only, so all items go into this container.
        container = new GridContainer(getContext());
        // Wrap-content height lets the container grow past the viewport, which gives the scroll
        // view something to scroll.
        addView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setColumnCount(int columnCount) {
        // Values below 1 become 1, which keeps onMeasure from dividing by zero.
        this.columnCount = Math.max(1, columnCount);
        container.requestLayout();
    }

    public void setItemMargin(int itemMargin) {
        this.itemMargin = itemMargin;
        container.requestLayout();
    }

    public void setAdapter(ListAdapter adapter) {
        // Unregistered first, or the old adapter's changes would keep rebuilding this grid.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
        // Also runs for a null adapter, which empties the grid.
        populate();
    }

    /**
     * Replaces all item views with new ones from the adapter.
     */
    private void populate() {
        container.removeAllViews();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            // convertView is always null, so the adapter inflates every item anew.
            View child = adapter.getView(i, null, container);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            LayoutParams layoutParams;
            // Foreign params keep their width and height but get span 1. Only this grid's own
            // params carry a span.
            if (params instanceof LayoutParams) {
                layoutParams = (LayoutParams) params;
            } else if (params != null) {
                layoutParams = new LayoutParams(params);
            } else {
                // Width is never read when measuring. Only the height counts, and wrap-content
                // lets the item size itself.
                layoutParams = new LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            container.addView(child, layoutParams);
        }
    }

    /**
     * The single child of the scroll view; it measures and places the items.
     */
    private class GridContainer extends ViewGroup {

        GridContainer(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // For example, with width 1000, padding 20 on each side, margin 10 and 3 columns:
            // (1000 - 40 - 20) / 3 = 313 px per column.
            int columnWidth = Math.max(0,
                    (width - getPaddingLeft() - getPaddingRight() - itemMargin * (columnCount - 1)) / columnCount);
            // Where the next item of each column would start.
            int[] columnBottoms = new int[columnCount];
            for (int c = 0; c < columnCount; c++) {
                columnBottoms[c] = getPaddingTop();
            }
            boolean hasItems = false;

            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // Gone items take no space, and onLayout skips them the same way.
                if (child.getVisibility() == GONE) {
                    continue;
                }
                // populate adds every item with this params type, so the cast holds.
                StaggeredGridView.LayoutParams lp = (StaggeredGridView.LayoutParams) child.getLayoutParams();
                // A span above the column count is cut to the full width. Zero or negative counts
                // as one column.
                int span = Math.max(1, Math.min(lp.span, columnCount));

                int column = 0;
                // Starts at MAX_VALUE so the first start tried always wins. Since span is at most
                // columnCount, at least one start exists.
                int top = Integer.MAX_VALUE;
                // For example, with column bottoms 100, 40, 60 and span 2, starts 0 and 1 give
                // tops 100 and 60, so the item goes in column 1 at top 60.
                for (int c = 0; c + span <= columnCount; c++) {
                    int spanTop = 0;
                    for (int s = c; s < c + span; s++) {
                        spanTop = Math.max(spanTop, columnBottoms[s]);
                    }
                    if (spanTop < top) {
                        top = spanTop;
                        column = c;
                    }
                }

                // A spanned item also covers the margins between its columns. Two columns of 313
                // with margin 10 give 636.
                int childWidth = columnWidth * span + itemMargin * (span - 1);
                // A fixed height is measured exactly. MATCH_PARENT and WRAP_CONTENT both let the
                // item take its own height.
                int childHeightSpec = lp.height >= 0
                        ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                        : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY), childHeightSpec);

                // The position is stored in the params, and onLayout only reads it back.
                lp.left = getPaddingLeft() + column * (columnWidth + itemMargin);
                lp.top = top;
                for (int s = column; s < column + span; s++) {
                    // All covered columns now end at the same place, including the margin before
                    // the next item.
                    columnBottoms[s] = top + child.getMeasuredHeight() + itemMargin;
                }
                hasItems = true;
            }

            // Starts at the top padding, so an empty grid is only as tall as its padding.
            int height = getPaddingTop();
            for (int c = 0; c < columnCount; c++) {
                height = Math.max(height, columnBottoms[c]);
            }
            // No gap below the last item.
            if (hasItems) {
                height -= itemMargin;
            }
            height += getPaddingBottom();
            setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) {
                    continue;
                }
                StaggeredGridView.LayoutParams lp = (StaggeredGridView.LayoutParams) child.getLayoutParams();
                // Uses the positions from the latest measure pass. The l, t, r and b arguments are
                // not read.
                child.layout(lp.left, lp.top, lp.left + child.getMeasuredWidth(), lp.top + child.getMeasuredHeight());
            }
        }
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {

        /**
         * Number of columns the item covers; a span of the column count or more is the full width.
         */
        public int span = 1;

        /**
         * Set in onMeasure and read in onLayout. The copy constructor does not copy them.
         */
        private int left, top;

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            if (source instanceof LayoutParams) {
                span = ((LayoutParams) source).span;
            }
        }
    }
}
