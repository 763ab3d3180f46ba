package me.firecracker.common.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import me.firecracker.common.Prefs;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.html.QuestionWebView;
import me.firecracker.common.utils.FileUtils;
import me.firecracker.common.utils.HtmlUtils;

/**
 * Reference table of normal laboratory values, opened from the question and patient-case screens.
 * The table is the asset lab_values.html, shown in the HTML viewer's layout with the same styling.
 */
public class LabValuesActivity extends FCActivity {

    private static final String LAB_VALUES_ASSET = "lab_values.html";

    public static void show(Activity context) {
        context.startActivity(new Intent(context, LabValuesActivity.class));
        context.overridePendingTransition(R.anim.show_translate_up, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_html_viewer);
        inflateViews();

        TextView title = (TextView) findViewById(R.id.title);
        title.setText("Normal Lab Values");

        String html;
        try {
            InputStream is = getAssets().open(LAB_VALUES_ASSET);
            html = FileUtils.InputStreamToString(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            finish();
            return;
        }

        WebView webView = (WebView) findViewById(R.id.webview);
        String content = HtmlUtils.createHead(webView, html, TheApp.getColorResId(R.color.textColor_dark),
                HtmlUtils.DEFAULT_FONT, new Prefs().getFontScalePercent(), false);
        webView.loadDataWithBaseURL("file:///android_asset/", content, QuestionWebView.MIME,
                QuestionWebView.ENCODING, null);

        View root = findViewById(R.id.root);
        if (root != null) {
            root.setBackgroundResource(new Prefs().isNightMode() ? R.color.night_bg : android.R.color.white);
        }
    }

    /**
     * Both the back view (see inflateViews) and the back key end here, so both slide the screen
     * down.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.hide_translate_down);
    }
}
