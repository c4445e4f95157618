/*
 * Callback that hands the clicked View to the implementer.
 */
package com.renraro.shoplys.utils.listeners;

import android.view.View;

public interface ListenerHelpTitle {
    public void onClickItem(View view);
}
