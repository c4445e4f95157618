/*
 * A single tab label. After inflation it finds its title TextView; setData fills in the text and
 * records the position, and setActive toggles the TextView's selected state so that selector
 * drawables or colors can mark the active tab.
 */
package com.renraro.shoplys.components.tab;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renraro.shoplys.R;

public class ViewItemTab extends RelativeLayout {
	private TextView tvTitlte;
	private String title;
	private int index;
	public ViewItemTab(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ViewItemTab(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewItemTab(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		tvTitlte=(TextView) findViewById(R.id.tv_title);
	}
	
	public void setData(String title, int index){
		tvTitlte.setText(title);
		this.index= index;
	}
	
	public void setActive(boolean isActive){
		tvTitlte.setSelected(isActive);
	}
	
}
