package com.renraro.shoplys;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets Android's own TabHost and TabSpec run under Robolectric (robolectric.properties names these
 * shadows): the built-in ones keep tabs in a list and find the TabWidget only among an activity's
 * views, so a tab host built in code, as the app's tab containers do, would have none.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /**
     * Shadows TabSpec without overriding anything, so TabSpec's own code runs in place of
     * Robolectric's built-in shadow.
     */
    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
