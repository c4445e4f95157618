/*
 * Shows the result screen after checkout in one of two layouts, chosen by a confirmation type that
 * onCreate reads from the fragment's arguments. onCreateView inflates the views and calls
 * showLayoutByType to pick the visible container. It then decides whether the reward texts stay
 * visible. For a logged-in user whose profile type matches the tested string and who is allowed
 * more rewards, it passes the checkout bonus to addMyPoints and writes the user's record back
 * through the content resolver. It also fills in the point balance. Touching the back-home area
 * navigates home, and the contact text starts an email.
 */
package com.renraro.shoplys.fragments.screens;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renraro.shoplys.ApplicationShoply;
import com.renraro.shoplys.R;
import com.renraro.shoplys.dao.DataContract;
import com.renraro.shoplys.data.VOShoplyUser;
import com.renraro.shoplys.utils.CommonUtils;
import com.renraro.shoplys.utils.DataManager;
import com.renraro.shoplys.utils.NavigationManager;

public class FragmentScreenCheckoutConfirmation extends Fragment {


	/**
	 * Compared against the type read in onCreate; any other value makes showLayoutByType hide both
	 * containers.
	 */
	public static final int TYPE_CONGRATS = 0;
	public static final int TYPE_OUCH = 1;


	private TextView tvEarnPoint;
	private TextView tvTotalPoint;
	private TextView tvBackHome;
	private TextView tvOuchRewardPoints;
	private TextView tvOuchContactUs;
	private View viewCongratsContainer;
	private View viewOuchContainer;
	private RelativeLayout rlRootCheckoutConfirmation;
	private int screenType;
	/**
	 * Stays false unless the logged-in user passes the profile-type test in onCreateView, so other
	 * users never get points.
	 */
	boolean isUserShouldBeRewarded;

	public FragmentScreenCheckoutConfirmation() {
		// Required empty public constructor
	}

	/**
	 * Factory method to create a new instance of this fragment.
	 *
	 * @return A new instance of fragment FragmentScreenCheckoutConfirmation.
	 */
	public static FragmentScreenCheckoutConfirmation newInstance() {
		FragmentScreenCheckoutConfirmation fragment = new FragmentScreenCheckoutConfirmation();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getArguments();
		// newInstance attaches no arguments, so the caller must set a bundle before the fragment
		// is created. A bundle without this key reads as 0, which is TYPE_CONGRATS.
		screenType = extras.getInt("BUNDLE_CONFIRMATION_TYPE");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_screen_checkout_confirmation, container, false);
		rlRootCheckoutConfirmation = (RelativeLayout) rootView.findViewById(R.id.rl_root_checkout_confirmation);
		rlRootCheckoutConfirmation.setBackgroundColor(getResources().getColor(R.color.theme_red));
		rlRootCheckoutConfirmation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// do nothing, to prevent triggers outside layer.
			}
		});

		tvEarnPoint = (TextView) rootView.findViewById(R.id.tv_save_point);
		// Builds the label from the string resource, a space, the bonus constant and a fixed
		// suffix.
		tvEarnPoint.setText(getString(R.string.screen_checkout_confirmation_earn_point) + " " +
				VOShoplyUser.BONUS_POINT_FOR_CHECKOUT + " Shoply points");

		VOShoplyUser voShoplyUser = DataManager.getObjInstance().getLoggedInUser();
		// getLoggedInUser() returns null when no user is logged in, so it is checked before use.
		if (voShoplyUser != null && voShoplyUser.getProfileType().equalsIgnoreCase("Facebook")) {
			// This result decides both whether points are added further down and whether the
			// reward texts stay visible.
			isUserShouldBeRewarded = ApplicationShoply.isAbleToAddMoreRewardsWithRewardsType(1);
		}
		tvBackHome = (TextView) rootView.findViewById(R.id.tv_backhome);
		tvBackHome.setText(Html.fromHtml(getString(R.string.screen_checkout_confirmation_backhome)));
		RelativeLayout rlBackHome = (RelativeLayout) rootView.findViewById(R.id.rl_backhome);
		// The listener runs for every touch event that reaches this area, not only a completed
		// tap. Returning false leaves the event unconsumed.
		rlBackHome.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				returnHome();
				return false;
			}
		});
		tvTotalPoint = (TextView) rootView.findViewById(R.id.tv_total_point);

		viewCongratsContainer = rootView.findViewById(R.id.view_congrats);
		viewOuchContainer = rootView.findViewById(R.id.view_ouch);

		// Must come after both containers are looked up, because showLayoutByType sets their
		// visibility directly.
		showLayoutByType();

		tvOuchRewardPoints = (TextView) rootView.findViewById(R.id.tv_ouch_desc);

		tvOuchContactUs = (TextView) rootView.findViewById(R.id.tv_ouch_contact_us);
		tvOuchContactUs.setText(Html.fromHtml(getString(R.string.ouch_contact_us)));

		//initialize and update rewards
		if (voShoplyUser != null && voShoplyUser.getProfileType().equalsIgnoreCase("Facebook")) {

			if (isUserShouldBeRewarded) {

				// On the congrats type, visibility is left as the layout declares it; only the
				// ouch type forces the reward texts visible.
				if (screenType == FragmentScreenCheckoutConfirmation.TYPE_OUCH) {
					tvOuchRewardPoints.setVisibility(View.VISIBLE);
					tvEarnPoint.setVisibility(View.VISIBLE);
				}

				// Points are added before the update below, so the values written to the profile
				// row are taken after this change.
				voShoplyUser.addMyPoints(VOShoplyUser.BONUS_POINT_FOR_CHECKOUT);

				// Overwrites the profile row whose profileID matches this user, using values from
				// the logged-in user fetched again from DataManager.
				getActivity().getContentResolver().update(DataContract.ProfileMasterEntry.PROFILE_MASTER_CONTENT_URI, DataManager.getObjInstance().getLoggedInUser().parseToContentValues(),
						"profileID =? ", new String[]{String.valueOf(voShoplyUser.getProfileId())});

			} else {
				// An eligible profile type that has no reward left hides both reward texts, the
				// same as the non-eligible branch below.
				tvOuchRewardPoints.setVisibility(View.GONE);
				tvEarnPoint.setVisibility(View.GONE);
			}


		} else {
			tvOuchRewardPoints.setVisibility(View.GONE);
			tvEarnPoint.setVisibility(View.GONE);
		}


		tvOuchContactUs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonUtils.getObjInstance();
				// Opens an email with a fixed subject and recipient, using the hosting activity as
				// context.
				CommonUtils.sendEmailToUs("What Shoply can do better", "support@feedback.example", getActivity());
			}
		});

		if (voShoplyUser != null) {
			// Read after the reward step above. With no logged-in user, the text keeps whatever
			// the layout sets.
			tvTotalPoint.setText(String.valueOf(voShoplyUser.getRewardBalance()));
		}

		return rootView;
	}

	private void returnHome()
	{
		NavigationManager.getObjInstance().navigateToBackToHome();

	}

	/**
	 * For example, with screenType 1 the congrats container becomes GONE and the ouch container
	 * VISIBLE.
	 */
	private void showLayoutByType()
	{
		viewCongratsContainer.setVisibility(screenType == TYPE_CONGRATS ? View.VISIBLE : View.GONE);
		viewOuchContainer.setVisibility(screenType == TYPE_OUCH ? View.VISIBLE : View.GONE);
	}


}
