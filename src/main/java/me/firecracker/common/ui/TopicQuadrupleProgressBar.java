package me.firecracker.common.ui;

import android.content.Context;
import android.util.AttributeSet;

import me.firecracker.common.R;
import me.firecracker.common.TheApp;

/**
 * QuadrupleProgressBar for topic marks: setProgress(max, past, current, urgent) draws the
 * segments in the mark colours (past mark_3, current mark_2, urgent mark_1).
 */
public class TopicQuadrupleProgressBar extends QuadrupleProgressBar {

    public TopicQuadrupleProgressBar(Context context) {
        super(context);
    }

    public TopicQuadrupleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TopicQuadrupleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init(AttributeSet attrs) {
        super.init(attrs);
        mV1Paint.setColor(TheApp.getColorResId(R.color.mark_3));
        mV2Paint.setColor(TheApp.getColorResId(R.color.mark_2));
        mV3Paint.setColor(TheApp.getColorResId(R.color.mark_1));
    }
}
