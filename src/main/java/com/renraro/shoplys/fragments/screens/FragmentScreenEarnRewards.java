/*
 * Shows the rewards screen: descriptions of how to earn bonus points, the user's reward balance
 * and, when the local contest table has rows, a pager of contests with a live countdown to the
 * selected contest's end. onCreate reads every contest row into contestList and subscribes to
 * profile updates. onCreateView builds the views and chooses the contest layout or the no-contest
 * layout from that list. The pager, the rules dialog and the countdown all read contestList at the
 * static pos. The countdown runs on a java.util.Timer whose ticks post to the UI thread;
 * startTimer and stopTimer drive it from onStart, onStop and page changes, and it writes into the
 * same tvBalance view that profile updates write to.
 */
package com.renraro.shoplys.fragments.screens;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renraro.shoplys.ApplicationShoply;
import com.renraro.shoplys.R;
import com.renraro.shoplys.activities.ActivityMain;
import com.renraro.shoplys.adapters.AdapterSliderEarnRewards;
import com.renraro.shoplys.components.textview.AbbeyRoadTextView;
import com.renraro.shoplys.components.textview.AvenirTextView;
import com.renraro.shoplys.dao.DataContract;
import com.renraro.shoplys.data.VOShoplyContest;
import com.renraro.shoplys.data.VOShoplyUser;
import com.renraro.shoplys.utils.DataManager;
import com.renraro.shoplys.utils.NavigationManager;
import com.renraro.shoplys.utils.RegisterActivityManager;
import com.renraro.shoplys.utils.ShoplyBaseException;
import com.renraro.shoplys.utils.listeners.ListenerUserProfileSetup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FragmentScreenEarnRewards  extends Fragment implements ListenerUserProfileSetup


{
    /**
     * Set to "ENDING IN" only when contests exist, so it labels the countdown instead of the
     * balance.
     */
    AbbeyRoadTextView labelEndingtext;
    /**
     * Holds the reward balance, but while the contest timer runs each tick replaces its text with
     * the countdown.
     */
    private TextView tvBalance;
    private AvenirTextView tvEarnRewardsDesc,tvEarnRewardsInviteEarnDesc,
                            tvEarnRewardsShareDesc,tvEarnRewardsInviteDesc,
                            tvEarnRewardsUploadDesc,tvEarnRewardsCheckoutDesc;
    AvenirTextView tvContestDesc;
    ScrollView scrollEarnRewards;
    ImageView upDownslider;
    RelativeLayout   relativeContestAction,relativeMyRewards;
    AbbeyRoadTextView btnContestAction;
    /**
     * Filled once in onCreate in cursor row order. The pager adapter gets the same list, so a page
     * index and pos both index this list.
     */
    public List<VOShoplyContest> contestList = new ArrayList<VOShoplyContest>();
    ViewPager mViewPager;
    /**
     * Static, so the selected contest index is shared across instances; each new view resets it
     * to 0 to match the pager's first page.
     */
    public static int pos=0;
    /**
     * Records which of the two slider layouts is showing: false shows the contest details under
     * the pager, true shows the earn-rewards scroll under the pager.
     */
    boolean upArrowPressed=false;
    /**
     * At most one live Timer is kept here; it is null whenever the countdown is stopped.
     */
    Timer timer;

    public static FragmentScreenEarnRewards newInstance() {
        FragmentScreenEarnRewards fragment = new FragmentScreenEarnRewards();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Listen for Profile setup
        DataManager.getObjInstance().addUserProfileSetupProfileListener(this);
      
        //Get contest from database
        Uri uri = DataContract.Contest.CONTEST_CONTENT_URI;
        // With no projection, selection or sort order, the query returns every column of every
        // contest row in the provider's default order.
        Cursor VOShoplyContestCursor = ApplicationShoply.getShoplyContext().getContentResolver().query(
                uri,
                null,
                null,
                null,
                null
        );
        // On a fresh cursor, moveToNext moves onto the first row, so loadContest starts reading
        // there. An empty table skips loading and leaves contestList empty, which makes
        // onCreateView choose the no-contest layout.
        if(VOShoplyContestCursor==null || VOShoplyContestCursor.moveToNext()) {
            loadContest(VOShoplyContestCursor);
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_screen_earn_rewards_new, container, false);

        tvEarnRewardsDesc = (AvenirTextView) rootView.findViewById(R.id.tv_earn_rewards_desc);
        tvEarnRewardsDesc.setText(Html.fromHtml(getResources().getString(R.string.earn_rewards_desc1)));

        //share
        tvEarnRewardsShareDesc = (AvenirTextView) rootView.findViewById(R.id.tv_earn_rewards_share_desc);
        String msg_share  = getResources().getString(R.string.earn_rewards_share_desc);
        // Each description resource carries a "@string" placeholder that is replaced with the
        // point value; appending "" turns the constant into a String for replace. For example,
        // "Earn @string points" with a value of 5 becomes "Earn 5 points".
        msg_share = msg_share.replace("@string",VOShoplyUser.BONUS_POINT_FOR_SHARING_COUPON+"");
        tvEarnRewardsShareDesc.setText(Html.fromHtml(msg_share));

        //invite
        tvEarnRewardsInviteDesc = (AvenirTextView) rootView.findViewById(R.id.tv_earn_rewards_invite_desc);

        //upload
        tvEarnRewardsUploadDesc = (AvenirTextView) rootView.findViewById(R.id.tv_earn_rewards_upload_desc);
        String msg_upload  = getResources().getString(R.string.earn_rewards_upload_desc);
        msg_upload = msg_upload.replace("@string",VOShoplyUser.BONUS_POINT_FOR_ADD_CARD+"");
        tvEarnRewardsUploadDesc.setText(Html.fromHtml(msg_upload));

        //checkout
        tvEarnRewardsCheckoutDesc = (AvenirTextView) rootView.findViewById(R.id.tv_earn_rewards_checkout_desc);
        String msg_checkout  = getResources().getString(R.string.earn_rewards_checkout_desc);
        msg_checkout = msg_checkout.replace("@string",VOShoplyUser.BONUS_POINT_FOR_CHECKOUT+"");
        tvEarnRewardsCheckoutDesc.setText(Html.fromHtml(msg_checkout));

        //Balance
        tvBalance  = (TextView)rootView.findViewById(R.id.tv_myrewards_balance);



        //invite earns
        tvEarnRewardsInviteEarnDesc  = (AvenirTextView)rootView.findViewById(R.id.tv_earn_rewards_invite_earn_desc);
        String msg_invite_earn  = getResources().getString(R.string.earn_rewards_invite_earn_desc);
        // This constant is passed to replace as it is, without the "" conversion used for the
        // others.
        msg_invite_earn = msg_invite_earn.replace("@string",VOShoplyUser.INVITE_EARN_REWARS_POINTS);
        tvEarnRewardsInviteEarnDesc.setText(Html.fromHtml(msg_invite_earn));

        //contest
        mViewPager = (ViewPager) rootView.findViewById(R.id.pager);
        labelEndingtext = (AbbeyRoadTextView)rootView.findViewById(R.id.lbl_myrewards_balance);
        tvContestDesc  = (AvenirTextView)rootView.findViewById(R.id.tv_contest_desc);
        upDownslider = (ImageView)  rootView.findViewById(R.id.iv_slide);
        relativeMyRewards     =  (RelativeLayout) rootView.findViewById(R.id.rl_my_rewards);
        relativeContestAction= (RelativeLayout)  rootView.findViewById(R.id.rl_contest_action);
        scrollEarnRewards= (ScrollView)rootView.findViewById(R.id.sc_my_rewards);
        btnContestAction= (AbbeyRoadTextView)  rootView.findViewById(R.id.tv_contest_action);


        // With no logged-in user, the balance keeps whatever text the layout gives it.
        VOShoplyUser user = DataManager.getObjInstance().getLoggedInUser();
        if (user !=null) {
            tvBalance.setText(String.valueOf(user.getRewardBalance()));
        }
        pos=0;
        // Contest layout: hide the earn-rewards scroll, show the pager and slider, and anchor the
        // my-rewards block above the slider. The first contest's texts are shown because the pager
        // opens on page 0, matching pos.
        if(contestList.size()>0){


            scrollEarnRewards.setVisibility(View.GONE);
            AdapterSliderEarnRewards adapter = new AdapterSliderEarnRewards(ActivityMain.getActivityMain(), contestList);
            mViewPager.setVisibility(View.VISIBLE);
            mViewPager.setAdapter(adapter);
            upDownslider.setVisibility(View.VISIBLE);

            // The cast assumes the parent is a RelativeLayout; requestLayout makes the added rule
            // take effect.
            RelativeLayout.LayoutParams params=(android.widget.RelativeLayout.LayoutParams) relativeMyRewards.getLayoutParams();
            params.addRule(RelativeLayout.ABOVE,R.id.iv_slide);
            relativeMyRewards.requestLayout();
            tvContestDesc.setText(Html.fromHtml(contestList.get(0).getDescription()));
            labelEndingtext.setText("ENDING IN");
            // onStart calls startTimer again shortly after; startTimer cancels the previous timer
            // first, so only one countdown runs.
            try {
                startTimer();
            } catch (Exception e) {
                e.printStackTrace();
            }
            btnContestAction.setText(contestList.get(0).getOverviewButtonText());





        }else{

            // No contests: pin the my-rewards block to the bottom and hide the slider, so the
            // layout toggle below cannot be reached.
            RelativeLayout.LayoutParams params=(android.widget.RelativeLayout.LayoutParams) relativeMyRewards.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            upDownslider.setVisibility(View.GONE);
        }
        // Each touch on the slider switches between the two layouts and flips upArrowPressed,
        // swapping the arrow drawable to match.
        upDownslider.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent arg1) {
                if(!upArrowPressed){
                    upDownslider.setImageDrawable(getResources().getDrawable(R.drawable.down_img));
                    relativeMyRewards.setVisibility(View.GONE);
                    tvContestDesc.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams params2=(android.widget.RelativeLayout.LayoutParams) upDownslider.getLayoutParams();
                    // addRule with 0 removes a rule. ALIGN_PARENT_BOTTOM is dropped so BELOW can
                    // place the slider under the pager, and the scroll's ABOVE is dropped before
                    // it goes below the slider.
                    params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,0);
                    params2.addRule(RelativeLayout.BELOW, R.id.pager);

                    RelativeLayout.LayoutParams params1=(android.widget.RelativeLayout.LayoutParams) scrollEarnRewards.getLayoutParams();
                    params1.addRule(RelativeLayout.ABOVE,0);
                    params1.addRule(RelativeLayout.BELOW,R.id.iv_slide);
                    relativeContestAction.setVisibility(View.GONE);
                    scrollEarnRewards.setVisibility(View.VISIBLE);
                    upArrowPressed=true;
                }else{
                    // Reverse of the branch above: the slider returns to the bottom, the contest
                    // details reappear and the action area sits above the my-rewards block.
                    upDownslider.setImageDrawable(getResources().getDrawable(R.drawable.up_image));
                    RelativeLayout.LayoutParams params2=(android.widget.RelativeLayout.LayoutParams) upDownslider.getLayoutParams();
                    params2.addRule(RelativeLayout.BELOW, 0);
                    params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    relativeMyRewards.setVisibility(View.VISIBLE);
                    tvContestDesc.setVisibility(View.VISIBLE);
                    relativeContestAction.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams params=(android.widget.RelativeLayout.LayoutParams) relativeContestAction.getLayoutParams();
                    params.addRule(RelativeLayout.ABOVE,R.id.rl_my_rewards);
                    scrollEarnRewards.setVisibility(View.GONE);
                    upArrowPressed=false;

                }
                // Returning false leaves the event unconsumed.
                return false;
            }
        });

        // A touch on the contest action area opens the rules dialog for the contest at pos and
        // logs activity "407" with that contest's ID.
        relativeContestAction.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                loadContestRules();
                RegisterActivityManager.getObjInstance().addActivity(
                        "407",
                        contestList.get(pos).getContestID());
                return false;
            }
        });
        mViewPager.setOnPageChangeListener(new  ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // pos is updated first because the rules dialog and the timer task read it.
                // startTimer restarts the countdown, and its first tick runs at delay 0, so the
                // text switches to the new contest's end date at once.
                pos= position;
                VOShoplyContest contest = contestList.get(position);
                tvContestDesc.setText(Html.fromHtml(contest.getDescription()));
                btnContestAction.setText(contest.getOverviewButtonText());
                startTimer();

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

    }
    @Override
    public void onResume() {
        super.onResume();
        // Hides the progress view and logs activity "402" on every resume.
        ActivityMain.getActivityMain().showProgressView(false);
        RegisterActivityManager.getObjInstance().addActivity("402");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with the registration in onCreate; without it, DataManager would keep calling into
        // this fragment's views after detach.
        DataManager.getObjInstance().removeUserProfileSetupProfileListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // getView is non-null once the views exist. An empty contestList skips the timer, because
        // each tick reads contestList.get(pos).
        if (getView() != null && contestList.size() > 0) {
            startTimer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping here keeps the timer thread from running after the screen is hidden. It
        // restarts in onStart, on a page change, or when the view is recreated.
        stopTimer();
    }



    @Override
    public void notifyProfileUserUpdate(VOShoplyUser user) {
        if (user!=null){
            tvBalance.setText(String.valueOf(user.getRewardBalance()));
        }else {
            tvBalance.setText(String.valueOf(0));
        }
    }
    /**
     * A do-while is used because the caller has already moved onto the first row, so the current
     * row is read before advancing. Each row becomes a VOShoplyContest through its cursor
     * constructor. On an exception the trace is printed and handed to ShoplyBaseException, and
     * rows added before the failure stay in the list.
     */
    private void loadContest(Cursor contestCursor){
        //empty the list
        contestList.clear();

        try {

            //loop contestCursor and fill contestList
            do {

                VOShoplyContest objContest = new VOShoplyContest(contestCursor);
                contestList.add(objContest);

            } while (contestCursor.moveToNext());

        } catch (Exception e) {
            e.printStackTrace();
            ShoplyBaseException exception = new ShoplyBaseException();
            exception.ShoplyBaseException(e);
        }
    }
    /**
     * Opens a full-screen dialog with the header, HTML rules and link text of the contest at pos.
     */
    private void loadContestRules(){
        final Dialog child= new Dialog(ActivityMain.getActivityMain(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        child.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        child.setContentView(R.layout.fragment_contest_rules);
        AvenirTextView rulesHeaderView  = (AvenirTextView)child.findViewById(R.id.tv_contest_over_head);
        AvenirTextView rulesLinkButton  = (AvenirTextView)child.findViewById(R.id.tv_rule_link);
        AvenirTextView rules  = (AvenirTextView)child.findViewById(R.id.tv_contest_rules);

        rulesHeaderView.setText(contestList.get(pos).getOverviewHeaderText());
        rules.setText(Html.fromHtml(contestList.get(pos).getRules()));
        rulesLinkButton.setText(contestList.get(pos).getLinkButtonText());
        ImageView close = (ImageView)child.findViewById(R.id.iv_close);
        DisplayMetrics displaymetrics = ActivityMain.getActivityMain().getResources().getDisplayMetrics();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(child.getWindow().getAttributes());
        // Full screen width, screen height minus 50 pixels, gravity bottom, so a 50-pixel strip
        // stays uncovered at the top; a 1920-pixel-high screen gives 1870.
        lp.width = displaymetrics.widthPixels;
        lp.height = displaymetrics.heightPixels - 50;
        lp.gravity = Gravity.BOTTOM;
        child.getWindow().setAttributes(lp);

        child.show();
        rulesLinkButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent arg1) {
                    // The link is followed only when it is neither null nor empty: navigate to a
                    // web view titled with the rewards string, log "408" with the contest ID and
                    // link, then dismiss. With no link the dialog stays open.
                    if(contestList.get(pos).getLink()!=null && !contestList.get(pos).getLink().equals("")){
                        NavigationManager.getObjInstance().navigateToWebView(contestList.get(pos).getLink(), getString(R.string.actionbar_rewards));
                        RegisterActivityManager.getObjInstance().addActivity("408",
                                contestList.get(pos).getContestID(), contestList.get(pos).getLink());
                        child.dismiss();
                    }
                return false;
            }
        });
        close.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent arg1) {
                child.dismiss();
                return false;
            }
        });
    }

    /**
     * Runs on the Timer's background thread. A tick is skipped when the fragment has no activity,
     * and otherwise the work is posted to the UI thread because the views may only be changed
     * there.
     */
    class contestTimerTask extends TimerTask {
        @Override
        public void run() {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            final Calendar currentDate = Calendar.getInstance();
                            final Calendar expireDate = Calendar.getInstance();
                            // The end date string has its "T" replaced by a space and is parsed
                            // with RegisterActivityManager.regActvy. A parse failure or a bad
                            // index is caught and printed, and that tick leaves the text
                            // unchanged.
                            expireDate.setTime(RegisterActivityManager.regActvy.parse(contestList.get(pos).getEndDatetime().replace("T", " ")));
                            currentDate.setTime(new Date());
                            int days = diff(new Date(), expireDate.getTime());
                            // Hours, minutes and seconds are what is left of the time to the end
                            // after the whole days.
                            long left = expireDate.getTimeInMillis() - currentDate.getTimeInMillis();
                            // Example: left = 90,061,000 ms gives 90061000/3600000 = 25, and 25 %
                            // 24 = 1 h; 1501 % 60 = 1 m; 90061 % 60 = 1 s; diff gives 1 whole day,
                            // so the text reads "1 d 1 h 1 m 1 s".
                            int hours = (int) (left / 3600000 % 24);
                            int mins = (int) (left / 60000 % 60);
                            int sec = (int) (left / 1000 % 60);
                            // Turns off all-caps so the lowercase unit letters show as written.
                            tvBalance.setAllCaps(false);
                            tvBalance.setText(new StringBuilder().append(days).append(" d ").append(hours).append(" h ").append(mins).append(" m ").append(sec).append(" s"));

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }
    private void startTimer() {

        // cancel any running countdown before starting a new one
        stopTimer();
        timer = new Timer();

        try {
            // Delay 0 and a period of 1000 ms: the first tick runs at once, then one tick each
            // second.
            timer.schedule(new contestTimerTask(), 0, 1000);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    private void stopTimer() {
        // cancel stops future runs, and setting the field to null lets startTimer and stopTimer be
        // called any number of times in any order.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }


    /**
     * Puts the earlier date first, so the count never comes out negative whatever the argument
     * order.
     */
    public int diff(Date firstDate, Date secondDate) {

        Calendar date1 = Calendar.getInstance();
        Calendar date2 = Calendar.getInstance();
        date1.setTime(firstDate);
        date2.setTime(secondDate);

        if (date1.before(date2))
            return countDiffDay(date1, date2);
        else
            return countDiffDay(date2, date1);

    }

    /**
     * Steps c1 forward one day at a time until it passes c2, then subtracts the overshooting step;
     * c1 is changed in place. Example: c1 Jan 1 10:00, c2 Jan 3 09:00 steps to Jan 2 10:00 (count
     * 1), then Jan 3 10:00 (count 2, now after c2), so the result is 1. Equal dates give 0.
     */
    public int countDiffDay(Calendar c1, Calendar c2) {
        int returnInt = 0;
        while (!c1.after(c2)) {
            c1.add(Calendar.DAY_OF_MONTH, 1);
            returnInt++;
        }
        if (returnInt > 0) {
            returnInt = returnInt - 1;
        }
        return (returnInt);
    }
}
