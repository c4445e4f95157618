/*
 * Builds the help and feedback screen: onCreateView inflates the layout and wires the feedback
 * email row, five rating icons and a walkthrough video thumbnail, then onActivityCreated fills the
 * question list from a JSON asset. The rating icons pass a zero-based score to ratingWithScore,
 * which either opens the app's store page or starts a feedback email. Each question row calls back
 * into onClickItem, which highlights the tapped row and clears the rest using the questionListView
 * list built in initQuestionList. Most user actions also log a code through
 * RegisterActivityManager.
 */
package com.renraro.shoplys.fragments.containers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renraro.shoplys.R;
import com.renraro.shoplys.actionbars.ViewActionBarRootGeneral;
import com.renraro.shoplys.activities.ActivityMain;
import com.renraro.shoplys.activities.ActivityYoutubePlayer;
import com.renraro.shoplys.data.VOQuestionItem;
import com.renraro.shoplys.utils.CommonUtils;
import com.renraro.shoplys.utils.ImageManager;
import com.renraro.shoplys.utils.RegisterActivityManager;
import com.renraro.shoplys.utils.ShoplyBaseException;
import com.renraro.shoplys.utils.listeners.ListenerHelpTitle;
import com.renraro.shoplys.view.ViewItemHelpTitle;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentContainerHelpFeedback extends Fragment implements ListenerHelpTitle
{
	public static final String FRAGMENT_TAG = "mm_007";
	
	private ViewActionBarRootGeneral vActionBar;
	private View playVideoBtn;
	private ImageView ivVideoPlayer;
	/**
	 * Set in onCreateView from the walkthrough URL and read later by the play button listener;
	 * stays null if no id could be extracted.
	 */
	private String videoId;
	
	private LinearLayout vgQuestionContainer;
	private static final String YOUTUBE_VIDEO_WALKTHROUGH = "http://www.youtube.com/watch?v=Ll4m-lVc_hA";
	
	/**
	 * Asset read by initQuestionList; its root object must hold an array under JTAG_QUESTION_LIST,
	 * one object per question.
	 */
	public static final String JFILE_QUESTION_LIST = "help_question_list.json";
	public static final String JTAG_QUESTION_LIST = "questionList";
	
	/**
	 * questionList holds the parsed items, while questionListView holds only the rows that are
	 * ViewItemHelpTitle, in the same order, and is what onClickItem walks.
	 */
	private ArrayList<VOQuestionItem> questionList;
	private ArrayList<ViewItemHelpTitle> questionListView;

	/**
	 * Constructor
	 */
	public FragmentContainerHelpFeedback() 
	{
		
	}
	
	/**
	 * New instance of fragment
	 */
	public static FragmentContainerHelpFeedback newInstance() 
	{
		FragmentContainerHelpFeedback fragment = new FragmentContainerHelpFeedback();
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		super.onCreateView(inflater, container, savedInstanceState);
		
		// Each section of this method is bracketed by start and end timestamp logs in
		// milliseconds, so the cost of each part of the screen build can be read from the log.
		Date d1 = new Date();
		Log.i("[Shoply]FragmentContainerHelpFeedback-onCreateView- start:", ""+d1.getTime());
		
		View rootView = inflater.inflate(R.layout.fragment_container_help_feedback, container, false);
		
		Date d2 = new Date();
		Log.i("[Shoply]FragmentContainerHelpFeedback-ActionBar- start:", ""+d2.getTime());
		vActionBar = (ViewActionBarRootGeneral) rootView.findViewById(R.id.v_action_bar);
		vActionBar.setActionBarTitle(getString(R.string.actionbar_help_feedback));
		Date d3 = new Date();
		Log.i("[Shoply]FragmentContainerHelpFeedback-ActionBar- End:", ""+d3.getTime());
		
		Date d4 = new Date();
		Log.i("[Shoply]FragmentContainerHelpFeedback-Question on click Listener- start:", ""+d4.getTime());
		
		vgQuestionContainer = (LinearLayout) rootView.findViewById(R.id.container_question);
		
		View sendFeedbackView = (View) rootView.findViewById(R.id.container_feedbacks);
		sendFeedbackView.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Opens an email to the support address with a fixed subject, then logs activity
				// code 602.
				CommonUtils.getObjInstance().sendEmailToUs("Question / Feedback", "support@feedback.example", getActivity());
				RegisterActivityManager.getObjInstance().addActivity("602");
			}
		});
		
		Date d5 = new Date();
		Log.i("[Shoply]FragmentContainerHelpFeedback-Question on click Listener- End:", ""+d5.getTime());
		
		Date d6 = new Date();
		Log.i("[Shoply]FragmentContainerHelpFeedback-FeedBack Icon - start:", ""+d6.getTime());
		
		// The five icons map to scores 0 to 4, so iv_icon1 is the lowest rating; ratingWithScore
		// logs score+1, giving 1 to 5.
		View ratingView = rootView.findViewById(R.id.iv_icon1);
		ratingView.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				ratingWithScore(0);
			}
		});
		
		ratingView = rootView.findViewById(R.id.iv_icon2);
		ratingView.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				ratingWithScore(1);
			}
		});
		
		ratingView = rootView.findViewById(R.id.iv_icon3);
		ratingView.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				ratingWithScore(2);
			}
		});
		
		ratingView = rootView.findViewById(R.id.iv_icon4);
		ratingView.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				ratingWithScore(3);
			}
		});
		
		ratingView = rootView.findViewById(R.id.iv_icon5);
		ratingView.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				ratingWithScore(4);
			}
		});
		
		Date d7 = new Date();
		Log.i("[Shoply]FragmentContainerHelpFeedback-FeedBack Icon - End:", ""+d7.getTime());
		
		Date d8 = new Date();
		Log.i("[Shoply]FragmentContainerHelpFeedback-Youtube video - Start:", ""+d8.getTime());
		
		
		ivVideoPlayer = (ImageView) rootView.findViewById(R.id.img_youtube_player);
		// The id is pulled from the URL, formatted into the youtube_thumbnail_img string resource
		// to get the thumbnail address, and ImageManager loads that into the image view.
		try 
		{
			videoId = extractYoutubeId(YOUTUBE_VIDEO_WALKTHROUGH);
			String thumbnailImg = getString(R.string.youtube_thumbnail_img, videoId);
			ImageManager.getObjInstance().loadImage(thumbnailImg, ivVideoPlayer);
		} 
		catch (MalformedURLException e) 
		{
			e.printStackTrace();
			// The stack trace is captured as text so it can be logged with code 999 alongside the
			// error.
			StringWriter sw = new StringWriter();
	        PrintWriter pw = new PrintWriter(sw);
	        e.printStackTrace(pw);
	        RegisterActivityManager.getObjInstance().addActivity("999", sw.toString());
		}
		
		playVideoBtn = (View) rootView.findViewById(R.id.play_btn);
		playVideoBtn.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Starts the player activity from the main activity with the id under the VIDEO_ID
				// extra, then logs code 604.
				Intent intent = new Intent(ActivityMain.getActivityMain(), ActivityYoutubePlayer.class);
				intent.putExtra("VIDEO_ID", videoId);
				ActivityMain.getActivityMain().startActivity(intent);
				RegisterActivityManager.getObjInstance().addActivity("604");
				
			}
		});
		
		Date d9 = new Date();
		Log.i("[Shoply]FragmentContainerHelpFeedback-Youtube video - End:", ""+d9.getTime());
		
		Date d10 = new Date();
		Log.i("[Shoply]FragmentContainerHelpFeedback-onCreateView- End:", ""+d10.getTime());
		return rootView;
	}
	
	private void playVideo() 
	{
		
	}


	public void startPlayback(String videoPath) 
	{
		
	}

	/**
	 * Scores 3 and 4, the two highest icons, open the store listing in whatever app handles
	 * ACTION_VIEW for that URL; scores 0 to 2 open a feedback email instead. Either way the rating
	 * is logged as 1 to 5, so the third icon passes 2 and logs "3".
	 */
	private void ratingWithScore(int i) 
	{
		Log.d("FragmentContainerHelpFeedback", "ratingWithScore >> "+i);
		
		if (i >= 3) 
		{
			String url = "https://play.google.com/store/apps/details?id=com.renraro.shoplys";
			Intent i1 = new Intent(Intent.ACTION_VIEW);
			i1.setData(Uri.parse(url));
	        getActivity().startActivity(i1);
		} 
		else
		{
			CommonUtils.getObjInstance().sendEmailToUs("What Shoply can do better", "support@feedback.example", getActivity());
		}
		
		RegisterActivityManager.getObjInstance().addActivity("603", String.valueOf(i+1));
	}

	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
	}

	@Override
	public void onDetach() 
	{
		super.onDetach();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		Date d1 = new Date();
		Log.i("[Shoply]FragmentContainerHelpFeedback-ActivityCreated- start:", ""+d1.getTime());
		
		// The question list is built here, once the host activity exists, using the activity's
		// inflater.
		initQuestionList(getActivity().getLayoutInflater());
		
		Date d2 = new Date();
		Log.i("[Shoply]FragmentContainerHelpFeedback-ActivityCreated- End:", ""+d2.getTime());
	}

	/**
	 * Rebuilds the question rows from scratch: existing rows and both lists are cleared first, so
	 * calling it again after the view is recreated does not duplicate rows.
	 */
	private void initQuestionList(LayoutInflater inflater) 
	{
		vgQuestionContainer.removeAllViews();
		
		questionList = new ArrayList<VOQuestionItem>();
		questionListView = new ArrayList<ViewItemHelpTitle>();
		
		//load data
		try 
		{
			JSONObject questionListObj = CommonUtils.getObjInstance().loadJsonObjectFromAssets(JFILE_QUESTION_LIST);
			JSONArray questionListJSONArray = questionListObj.getJSONArray(JTAG_QUESTION_LIST);
			
			// If any entry fails to parse, the exception leaves this loop and the catch blocks
			// report it; items added before the failure are kept and still shown.
			for (int index = 0; index < questionListJSONArray.length(); index++) 
			{
				JSONObject questionObj = questionListJSONArray.getJSONObject(index);
				VOQuestionItem questionItem = new VOQuestionItem(questionObj);
				questionList.add(questionItem);
			}
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			new ShoplyBaseException().ShoplyBaseException(e);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
			new ShoplyBaseException().ShoplyBaseException(e);
		}catch (Exception e) {
			new ShoplyBaseException().ShoplyBaseException(e);
		}
		
		//build question views and attach listener
		for (int index = 0; index < questionList.size(); index++) 
		{
			VOQuestionItem item = questionList.get(index);
			View viewItem = inflater.inflate(R.layout.view_item_help_feedback_title_no_icon, vgQuestionContainer, false);
			// Rows whose root is not a ViewItemHelpTitle are still added to the container but get
			// no data, no listener and no tracking.
			if (viewItem instanceof ViewItemHelpTitle) 
			{
				// Every row but the last gets a separator line, so with three questions rows 0 and
				// 1 get one and row 2 does not.
				if (index != questionList.size()-1) 
				{
					((ViewItemHelpTitle) viewItem).setBottomLine();
				}
				
				((ViewItemHelpTitle) viewItem).setData(item.title, item.description);
				((ViewItemHelpTitle) viewItem).setListener(this);
				questionListView.add((ViewItemHelpTitle) viewItem);
			}
			
			vgQuestionContainer.addView(viewItem);
		}
	}
	
	private void initFeedbackList() 
	{
		
	}

	

	/**
	 * Resets every tracked row to status 0 and then sets the tapped row to 1, so only one row is
	 * highlighted at a time. The index logged with code 601 comes from a case-insensitive title
	 * match; with duplicate titles the last match wins, and with no match it stays 0.
	 */
	@Override
	public void onClickItem(View item) 
	{
		int selectedIndex = 0;
		for (int index = 0; index < questionListView.size(); index++) 
		{
			ViewItemHelpTitle itemView = questionListView.get(index);
			itemView.setStatus(0);
			if (((ViewItemHelpTitle)item).getQuestionTitle().equalsIgnoreCase(itemView.getQuestionTitle())) 
			{
				selectedIndex = index;
			}
		}
		((ViewItemHelpTitle)item).setStatus(1);
		RegisterActivityManager.getObjInstance().addActivity("601", ""+selectedIndex);
	}
	
	
	@Override
	public void onResume() 
	{
		super.onResume();
		// Hides the main activity's progress view once this screen is showing.
		ActivityMain.getActivityMain().showProgressView(false);
	}
	
	/**
	 * Returns the value of the last v query parameter, so ...?a=1&v=abc gives abc. With no query,
	 * a URL containing embed yields the text after its last slash, so .../embed/abc gives abc.
	 * Otherwise, or if parsing throws (for example a v with no = value), the error is reported and
	 * null is returned.
	 */
	private String extractYoutubeId(String url) throws MalformedURLException 
	{
	    String id = null;
	    
	    try
	    {
	    	String query = new URL(url).getQuery();
		    if (query != null) 
		    {
		        String[] param = query.split("&");
		        for (String row : param) 
		        {
		            String[] param1 = row.split("=");
		            if (param1[0].equals("v")) 
		            {
		                id = param1[1];
		            }
		        }
		    } 
		    else 
		    {
		        if (url.contains("embed")) 
		        {
		            id = url.substring(url.lastIndexOf("/") + 1);
		        }
		    }
	    }
	    catch (Exception ex) 
	    {
	    	new ShoplyBaseException().ShoplyBaseException(ex);
	    }
	    
	    return id;
	}
}
