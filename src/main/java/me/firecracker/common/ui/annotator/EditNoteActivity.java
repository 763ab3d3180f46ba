/*
 * Opens an existing annotation for editing. onCreate looks the quote up by id in the topic's
 * AnnotatorStore, shows its quoted text highlighted, and loads its HTML note into the rich editor.
 * Save writes the editor's HTML back into the quote and passes it to updateAnnotation; delete
 * calls deleteAnnotation with the quote's id. Both record an analytics event and finish the
 * activity, and the toolbar's link, image and video dialogs report back through OnCreateLink.
 */
package me.firecracker.common.ui.annotator;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jkcarino.rtexteditorview.RTextEditorToolbar;

import me.firecracker.common.Network.annotator.AnnotatorStore;
import me.firecracker.common.Network.annotator.Quote;
import me.firecracker.common.Prefs;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.FCActivity;
import me.firecracker.common.ui.html.richeditor.LinkDialogFragment;
import me.firecracker.common.ui.html.richeditor.MyRTextEditorView;

import org.json.JSONException;

public class EditNoteActivity extends FCActivity implements LinkDialogFragment.LinkDialogListener {
    private static final String TOPIC_ID_KEY = "topic_id";
    private static final String QUOTE_ID_KEY = "quote_id";
    private static final String IS_SELECTED_CONCEPT_KEY = "is_selected_concept";
    private static final String QUOTES_COUNT_KEY = "quotes_count";

    private Quote mQuote;
    private TextView mQuoteText;
    private MyRTextEditorView mText;
    private int mTopicId;
    private boolean mIsSelectedConcept;

    /**
     * All four values travel as extras; onCreate needs a non-null quote id and a topic id other
     * than -1.
     */
    public static void show(Context context, int topic_id, String quote_id, int quotes_count, boolean is_selected_concept) {
        Intent intent = new Intent(context, EditNoteActivity.class);
        intent.putExtra(TOPIC_ID_KEY, topic_id);
        intent.putExtra(QUOTE_ID_KEY, quote_id);
        intent.putExtra(QUOTES_COUNT_KEY, quotes_count);
        intent.putExtra(IS_SELECTED_CONCEPT_KEY, is_selected_concept);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_note);

        mTopicId = getIntent().getIntExtra(TOPIC_ID_KEY, -1);
        String quote_id = getIntent().getStringExtra(QUOTE_ID_KEY);
        // A missing count is shown as -1.
        int quotes_count = getIntent().getIntExtra(QUOTES_COUNT_KEY, -1);
        mIsSelectedConcept = getIntent().getBooleanExtra(IS_SELECTED_CONCEPT_KEY, false);

        // The activity closes before loading anything when these are missing, or when the store
        // has no quote with that id.
        if (quote_id == null || mTopicId == -1) {
            finish();
            return;
        }

        ((NoteBlueIndicator)findViewById(R.id.quotes_count1)).setText("" + quotes_count);

        mQuote = AnnotatorStore.getInstance(mTopicId).findQuoteById(quote_id);
        if (mQuote == null) {
            finish();
            return;
        }

        mQuoteText = (TextView)findViewById(R.id.quote);
        // A blue background with white text marks a quote of the selected concept, and gray with
        // dark text marks any other; either way the span covers the whole quote.
        if (mIsSelectedConcept) {
            String quote_text = mQuote.getQuote();
            Spannable spannable = new SpannableStringBuilder(quote_text);
            spannable.setSpan(new BackgroundColorSpan(TheApp.getColorResId(R.color.annotator_blue_color)),
                    0, quote_text.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            mQuoteText.setText(spannable);
            mQuoteText.setTextColor(TheApp.getColorResId(R.color.textColor_white));
        }
        else {
            String quote_text = mQuote.getQuote();
            Spannable spannable = new SpannableStringBuilder(quote_text);
            spannable.setSpan(new BackgroundColorSpan(TheApp.getColorResId(R.color.annotator_gray_color)),
                    0, quote_text.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mQuoteText.setText(spannable);
            mQuoteText.setTextColor(TheApp.getColorResId(R.color.textColor_dark));
        }

        mText = (MyRTextEditorView) findViewById(R.id.editor_view);
        RTextEditorToolbar editorToolbar = (RTextEditorToolbar) findViewById(R.id.editor_toolbar);
        editorToolbar.setEditorView(mText);
        // The editor starts with the note's stored HTML.
        mText.setHtml(mQuote.getTextHtml());

        // Jumps the toolbar strip 500 px to the right now and animates it back to the left edge
        // half a second later.
        final HorizontalScrollView toolbar_scroll = (HorizontalScrollView) findViewById(R.id.toolbar_scroll);

        TheApp.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                toolbar_scroll.scrollTo(500, 0);
            }
        });

        TheApp.getInstance().runOnUiThreadDelayed(new Runnable() {
            @Override
            public void run() {
                toolbar_scroll.smoothScrollTo(0, 0);
            }
        }, 500);

        findViewById(R.id.toolbar_add_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LinkDialogFragment.newInstance(LinkDialogFragment.Type.LINK).show(getFragmentManager(), "decline_dialog");
            }
        });

        findViewById(R.id.toolbar_add_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LinkDialogFragment.newInstance(LinkDialogFragment.Type.IMAGE).show(getFragmentManager(), "decline_dialog");
            }
        });

        findViewById(R.id.toolbar_add_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LinkDialogFragment.newInstance(LinkDialogFragment.Type.VIDEO).show(getFragmentManager(), "decline_dialog");
            }
        });

        findViewById(R.id.delete_note).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TheApp.getInstance().getAnalytics().trackNoteDelete();
                // If the store lookup returns null, nothing is deleted, but the activity still
                // finishes.
                AnnotatorStore annotatorStore = AnnotatorStore.getInstance(mTopicId);
                if (annotatorStore != null)
                    annotatorStore.deleteAnnotation(mQuote.getId());
                finish();
            }
        });

        findViewById(R.id.save_note).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TheApp.getInstance().getAnalytics().trackNoteEdit();
                // setText can throw JSONException; the trace is then printed and finish is
                // skipped, so the activity stays open with the edits.
                try {
                    String html = mText.getHtml();
                    mQuote.setText(html);
                    AnnotatorStore annotatorStore = AnnotatorStore.getInstance(mTopicId);
                    if (annotatorStore != null)
                        annotatorStore.updateAnnotation(mTopicId, mQuote);
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        updateNightMode();
    }

    /**
     * Only the panel background, toolbar title color and back icon follow night mode here; the
     * quote colors are set in onCreate.
     */
    private void updateNightMode() {
        Prefs settings = new Prefs();
        boolean isNight = settings.isNightMode();
        findViewById(R.id.white_panel).setBackgroundResource(isNight ? R.color.night_bg : android.R.color.white);
        ((TextView)findViewById(R.id.toolbar_title)).setTextColor(TheApp.getColorResId(isNight ? R.color.textColor_white : R.color.textColor_dark));
        ((ImageView) findViewById(R.id.back)).setImageResource(isNight ? R.drawable.back : R.drawable.back_dark);
    }

    @Override
    public void OnCreateLink(LinkDialogFragment.Type type, String linkText, String newAddress) {
        if (type == LinkDialogFragment.Type.LINK) {
            mText.insertLink(linkText, newAddress);
        } else if (type == LinkDialogFragment.Type.IMAGE) {
            mText.insertImage(newAddress);
        } else if (type == LinkDialogFragment.Type.VIDEO) {
            mText.insertVideo(newAddress);
        }
    }

    @Override
    public void OnCancelLink() {
    }
}
