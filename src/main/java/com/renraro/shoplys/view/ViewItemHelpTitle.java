/*
 * Shows one help question whose answer can be expanded or collapsed. The view changes state only
 * through setStatus. A tap passes this item to the registered listener, which decides whether to
 * call setStatus. Once inflated it starts CLOSED, with the description hidden and the arrow shown.
 */
package com.renraro.shoplys.view;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renraro.shoplys.R;
import com.renraro.shoplys.utils.listeners.ListenerHelpTitle;

public class ViewItemHelpTitle extends RelativeLayout {

	public static final int CLOSED = 0;
	public static final int OPENED = 1;
	
	private ImageView imgArrow;
	private TextView tvTitle;
	private TextView tvDescription;
	private ListenerHelpTitle listener;
	
	private int status;
	
	public ViewItemHelpTitle(Context context) {
		super(context);
	}

	public ViewItemHelpTitle(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ViewItemHelpTitle(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initComponent();
		// The views must be looked up before setStatus, because showing a status changes their
		// visibility.
		setStatus(this.CLOSED);
		initEvents();
	}

	protected void initComponent() {
		// init component
		tvTitle = (TextView)findViewById(R.id.tv_title);
		tvDescription = (TextView)findViewById(R.id.tv_description);
		imgArrow = (ImageView) findViewById(R.id.iv_icon);
	}
	
	protected void initEvents() {
		//set event click		
		this.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//invok event click on listener				
				if(listener != null){
					listener.onClickItem(ViewItemHelpTitle.this);
				}
			}
		});
	}
	
	/**
	 * CLOSED hides the description and shows the arrow, and OPENED does the reverse. GONE lets the
	 * item shrink to its title when closed.
	 */
	private void displayViewByStatus() {
		switch (status) {
		case CLOSED: 
			tvDescription.setVisibility(View.GONE);
			imgArrow.setVisibility(View.VISIBLE);
		break;
		case OPENED:
			tvDescription.setVisibility(View.VISIBLE);
			imgArrow.setVisibility(View.GONE);
		break;
		}
	}
	public void setBottomLine(){
		//set bg
		this.setBackgroundResource(R.drawable.bg_help_question_item);
	}
	
	// ================ Public Function =======================
	public void setStatus(int newStatus){
		// Values other than CLOSED and OPENED are ignored, leaving the current status and views as
		// they were.
		if (newStatus == CLOSED || newStatus == OPENED){
			this.status = newStatus;
			displayViewByStatus();
		}
	}
	
	public void setData(String title, String description){
		tvTitle.setText(title);
		// The description is parsed as HTML, so its markup is rendered, while the title is set as
		// plain text.
		tvDescription.setText(Html.fromHtml(description));
	}
	
	public String getQuestionTitle(){
		// Returns the title as now displayed, which is the text from the last setData.
		return tvTitle.getText().toString();
	}
	
	public void setListener(ListenerHelpTitle listener){
		this.listener = listener;
	}
}
