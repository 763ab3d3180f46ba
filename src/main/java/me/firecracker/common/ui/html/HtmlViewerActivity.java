/*
 * Full-screen viewer that shows either an HTML fragment or a URL passed as intent extras. The
 * static show overloads build the intent, launch nothing when neither HTML nor a URI is given, and
 * play a slide-up animation. onCreate reads the extras back, prefers HTML over the URL, and closes
 * at once when neither is present. The back view, the home menu item and the system back button
 * all go through onBackPressed, which plays the matching slide-down animation.
 */
package me.firecracker.common.ui.html;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import me.firecracker.common.Prefs;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.FCActivity;
import me.firecracker.common.utils.HtmlUtils;

public class HtmlViewerActivity extends FCActivity {
    private static final String LOG_TAG = "HtmlViewerActivity";

    /**
     * Intent extra keys, written by show and read back by onCreate.
     */
    private static final String HTML_KEY = "html";
    private static final String TITLE_KEY = "title";
    private static final String URL_KEY = "url";
    private WebView mWebView;
    private Uri mUrl;
    private String mHtml;
    private View mRootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_html_viewer);

        mRootView = findViewById(R.id.root);

        View back = findViewById(R.id.back);

        // The layout may lack a back view, so the listener is attached only when the view exists.
        if (back != null) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        mWebView = (WebView) findViewById(R.id.webview);

        Intent intent = getIntent();

        if (intent.hasExtra(URL_KEY)) {
            mUrl = Uri.parse(intent.getStringExtra(URL_KEY));
        }

        if (intent.hasExtra(HTML_KEY)) {
            mHtml = intent.getStringExtra(HTML_KEY);
        }

        TextView title = (TextView) findViewById(R.id.title);

        // Without a title extra, the text already in the layout's title view stays as it is.
        if (intent.hasExtra(TITLE_KEY)) {
            String title_text = getIntent().getStringExtra(TITLE_KEY);
            title.setText(title_text);
        }

        // HTML wins when both extras are set. It is wrapped by HtmlUtils.createHead with the dark
        // text color, the OpenSans font and the stored font scale, then loaded against the asset
        // folder base so relative asset references resolve.
        if (mHtml != null) {
            String content = HtmlUtils.createHead(mWebView, mHtml, TheApp.getColorResId(R.color.textColor_dark),
                    "OpenSans-Regular", new Prefs().getFontScalePercent(), false);

            mWebView.loadDataWithBaseURL("file:///android_asset/", content, QuestionWebView.MIME,
                    QuestionWebView.ENCODING, null);
        } else if (mUrl != null) {
            mWebView.loadUrl(mUrl.toString());
        } else {
            // There is nothing to show, so the activity closes, and the return skips the
            // night-mode styling.
            finish();
            return;
        }

        updateNightMode();
    }

    /**
     * Sets the root background to the night color or to white, following the stored preference,
     * and does nothing if the layout has no root view.
     */
    private void updateNightMode() {
        boolean isNight = new Prefs().isNightMode();
        if (mRootView != null) {
            mRootView.setBackgroundResource(isNight ? R.color.night_bg : android.R.color.white);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:

                onBackPressed();

                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, R.anim.hide_translate_down);
    }

    public static void show(Activity context, String html) {
        show(context, null, html);
    }

    public static void show(Activity context, String title, String html) {
        show(context, title, html, null);
    }

    public static void show(Activity context, Uri uri) {
        show(context, null, null, uri);
    }

    /**
     * Shared builder for the public overloads. Null arguments are left out of the intent, and a
     * title alone launches nothing.
     */
    private static void show(Activity context, String title, String html, Uri uri) {

        if (html == null && uri == null) {
            return;
        }

        Intent intent = new Intent(context, HtmlViewerActivity.class);
        if (html != null) {
            intent.putExtra(HTML_KEY, html);
        }
        if (title != null) {
            intent.putExtra(TITLE_KEY, title);
        }
        if (uri != null) {
            intent.putExtra(URL_KEY, uri.toString());
        }

        context.startActivity(intent);
        // This entry animation pairs with the slide-down exit in onBackPressed.
        context.overridePendingTransition(R.anim.show_translate_up, 0);
    }
}
