/*
 * Receives the position of a tapped tab within its strip.
 */
package com.renraro.shoplys.components.tab;

public interface ViewCustomTabListener {
	public void onClickItem(int index);
}
