/*
 * Shows the logged-in user's gift cards as an overlapping stack or, when there are none, a
 * searchable, A–Z indexed grid of retailers to add a gift card for. Tapping a retailer opens the
 * card detail pod, and that pod can call back into startScanditBarcodeScanner. A scanned code is
 * cleaned, written into the pod and logged. The Scandit picker is built once in onCreate and is
 * moved into this fragment's scanner container whenever the views are rebuilt. Profile updates
 * arrive through a DataManager listener that is registered in onCreate and removed in onDetach,
 * and they decide which panel is shown; isMyCardsExist keeps that choice so onResume can restore
 * it.
 */
package com.renraro.shoplys.fragments.screens;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mirasense.scanditsdk.ScanditSDKAutoAdjustingBarcodePicker;
import com.mirasense.scanditsdk.interfaces.ScanditSDK;
import com.mirasense.scanditsdk.interfaces.ScanditSDKListener;
import com.renraro.shoplys.ApplicationShoply;
import com.renraro.shoplys.R;
import com.renraro.shoplys.activities.ActivityMain;
import com.renraro.shoplys.adapters.AdapterShoplyCards;
import com.renraro.shoplys.components.ViewComponentAZIndexer;
import com.renraro.shoplys.components.textview.AvenirTextView;
import com.renraro.shoplys.data.VOShoplyCard;
import com.renraro.shoplys.data.VOShoplyRetailer;
import com.renraro.shoplys.data.VOShoplyUser;
import com.renraro.shoplys.fragments.containers.FragmentContainerMyCards;
import com.renraro.shoplys.utils.CommonUtils;
import com.renraro.shoplys.utils.DataManager;
import com.renraro.shoplys.utils.RegisterActivityManager;
import com.renraro.shoplys.utils.ScreenUtils;
import com.renraro.shoplys.utils.ShoplyBaseException;
import com.renraro.shoplys.utils.listeners.ListenerCardDetailController;
import com.renraro.shoplys.utils.listeners.ListenerUserProfileSetup;
import com.renraro.shoplys.view.ViewItemCard;
import com.renraro.shoplys.view.ViewItemMyCard;
import com.renraro.shoplys.view.ViewPodCardDetail;
import com.renraro.shoplys.view.ViewPodMyCardDetail;

import java.util.ArrayList;
import java.util.List;

/**
 * My Cards tab 1: the user's gift cards (with their PIN) stacked, or the grid of retailers to add a
 * gift card for. Same screen as FragmentScreenLoyaltyCards, for the "Gift" card type, and it uses
 * the same layout.
 */
public class FragmentScreenGiftCards extends Fragment implements ViewItemCard.ViewItemCardClickListener, ListenerUserProfileSetup, ViewComponentAZIndexer.EventAZIndexer, ListenerCardDetailController
{
	public static final String TAG="FragmentScreenGiftCards";
	private RelativeLayout rlGiftCardsContainer;
	private GridView gvGiftCards;
	private ViewPodCardDetail vpCardDetail;
	private EditText etSearchGiftCards;
	/**
	 * Set by showMyGiftCards and cleared when a profile update has no gift cards; onResume reads
	 * it to choose between the stack and the grid.
	 */
	private boolean isMyCardsExist=false;
	private AdapterShoplyCards adapterShoplyCards;
	/**
	 * The grid's full data set: a copy of the retailer master, with "create your own" first. The
	 * search filter works on this list and can put that entry back at index 0.
	 */
	private List<VOShoplyRetailer> allRetailerList;
	private ScrollView svMyGiftCardsContainer;
	private RelativeLayout rlMyGiftCardsContainer;
	private ViewPodMyCardDetail vpMyCardDetail;
	private AvenirTextView tvSelectedIndex;
	private ViewComponentAZIndexer vcAZIndexer;
	/**
	 * Grid position of the letter last reported by onTouchUpdate; onStopTouch scrolls the grid to
	 * it.
	 */
	private int indexPosition;
	private RelativeLayout rlBarcodeScannerContainer;
	private TextView tvCancelScan;
	/**
	 * Read from the application context when the class is loaded, so that context must already
	 * exist before this fragment class is first used.
	 */
	private static final String scanditSdkAppKey = ApplicationShoply.getShoplyContext().getString(R.string.scandit_key);
	/**
	 * The same object as picker, assigned in onActivityCreated; every scanning call goes through
	 * this reference.
	 */
	private ScanditSDK barcodePicker;
	/**
	 * True while the scanner overlay is open, so onResume can restart scanning after onPause
	 * stopped it.
	 */
	private boolean isScanningBarCode=false;
	private ScanditSDKAutoAdjustingBarcodePicker picker;
	private FrameLayout flBarcodeScannerContainer;
	/**
	 * The retailer last tapped in the grid; a scan is logged under its id, or under an empty id if
	 * none was tapped.
	 */
	VOShoplyRetailer voShoplyRetailerCard;

	private ScanditSDKListener scanditSDKListener = new ScanditSDKListener()
	{
		@Override
		public void didCancel()
		{
			// Only stops the camera and clears the flag; the scanner container's visibility is not
			// changed here.
			barcodePicker.stopScanning();
			isScanningBarCode = false;
		}

		@Override
		public void didScanBarcode(String barcode, String symbology)
		{
			String TmpStringBarcode = "";
			// Keeps only characters whose code is above 30. For example, "A" followed by a
			// character with code 29 and then "B" becomes "AB".
			for(int i=0;i<barcode.length();i++)
			{
				if(barcode.charAt(i)>30) {
					TmpStringBarcode += barcode.charAt(i);
				}
			}
			Log.i("scanditSDKListener", "scanditSDKListener gift sym: "+symbology);
			// The cleaned code and its symbology go into the detail pod that opened the scanner.
			vpCardDetail.setCardId(TmpStringBarcode,symbology);
			RegisterActivityManager.getObjInstance().addActivity("208", voShoplyRetailerCard!=null?voShoplyRetailerCard.getRetailerId():"", TmpStringBarcode);
			// Closing also makes the card detail pod visible again, so the user sees the scanned
			// number.
			closeBarcodeScanner();
		}

		@Override
		public void didManualSearch(String s)
		{

		}
	};
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Registered here and removed in onDetach, so profile updates reach this fragment while it
		// is attached.
		DataManager.getObjInstance().addUserProfileSetupProfileListener(this);
		try
		{
			// Built with the main activity as its context, with all of these symbologies enabled.
			// If construction throws, the trace is printed and picker stays null.
			picker = new ScanditSDKAutoAdjustingBarcodePicker(ActivityMain.getActivityMain(), scanditSdkAppKey, 0);
			picker.setEan13AndUpc12Enabled(true);
			picker.setEan8Enabled(true);
			picker.setUpceEnabled(true);
			picker.setCode39Enabled(true);
			picker.setCode93Enabled(true);
			picker.setCode128Enabled(true);
			picker.setItfEnabled(true);
			picker.setMsiPlesseyEnabled(true);
			picker.setGS1DataBarEnabled(true);
			picker.setGS1DataBarExpandedEnabled(true);
			picker.setCodabarEnabled(true);
			picker.setQrEnabled(true);
			picker.setDataMatrixEnabled(true);
			picker.setPdf417Enabled(true);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Reuses the loyalty-card layout, so the view ids are the loyalty ones.
		View rootView=inflater.inflate(R.layout.fragment_screen_loyalty_cards, container,false);
		rlGiftCardsContainer=(RelativeLayout)rootView.findViewById(R.id.rl_loyalty_cards_container);
		gvGiftCards=(GridView)rootView.findViewById(R.id.gv_loyalty_cards);
		gvGiftCards.setNumColumns(2);
		vpCardDetail=(ViewPodCardDetail)rootView.findViewById(R.id.vp_card_detail);
		vpCardDetail.setController(this);
		svMyGiftCardsContainer=(ScrollView)rootView.findViewById(R.id.sv_my_loyalty_cards_container);
		rlMyGiftCardsContainer=(RelativeLayout)rootView.findViewById(R.id.rl_my_loyalty_card_container);
		vpMyCardDetail=(ViewPodMyCardDetail)rootView.findViewById(R.id.vp_my_card_detail);
		etSearchGiftCards=(EditText)rootView.findViewById(R.id.et_search_loyalty_card);
		etSearchGiftCards.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Nothing is filtered until onActivityCreated has filled the list and created the
				// adapter.
				if(allRetailerList!=null)
				{
					if(s!=null&(s.length()!=0))
					{
						// The query is lower-cased before matching. When it matches no retailer, a
						// lone "create your own" entry is shown, so the grid is never empty.
						List<VOShoplyRetailer> filteredList=VOShoplyRetailer.searchRetailerListByText(s.toString().toLowerCase(),allRetailerList);
						if ( filteredList.size()==0 && !VOShoplyRetailer.isRetailerIdInList(VOShoplyRetailer.CREATE_YOUR_OWN_RETAILER_ID,filteredList)) {
							filteredList.add(VOShoplyRetailer.createYourOwnRetailer(null));
						}
						adapterShoplyCards.updateDataSet(filteredList);
					}
					else
					{
						// Clearing the search restores the full list, putting "create your own"
						// back at the front only if it is missing, so it is not duplicated.
						if ( !VOShoplyRetailer.isRetailerIdInList(VOShoplyRetailer.CREATE_YOUR_OWN_RETAILER_ID,allRetailerList)) {
							allRetailerList.add(0, VOShoplyRetailer.createYourOwnRetailer(null));
						}
						adapterShoplyCards.updateDataSet(allRetailerList);
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s)
			{

			}
		});
		tvSelectedIndex=(AvenirTextView)rootView.findViewById(R.id.tv_selected_index);
		vcAZIndexer=(ViewComponentAZIndexer)rootView.findViewById(R.id.vc_azindexer);
		vcAZIndexer.setListener(this);
		rlBarcodeScannerContainer=(RelativeLayout)rootView.findViewById(R.id.rl_barcode_scanner_container);
		tvCancelScan=(TextView)rootView.findViewById(R.id.tv_scan_cancel);
		tvCancelScan.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				vpCardDetail.setCardId("", "");
				closeBarcodeScanner();
			}
		});
		flBarcodeScannerContainer=(FrameLayout)rootView.findViewById(R.id.fl_barcode_scanner_container);
		try
		{
			// A view can have only one parent. A picker left in the container of an earlier view
			// of this fragment is detached and moved into the new container; a picker with no
			// parent is not added here but in startScanditBarcodeScanner.
			if(picker.getParent()!=null)
			{
				ViewGroup parent=(ViewGroup)picker.getParent();
				parent.removeView(picker);
				flBarcodeScannerContainer.addView(picker);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Works on a copy, so the removals and sorting below leave DataManager's master list
		// untouched.
		allRetailerList=new ArrayList<>(DataManager.getObjInstance().getRetailerMaster());
		VOShoplyUser loginUser=DataManager.getObjInstance().getLoggedInUser();
		if(loginUser!=null)
		{
			List<VOShoplyCard> myGiftCards=loginUser.getGiftCardsList();
			// An empty list counts as no cards, so the retailer grid is shown instead of an empty stack.
			if(myGiftCards!=null && myGiftCards.size()>0)// My Gift cards are available
			{
				// Retailers the user already holds a gift card for are removed from the
				// pickable list.
				allRetailerList= VOShoplyRetailer.minusListToAnotherGiftList(allRetailerList, myGiftCards);
				showMyGiftCards(myGiftCards);
			}
		}
		// The old "create your own" entry is removed before sorting and a fresh one is inserted at
		// index 0 after sorting, so exactly one copy stays first instead of being sorted in by
		// name.
		VOShoplyRetailer.removeThisRetailer(VOShoplyRetailer.CREATE_YOUR_OWN_RETAILER_ID, allRetailerList);
		VOShoplyRetailer.sortListByRetailerName(allRetailerList);
		allRetailerList.add(0,VOShoplyRetailer.createYourOwnRetailer(null));
		adapterShoplyCards=new AdapterShoplyCards(getActivity(), allRetailerList, "Gift", this);
		gvGiftCards.setAdapter(adapterShoplyCards);
		// The overlay listener, the hidden search bar and the beep are set up here; a failure is
		// handed to ShoplyBaseException and the grid still works.
		barcodePicker = picker;
		try
		{
			barcodePicker.getOverlayView().addListener(scanditSDKListener);
			barcodePicker.getOverlayView().showSearchBar(false);
			barcodePicker.getOverlayView().setBeepEnabled(true);
		}
		catch(Exception e)
		{
			new ShoplyBaseException().ShoplyBaseException(e);
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}

	@Override
	public void onViewItemCardClicked(VOShoplyRetailer voShoplyRetailer)
	{
		// Clearing the text fires the TextWatcher, which puts the full retailer list back into the
		// grid.
		etSearchGiftCards.setText("");
		CommonUtils.getObjInstance().hideSoftKeyboard(etSearchGiftCards);
		// Remembered so that a scan made from this detail pod is logged under this retailer.
		voShoplyRetailerCard = voShoplyRetailer;
		vpCardDetail.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.enter_vertical));
		vpCardDetail.setData(voShoplyRetailer, "Gift");
		vpCardDetail.setVisibility(View.VISIBLE);
	}

	public void showGiftBackCards()
	{
		rlGiftCardsContainer.setVisibility(View.GONE);
		svMyGiftCardsContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Rebuilds the full sorted list without subtracting the retailers the user already holds a
	 * card for, unlike onActivityCreated.
	 */
	public void showAllGiftCards()
	{
		rlGiftCardsContainer.setVisibility(View.VISIBLE);
		svMyGiftCardsContainer.setVisibility(View.GONE);
		allRetailerList=new ArrayList<>(DataManager.getObjInstance().getRetailerMaster());
		VOShoplyRetailer.removeThisRetailer(VOShoplyRetailer.CREATE_YOUR_OWN_RETAILER_ID, allRetailerList);
		VOShoplyRetailer.sortListByRetailerName(allRetailerList);
		allRetailerList.add(0,VOShoplyRetailer.createYourOwnRetailer(null));
		adapterShoplyCards.updateDataSet(allRetailerList);
	}

	public void onResume()
	{
		super.onResume();
		ActivityMain.getActivityMain().showProgressView(false);
		// To Detect the back press
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
		getView().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (event.getKeyCode()) {
						case KeyEvent.KEYCODE_BACK:
							// Back closes the topmost overlay first: the card detail, then the
							// my-card detail, then the scanner. Only when none is open is back
							// passed to the activity. The key is consumed in every one of these
							// cases.
							if(vpCardDetail.getVisibility()==View.VISIBLE)
							{
								vpCardDetail.setVisibility(View.GONE);
							}
							else if(vpMyCardDetail.getVisibility()==View.VISIBLE)
							{
								vpMyCardDetail.setVisibility(View.GONE);
							}else if (rlBarcodeScannerContainer.getVisibility()==View.VISIBLE) {
								// Clearing the scanner container takes the picker out of it;
								// startScanditBarcodeScanner adds it back on the next scan.
								flBarcodeScannerContainer.removeAllViews();
								vpCardDetail.setCardId("", "");
								closeBarcodeScanner();
							}
							else {
								ActivityMain.getActivityMain().onBackPressed();
							}

							return true;
					}
				}

				return false;
			}
		});
		// If the scanner was open, scanning resumes and the panels are left as they were.
		if(isScanningBarCode)
		{
			barcodePicker.startScanning();
		}
		else
		{
			// Panels and the parent's add button are updated only when the activity reports screen
			// index 1. The cast requires the parent fragment to be a FragmentContainerMyCards.
			if(ActivityMain.getActivityMain().getCurrentScreenIndex()== 1)
			{
				if(isMyCardsExist)
				{
					rlGiftCardsContainer.setVisibility(View.GONE);
					svMyGiftCardsContainer.setVisibility(View.VISIBLE);
				}
				else
				{
					rlGiftCardsContainer.setVisibility(View.VISIBLE);
					svMyGiftCardsContainer.setVisibility(View.GONE);
				}
				((FragmentContainerMyCards) getParentFragment()).updateAddCardButton(isMyCardsExist,"Gift");
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if(barcodePicker!=null)
		{
			// Stops the camera but keeps isScanningBarCode set, so onResume restarts scanning.
			barcodePicker.stopScanning();
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		DataManager.getObjInstance().removeUserProfileSetupProfileListener(this);
	}

	@Override
	public void notifyProfileUserUpdate(VOShoplyUser voShoplyUser)
	{
		ActivityMain.getActivityMain().showProgressView(false);
		// A null user changes nothing apart from hiding the progress view.
		if(voShoplyUser!=null)
		{
			List<VOShoplyCard> myGiftCards=voShoplyUser.getGiftCardsList();
			// An empty list counts as no cards, so the retailer grid is shown instead of an empty stack.
			if(myGiftCards!=null && myGiftCards.size()>0)// My Gift cards are available
			{
				showMyGiftCards(myGiftCards);
			}
			else
			{
				rlGiftCardsContainer.setVisibility(View.VISIBLE);
				svMyGiftCardsContainer.setVisibility(View.GONE);
				((FragmentContainerMyCards) getParentFragment()).updateAddCardButton(false,"Gift");
				isMyCardsExist=false;
			}
		}
	}

	@Override
	public void onStartTouch()
	{
		tvSelectedIndex.setVisibility(View.VISIBLE);
	}

	@Override
	public void onStopTouch()
	{
		tvSelectedIndex.setVisibility(View.GONE);
		// Jumps the grid to the position of the last letter touched.
		gvGiftCards.setSelection(indexPosition);
	}

	@Override
	public void onTouchUpdate(CharSequence charAlphabet)
	{
		tvSelectedIndex.setText(charAlphabet);
		// The adapter maps the letter to a grid position; this is stored until the touch ends.
		indexPosition=adapterShoplyCards.getIndexPosition(charAlphabet);
	}

	private void showMyGiftCards(final List<VOShoplyCard> giftCards)
	{
		// Skipped while the fragment is detached, because cards are inflated from the activity.
		if(getActivity()!=null)
		{
			WindowManager wm = (WindowManager)ApplicationShoply.getShoplyContext().getSystemService(Context.WINDOW_SERVICE);
			Display metrics = wm.getDefaultDisplay();
			// Refreshes the shared display metrics held by ApplicationShoply from the default
			// display.
			metrics.getMetrics(ApplicationShoply.getDisplayMetrics());
			// Sorts the passed list in place, so the indexes captured by the click listeners refer
			// to the sorted order.
			VOShoplyCard.sortListByRetailerName(giftCards);
			rlGiftCardsContainer.setVisibility(View.GONE);
			svMyGiftCardsContainer.setVisibility(View.VISIBLE);
			isMyCardsExist=true;
			((FragmentContainerMyCards) getParentFragment()).updateAddCardButton(isMyCardsExist, "Gift");
			// Cards are rebuilt from scratch on every call, so repeated profile updates do not
			// pile up duplicates.
			rlMyGiftCardsContainer.removeAllViews();
			for(int i=0;i<giftCards.size();i++)
			{
				ViewItemMyCard viMyCard=(ViewItemMyCard)LayoutInflater.from(getActivity()).inflate(R.layout.view_item_my_card, rlMyGiftCardsContainer, false);
				// A final copy of i is captured so that each listener opens its own card.
				final int index=i;
				viMyCard.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						vpMyCardDetail.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.enter_vertical_up));
						vpMyCardDetail.setData(giftCards.get(index));
						vpMyCardDetail.setVisibility(View.VISIBLE);
						// Opening a card is logged with code 205, the card's retailer id and its
						// card number.
						RegisterActivityManager.getObjInstance().addActivity("205", giftCards.get(index).getCardRetailerId(), giftCards.get(index).getCardNumber());
					}
				});
				viMyCard.setData(giftCards.get(i));
				RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				lp.leftMargin=0;
				// Each card sits half of 150dp lower than the one before it, so the cards overlap.
				// The multiplication is done before the integer division: if 150dp is 300px, card
				// 3 gets 300*3/2 = 450px.
				lp.topMargin=ScreenUtils.getObjInstance().getPixelFromDPI(150.0f)*i/2;
				rlMyGiftCardsContainer.addView(viMyCard, lp);
			}
		}
	}

	/**
	 * Start the scandit BarcodeScanner after Opening Scandit PopUp View
	 */
	@Override
	public void startScanditBarcodeScanner()
	{
		// Detaches the picker from any earlier parent; adding a view that still has a parent
		// throws.
		if(picker.getParent()!=null)
		{
			ViewGroup parent=(ViewGroup)picker.getParent();
			parent.removeView(picker);
		}
		flBarcodeScannerContainer.addView(picker);
		rlBarcodeScannerContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.enter_vertical));
		rlBarcodeScannerContainer.setVisibility(View.VISIBLE);
		barcodePicker.startScanning();
		// Set after scanning starts, so that onResume knows to restart the scanner.
		isScanningBarCode=true;
	}

	/**
	 * Close the scandit BarcodeScanner and show the card detail again
	 */
	private void closeBarcodeScanner()
	{
		rlBarcodeScannerContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.exit_vertical));
		rlBarcodeScannerContainer.setVisibility(View.GONE);
		barcodePicker.stopScanning();
		isScanningBarCode=false;
		vpCardDetail.setVisibility(View.VISIBLE);
	}


	private void closeBarcodeOnPause()
	{
		rlBarcodeScannerContainer.setVisibility(View.GONE);
		isScanningBarCode=false;
		barcodePicker.stopScanning();
		vpCardDetail.setVisibility(View.GONE);
	}

	@Override
	public void onStop() {
		super.onStop();
		InputMethodManager inputManager = (InputMethodManager)
				ActivityMain.getActivityMain().getSystemService(Context.INPUT_METHOD_SERVICE);

		View view = ActivityMain.getActivityMain().getCurrentFocus();
		if (view != null) {
			inputManager.hideSoftInputFromWindow(view.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}


		// Refreshes the grid from the adapter's current data set while the fragment is stopped.
		adapterShoplyCards.notifyDataSetChanged();
	}

	/**
	 * Hide softKeyboard for all views
	 */
	public void hideAllSoftKeyboard()
	{
		CommonUtils.getObjInstance().hideSoftKeyboard(etSearchGiftCards);
		// Also hides the keyboard of any field in the card detail pod.
		vpCardDetail.hideSoftKeyboard();
	}
}
