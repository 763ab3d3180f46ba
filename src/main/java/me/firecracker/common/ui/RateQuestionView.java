/*
 * Shows a horizontal row of five square buttons labelled 1 to 5, coloured red for 1 and 2, yellow
 * for 3 and green for 4 and 5. Each click is only reported to the registered listener with its
 * number; the view does not mark the choice itself. A caller that wants the selected look must
 * call setRating, which swaps each button to its selected or plain background. Button size comes
 * from getNormalHeight, which is public and static, so it can be called without an instance.
 */
package me.firecracker.common.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import me.firecracker.common.R;
import me.firecracker.common.TheApp;

public class RateQuestionView extends LinearLayout {

    private static final String LOG_TAG = "RateQuestionView";

    /**
     * Last value passed to setRating; it stays 0 until then, which matches no button.
     */
    private int mRating = 0;
    private OnRateClickedListener mOnRateClickedListener;

    private Button button1;
    private Button button2;
    private Button button3;
    private Button button4;
    private Button button5;

    public RateQuestionView(Context context) {
        super(context);
        init();
    }

    public RateQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RateQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Returns the button side: the normal_panel_height dimension, capped at a sixth of
     * TheApp.getDisplayMinWidth() minus both quarter-border margins. For example, a minimum width
     * of 720 and border_margin of 32 give margins of 8 and a cap of 720/6 - 16 = 104, so a panel
     * height of 150 becomes 104.
     */
    public static int getNormalHeight() {
        // The cast applies to the dimension before the integer division, so 34.5 pixels becomes 34
        // and then 8.
        int border_margin = (int) TheApp.getStaticApplicationContext().getResources().getDimension(R.dimen.border_margin)/4;
        int w = (int) TheApp.getStaticApplicationContext().getResources().getDimension(R.dimen.normal_panel_height);
        if(w>TheApp.getDisplayMinWidth()/6-border_margin*2) w = TheApp.getDisplayMinWidth()/6-border_margin*2;
        return w;
    }

    private void init() {
        setOrientation(HORIZONTAL);

        int border_margin = (int) getContext().getResources().getDimension(R.dimen.border_margin)/4;
        int w = getNormalHeight();
        // One LayoutParams object is shared by all five buttons, so they get identical size and
        // margins.
        LayoutParams lp = new LayoutParams(w, w);
        lp.leftMargin = border_margin;
        lp.topMargin = border_margin;
        lp.rightMargin = border_margin;
        lp.bottomMargin = border_margin;

        button1 = new Button(getContext());
        button1.setBackgroundResource(R.drawable.rate_red);
        button1.setTextColor(Color.WHITE);
        button1.setText("1");
        button1.setWidth(w);
        button1.setHeight(w);
        button1.setLayoutParams(lp);
        button1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reports the button's number only when a listener is set; clicks made before
                // setOnRateClickedListener are dropped.
                if(mOnRateClickedListener !=null) mOnRateClickedListener.onRateClicked(1);
            }
        });
        addView(button1);

        button2 = new Button(getContext());
        button2.setBackgroundResource(R.drawable.rate_red);
        button2.setTextColor(Color.WHITE);
        button2.setText("2");
        button2.setWidth(w);
        button2.setHeight(w);
        button2.setLayoutParams(lp);
        button2.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if(mOnRateClickedListener !=null) mOnRateClickedListener.onRateClicked(2);
            }
        });
        addView(button2);

        button3 = new Button(getContext());
        button3.setBackgroundResource(R.drawable.rate_yellow);
        button3.setTextColor(Color.WHITE);
        button3.setText("3");
        button3.setWidth(w);
        button3.setHeight(w);
        button3.setLayoutParams(lp);
        button3.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if(mOnRateClickedListener !=null) mOnRateClickedListener.onRateClicked(3);
            }
        });
        addView(button3);

        button4 = new Button(getContext());
        button4.setBackgroundResource(R.drawable.rate_green);
        button4.setTextColor(Color.WHITE);
        button4.setText("4");
        button4.setWidth(w);
        button4.setHeight(w);
        button4.setLayoutParams(lp);
        button4.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if(mOnRateClickedListener !=null) mOnRateClickedListener.onRateClicked(4);
            }
        });
        addView(button4);

        button5 = new Button(getContext());
        button5.setBackgroundResource(R.drawable.rate_green);
        button5.setTextColor(Color.WHITE);
        button5.setText("5");
        button5.setWidth(w);
        button5.setHeight(w);
        button5.setLayoutParams(lp);
        button5.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if(mOnRateClickedListener !=null) mOnRateClickedListener.onRateClicked(5);
            }
        });
        addView(button5);
    }

    public void setRating(int rating) {
        mRating = rating;
        Log.e(LOG_TAG, "setRating");

        // Exactly one button shows its selected background when rating is 1 to 5; any other value,
        // such as 0, shows all five plain.
        button1.setBackgroundResource(mRating ==1 ? R.drawable.rate_red_selected : R.drawable.rate_red);
        button2.setBackgroundResource(mRating ==2 ? R.drawable.rate_red_selected : R.drawable.rate_red);
        button3.setBackgroundResource(mRating ==3 ? R.drawable.rate_yellow_selected : R.drawable.rate_yellow);
        button4.setBackgroundResource(mRating ==4 ? R.drawable.rate_green_selected : R.drawable.rate_green);
        button5.setBackgroundResource(mRating ==5 ? R.drawable.rate_green_selected : R.drawable.rate_green);
    }

    public void setOnRateClickedListener(OnRateClickedListener listener) {
        // Passing null stops click reporting, because each click handler checks for null.
        mOnRateClickedListener = listener;
    }

    public interface OnRateClickedListener {
        void onRateClicked(int rating);
    }
}
