/*
 * A two-state toggle switch inflated from XML. It finds a background view and a sliding icon view,
 * forces its own size to 51x34 dp, and tracks an ON/OFF status that starts OFF. A tap flips the
 * status, redraws, then reports the new status to an optional listener, while setOn changes the
 * state without notifying anyone.
 */
package com.renraro.shoplys.components.switching;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.renraro.shoplys.R;
import com.renraro.shoplys.utils.ScreenUtils;

public class CustomSwitchingView extends RelativeLayout{
	/**
	 * Sizes in dp, converted to pixels through ScreenUtils before use.
	 */
	public static final int WIDTH = 51, HEIGHT=34;
	public static final int WIDTH_ICON = 33;
	/**
	 * The listener receives these codes rather than a boolean.
	 */
	public static final int STATUS_ON= 1, STATUS_OFF=2;

	private CustomSwitchingListener listener;
	private Context mContext;
	private View iconView, bgView;
	private int status;
	
	public CustomSwitchingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext= context;
	}

	public CustomSwitchingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext= context;

	}

	public CustomSwitchingView(Context context) {
		super(context);
		mContext= context;

	}
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		status= STATUS_OFF;
		iconView= findViewById(R.id.icon_view);
		bgView= findViewById(R.id.bg_view);
		// Relies on the view already having layout params when inflation finishes; any size given
		// in XML is overwritten here.
		ViewGroup.LayoutParams selfParams= getLayoutParams();
		selfParams.width= ScreenUtils.getObjInstance().getPixelFromDPI(WIDTH);
		selfParams.height= ScreenUtils.getObjInstance().getPixelFromDPI(HEIGHT);
		showLayoutByStatus();
		setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onClickHandler();
			}
		});
	}
	
	/**
	 * The status is flipped first, so the listener always sees the state after the change.
	 */
	private void onClickHandler(){
		if(status== STATUS_ON){
			toggleOff();
		}else{
			toggleOn();
		}
		
		if(listener!=null){
			listener.switchingChangeState(status);
		}
	}
	
	private void showLayoutByStatus(){
		
		//update background and icon position
		int backgroundNum;
		if(status==STATUS_ON){
			backgroundNum= R.drawable.bg_custom_switching_active;
		}else{
			backgroundNum= R.drawable.bg_custom_switching_disable;
		}
		bgView.setBackgroundResource(backgroundNum);
		
		RelativeLayout.LayoutParams iconViewParams= (LayoutParams) iconView.getLayoutParams();
		// When ON, the icon is pushed right by track width minus icon width; at density 2 that is
		// 102-66=36 px, which leaves it flush with the right edge.
		iconViewParams.leftMargin= status==STATUS_ON ?(ScreenUtils.getObjInstance().getPixelFromDPI(WIDTH)-ScreenUtils.getObjInstance().getPixelFromDPI(WIDTH_ICON)) :0;
		iconView.setLayoutParams(iconViewParams);
	}
	
	private void toggleOn(){
		status= STATUS_ON;
		showLayoutByStatus();
	}
	
	private void toggleOff(){
		status= STATUS_OFF;
		showLayoutByStatus();
	}

	public void setListener(
			CustomSwitchingListener listener) {
		this.listener = listener;
	}
	
	public boolean isOn(){
		return status==STATUS_ON;
	}
	
	/**
	 * Unlike a tap, this does not notify the listener.
	 */
	public void setOn(boolean isOn){
		if(isOn){
			toggleOn();
		}else{
			toggleOff();
		}
	}
	
	public interface CustomSwitchingListener{
		public void switchingChangeState(int status);
	}
}
