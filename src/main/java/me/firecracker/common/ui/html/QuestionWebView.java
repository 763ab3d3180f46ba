package me.firecracker.common.ui.html;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import me.firecracker.common.Model.HTMLData;
import me.firecracker.common.Network.annotator.Range;
import me.firecracker.common.Prefs;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.topic.TopicViewActivity;
import me.firecracker.common.ui.topic.TopicViewFragment;
import me.firecracker.common.utils.HtmlUtils;

public class QuestionWebView extends WebView implements IViewUpdater {
    public static final String EXTERNAL_HREF_PREFIX = "external://";
    /**
     * Highlight wrapper that showSelection inserts around each matched word.
     */
    private static final String NOTE_BEGIN = "<span style=\"background-color: #dcdcdc\">";
    private static final String NOTE_END = "</span>";
    /**
     * Also used by HtmlViewerActivity for its own loadDataWithBaseURL call.
     */
    public static String MIME = "text/html";
    public static String ENCODING = "utf-8";
    private String mPrefix = "";
    private String mFont = "OpenSans-Regular";
    private boolean mWithoutPadding = false;
    private String mHtml = null;
    /**
     * Highlighted copy of mHtml built by showSelection. Both update methods reset it to null,
     * which drops the highlights.
     */
    private String mHtmlFormatted = null;
    private int mTextColor;
    private boolean mIsBold = false;
    /**
     * When set through setFontSize, this overrides the font scale stored in Prefs.
     */
    private Float mFontScaleForce = null;

    private OnWebViewActionListener mOnWebViewActionListener;

    public QuestionWebView(Context context) {
        super(context);

        init();
    }

    public QuestionWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public QuestionWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    public void setFont(String font) {
        mFont = font;
    }

    public void setZeroPadding() {
        mWithoutPadding = true;
    }

    @Override
    public void update(HTMLData data) {
        mHtml = mPrefix + data.getBody();
        mHtmlFormatted = null;

        updateView();
    }

    @Override
    public void update(String prefix, HTMLData data) {
        // Registers this view on the data. The prefix stored below is reused by the
        // single-argument update.
        data.setViewUpdater(this);

        mPrefix = prefix;
        mHtml = mPrefix + data.getBody();
        mHtmlFormatted = null;

        updateView();
    }

    private void init() {

        // JavaScript is turned on and caching is off for these locally generated pages.
        getSettings().setJavaScriptEnabled(true);
        getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    }

    /**
     * Only stores the HTML. It leaves mHtmlFormatted as it is and does not redraw until updateView
     * is called.
     */
    public void setHtml(String html) {
        mHtml = html;
    }

    private String getHtml() {
        return mHtmlFormatted != null ? mHtmlFormatted : mHtml;
    }

    public void setTextParams(int textColor, boolean isBold) {
        mTextColor = textColor;

        mIsBold = isBold;
    }

    public void setOnWebViewActionListener(OnWebViewActionListener onWebViewActionListener) {
        mOnWebViewActionListener = onWebViewActionListener;
    }

    public void setFontSize(float value) {
        mFontScaleForce = value;
    }

    public void updateView() {
        String html = "";

        if (mIsBold) {
            html += "<b>";
        }

        // With no HTML the page body is empty, or just the bold tags, and is still wrapped by
        // createHead.
        if (mHtml != null) {
            html += getHtml();
        }

        if (mIsBold) {
            html += "</b>";
        }

        // A forced scale from setFontSize takes precedence over the stored preference.
        html = HtmlUtils.createHead(this, html, mTextColor, mFont,mFontScaleForce != null ?
                        Prefs.getFontScalePercent(mFontScaleForce) : new Prefs().getFontScalePercent(), mWithoutPadding);

        loadDataWithBaseURL("file:///android_asset/", html, MIME, ENCODING, null);

        // A new client is installed on every call. It reads the listener field at tap time, so a
        // listener set later is still used.
        super.setWebViewClient(new WebViewClient() {

            public void onPageFinished(WebView view, String url) {

                if (mOnWebViewActionListener != null) {
                    mOnWebViewActionListener.onPageFinished(view, url);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith(EXTERNAL_HREF_PREFIX)) {

                    if (mOnWebViewActionListener != null) {
                        mOnWebViewActionListener.OnExternalHref(url.substring(EXTERNAL_HREF_PREFIX.length()));
                    }

                } else if(url.startsWith("http://html.table/")) {
                    // Table links carry the table HTML base64-encoded after the fixed prefix. It
                    // is decoded with the platform default charset and shown in
                    // HtmlViewerActivity.
                    byte[] data = Base64.decode(url.substring("http://html.table/".length()), Base64.DEFAULT);
                    String table = new String(data);
                    HtmlViewerActivity.show((Activity) getContext(), table);
                } else {
                    if(url.contains("firecracker.me")) {
                        if(url.contains("topic=")) {
                            try {
                                // The '#' is stripped so a fragment-style link still exposes the
                                // topic query parameter. A missing or non-numeric value throws,
                                // and the catch lets the path-based check below run.
                                String topicId = Uri.parse(url.replace("#", "")).getQueryParameter("topic");
                                int topic_id = Integer.parseInt(topicId);
                                TopicViewActivity.show((Activity) getContext(), topic_id, TopicViewFragment.ReviewType.NORMAL);
                                return true;
                            } catch (RuntimeException e) {
                            }
                        }

                        // In the path form, the first numeric segment after a 'topics' segment is
                        // the id, so /topics/42 opens topic 42. Non-numeric segments after
                        // 'topics' are skipped.
                        if(url.contains("topics")) {
                            Uri uri = Uri.parse(url);
                            List<String> path = uri.getPathSegments();

                            if(path != null) {
                                boolean topicsFound = false;
                                for (String segment : path) {
                                    if(topicsFound) {
                                        try {
                                            int topic_id = Integer.parseInt(segment);
                                            TopicViewActivity.show((Activity) getContext(), topic_id, TopicViewFragment.ReviewType.NORMAL);
                                            return true;
                                        } catch (NumberFormatException e) {
                                        }
                                    }
                                    if (segment.equals("topics")) {
                                        topicsFound = true;
                                    }
                                }
                            }
                        }
                    }
                    // Anything not handled above opens in the external browser, including site
                    // links with no parsable topic id.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    getContext().startActivity(browserIntent);
                }

                // Every branch returns true, so the WebView itself never navigates away from the
                // loaded content.
                return true;

            }
        });

        // In night mode the view is made visible on the UI thread after the load has been started.
        if (new Prefs().isNightMode()) {
            TheApp.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setVisibility(VISIBLE);
                }
            });
        }
    }

    /**
     * Disabling resets the scroll position to the top-left and consumes move events so the content
     * cannot be dragged. Enabling sets the touch listener to null, which also removes any other
     * touch listener.
     */
    public void enableScroll(boolean enable) {
        if (enable) {
            setOnTouchListener(null);
        } else {
            setScrollX(0);
            setScrollY(0);

            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return event.getAction() == MotionEvent.ACTION_MOVE;
                }
            });
        }
    }

    /**
     * Range offsets index the plain text extracted from mHtml, but each word is located in the
     * markup by its first occurrence. For example, text 'a cat' with range 2..5 gives 'cat', which
     * is wrapped in the grey span wherever 'cat' first appears in the HTML.
     */
    public void showSelection(ArrayList<Range> ranges) {
        String text = Html.fromHtml(mHtml).toString();
        mHtmlFormatted = mHtml;

        for (Range r : ranges) {
            String word = text.substring(r.startOffset, r.endOffset);
            // The search runs on the string as highlighted so far, so spans inserted for earlier
            // ranges are part of what later words are matched against.
            int pos = mHtmlFormatted.indexOf(word);

            if (pos != -1) {
                int noteBegin = pos;
                int noteEnd = pos + word.length();

                mHtmlFormatted = mHtmlFormatted.substring(0, noteBegin) + NOTE_BEGIN + mHtmlFormatted.substring(noteBegin, noteEnd) + NOTE_END +
                        mHtmlFormatted.substring(noteEnd);
            }
        }

        updateView();
    }

    public interface OnWebViewActionListener {
        void OnExternalHref(String url);

        void onPageFinished(WebView view, String url);
    }
}
