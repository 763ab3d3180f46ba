/*
 * Shows an acknowledgements screen for third-party libraries. The static show method launches it
 * with an upward slide animation. onCreate inflates the layout, makes the back button close the
 * screen, and builds an HTML string that is handed to a QuestionWebView for display.
 */
package me.firecracker.common.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.FCActivity;
import me.firecracker.common.ui.html.QuestionWebView;

public class AcknowledgementsActivity extends FCActivity {

    private QuestionWebView mWebView;

    /**
     * Starts the screen from the given activity. The 0 passed as the exit animation means only the
     * incoming screen animates, using show_translate_up.
     */
    public static void show(Activity context) {
        final Intent intent = new Intent(context, AcknowledgementsActivity.class);
        context.startActivity(intent);
        context.overridePendingTransition(R.anim.show_translate_up, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(
            R.layout.activity_acknowledgements
        );

        // Finishing returns the user to whichever activity called show.
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mWebView = (QuestionWebView)findViewById(R.id.web_view);
        mWebView.setTextParams(TheApp.getColorResId(R.color.colorPrimary), false);

        // The page is built by appending to an empty string. Each library block adds a heading,
        // links and license text.
        String html = "";

        html += "This application makes use of the following third party libraries:<br>\n\n";

        // Explicit <br> tags carry the line breaks, because HTML rendering folds the \n characters
        // into spaces.
        html +=

        "<h3>PhotoView</h3>\n" +
        "(<a href=\"https://github.com/chrisbanes/PhotoView\">github</a>" +
        " <a href=\"https://github.com/chrisbanes/PhotoView/blob/master/LICENSE\">license</a>)<br>\n" +
        "<br>\n" +
        "Copyright 2017 Chris Banes<br>\n" +
        "<br>\n" +
        "Licensed under the Apache License, Version 2.0 (the \"License\");<br>\n" +
        "you may not use this file except in compliance with the License.<br>\n" +
        "You may obtain a copy of the License at<br>\n" +
        "<br>\n" +
        "   http://www.apache.org/licenses/LICENSE-2.0<br>\n" +
        "<br>\n" +
        "Unless required by applicable law or agreed to in writing, software<br>\n" +
        "distributed under the License is distributed on an \"AS IS\" BASIS,<br>\n" +
        "WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied.<br>\n" +
        "See the License for the specific language governing permissions and<br>\n" +
        "limitations under the License.<br>";

        // The HTML is stored first and updateView is called afterwards, so the update works from
        // the finished text.
        mWebView.setHtml(html);
        mWebView.updateView();
    }

}
