/*
 * Shows five face buttons in a row and accepts a single rating. The first click selects that face
 * and reports its number to the listener. Every later click then does nothing, since setRating is
 * private and mRating never returns to 0. The fifth button sits centred inside a larger
 * FrameLayout, whose background becomes a burst image when that button is selected. Button size
 * uses the same getNormalHeight formula as RateQuestionView, while the margins here are half of
 * border_margin.
 */
package me.firecracker.common.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import me.firecracker.common.R;
import me.firecracker.common.TheApp;

public class RateSmileButtons extends LinearLayout {

    private static final String LOG_TAG = "RateQuestionView";

    /**
     * 0 means no choice yet; each click handler acts only while it is 0.
     */
    private int mRating = 0;

    private Button button1;
    private Button button2;
    private Button button3;
    private Button button4;
    private Button button5;
    private FrameLayout button5_bg;

    private OnRateClickedListener mOnRateClickedListener;

    public RateSmileButtons(Context context) {
        super(context);
        init();
    }

    public RateSmileButtons(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RateSmileButtons(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Caps the side at a sixth of TheApp.getDisplayMinWidth() minus twice a quarter of
     * border_margin; init spaces the buttons with half of border_margin instead.
     */
    public static int getNormalHeight() {
        int border_margin = (int) TheApp.getStaticApplicationContext().getResources().getDimension(R.dimen.border_margin)/4;
        int w = (int) TheApp.getStaticApplicationContext().getResources().getDimension(R.dimen.normal_panel_height);
        if(w>TheApp.getDisplayMinWidth()/6-border_margin*2) w = TheApp.getDisplayMinWidth()/6-border_margin*2;
        return w;
    }

    private void init() {
        setOrientation(HORIZONTAL);

        // Half of border_margin, twice the spacing RateQuestionView uses; for example, 32 pixels
        // gives 16 on each side.
        int border_margin = (int) getContext().getResources().getDimension(R.dimen.border_margin)/2;
        int w = getNormalHeight();
        LayoutParams lp = new LayoutParams(w, w);
        lp.leftMargin = border_margin;
        lp.topMargin = border_margin;
        lp.rightMargin = border_margin;
        lp.bottomMargin = border_margin;

        button1 = new Button(getContext());
        button1.setBackgroundResource(R.drawable.smile_1_normal);
        button1.setTextColor(Color.WHITE);
        button1.setWidth(w);
        button1.setHeight(w);
        button1.setLayoutParams(lp);
        button1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // This guard makes the rating one-shot. setRating runs before the listener, so the
                // selected face is already shown when the listener is notified.
                if(mRating==0) {
                    setRating(1);
                    if(mOnRateClickedListener !=null) mOnRateClickedListener.onRateClicked(1);
                }
            }
        });
        addView(button1);

        button2 = new Button(getContext());
        button2.setBackgroundResource(R.drawable.smile_2_normal);
        button2.setTextColor(Color.WHITE);
        button2.setWidth(w);
        button2.setHeight(w);
        button2.setLayoutParams(lp);
        button2.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if(mRating==0) {
                    setRating(2);
                    if(mOnRateClickedListener !=null) mOnRateClickedListener.onRateClicked(2);
                }
            }
        });
        addView(button2);

        button3 = new Button(getContext());
        button3.setBackgroundResource(R.drawable.smile_3_normal);
        button3.setTextColor(Color.WHITE);
        button3.setWidth(w);
        button3.setHeight(w);
        button3.setLayoutParams(lp);
        button3.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if(mRating==0) {
                    setRating(3);
                    if(mOnRateClickedListener !=null) mOnRateClickedListener.onRateClicked(3);
                }
            }
        });
        addView(button3);

        button4 = new Button(getContext());
        button4.setBackgroundResource(R.drawable.smile_4_normal);
        button4.setTextColor(Color.WHITE);
        button4.setWidth(w);
        button4.setHeight(w);
        button4.setLayoutParams(lp);
        button4.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if(mRating==0) {
                    setRating(4);
                    if(mOnRateClickedListener !=null) mOnRateClickedListener.onRateClicked(4);
                }
            }
        });
        addView(button4);

        // The wrapper is the button side plus both margins and has no margins of its own. With w
        // at 104 and margins of 16 it is 136 square, the same footprint as each margin-padded
        // button before it.
        LayoutParams lp5_bg = new LayoutParams(border_margin*2 + w, border_margin*2 + w);
        FrameLayout.LayoutParams lp5 = new FrameLayout.LayoutParams(w, w);
        lp.leftMargin = border_margin;
        lp.topMargin = border_margin;
        lp.rightMargin = border_margin;
        lp.bottomMargin = border_margin;
        // Centres the fifth button in its wrapper, leaving a margin-wide ring where the burst
        // background shows around it.
        lp5.gravity = Gravity.CENTER;

        button5_bg = new FrameLayout(getContext());
        button5_bg.setLayoutParams(lp5_bg);

        button5 = new Button(getContext());
        button5.setBackgroundResource(R.drawable.smile_5_normal);
        button5.setTextColor(Color.WHITE);
        button5.setWidth(w);
        button5.setHeight(w);
        button5.setLayoutParams(lp5);
        button5.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if(mRating==0) {
                    setRating(5);
                    if(mOnRateClickedListener !=null) mOnRateClickedListener.onRateClicked(5);
                }
            }
        });
        button5_bg.addView(button5);
        addView(button5_bg);
    }

    /**
     * Updates all five faces so only the rated one shows its selected image. For any rating other
     * than 5, resource 0 clears the wrapper's background.
     */
    private void setRating(int rating) {
        mRating = rating;
        button1.setBackgroundResource(mRating ==1 ? R.drawable.smile_1_selected : R.drawable.smile_1_normal);
        button2.setBackgroundResource(mRating ==2 ? R.drawable.smile_2_selected : R.drawable.smile_2_normal);
        button3.setBackgroundResource(mRating ==3 ? R.drawable.smile_3_selected : R.drawable.smile_3_normal);
        button4.setBackgroundResource(mRating ==4 ? R.drawable.smile_4_selected : R.drawable.smile_4_normal);
        button5.setBackgroundResource(mRating ==5 ? R.drawable.smile_5_selected : R.drawable.smile_5_normal);
        button5_bg.setBackgroundResource(mRating ==5 ? R.drawable.smile_burst : 0);
    }

    public void setOnRateClickedListener(OnRateClickedListener listener) {
        // The listener is only read at click time, so it can be set or replaced after the view is
        // built; null stops reporting.
        mOnRateClickedListener = listener;
    }

    public interface OnRateClickedListener {
        void onRateClicked(int rating);
    }
}
