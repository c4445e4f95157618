/*
 * Shows a stored welcome message with up to three action buttons and logs what the user does with
 * it. onCreateView parses the JSON saved under "welcomeMessageContent", fills in the message text
 * and the button labels and ids, shows only the buttons whose label was found, and logs activity
 * "907" for the display. Each button navigates, then removeWelcomeMessage deletes the stored keys,
 * and the tap is logged as activity "908" with the message id, button id, label and action.
 */
package com.renraro.shoplys.fragments.screens;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renraro.shoplys.ApplicationShoply;
import com.renraro.shoplys.R;
import com.renraro.shoplys.activities.ActivityMain;
import com.renraro.shoplys.utils.NavigationManager;
import com.renraro.shoplys.utils.RegisterActivityManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentScreenWelcomeMessage extends Fragment {

    /**
     * These fields are filled from the parsed JSON; a button whose label stays empty stays hidden.
     */
    String msgID="";
    String buttonIDOK="";
    String buttonIDCancel="";
    String buttonIDEarnRewards="";
    String buttonOk="";
    String buttonCancel="";
    String buttonEarnrewards="";
    String msgType="";
    String msg="";
    public static FragmentScreenWelcomeMessage newInstance() {
        FragmentScreenWelcomeMessage fragment = new FragmentScreenWelcomeMessage();

        return fragment;
    }

    public FragmentScreenWelcomeMessage() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View rootView = inflater.inflate(R.layout.fragment_screen_welcome_message, container, false);
        final TextView tv_message =(TextView)rootView.findViewById(R.id.tv_welcome_msg);
        final TextView tv_ok =(TextView)rootView.findViewById(R.id.tv_ok);
        final TextView tv_cancel =(TextView)rootView.findViewById(R.id.tv_cancel);
        final TextView tv_takeme_there =(TextView)rootView.findViewById(R.id.tv_takeme_there);
        Typeface fontType = Typeface.createFromAsset(ActivityMain.getActivityMain().getAssets(), "fonts/Avenir.ttf");
        // This local variable hides the msg field. The "907" log below therefore gets the parsed
        // message text, or the raw stored string if parsing fails before "message" is read, and
        // the field itself stays empty.
        String msg =PreferenceManager.getDefaultSharedPreferences(ApplicationShoply.getShoplyContext()).getString("welcomeMessageContent","");

        // All three buttons start hidden and are shown only once their label has been parsed.
        tv_ok.setVisibility(View.GONE);
        tv_cancel.setVisibility(View.GONE);
        tv_takeme_there.setVisibility(View.GONE);
        // Any exception, such as missing or malformed JSON or a button without "text", "action" or
        // "buttonID", ends parsing. Values read before that point stay set, so the message text
        // can show without its buttons.
        try {
            JSONObject welcomeMsg = new JSONObject(msg);
            tv_message.setTypeface(fontType);
            tv_message.setText(Html.fromHtml(welcomeMsg.getString("message")));
            msg=welcomeMsg.getString("message");
            msgID=welcomeMsg.getString("messageID");
            msgType = welcomeMsg.getString("type");
            if (welcomeMsg.has("buttons")) {
                JSONArray button = welcomeMsg.getJSONArray("buttons");
                // Actions match exactly and case-sensitively. If two buttons share an action, the
                // later one wins, and unknown actions are ignored.
                for (int i = 0; i < button.length(); i++) {
                    String btn = button.getJSONObject(i).getString("text");
                    String Action = button.getJSONObject(i).getString("action");
                    if (Action.equals("EARN_REWARDS")) {
                        buttonEarnrewards = btn;
                        buttonIDEarnRewards= button.getJSONObject(i).getString("buttonID");
                    }else if(Action.equals("Cancel")){
                        buttonCancel = btn;
                        buttonIDCancel= button.getJSONObject(i).getString("buttonID");
                    }
                    else if(Action.equals("Ok")){
                        buttonOk = btn;
                        buttonIDOK= button.getJSONObject(i).getString("buttonID");
                    }
                }
            }
        }catch(Exception ex){

        }
        // Comparing ignoring case against "" is only an emptiness test.
        if(!buttonEarnrewards.equalsIgnoreCase(""))
        {
            tv_takeme_there.setText(buttonEarnrewards);
            tv_takeme_there.setTypeface(fontType);
            tv_takeme_there.setVisibility(View.VISIBLE);
        }
        if(!buttonOk.equalsIgnoreCase(""))
        {
            tv_ok.setText(buttonOk);
            tv_ok.setTypeface(fontType);
            tv_ok.setVisibility(View.VISIBLE);
        }
        if(!buttonCancel.equalsIgnoreCase(""))
        {
            tv_cancel.setText(buttonCancel);
            tv_cancel.setTypeface(fontType);
            tv_cancel.setVisibility(View.VISIBLE);
        }

        tv_takeme_there.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The earn-rewards and ok buttons both open rewards with argument 1; only cancel
                // goes back home.
                NavigationManager.getObjInstance().navigateToRewards(1);
                removeWelcomeMessage();
                RegisterActivityManager.getObjInstance()
                        .addActivity("908", msgID, buttonIDEarnRewards, buttonEarnrewards, "EARN_REWARDS");
            }
        });
        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                NavigationManager.getObjInstance().navigateToRewards(1);
                removeWelcomeMessage();
                RegisterActivityManager.getObjInstance()
                        .addActivity("908", msgID, buttonIDOK, buttonOk, "Ok");
            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                NavigationManager.getObjInstance().navigateToBackToHome();
                removeWelcomeMessage();
                RegisterActivityManager.getObjInstance()
                        .addActivity("908", msgID, buttonIDCancel, buttonCancel, "Cancel");
            }
        });

        // Logged on every view creation, even when parsing failed and msgID is still empty.
        RegisterActivityManager.getObjInstance().addActivity("907", msgID, msgType, msg);



        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Removes the stored content and two related keys, each in its own committed edit. After that,
     * onCreateView reads "", the JSON parse fails, and no buttons show.
     */
    public void removeWelcomeMessage(){

        PreferenceManager.getDefaultSharedPreferences(ApplicationShoply.getShoplyContext()).edit().remove("welcomeMessageContent").commit();
        PreferenceManager.getDefaultSharedPreferences(ApplicationShoply.getShoplyContext()).edit().remove("welcomeMessage").commit();
        PreferenceManager.getDefaultSharedPreferences(ApplicationShoply.getShoplyContext()).edit().remove("welcomeMessageLoad").commit();

    }
}
