/*
 * Shows the quotes for one concept of a topic, with the concept's quote count in a badge, buttons
 * to go back and add a note, and editing started from the list adapter. show passes the topic id,
 * concept id and count as intent extras. onCreate validates them, wires the views and registers
 * with the topic's AnnotatorStore, whose change callback reloads the quotes and count and pushes
 * them into the adapter and the badge.
 */
package me.firecracker.common.ui.annotator;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import me.firecracker.common.Network.annotator.AnnotatorStore;
import me.firecracker.common.Network.annotator.IAnnotatorDataListener;
import me.firecracker.common.Network.annotator.Quote;
import me.firecracker.common.Network.annotator.QuoteListAdapter;
import me.firecracker.common.Prefs;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.FCActivity;

import org.json.JSONException;

public class QuoteListActivity extends FCActivity implements IAnnotatorDataListener {
    private ListView mQuotesList;
    private static final String TOPIC_ID_KEY = "topic_id";
    private static final String QUOTES_COUNT_KEY = "quotes_count";
    private static final String CONCEPT_ID_KEY = "concept_id";
    private int mTopicId, mConceptId, mQuotesSize;
    private Collection<Quote> mAllQuotes;

    public static void show(final Context context, int topic_id, int concept_id, int quotesCount) {
        Intent intent = new Intent(context, QuoteListActivity.class);
        intent.putExtra(TOPIC_ID_KEY, topic_id);
        intent.putExtra(CONCEPT_ID_KEY, concept_id);
        intent.putExtra(QUOTES_COUNT_KEY, quotesCount);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quotes_list);
        // Each extra defaults to -1 when absent, and any -1, even one passed on purpose, finishes
        // the activity before any view is wired.
        mTopicId = getIntent().getIntExtra(TOPIC_ID_KEY, -1);
        mQuotesSize = getIntent().getIntExtra(QUOTES_COUNT_KEY, -1);
        mConceptId = getIntent().getIntExtra(CONCEPT_ID_KEY, -1);
        if (mTopicId == -1 || mQuotesSize == -1 || mConceptId == -1)
            finish();
        else {
            findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            LinearLayout dialog_quotes_panel = (LinearLayout) findViewById(R.id.dialog_quotes);
            if (new Prefs().isNightMode()) {
                dialog_quotes_panel.setBackgroundResource(R.color.night_bg);
                ((TextView) findViewById(R.id.dialog_quotes_title)).setTextColor(TheApp.getColorResId(R.color.textColor_white));
            }
            mQuotesList = (ListView) findViewById(R.id.dialog_quotes_list);
            mQuotesList.setAdapter(new QuoteListAdapter(this, mTopicId, mConceptId, new QuoteListAdapter.OnEditQuoteListener() {
                @Override
                public void OnEditQuote(Quote quote) {
                    // Stays false when reading the quote's concepts throws a JSONException;
                    // otherwise it says whether the quote is attached to this concept.
                    boolean is_selected_concept = false;
                    try {
                        is_selected_concept = quote.getConcepts().contains(mConceptId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    EditNoteActivity.show(QuoteListActivity.this, mTopicId, quote.getId(), mQuotesSize, is_selected_concept);
                    // This activity finishes after starting the editor, so it is not left on the
                    // back stack behind it.
                    finish();
                }
            }));

            findViewById(R.id.add_note).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CreateNoteActivity.show(QuoteListActivity.this, mTopicId, mConceptId, mQuotesSize, false);
                }
            });
            // The adapter is filled with whatever quotes are held at this point, before the store
            // listener is registered; later store changes arrive through onAnnotatorDataChanged.
            update();
            AnnotatorStore.getInstance(mTopicId).setDataListener(this);
        }
    }

    /**
     * Pushes the current quote collection into the adapter and the current count into the badge;
     * both views must already exist, so this only runs once onCreate has set the content view.
     */
    private void update() {
        ((QuoteListAdapter) mQuotesList.getAdapter()).update(mAllQuotes);
        ((NoteBlueIndicator) findViewById(R.id.dialog_quotes_count)).setQuotesCount(mQuotesSize);
    }

    @Override
    public void onAnnotatorDataChanged() {
        mAllQuotes = new HashSet<>();
        ArrayList<Quote> quote = AnnotatorStore.getInstance(mTopicId).getQuotes(mConceptId);
        // Keeps the previous count when the store has no quote list for the concept.
        if (quote != null)
            mQuotesSize = quote.size();
        mAllQuotes = AnnotatorStore.getInstance(mTopicId).getAllQuotes();
        update();

        // A note view is reported to analytics on every store change, not only when the screen
        // opens.
        TheApp.getInstance().getAnalytics().trackNoteView();
    }
}
