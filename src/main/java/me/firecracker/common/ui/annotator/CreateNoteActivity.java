/*
 * Lets the user pick a passage of a topic's text and attach a rich-text note to it as an
 * annotation. onCreate shows the topic body, optionally only the selected concept, in a selectable
 * TextView. While the activity is resumed, a one-second poll enables the add button only when text
 * is selected. addNote maps the selection back onto the topic's concepts, finds its start and end
 * in each concept's original HTML and turns them into path and offset pairs, then reveals the note
 * dialog. The done button sends the quote, the editor's HTML, the overlapping concept tag ids and
 * that range to AnnotatorStore and finishes; mQuote, mConcepts and mRanges are set only by
 * addNote.
 */
package me.firecracker.common.ui.annotator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jkcarino.rtexteditorview.RTextEditorToolbar;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import me.firecracker.common.Model.topic.Concept;
import me.firecracker.common.Model.topic.ConceptBlock;
import me.firecracker.common.Model.topic.Topic;
import me.firecracker.common.Network.annotator.AnnotatorStore;
import me.firecracker.common.Prefs;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.FCActivity;
import me.firecracker.common.ui.html.richeditor.LinkDialogFragment;
import me.firecracker.common.ui.html.richeditor.MyRTextEditorView;
import me.firecracker.common.utils.HtmlParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LinkDialogFragment.LinkDialogListener so that the link, image and video dialogs
 * opened from the editor toolbar report back through OnCreateLink.
 */
public class CreateNoteActivity extends FCActivity implements LinkDialogFragment.LinkDialogListener {
    private static String LOG_TAG = CreateNoteActivity.class.getSimpleName();

    private static final String TOPIC_ID_KEY = "topic_id";
    private static final String QUOTES_COUNT_KEY = "quotes_count";
    private static final String SHOW_ONLY_SELECTED_ID = "show_only_selected";
    private static final String CONCEPT_SELECTED_KEY = "concept_selected";

    private View add_note_button;
    private TextView mSelectableText;
    private View dialog_add_note;
    private Topic mTopic;
    private int quotes_count;
    /**
     * Stays -1 when no concept id was passed; with mIsShowOnlySelected it is compared to each
     * concept's tag id to skip the others.
     */
    private int concept_selected_id = -1;
    private boolean mIsShowOnlySelected = false;
    private MyRTextEditorView dialog_add_note_edit;
    private String mQuote;
    /**
     * Tag ids of every concept whose text overlaps the selection, in topic order; addNote rebuilds
     * it each time.
     */
    private ArrayList<Integer> mConcepts;
    /**
     * Selection bounds in mSelectableText's text, captured at the start of addNote before the
     * selection is collapsed.
     */
    private int mStart;
    private int mEnd;
    /**
     * Rebuilt by addNote; holds one range object with start path, startOffset, end path and
     * endOffset unless a JSON put fails.
     */
    private JSONArray mRanges;
    /**
     * The poll in onResume keeps rescheduling itself while this is non-null; setting it to null
     * ends the loop at its next tick.
     */
    private Runnable mTimer = null;

    /**
     * Does nothing when activity is null; onCreate requires the topic id and quotes count extras
     * and closes without them.
     */
    public static void show(Activity activity, int topic_id, int concept_selected_id,
                            int quotes_count, boolean is_show_only_selected) {
        if (activity != null) {
            Intent intent = new Intent(activity, CreateNoteActivity.class);
            intent.putExtra(TOPIC_ID_KEY, topic_id);
            intent.putExtra(QUOTES_COUNT_KEY, quotes_count);
            intent.putExtra(CONCEPT_SELECTED_KEY, concept_selected_id);
            intent.putExtra(SHOW_ONLY_SELECTED_ID, is_show_only_selected);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_note);

        Intent intent = getIntent();
        // Without both extras, or if no topic has that id, the activity closes before any listener
        // is wired.
        if (!intent.hasExtra(TOPIC_ID_KEY) || !intent.hasExtra(QUOTES_COUNT_KEY)) {
            finish();
            return;
        }
        mTopic =  Topic.findTopicById(getIntent().getIntExtra(TOPIC_ID_KEY, -1));
        if (mTopic == null) { finish(); return; }
        quotes_count = intent.getIntExtra(QUOTES_COUNT_KEY, 0);

        if (intent.hasExtra(CONCEPT_SELECTED_KEY))
            concept_selected_id = intent.getIntExtra(CONCEPT_SELECTED_KEY, -1);

        if (intent.hasExtra(SHOW_ONLY_SELECTED_ID)) { mIsShowOnlySelected = intent.getBooleanExtra(SHOW_ONLY_SELECTED_ID, false); }
        else { mIsShowOnlySelected = false; }

        add_note_button = findViewById(R.id.add_note_button);
        mSelectableText = (TextView) findViewById(R.id.selectable_text);
        // Built from the selected concept id and the show-only flag; the returned selection bounds
        // are applied through the reflective setSelection.
        Topic.TextWithSelection text = mTopic.getAllBodyAsSpanned(concept_selected_id, mIsShowOnlySelected);
        mSelectableText.setText(text.text);
        setSelection(mSelectableText, text.selection_start, text.selection_end);

        add_note_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNote();
            }
        });

        // A tap on the dialog_add_note view itself hides it without clearing the editor, so a
        // later addNote reopens it with the previous draft.
        dialog_add_note = findViewById(R.id.dialog_add_note);
        dialog_add_note.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_add_note.setVisibility(View.GONE);
            }
        });

        ((NoteBlueIndicator)findViewById(R.id.quotes_count1)).setText("" + quotes_count);
        ((NoteBlueIndicator)findViewById(R.id.quotes_count2)).setText("" + quotes_count);

        dialog_add_note_edit = (MyRTextEditorView) findViewById(R.id.dialog_add_note_edit);
        RTextEditorToolbar editorToolbar = (RTextEditorToolbar) findViewById(R.id.editor_toolbar);
        editorToolbar.setEditorView(dialog_add_note_edit);

        // Width fills the parent; the half-height given here is overridden on the next line, so
        // the editor ends up a third of the display height.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, TheApp.getCurrentDisplayHeight() / 2);
        lp.height = TheApp.getCurrentDisplayHeight() / 3;
        dialog_add_note_edit.setLayoutParams(lp);

        // The link, image and video buttons each open LinkDialogFragment with their type; the
        // result arrives in OnCreateLink.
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

        findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends what addNote captured plus the editor's current HTML; clearing mTimer
                // stops the selection poll before the activity finishes.
                TheApp.getInstance().getAnalytics().trackNoteCreate();
                AnnotatorStore.getInstance(mTopic.getId()).createAnnotation(mQuote,
                        dialog_add_note_edit.getHtml(), mTopic.getId(), mConcepts, mRanges);
                mTimer = null;
                finish();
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

    @Override
    public void onResume() {
        super.onResume();

        // Polls the selection every second to enable the add button only when text is selected
        mTimer = new Runnable() {
            @Override
            public void run() {
                if (mTimer != null) {
                    int start = mSelectableText.getSelectionStart();
                    int end = mSelectableText.getSelectionEnd();
                    add_note_button.setEnabled(start < end);
                    // Each tick reposts whatever mTimer holds at that moment, so once onPause,
                    // back or done sets it to null, the chain stops at the next run.
                    TheApp.getInstance().runOnUiThreadDelayed(mTimer, 1000);
                }
            }
        };

        // Runs the first tick at once so the button state is right as soon as the activity
        // resumes.
        mTimer.run();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the selection poll; the next onResume starts a new one.
        mTimer = null;
    }

    /**
     * Calls TextView's setAccessibilitySelection by reflection; if the method can't be found or
     * accessed, or throws, the stack trace is printed and nothing else happens.
     */
    private void setSelection(TextView textView, int selection_start, int selection_end) {
        try {
            Method method = TextView.class.getMethod("setAccessibilitySelection", int.class, int.class);
            method.invoke(textView, selection_start, selection_end);
        }
        catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the night-mode preference and switches backgrounds, text colors and the back icon
     * between night and day resources; it is called only from onCreate, so it applies when the
     * activity is created.
     */
    private void updateNightMode() {
        Prefs settings = new Prefs();
        boolean isNight = settings.isNightMode();
        findViewById(R.id.white_panel).setBackgroundResource(isNight ? R.color.night_bg : android.R.color.white);
        findViewById(R.id.dialog_add_note_panel).setBackgroundResource(isNight ? R.drawable.shadow_background_night : R.drawable.shadow_background);
        ((TextView)findViewById(R.id.title)).setTextColor(TheApp.getColorResId(isNight ? R.color.textColor_white : R.color.colorPrimary));
        ((TextView)findViewById(R.id.selectable_text)).setTextColor(TheApp.getColorResId(isNight ? R.color.textColor_white : R.color.colorPrimary));
        ((TextView)findViewById(R.id.dialog_add_note_title)).setTextColor(TheApp.getColorResId(isNight ? R.color.textColor_white : R.color.colorPrimary));
        ((MyRTextEditorView)findViewById(R.id.dialog_add_note_edit)).setTextColor(TheApp.getColorResId(isNight ? R.color.textColor_white : R.color.colorPrimary));
        ((TextView)findViewById(R.id.toolbar_title)).setTextColor(TheApp.getColorResId(isNight ? R.color.textColor_white : R.color.textColor_dark));
        ((ImageView) findViewById(R.id.back)).setImageResource(isNight ? R.drawable.back : R.drawable.back_dark);
    }

    /**
     * Every action mode started in this activity, including the text-selection one, has its
     * default menu cleared and replaced by create_note_menu before the base class handles it.
     */
    @Override
    public void onActionModeStarted(ActionMode mode) {
        Menu menu = mode.getMenu();
        menu.clear();
        mode.getMenuInflater().inflate(R.menu.create_note_menu, menu);
        super.onActionModeStarted(mode);
    }

    /**
     * Meant to run while text is selected, since the add button is enabled only when start < end.
     * Concept offsets come from laying the visible concept texts end to end in block order, each
     * followed by separator_len characters.
     */
    private void addNote() {
        mStart = mSelectableText.getSelectionStart();
        mEnd = mSelectableText.getSelectionEnd();

        // Collapses the selection once its bounds are saved.
        setSelection(mSelectableText, 0, 0);

        mQuote = mSelectableText.getText().toString().substring(mStart, mEnd);

        mConcepts = new ArrayList<Integer>();

        int startConceptOffset = -1;
        int endConceptOffset = -1;
        Concept startConcept = null;
        Concept endConcept = null;

        int startText = 0;
        ArrayList<ConceptBlock> cbs = mTopic.getConceptBlocks();
        // Width of the gap counted after each concept: the length of a single line break rendered
        // from HTML.
        int separator_len = Html.fromHtml("<br>").length();
        for (ConceptBlock cb : cbs) {
            ArrayList<Concept> cs = cb.getConcepts();
            for (Concept c : cs) {
                // Skipped concepts take no space in the offset count, which matches a display of
                // only the selected concept.
                if (mIsShowOnlySelected && c.getTagId() != concept_selected_id)
                    continue;

                String body = c.getBodyAsText().toString();
                int length = body.length();

                // Half-open overlap of [startText, startText+length) with [mStart, mEnd). Example
                // with separator_len 1: concept A of length 10 spans 0..9 and B of length 8 starts
                // at 11. Selecting 5..14 adds both, gives A as start concept with offset 5, and B
                // as end concept with offset min(14-11, 8) = 3.
                if (mStart < startText + length && startText < mEnd)
                    mConcepts.add(c.getTagId());

                // The first concept whose end lies past mStart becomes the start concept.
                if (startConceptOffset == -1 && mStart < startText + length) {
                    startConceptOffset = mStart - startText;
                    startConcept = c;
                }

                // A selection end equal to a concept's end, or inside the separator after it, still
                // counts as inside that concept.
                if (mEnd <= startText + length + separator_len && startText < mEnd) {
                    endConceptOffset = Math.min(mEnd - startText, length);
                    endConcept = c;
                }

                startText += length + separator_len;
            }
        }

        int startConceptHtmlOffset;
        int endConceptHtmlOffset;
        // If the selection stays inside one concept, the quote up to the concept's end is located
        // in its HTML. Across concepts, the start concept is matched by its text from the start
        // offset onward, and the end concept by its text up to the end offset.
        if (startConcept.getId() == endConcept.getId()) {
            // Keeps only the part of the quote inside this concept. Example: with A of length 10
            // and selection 5..11 ending in the separator, endConceptOffset is min(11, 10) = 10,
            // so the quote is cut to its first 5 characters.
            String quote = mQuote.substring(0, endConceptOffset - startConceptOffset);
            startConceptHtmlOffset = findStartIgnoreHtml(startConcept.getBodyOrig(), quote);
            endConceptHtmlOffset = findEndIgnoreHtml(endConcept.getBodyOrig(), quote);
        }
        else {
            startConceptHtmlOffset = findStartIgnoreHtml(startConcept.getBodyOrig(), startConcept.getBody().toString().substring(startConceptOffset));
            endConceptHtmlOffset = findEndIgnoreHtml(endConcept.getBodyOrig(), endConcept.getBody().toString().substring(0, endConceptOffset));
        }

        // HtmlParser turns each HTML character offset into a path and offset within that concept's
        // original HTML, and these become the stored range.
        HtmlParser.PathData startPath = HtmlParser.getPath(startConcept.getBodyOrig(), startConceptHtmlOffset);
        HtmlParser.PathData endPath = HtmlParser.getPath(endConcept.getBodyOrig(), endConceptHtmlOffset);

        mRanges = new JSONArray();
        JSONObject range = new JSONObject();

        try {
            range.put("start", startPath.path);
            range.put("startOffset", startPath.offset);
            range.put("end", endPath.path);
            range.put("endOffset", endPath.offset);
            // On a JSON error the trace is printed and mRanges stays empty.
            mRanges.put(range);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        dialog_add_note.setVisibility(View.VISIBLE);
        final HorizontalScrollView toolbar_scroll = (HorizontalScrollView) findViewById(R.id.toolbar_scroll);

        // Jumps the toolbar strip 500 px to the right now and animates it back to the left edge
        // half a second later.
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
    }

    /**
     * Returns the index in t of the first character of quote. Only characters outside <...> tags
     * are matched, and &nbsp; is treated as U+00A0. Example: text "<b>ab</b>c" with quote "ab"
     * gives 3. No match gives -1.
     */
    private static int findStartIgnoreHtml(String text, String quote) {
        // The returned index counts positions in t, where each &nbsp; is already a single
        // character.
        String t = text.replace("&nbsp;", "\u00A0");
        int pos = -1;
        int u = -1;
        int i;
        for (i = 0; i < t.length(); ++i) {
            while (i < t.length() && t.charAt(i) == '<') {
                while(i < t.length() && t.charAt(i) != '>')
                    ++i;
                if (t.charAt(i) == '>')
                    ++i;
            }

            if (i < t.length()) {
                ++u;

                // Reached only for an empty quote, which therefore gives -1.
                if (u == quote.length()) {
                    return pos;
                }

                if (u == 0) {
                    pos = i;
                }

                // On a mismatch after a partial match, scanning restarts one character after where
                // that match began, so overlapping candidates are still found: quote "aab" in text
                // "aaab" gives 1.
                if (quote.charAt(u) != t.charAt(i)) {
                    if (u > 0)
                        i = pos;
                    u = -1;
                    pos = -1;
                }
                else if (u == quote.length() - 1) {
                    return pos;
                }
            }
        }

        return -1;
    }

    /**
     * Same scan as findStartIgnoreHtml, but returns the index in t just after the last matched
     * character, or -1 when nothing matches. Example: text "<b>ab</b>c" gives 5 for quote "ab" and
     * 10 for "abc", since the closing tag between b and c is skipped.
     */
    private static int findEndIgnoreHtml(String text, String quote) {
        String t = text.replace("&nbsp;", "\u00A0");
        int pos = -1;
        int u = -1;
        int i;
        for (i = 0; i < t.length(); ++i) {
            while (i < t.length() && t.charAt(i) == '<') {
                while(i < t.length() && t.charAt(i) != '>')
                    ++i;
                if (t.charAt(i) == '>')
                    ++i;
            }

            if (i < t.length()) {
                ++u;

                if (u == 0) {
                    pos = i;
                }

                if (quote.charAt(u) != t.charAt(i)) {
                    if (u > 0)
                        i = pos;
                    u = -1;
                }
                else if (u == quote.length() - 1) {
                    return ++i;
                }
            }
        }

        return -1;
    }

    @Override
    public void onBackPressed() {
        // Back first closes the note dialog; only when the dialog is hidden does back stop the
        // selection poll and leave.
        if (dialog_add_note.getVisibility() == View.VISIBLE)
            dialog_add_note.setVisibility(View.GONE);
        else {
            mTimer = null;
            super.onBackPressed();
        }
    }

    @Override
    public void OnCreateLink(LinkDialogFragment.Type type, String linkText, String newAddress) {
        if (type == LinkDialogFragment.Type.LINK) {
            dialog_add_note_edit.insertLink(linkText, newAddress);
        } else if (type == LinkDialogFragment.Type.IMAGE) {
            dialog_add_note_edit.insertImage(newAddress);
        } else if (type == LinkDialogFragment.Type.VIDEO) {
            dialog_add_note_edit.insertVideo(newAddress);
        }
    }

    /**
     * Cancelling a dialog leaves the editor unchanged.
     */
    @Override
    public void OnCancelLink() {
    }
}
