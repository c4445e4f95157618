package com.briveto.sdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Map;

public class MinimizedView extends RelativeLayout implements View.OnAttachStateChangeListener {
    private static final String TAG = "MinimizedView";

    private static final double DEFAULT_ANIM_DURATION = 0.7;
    private static final double DEFAULT_ANIM_START_DELAY = 1;
    private static final double DEFAULT_HEIGHT_DP = 44;
    private static final String DEFAULT_BACKGROUND = "black;0.75";
    private static final double DEFAULT_FONT_SIZE = 22;
    private static final String DEFAULT_TEXT_COLOR = "white";
    private static final int ID_LABEL = View.generateViewId();
    private static final int ID_EXPAND = View.generateViewId();

    private Map<String, Object> mOptions;
    private boolean mClickListenerEnabled = true;

    public MinimizedView(final Context context) {
        this(context, null, 0);
    }

    public MinimizedView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every standard constructor ends here and always throws, so this view cannot be inflated from
     * XML. Only the options constructor builds a usable instance.
     */
    public MinimizedView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        throw new RuntimeException("Cannot instantiate with standard constructors");
    }

    public MinimizedView(final Context context, final Map<String, Object> options) {
        super(context);

        setTag("swirl_minimized");

        // by default the minimized view has no padding
        setPadding(0, 0, 0, 0);

        // store the options passed in
        mOptions = options;

        // When "_invisible" is true, no children are added and no attach listener is registered.
        // The view then exists only as a holder for its options.
        if (!Util.getBooleanFromMap(options, "_invisible", false)) {
            // this is not being hidden, so update the layout
            initLayout();

            // we want to know when we are removed from parent
            addOnAttachStateChangeListener(this);
        }
    }

    private void initLayout() {
        final View.OnClickListener clickHandler = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // only show the content if it is enabled
                if (mClickListenerEnabled) {
                    Swirl.getInstance().showContentForMinimized();
                }
            }
        };

        final int padding = pxForOption("minimized_padding", 20);
        final int spacing = pxForOption("minimized_spacing", 10);

        final boolean tappable = Util.getBooleanFromMap(mOptions, "minimized_all_tappable", true);

        // setup the background image (or color) ----------------
        int resourceId = getResourceByName(Util.getStringFromMap(mOptions, "minimized_image", ""));
        if (resourceId != 0) {
            final ImageView image = new ImageView(getContext());
            final String scaleType = Util.getStringFromMap(mOptions, "minimized_image_scale_type", "CENTER_INSIDE");

            // valueOf requires an exact ScaleType constant name such as "CENTER_INSIDE". Any other
            // string throws IllegalArgumentException.
            image.setScaleType(ImageView.ScaleType.valueOf(scaleType));
            image.setImageResource(resourceId);
            image.setTag("swirl_minimized_image");

            // lay the image out as full size of parent
            image.setPadding(0, 0, 0, 0);
            final LayoutParams imageLayoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            imageLayoutParams.setMargins(0, 0, 0, 0);

            // The image is added first so that views added after it draw on top of it.
            addView(image, imageLayoutParams);

            // since there is an image, the background defaults to clear
            this.setBackgroundColor(Util.colorFromString(Util.getStringFromMap(mOptions, "minimized_background_color", "clear")));
        } else {
            // there is no image, so setup a color for the background
            setBackgroundColor(Util.colorFromString(Util.getStringFromMap(mOptions, "minimized_background_color", DEFAULT_BACKGROUND)));
        }

        // if minimized is tappable, listen for click on the background
        if (tappable) {
            // With the whole view tappable, the expand control and a tap on the background both
            // lead to the same handler.
            setOnClickListener(clickHandler);
        }

        // setup the expand -- it can be either an image or a text
        View expand = null;
        resourceId = getResourceByName(Util.getStringFromMap(mOptions, "minimized_expand_image", ""));
        if (resourceId != 0) {
            // there is an image, so set up the image
            final ImageView image = new ImageView(getContext());

            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            image.setImageResource(resourceId);
            image.setOnClickListener(clickHandler);
            image.setId(ID_EXPAND);
            image.setTag("swirl_minimized_expand_image");

            expand = image;
        } else {
            // look for expand text
            if (Util.getStringFromMap(mOptions, "minimized_expand_text", "").length() > 0) {
                // there is text, so setup the text
                final TextView text = new TextView(getContext());

                final int fontStyle = Util.getIntegerFromMap(mOptions, "minimized_expand_font_style", Typeface.BOLD);
                final Typeface typeface = Typeface.create(Util.getStringFromMap(mOptions, "minimized_expand_font_family", "sans-serif"), fontStyle);

                // Typeface.create is guarded in case it yields null, keeping the TextView's
                // default typeface in that case.
                if (typeface != null) {
                    text.setTypeface(typeface, fontStyle);
                }
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float)(double)(Util.getDoubleFromMap(mOptions, "minimized_expand_font_size", DEFAULT_FONT_SIZE)));

                // default the text color to minimized label's color
                String defaultTextColor = Util.getStringFromMap(mOptions, "minimized_expand_text_color", null);
                // An explicit expand color wins. Otherwise the expand text follows the label's
                // color, and only then white.
                if (defaultTextColor == null) {
                    defaultTextColor = Util.getStringFromMap(mOptions, "minimized_label_text_color", DEFAULT_TEXT_COLOR);
                }
                text.setTextColor(Util.colorFromString(defaultTextColor));
                text.setGravity(Util.getIntegerFromMap(mOptions, "minimized_expand_text_alignment", Gravity.CENTER));
                text.setText(Util.getStringFromMap(mOptions, "minimized_expand_text", ""));
                text.setOnClickListener(clickHandler);
                text.setId(ID_EXPAND);
                text.setTag("swirl_minimized_expand_text");

                expand = text;
            }
        }

        // add the expand on the right hand side of the minimized view
        if (expand != null) {
            expand.setPadding(0, 0, 0, 0);
            final LayoutParams expandLayoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            expandLayoutParams.setMargins(0, 0, 0, 0);
            // Right padding keeps the expand control off the bar's edge, matching the label's left
            // padding.
            expandLayoutParams.rightMargin = padding;
            expandLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            expandLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            addView(expand, expandLayoutParams);
        } else {
            // When there is no expand control and the background is not tappable, the whole view
            // is made clickable anyway, so the bar can still be opened.
            if (!tappable) {
                // there is no expand control, and minimized is not tappable, so make the whole view tappable
                setOnClickListener(clickHandler);
            }
        }

        // setup the label ----------------
        // there is only a label if there is text specified
        if (Util.getStringFromMap(mOptions, "minimized_label_text", "").length() > 0) {
            final TextView label = new TextView(getContext());
            {
                final int fontStyle = Util.getIntegerFromMap(mOptions, "minimized_label_font_style", Typeface.BOLD);
                final String fontFamily = Util.getStringFromMap(mOptions, "minimized_label_font_family", "sans-serif");
                final Typeface typeface = Typeface.create(fontFamily, fontStyle);

                if (typeface != null) {
                    label.setTypeface(typeface, fontStyle);
                }

                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float)(double)(Util.getDoubleFromMap(mOptions, "minimized_label_font_size", DEFAULT_FONT_SIZE)));
                label.setTextColor(Util.colorFromString(Util.getStringFromMap(mOptions, "minimized_label_text_color", DEFAULT_TEXT_COLOR)));
                label.setGravity(Util.getIntegerFromMap(mOptions, "minimized_label_text_alignment", Gravity.CENTER_VERTICAL | Gravity.LEFT));
                label.setText(Util.getStringFromMap(mOptions, "minimized_label_text", ""));
                label.setMinLines(1);
                label.setMaxLines(2);

                // valueOf needs an exact TruncateAt name such as "END". An unknown name throws.
                label.setEllipsize(TextUtils.TruncateAt.valueOf(Util.getStringFromMap(mOptions, "minimized_label_truncateat", "END")));
                label.setId(ID_LABEL);
                label.setTag("swirl_minimized_label_text");
            }

            label.setPadding(0, 0, 0, 0);
            final LayoutParams labelLayoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            labelLayoutParams.setMargins(0, 0, 0, 0);

            // ensure the label starts with a margin to give it a little padding away from the edge of minibar
            labelLayoutParams.leftMargin = padding;

            // The label sits to the left of the expand control by its shared id, with spacing
            // between them. Without an expand control, it stretches to the right padding.
            if (expand != null) {
                // having an 'expand' control (or text) - so setup the text to end before it
                // there's a 'spacing' between the label and the expand control, when there is one
                labelLayoutParams.rightMargin = spacing;
                labelLayoutParams.addRule(RelativeLayout.LEFT_OF, ID_EXPAND);
            } else {
                // NOT having an 'expand' control (or text) - so setup the text to end AT minimized's edge
                labelLayoutParams.rightMargin = padding;
            }
            labelLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            labelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            //// shrink label to fit remaining width
            final WeakReference<TextView> textControl = new WeakReference<>(label);

            // min font size is needed in the onPreDraw handler below
            final int minumumFontSize = pxForOption("minimized_label_font_min", 14);

            label.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                // the width of the text is known only once the text control has been measured - so
                // the text size is adjusted in the onPreDraw handler
                @Override
                public boolean onPreDraw() {
                    TextView text = textControl.get();
                    try {
                        // Width and height are zero until layout has run. Without this check, the
                        // text would be measured against a zero width.
                        if (text != null && text.getWidth() > 0 && text.getHeight() > 0) {
                            int curFontSize = (int) text.getTextSize();
                            // Shrinks one pixel at a time and stops at the pixel minimum even if
                            // the text still overflows. If the starting size is already at or
                            // below the minimum, the size is left unchanged.
                            while (curFontSize > minumumFontSize) {
                                // measure the text with its current size to see if it fits
                                final int measuredHeight = getHeightOfMultiLineText(text.getText(), curFontSize, text.getWidth());

                                if (measuredHeight <= text.getHeight()) {
                                    // it fits at this font size
                                    break;
                                }

                                curFontSize--;
                            }

                            // curFontSize is in pixels because it comes from getTextSize() and is
                            // compared with a dp-to-px minimum, so the size must be applied as
                            // COMPLEX_UNIT_PX here, not SP.
                            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, curFontSize);
                        }
                    } finally {
                        if (text != null) {
                            // The listener removes itself after the first pre-draw that finds the
                            // label still alive, so fitting runs at most once. The finally block
                            // ensures removal even if measuring throws.
                            text.getViewTreeObserver().removeOnPreDrawListener(this);
                        }
                    }
                    // Returning true lets this frame draw. The new text size takes effect on a
                    // later layout pass.
                    return true;
                }
            });

            // add the label to the minimized view
            addView(label, labelLayoutParams);
        }
    }

    /**
     * Estimates the pixel height of text wrapped to width at fontSize pixels, using a fresh paint
     * without the label's typeface.
     */
    private int getHeightOfMultiLineText(final CharSequence text, final float fontSize, final int width) {
        final TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(fontSize);

        int start = 0;
        int end;
        int lines = 0;
        while (start < text.length()) {
            // breakText returns how many characters fit in width starting at start, so each pass
            // consumes one line. At least one character is consumed per pass, so start always
            // advances.
            end = start + Math.max(1, textPaint.breakText(text, start, text.length(), true, width, null));
            start = end;
            lines++;
        }
        // Height is the line count times the paint's font spacing, truncated to int. For example,
        // 2 lines at a spacing of 30.5 px gives 61.
        return (int) (lines * textPaint.getFontSpacing());
    }

    @Override
    public void onViewAttachedToWindow(final View v) {
    }

    /**
     * When detached from the window, remove this view from its parent and notify Swirl.
     */
    @Override
    public void onViewDetachedFromWindow(final View v) {
        Logger.v(TAG, "detached from window (%d)", this.hashCode());

        // Removing from the parent first also unregisters this listener, so the removal cannot
        // re-enter this callback.
        removeFromParent();

        Swirl.getInstance().onMinimizedDetached(this);
    }

    /**
     * The options used to create the minimized view.  These aren't usually useful by clients of this
     * view, but there are properties in these options that are needed to calculate animation
     * duration, etc, for this view.
     *
     * @return the options map this view was created with
     */
    public Map<String, Object> getOptions() {
        return mOptions;
    }

    private void removeFromParent() {
        if (getParent() != null) {
            // don't monitor, since we are going to remove from parent
            removeOnAttachStateChangeListener(this);
            ((ViewGroup) getParent()).removeView(this);
            Logger.v(TAG, "removed from parent: " + this.hashCode());
        }
    }

    /**
     * Reads a dp value from the options and converts it to whole pixels. Missing, zero or negative
     * values fall back to the default. For example, the default padding of 20 dp at a density of
     * 2.0 gives 40 px.
     */
    private int pxForOption(final String key, final double defaultDpValue) {
        double dpValue = Util.getDoubleFromMap(mOptions, key, 0.0);
        if (dpValue <= 0) {
            dpValue = defaultDpValue;
        }
        // Conversion truncates rather than rounds, so 10 dp at a density of 1.5 gives exactly 15,
        // but 7 dp at 1.5 gives 10.
        return (int) dpToPx((float)dpValue);
    }

    private float dpToPx(final float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private int getResourceByName(final String imageName) {
        // Returns 0 when no drawable has this name, including the empty-string default. Callers
        // treat 0 as "no image".
        return getResources().getIdentifier(imageName, "drawable", getContext().getPackageName());
    }

    /**
     * Static show that constructs a minimized view with the specified options, and adds it to the activity passed
     * in.  If a parent is specified in the options, then that view will be used instead of the activity's view.
     *
     * @param activity The activity this view will work with.
     * @param minibarOptions The options to use to build the minimized view.
     */
    public static MinimizedView show(final Activity activity, final Map<String, Object> minibarOptions) {
        // A null activity returns null without creating a view. The caller must handle null, which
        // is also returned when no parent is found.
        if (activity == null) {
            return null;
        }

        // create the new minimized view with the options passed in
        final MinimizedView minimizedView = new MinimizedView(activity, minibarOptions);

        // check for a hidden minimized view
        if (!Util.getBooleanFromMap(minibarOptions, "_invisible", false)) {
            // not hidden - so proceed with setting it up

            // the view group that will be the 'parent' of this minimized view
            ViewGroup parent = null;

            // The parent may be given directly or as a WeakReference to it. Anything that is not a
            // ViewGroup is logged and ignored, and the decor view is used instead.
            final Object parentFromOptions = minibarOptions.get("minimized_parent");
            // if there is a parent specified use it after some validation
            if (parentFromOptions != null) {
                Object parentFromOptionsDeref = parentFromOptions;
                if (parentFromOptionsDeref instanceof WeakReference) {
                    parentFromOptionsDeref = ((WeakReference) parentFromOptionsDeref).get();
                }

                if (parentFromOptionsDeref == null || !(parentFromOptionsDeref instanceof ViewGroup)) {
                    final String parentClass = parentFromOptionsDeref == null
                            ? "null"
                            : parentFromOptionsDeref.getClass().getSimpleName();
                    Logger.w(TAG, "MinimizedView show: ignoring specified parent, expects ViewGroup but found " + parentClass);
                } else {
                    // valid parent, so use it as the super-view
                    parent = (ViewGroup) parentFromOptionsDeref;
                }
            }

            // if there was no parent specified in the options, then just grab the current activity's view
            if (parent == null) {
                // The decor view is the fallback parent, which places the bar over the whole
                // window.
                parent = (ViewGroup) activity.getWindow().getDecorView();
            }

            if (parent == null) {
                // no parent view, so there's nowhere to put this minimized view
                Logger.w(TAG, "MinimizedView show: could not find any parent");
                return null;
            } else {
                // there's a parent, so see if there are specified layout params
                ViewGroup.LayoutParams layoutParams = null;

                // either get the layout from options or create a new layout
                final Object layoutParamsFromOptions = minibarOptions.get("minimized_layout_params");

                // Supplied layout params of the wrong type are logged and ignored instead of being
                // passed to addView.
                if (layoutParamsFromOptions != null) {
                    if (layoutParamsFromOptions instanceof ViewGroup.LayoutParams) {
                        // there is a valid options parameter - use it
                        layoutParams = (ViewGroup.LayoutParams) layoutParamsFromOptions;
                    } else {
                        Logger.w(TAG, "MinimizedView show: ignoring specified layout, expects LayoutParams but found " + layoutParamsFromOptions.getClass().getSimpleName());
                    }
                }

                // The default is a full-width bar, 44 dp high, pinned to the bottom. These
                // FrameLayout params are meant for a FrameLayout-based parent such as the decor
                // view.
                if (layoutParams == null) {
                    // just create one - this is used if there is no layout params in options
                    layoutParams = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            (int) minimizedView.dpToPx((float)DEFAULT_HEIGHT_DP)
                    );
                    // don't want a margin around the whole minimized view
                    ((FrameLayout.LayoutParams)layoutParams).setMargins(0,0,0,0);
                    // place this minimized view at the bottom
                    ((FrameLayout.LayoutParams)layoutParams).gravity = Gravity.BOTTOM;
                }

                // add to the parent - the default index of -1 appends it
                parent.addView(minimizedView, Util.getIntegerFromMap(minibarOptions, "minimized_index", -1), layoutParams);

                // Durations in the options are in seconds and are converted to milliseconds. For
                // example, the default 0.7 gives 700 ms, and the default 1 s start delay gives
                // 1000 ms.
                final long fadeDuration = (long) (1000 * Util.getDoubleFromMap(minimizedView.mOptions, "minimized_anim_duration", DEFAULT_ANIM_DURATION));
                // Clicks stay disabled until the fade-in finishes, so a tap during the fade does
                // nothing.
                if (fadeDuration > 0) {
                    // if minimized has a fade in animation-- setup the 'click' disabler so that it doesn't respond to input
                    minimizedView.mClickListenerEnabled = false;

                    // start fully transparent, then fade in to fully opaque
                    minimizedView.setAlpha(0);

                    // The animation end listener sets the flag on this captured view. The flag is
                    // re-enabled only when the fade-in runs to its end.
                    final MinimizedView minimizedForListener = minimizedView;
                    minimizedView.animate()
                            .alpha(1)
                            .setDuration(fadeDuration)
                            .setStartDelay((long) (1000 * Util.getDoubleFromMap(minimizedView.mOptions, "minimized_anim_start_delay", DEFAULT_ANIM_START_DELAY)))
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // now it can respond to clicks
                                    minimizedForListener.mClickListenerEnabled = true;
                                }
                            })
                            .start();
                }
            }
        }

        // An invisible view is returned without being attached to any parent.
        return minimizedView;
    }

    /**
     * Static method that cleans up the minimized view, optionally animating it to disappear after cleaning up.
     *
     * @param minimized The minimized view to hide
     * @param withAnim True to animate the hiding of the view, false to hide the view immediately
     */
    public static void hide(final MinimizedView minimized, final boolean withAnim) {
        Logger.v(TAG, "Hiding minibar %d animate: %b", minimized.hashCode(), withAnim);

        // Clearing any running animation first stops an in-progress fade-in from finishing after
        // the hide begins, and re-enabling clicks.
        minimized.clearAnimation();

        final long hideDuration = (long) (1000 * Util.getDoubleFromMap(minimized.mOptions, "minimized_anim_duration", DEFAULT_ANIM_DURATION));
        // The view is removed immediately when animation is off, the duration is not positive, the
        // view is already transparent, or it is not shown. Fading would have no visible effect in
        // any of these cases.
        if (!withAnim || hideDuration <= 0 || minimized.getAlpha() <= 0 || !minimized.isShown()) {
            // not animating, or animation duration isn't valid, so do the non-animated stuff to clean it up
            minimized.removeFromParent();
        } else {
            // The view stays attached during the fade and is removed only in onAnimationEnd.
            // Clicks are disabled meanwhile, so a fading bar cannot open content.
            minimized.animate()
                    .alpha(0)
                    .setDuration(hideDuration)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // animation is done so remove from the parent
                            minimized.removeFromParent();
                        }
                    })
                    .start();

            // disable clicks while fading out
            minimized.mClickListenerEnabled = false;
        }
    }
}
