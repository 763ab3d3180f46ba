package me.firecracker.common.Model.concept;

import android.content.Context;
import android.view.View;

/**
 * A YouTube video for a concept: id is the video id. Its view shows the title and description, and
 * a tap asks the callback to play the video.
 */
public class YoutubeConceptResource extends WikipediaConceptResource {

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

    /**
     * The link resource's view (title and description), with a tap that plays the video instead
     * of opening its page.
     */
    @Override
    public View getView(Context context) {
        View view = super.getView(context);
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
