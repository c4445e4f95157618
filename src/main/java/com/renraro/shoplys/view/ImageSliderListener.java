/*
 * Callback contract for a slider: closing it and reporting the selected item index.
 */
package com.renraro.shoplys.view;

public interface ImageSliderListener {

    public void closeHandler();
    public void onItemSelected(int index);
}
