/*
 * Shows an editor for a single exam note and returns the edited text to the caller as the activity
 * result. show starts it for a result with REQUEST_ID and passes the current text under
 * NOTE_TEXT_KEY. Saving returns RESULT_OK with the new text under the same key, and back returns
 * RESULT_CANCELED with no data.
 */
package me.firecracker.common.ui.exam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import me.firecracker.common.Prefs;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.FCActivity;

public class ExamNoteActivity extends FCActivity {
    public static final int REQUEST_ID = 2329;
    public static final String NOTE_TEXT_KEY = "NOTE_TEXT";

    private EditText mText;

    public static void show(Activity context, String note_text) {
        Intent intent = new Intent(context, ExamNoteActivity.class);
        // A null note or the literal string "null" is sent as an empty string, so the editor never
        // opens showing the word null.
        intent.putExtra(NOTE_TEXT_KEY, note_text==null || "null".equals(note_text)?"":note_text);
        context.startActivityForResult(intent, REQUEST_ID);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam_note);

        String note_text = getIntent().getStringExtra(NOTE_TEXT_KEY);

        mText = (EditText)findViewById(R.id.edit_note);
        mText.setText(note_text);

        // The text is read from the field only at click time, so every edit made up to the tap is
        // returned.
        findViewById(R.id.save_note).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra(NOTE_TEXT_KEY, mText.getText().toString());
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        updateNightMode();
    }

    /**
     * Called only from onCreate, so the night-mode preference is applied once, when the screen is
     * created.
     */
    private void updateNightMode() {
        boolean isNight = new Prefs().isNightMode();
        findViewById(R.id.white_panel).setBackgroundResource(isNight?R.color.night_bg:android.R.color.white);
        ((TextView)findViewById(R.id.toolbar_title)).setTextColor(TheApp.getColorResId(isNight?R.color.textColor_white:R.color.textColor_dark));
        mText.setTextColor(TheApp.getColorResId(isNight?R.color.textColor_white:R.color.textColor_dark));
        ((ImageView)findViewById(R.id.back)).setImageResource(isNight?R.drawable.back:R.drawable.back_dark);
    }
}
