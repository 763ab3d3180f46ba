/*
 * Builds a collapsible panel in code. A clickable title row holds an icon, a label that takes the
 * remaining width and an arrow, and it sits above a body panel that starts hidden (GONE). Clicking
 * the title opens the body if it is GONE and closes it otherwise. Each direction pairs a 300 ms
 * arrow rotation with a vertical scale of the body panel. Callers fill the body with addBody and
 * resetBody and may register one OnSpoilerListener, which hears the start and end of each open and
 * close through the scale animations' listeners.
 */
package me.firecracker.common.ui.annotator;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.firecracker.common.R;

public class Spoiler extends LinearLayout {

    private ImageView mArrow;
    private ImageView mIcon;

    private TextView mTitle;

    private LinearLayout mBodyPanel;
    private LinearLayout mTitlePanel;
    private LinearLayout mBody;

    private Animation mButtonAnimShow;
    private Animation mButtonAnimHide;
    private Animation mLayoutAnimShow;
    private Animation mLayoutAnimHide;

    private OnSpoilerListener mListener;

    public Spoiler(Context context) {
        super(context);
        init();
    }

    public Spoiler(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Spoiler(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Creates the animations before the views; their listeners touch mBodyPanel only when an
     * animation runs, and by then the rest of init has created it.
     */
    private void init() {
        // Y scale goes from 0 to 1 while X stays at 1, pivoting at the top-left by default, so the
        // body appears to unroll downward; only drawing is scaled, and the panel's layout height
        // is full from the start.
        mLayoutAnimShow = new ScaleAnimation(1, 1, 0, 1);
        mLayoutAnimShow.setDuration(300);
        mLayoutAnimShow.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // open() left the panel INVISIBLE so it takes space but draws nothing; making it
                // VISIBLE as the animation begins lets the scale be seen.
                mBodyPanel.setVisibility(View.VISIBLE);
                if (mListener != null)
                    mListener.onOpenStart();
            }

            public void onAnimationEnd(Animation animation) {
                if (mListener != null)
                    mListener.onOpenEnd();
            }

            public void onAnimationRepeat(Animation animation) {

            }
        });

        mLayoutAnimHide = new ScaleAnimation(1, 1, 1, 0);
        mLayoutAnimHide.setDuration(300);
        mLayoutAnimHide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (mListener != null)
                    mListener.onCloseStart();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hiding to GONE only after the shrink finishes keeps the body drawn while it
                // animates; GONE is also the state the title click checks to decide that the next
                // click opens.
                mBodyPanel.setVisibility(View.GONE);
                if (mListener != null)
                    mListener.onCloseEnd();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mLayoutAnimHide.setInterpolator(new DecelerateInterpolator());

        // Rotates the arrow 90 degrees about its own center; fillAfter keeps the end angle, so the
        // arrow stays turned while the body is open, and mButtonAnimHide rotates it back from 90.
        mButtonAnimShow = new RotateAnimation(0, 90, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        mButtonAnimShow.setDuration(300);
        mButtonAnimShow.setFillAfter(true);

        mButtonAnimHide = new RotateAnimation(90, 0, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        mButtonAnimHide.setDuration(300);
        mButtonAnimHide.setFillAfter(true);

        setOrientation(VERTICAL);

        // getDimension returns pixels, truncated here to int for margins, padding and icon sizes.
        int border = (int) getResources().getDimension(R.dimen.border_margin);
        int icon_width = (int) getResources().getDimension(R.dimen.tiny_button_width);

        // This one LayoutParams object is given to both the title panel and the body panel, so
        // changing it changes both.
        LinearLayout.LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mTitlePanel = new LinearLayout(getContext());
        mTitlePanel.setOrientation(HORIZONTAL);
        mTitlePanel.setGravity(Gravity.CENTER_VERTICAL);
        mTitlePanel.setBackgroundResource(R.drawable.spoiler_title_bg);
        mTitlePanel.setLayoutParams(lp);
        mTitlePanel.setPadding(border, border, border, border);
        addView(mTitlePanel);
        mTitlePanel.setClickable(true);

        mTitlePanel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only GONE counts as closed: during an opening animation the panel is INVISIBLE
                // or VISIBLE, so a click at that point calls close().
                if (mBodyPanel.getVisibility() == GONE)
                    open();
                else
                    close();
            }
        });

        mBodyPanel = new LinearLayout(getContext());
        mBodyPanel.setOrientation(VERTICAL);
        mBodyPanel.setLayoutParams(lp);
        mBodyPanel.setVisibility(GONE);
        addView(mBodyPanel);

        mIcon = new ImageView(getContext());
        LinearLayout.LayoutParams lp_icon = new LayoutParams(icon_width, icon_width);
        lp_icon.setMargins(0, 0, border, 0);
        mIcon.setLayoutParams(lp_icon);
        mTitlePanel.addView(mIcon);

        mTitle = new TextView(getContext());
        // getDimension already scales to pixels, so the size is set in px units to avoid scaling
        // it twice.
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.big_medium_textsize));
        // Zero width with weight 1 gives the title all the space left between the fixed-size icon
        // and arrow.
        LinearLayout.LayoutParams lp_title = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        lp_title.weight = 1.0f;
        mTitle.setLayoutParams(lp_title);
        mTitlePanel.addView(mTitle);

        mArrow = new ImageView(getContext());
        LinearLayout.LayoutParams lp_arrow = new LayoutParams(icon_width, icon_width);
        mArrow.setLayoutParams(lp_arrow);
        mArrow.setImageResource(R.drawable.exam_next);
        mTitlePanel.addView(mArrow);

        // Caller content goes into this inner layout rather than straight into mBodyPanel, so
        // resetBody clears only that content.
        mBody = new LinearLayout(getContext());
        mBody.setOrientation(VERTICAL);
        mBodyPanel.addView(mBody);
    }

    public void setTitle(int stringResId) {
        mTitle.setText(stringResId);
    }

    public void setIcon(int resId) {
        mIcon.setImageResource(resId);
    }

    public void resetBody() {
        mBody.removeAllViews();
    }

    public void addBody(View bodyView) {
        // Null views are ignored rather than added.
        if (bodyView != null)
            mBody.addView(bodyView);
    }

    public void setOnSpoilerListener(OnSpoilerListener listener) {
        mListener = listener;
    }

    private void open() {
        // Setting INVISIBLE first takes the panel out of GONE before the animation starts.
        mBodyPanel.setVisibility(View.INVISIBLE);
        mArrow.startAnimation(mButtonAnimShow);
        mBodyPanel.startAnimation(mLayoutAnimShow);
    }

    private void close() {
        mArrow.startAnimation(mButtonAnimHide);
        mBodyPanel.startAnimation(mLayoutAnimHide);
    }

    public interface OnSpoilerListener {
        void onOpenStart();

        void onOpenEnd();

        void onCloseStart();

        void onCloseEnd();
    }
}
