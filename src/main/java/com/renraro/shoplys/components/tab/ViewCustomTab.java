/*
 * A horizontally scrolling tab strip. setListItem builds one ViewItemTab per title inside a fresh
 * horizontal LinearLayout, spaces them with margins from setMeasure, and keeps the view list and
 * tab-ID list aligned by index. A tap on an item becomes an index for the ViewCustomTabListener,
 * while setActiveTab and setActiveByTabId move the selected state. Red arrow views jump to either
 * end of the strip, and scroll callbacks show or hide the arrows depending on how far the strip
 * has moved.
 */
package com.renraro.shoplys.components.tab;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.renraro.shoplys.R;
import com.renraro.shoplys.utils.consts.ShoplyConstants;

import java.util.ArrayList;

public class ViewCustomTab extends RelativeLayout{
	private CustomHorizontalScrollView customTabViewContainer;
	private View nextView, previousView;
	private Context mContext;
	/**
	 * realWidthOfScroll caches the maximum scroll offset, with -1 meaning not yet measured;
	 * leftMargin and distance come from setMeasure.
	 */
	private int realWidthOfScroll, leftMargin,distance, activeIndex;
	private ArrayList<String> tabIDList;

	private ArrayList<View> itemListView;
	private ViewCustomTabListener listener;
	private LinearLayout wrapper;
	
	public ViewCustomTab(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext= context;
	}

	public ViewCustomTab(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext= context;
	}

	public ViewCustomTab(Context context) {
		super(context);
		mContext= context;
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		realWidthOfScroll= -1;
		customTabViewContainer= (CustomHorizontalScrollView) findViewById(R.id.new_tab);
		nextView= findViewById(R.id.iv_next_view);
		previousView= findViewById(R.id.iv_previous_view);
		previousView.setBackgroundColor(getResources().getColor(R.color.theme_red));
		nextView.setBackgroundColor(getResources().getColor(R.color.theme_red));
		nextView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onNextHandler();
			}
		});
		previousView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onPrevioushandler();
			}
		});
		CustomHorizontalScrollView.ScrollViewListener listener= new CustomHorizontalScrollView.ScrollViewListener() {
			
			@Override
			public void onScrollChanged(int l, int t, int oldl, int oldt) {
				onScrollChangePosition(l, t, oldl, oldt);
			}
		};
		customTabViewContainer.setScrollViewListener(listener);
		customTabViewContainer.setHorizontalScrollBarEnabled(false);
		customTabViewContainer.setBackgroundColor(getResources().getColor(R.color.theme_red));
		activeIndex= 0;
		
		// The strip starts at scroll offset 0, so there is nothing to the left yet.
		previousView.setVisibility(View.GONE);
 
	}
	
	private void onNextHandler(){
		Log.d("ViewCustomTab", "clickNext");
		customTabViewContainer.fullScroll(View.FOCUS_RIGHT);
	}
	
	private void onPrevioushandler(){
		Log.d("ViewCustomTab", "clickPrevious");
		customTabViewContainer.fullScroll(View.FOCUS_LEFT);
	}
	
	private void onScrollChangePosition(int l, int t, int oldl, int oldt){
		// Measured lazily on the first scroll, once layout has assigned widths; setListItem must
		// already have created the wrapper. A 800 px row in a 480 px viewport gives a limit of
		// 320.
		if(realWidthOfScroll==-1){
			realWidthOfScroll = wrapper.getWidth()-customTabViewContainer.getWidth();
		}
		// Uses a 10 px tolerance: with a limit of 320, next hides once l passes 310, and previous
		// shows from l=10.
		nextView.setVisibility(l>realWidthOfScroll-10 ? View.GONE : View.VISIBLE);
		previousView.setVisibility(l>=10 ? View.VISIBLE : View.GONE);
		Log.d("ViewCustomTab", "onScrollChangePosition "+l);
	}
	
	private int getIndexViewByView(ViewItemTab view){
		// Returns the index in itemListView, or -1 when the view is not one of the current items.
		return itemListView.indexOf(view);
		
	}
	
	private void onClickItem(ViewItemTab item){
		Log.d("ViewCustomTab", "onClickItem");
		if(listener!=null){
			int index= getIndexViewByView(item);
			if(index!=-1){
				listener.onClickItem(index);
			}
		}
	}
	
	public void setActiveTab(int index){
		// Out-of-range indexes, including -1 from a failed lookup, are ignored and leave the old
		// selection in place.
		if(index>=0 && index< itemListView.size()){
			ViewItemTab itemView= ((ViewItemTab)itemListView.get(index));
			resetActiveAllViewItem();
			itemView.setActive(true);
			activeIndex= index;
		}
	}
	
	public void setActiveByTabId(String tabId){
		
		// Reads the tab ID at the position held in ShoplyConstants.tabHostIndex, which must be
		// within tabIDList.
		String tempTabID= tabIDList.get(ShoplyConstants.tabHostIndex);
		if(tempTabID.equalsIgnoreCase(tabId)){
			setActiveTab(getIndexByTabId(tabId));
		}else{
			setActiveTab(getIndexByTabId(tempTabID));
		}
		// When tabId is in the list, this final call decides the result; otherwise the selection
		// made by the branch above stays.
		setActiveTab(getIndexByTabId(tabId));
	
	}
	
	private void resetActiveAllViewItem(){
		for(int i=0;i<itemListView.size();i++){
			((ViewItemTab)itemListView.get(i)).setActive(false);
		}
	}
	
	private int getIndexByTabId(String tabID){
		return tabIDList.indexOf(tabID);
	}

	public void setListener(ViewCustomTabListener listener) {
		this.listener = listener;
	}
	
	public void setMeasure(int left, int distance) {
		this.leftMargin= left;
		this.distance= distance;
	}
	
	/**
	 * Call this after setMeasure so the margins apply; tabIdList must match listItem by position.
	 * Each call rebuilds the strip and drops any earlier items.
	 */
	public void setListItem(ArrayList<String> listItem, ArrayList<String> tabIdList){
		tabIDList= tabIdList;
		customTabViewContainer.removeAllViews();
		itemListView= new ArrayList<View>();
		LayoutInflater inflater= LayoutInflater.from(mContext);
		wrapper= new LinearLayout(mContext);
		wrapper.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		wrapper.setOrientation(LinearLayout.HORIZONTAL);
		customTabViewContainer.addView(wrapper);
		for(int i=0;i< listItem.size();i++){
			// Inflated without a parent, so the layout root must be a ViewItemTab, and its params
			// are set explicitly below.
			ViewItemTab item= (ViewItemTab) inflater.inflate(R.layout.view_item_custom_tab, null);	
			item.setBackgroundColor(getResources().getColor(R.color.theme_red));
			item.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickItem((ViewItemTab) v);
				}
			});
			wrapper.addView(item);
			itemListView.add(item);
			LinearLayout.LayoutParams params= new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			// With leftMargin 16 and distance 8, three items get left margins of 16, 8 and 8, and
			// the last also gets a right margin of 16.
			if(i==0){
				params.leftMargin= leftMargin;
			}else{
				params.leftMargin= distance;
			}
			if(i==(listItem.size()-1)){
				params.rightMargin= leftMargin;
			}
			item.setLayoutParams(params);
			item.setData(listItem.get(i),i);
			item.setActive(false);
			// activeIndex survives rebuilds, so the previously active position is selected again
			// if it still exists.
			if(i==activeIndex){
				item.setActive(true);
			}
		}
	}
	
}
