package me.firecracker.common.Model.concept;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.FontBoldTextView;
import me.firecracker.common.ui.FontTextView;

/**
 * A YouTube video for a concept: id is the video id. Its view shows the title and description, and
 * a tap asks the callback to play the video.
 */
public class YoutubeConceptResource extends ConceptResource {

    private YoutubeCallback mYoutubeCallback;

    public YoutubeConceptResource(String id, String title, String text, String url) {
        super(id, title, text, url);
    }

    /**
     * May be set after getView; the callback is read when the view is tapped.
     */
    public void setYoutubeCallback(YoutubeCallback callback) {
        mYoutubeCallback = callback;
    }

    @Override
    public View getView(Context context) {
        int border = (int) context.getResources().getDimension(R.dimen.border_margin);

        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        view.setPadding(border, border, border, border);

        TextView titleView = new FontBoldTextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.medium_textsize));
        titleView.setTextColor(TheApp.getColorResId(R.color.textColor_link));
        titleView.setText(title);
        view.addView(titleView);

        if (!TextUtils.isEmpty(text)) {
            TextView textView = new FontTextView(context);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.small_medium_textsize));
            textView.setTextColor(TheApp.getColorResId(R.color.textColor_dark));
            textView.setMaxLines(4);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setText(text);
            view.addView(textView);
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mYoutubeCallback != null) {
                    mYoutubeCallback.playVideo(id);
                }
            }
        });
        return view;
    }

    public interface YoutubeCallback {
        void playVideo(String videoId);
    }
}
