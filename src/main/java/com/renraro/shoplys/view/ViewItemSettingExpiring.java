/*
 * A seek bar with range 0 to MAX maps its progress onto a list of labels, and a text label moves
 * along with the thumb. onFinishInflate installs a default eight-entry list and records the screen
 * width in dp. After the first layout it measures the label and insets the seek bar. setCurrent
 * sets the thumb for a list index. Every progress change goes through onProgressChange, which
 * turns progress back into an index, moves the label and tells the listener. setLevelList swaps
 * the list that both paths read.
 */
package com.renraro.shoplys.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renraro.shoplys.R;
import com.renraro.shoplys.activities.ActivityMain;
import com.renraro.shoplys.utils.ScreenUtils;

import java.util.ArrayList;

/**
 * Using to render a "thumb with label name" in seek bar
 */
public class ViewItemSettingExpiring extends RelativeLayout {

    /**
     * Seek bar range; used both for the progress-to-index mapping and as the step count in the
     * label margin math.
     */
    private static final int MAX = 100;
    private TextView tvExpiringRange;
    private ArrayList<String> levelList;
    private ViewItemSettingExpiringListener listener;
    /**
     * Label width in pixels. It is 0 before the first layout, then set by the layout listener
     * below.
     */
    private int expiringLabelWidth;
    private SeekBar seekBar;
    /**
     * Screen width in dp, converted back to pixels each time the label is positioned.
     */
    private float dpWidth;

    public ViewItemSettingExpiring(Context context) {
        super(context);
    }

    public ViewItemSettingExpiring(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewItemSettingExpiring(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        seekBar = (SeekBar) findViewById(R.id.seekBar);
        levelList = getValueListForExpiringDay();

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.i("[Shoply]ExpireDays:", ""+progress);
                // SeekBar also calls this for changes made by setProgress, so setCurrent triggers
                // onProgressChange and the listener as well.
                onProgressChange(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });



        seekBar.setMax(MAX);
        tvExpiringRange = (TextView) findViewById(R.id.tv_percent_text);


        // Screen width comes from ActivityMain's static instance and its default display, not from
        // this view's own window.
        Display display = ActivityMain.getActivityMain().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density  = getResources().getDisplayMetrics().density;
        // Example: 1080 px at density 3 gives 360 dp.
        dpWidth  = outMetrics.widthPixels / density;

        expiringLabelWidth= tvExpiringRange.getWidth();
        ViewTreeObserver vto = tvExpiringRange.getViewTreeObserver();
        // The listener removes itself on its first call, so the inset runs once; the older removal
        // method is used below API 16.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                else
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);


                expiringLabelWidth= tvExpiringRange.getWidth();


                LayoutParams rlp = new LayoutParams(
                        (ViewGroup.LayoutParams) seekBar.getLayoutParams());

                // The margin is a third of the label width: a 150 px label gives 50 px on each
                // side of the seek bar.
                int halfWidthExpiringLabel = expiringLabelWidth / 3;

                rlp.leftMargin = halfWidthExpiringLabel;
                rlp.rightMargin = halfWidthExpiringLabel;
                rlp.addRule(RelativeLayout.BELOW, R.id.tv_percent_text);


                seekBar.setLayoutParams(rlp);
            }
        });



    }

    /**
     * Only swaps the list. Call setCurrent afterwards to reposition the thumb and label for the
     * new size.
     */
    public void setLevelList(ArrayList<String> levelList) {
        this.levelList = levelList;
    }



    /**
     * The label position and the thumb progress both divide by size - 1, rounded up, so that
     * onProgressChange maps the progress back to the same index. With 8 levels and index 3 that gives 43.
     */
    public void setCurrent(int currentIndex){
        // Index 7 of 8 gives (700 + 6) / 7 = 100. A list of one entry or fewer always gives
        // progress 0, and an index outside the list throws IndexOutOfBoundsException on the get
        // below.
        int progress = levelList.size() > 1
                ? (currentIndex * MAX + levelList.size() - 2) / (levelList.size() - 1) : 0;
        seekBar.setProgress(progress);
        tvExpiringRange.setText(levelList.get(currentIndex));


        // The pixel width minus the label width is divided by MAX before multiplying, so it
        // truncates. Example: (1080 - 150) / 100 = 9 px per step, and progress 43 gives 387 px.
        int screenWidthInPixel = ScreenUtils.getObjInstance().getPixelFromDPI(dpWidth);
        int screenWidthWithoutMargin = (screenWidthInPixel - expiringLabelWidth);
        int leftMarginForLabel = (screenWidthWithoutMargin / MAX) * progress;

        LayoutParams params = (LayoutParams) tvExpiringRange.getLayoutParams();


        // A nonzero index adds 10 dp. The ALIGN_PARENT_RIGHT branch runs only when the index is 0
        // and the list has exactly one entry.
        if(currentIndex!=0){
            leftMarginForLabel += ScreenUtils.getObjInstance().getPixelFromDPI(10); //extra offset for the label
        } else if(currentIndex == levelList.size()-1) {
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }


        // The label's existing params object is changed in place and then set back, so rules added
        // earlier stay on it.
        params.leftMargin = leftMarginForLabel;

        tvExpiringRange.setLayoutParams(params);
    }

    private void onProgressChange(int progressValue) {
        try {
            int progress = progressValue;
            // The cast truncates the index: progress 43 with 8 levels gives 301 / 100 = 3.01, so
            // index 3. Only progress 100 reaches index 7.
            float level = (float) (progress * (levelList.size() - 1)) / MAX;
            level =  (int) level;


            int screenWidthInPixel = ScreenUtils.getObjInstance().getPixelFromDPI(dpWidth);
            int screenWidthWithoutMargin = (screenWidthInPixel - expiringLabelWidth);

            int leftMarginForLabel = (screenWidthWithoutMargin / MAX) * progress;

            LayoutParams params = (LayoutParams) tvExpiringRange.getLayoutParams();


            if(level!=0){
                leftMarginForLabel += ScreenUtils.getObjInstance().getPixelFromDPI(10); //extra offset for the label
            } else if(level == levelList.size()-1) {
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }


            params.leftMargin = leftMarginForLabel;

            tvExpiringRange.setLayoutParams(params);

            if (listener != null) {
                // The listener fires before the label text changes and also for programmatic
                // progress changes.
                listener.onChoose((int)level);
            }
            if (level < levelList.size()) {
                tvExpiringRange.setText(levelList.get((int) level));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setListener(ViewItemSettingExpiringListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the chosen index into the current level list, from 0 to size - 1.
     */
    public interface ViewItemSettingExpiringListener {
        void onChoose(int currentIndex);
    }

    /**
     * Returns "Never" followed by 1 to 7 days: eight entries, where index n means n days before.
     */
    public ArrayList<String> getValueListForExpiringDay() {
        ArrayList<String> levelList = new ArrayList<>();
        levelList.add("Never");
        for (int index = 1; index < 8; index++) {
            if (index == 1) {
                levelList.add(index + " DAY BEFORE");
            }
            else {
                levelList.add(index +" DAYS BEFORE");
            }
        }
        return levelList;
    }
}
