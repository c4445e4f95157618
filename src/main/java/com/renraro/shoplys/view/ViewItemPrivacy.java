package com.renraro.shoplys.view;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renraro.shoplys.R;

/**
 * Privacy policy paragraph: a header with its text below.
 */
public class ViewItemPrivacy extends RelativeLayout {

	private TextView tvTitle;
	private TextView tvDescription;

	public ViewItemPrivacy(Context context) {
		super(context);
	}

	public ViewItemPrivacy(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewItemPrivacy(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The child views exist only once inflation has finished, so the fields stay null until
		// this has run.
		tvTitle = (TextView)findViewById(R.id.tv_title);
		tvDescription = (TextView)findViewById(R.id.tv_description);
	}

	/**
	 * Must be called only after onFinishInflate, or the text views are still null.
	 */
	public void setData(String title, String text){
		tvTitle.setText(title);
		// The text is parsed as HTML, as in the help items.
		tvDescription.setText(Html.fromHtml(text));
	}
}
