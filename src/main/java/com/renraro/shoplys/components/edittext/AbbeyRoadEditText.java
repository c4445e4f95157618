package com.renraro.shoplys.components.edittext;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.renraro.shoplys.components.textview.AbbeyRoadTextView;

/**
 * An EditText in the AbbeyRoad font, sharing AbbeyRoadTextView's font cache. In edit mode or when
 * the asset cannot be loaded it keeps the default face.
 */
public class AbbeyRoadEditText extends EditText {

    public AbbeyRoadEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init();
    }

    public AbbeyRoadEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public AbbeyRoadEditText(Context context) {
        super(context);
        this.init();
    }

    /**
     * Called after the super constructor has applied the XML attributes, so this font replaces any
     * typeface set there.
     */
    private void init() {
        if (!isInEditMode()) {
            Typeface font = AbbeyRoadTextView.getFont(getContext());
            // When getFont returns null, the default face stays, just as in edit mode.
            if (font != null) {
                setTypeface(font);
            }
        }
    }
}
