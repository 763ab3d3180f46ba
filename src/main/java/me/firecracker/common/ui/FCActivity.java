/*
 * A base activity that records itself through TheApp.setSavedContext on create and on every
 * resume, so the saved context follows the screen most recently shown. inflateViews wires an
 * optional back view and an optional dialog_placeholder container. Subclasses call it after
 * setting their layout, because it looks both views up by id. A click on the placeholder clears
 * and hides it through removeCustomDialog.
 */
package me.firecracker.common.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;

import me.firecracker.common.Model.FeedbackInfo;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;

public class FCActivity extends AppCompatActivity {

    public LinearLayout dialog_placeholder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TheApp.setSavedContext(this);
    }

    /**
     * Each view is optional: a layout without R.id.back or R.id.dialog_placeholder just skips that
     * wiring, and dialog_placeholder then stays null.
     */
    protected void inflateViews() {
        {
            View back = findViewById(R.id.back);
            if (back != null) {
                back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FCActivity.this.finish();
                    }
                });
            }
        }
        {
            dialog_placeholder = (LinearLayout) findViewById(R.id.dialog_placeholder);
            if (dialog_placeholder != null) {
                dialog_placeholder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeCustomDialog();
                    }
                });
            }
        }
    }

    /**
     * A null button is ignored. info is only used on click, so it must be non-null by then.
     */
    public void setFeedbackButton(View feedbackButton, final FeedbackInfo info) {
        if (feedbackButton != null) {
            feedbackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    info.send();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        TheApp.setSavedContext(this);
    }

    @Override
    public void onBackPressed() {
        // An IllegalStateException from the framework is swallowed, so the back press then does
        // nothing instead of crashing.
        try {
            super.onBackPressed();
        } catch (IllegalStateException e) {

        }
    }

    /**
     * Does nothing when no placeholder was found, for example if inflateViews was never called.
     */
    public void removeCustomDialog() {
        if (dialog_placeholder != null) {
            dialog_placeholder.removeAllViews();
            dialog_placeholder.setVisibility(View.GONE);
        }
    }
}
