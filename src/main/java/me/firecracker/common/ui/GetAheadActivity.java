/*
 * A screen where the user picks how many questions to create ahead for an assignment. show()
 * starts it for result REQUEST_ID with the assignment id and the Kind's name. onCreate chooses the
 * layout by Kind and asks ServerAPI how many questions are available. A button click or the
 * keyboard's done action parses the count and calls the static onGetAhead, which posts it to the
 * server and reports back through OnGetAheadResult. The caller receives RESULT_OK with an optional
 * QUESTION_SET_ID extra, or result code 22 to open topic marking.
 */
package me.firecracker.common.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import me.firecracker.common.Model.Assignment;
import me.firecracker.common.Model.base.IQuestionSet;
import me.firecracker.common.Network.HTTPQuery;
import me.firecracker.common.Network.ServerAPI;
import me.firecracker.common.Prefs;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.utils.NetworkUtils;

public class GetAheadActivity extends FCActivity {

    /**
     * This is -1 when the launching intent carried no assignment id.
     */
    private int mAssignmentId;
    private EditText mCount;
    private TextView mGetAhead;
    private View mProgress;
    private TextView mAvailableCount;
    /**
     * -1 means the available count is not known yet or its request failed. The text watcher
     * applies the cap only when the count is known.
     */
    private int mAvailableCountInt = -1;
    private IQuestionSet.Kind mKind;

    public static final String ASSIGNMENT_ID_KEY = "ASSIGNMENT_ID";
    public static final String KIND_KEY = "KIND";
    /**
     * show() passes this as the request code, so the caller's onActivityResult must match it.
     */
    public static final int REQUEST_ID = 1920;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enum.valueOf throws on a null or unknown name, and the catch then closes the screen
        // before any layout is set.
        try {
            int assignmentId = getIntent().getIntExtra(ASSIGNMENT_ID_KEY, -1);
            mAssignmentId = assignmentId;
            String kind = getIntent().getStringExtra(KIND_KEY);
            mKind = IQuestionSet.Kind.valueOf(kind);

        } catch (Exception e) {
            e.printStackTrace();
            finish();
            return;
        }
        // Only these two kinds have a layout, and any other kind finishes straight away.
        if (mKind == IQuestionSet.Kind.get_ahead) {
            setContentView(TheApp.RM().get_layout_activity_get_ahead());
        }else if (mKind ==IQuestionSet.Kind.get_ahead_cv) {
            setContentView(TheApp.RM().get_layout_activity_get_ahead_cv());
        } else {
            finish();
            return;
        }
        {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // One callback object is shared by the button click and the keyboard action below.
        final OnGetAheadResult onResult = new OnGetAheadResult() {
            @Override
            public void onShowProgress() {
                showProgress(true);
            }

            @Override
            public void onHideProgress() {
                showProgress(false);
            }

            @Override
            public void onSuccessfullCreate(int get_ahead_assignment_id) {
                Intent intent = new Intent();
                // -1 means the server's reply held no Assignment. In that case nothing is saved,
                // but the result is still RESULT_OK, with no QUESTION_SET_ID.
                if (get_ahead_assignment_id != -1) {
                    Prefs prefs = new Prefs();
                    // The new get-ahead id is stored under the originating assignment id.
                    prefs.saveGetAheadId(mAssignmentId, get_ahead_assignment_id);
                    intent.putExtra("QUESTION_SET_ID", get_ahead_assignment_id);
                }
                setResult(Activity.RESULT_OK, intent);
                finish();
                // This is called after finish so that the screen leaves with the slide-down
                // animation.
                overridePendingTransition(0, R.anim.hide_translate_down);
            }

            @Override
            public void toMarkTopics() {
                // The custom result code 22 carries no data and tells the caller to go to topic
                // marking.
                setResult(22);
                finish();
            }

            @Override
            public void onCancel() {
                finish();
            }
        };
        mGetAhead = (TextView)findViewById(R.id.post_ahead);
        mGetAhead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty, non-numeric or out-of-int-range text throws NumberFormatException, and
                // then nothing is sent.
                try {
                    int count = Integer.parseInt(mCount.getText().toString());
                    onGetAhead(GetAheadActivity.this, v, mAssignmentId, count, mKind, onResult);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        });

        mProgress = findViewById(R.id.ahead_progress);
        mCount = (EditText)findViewById(R.id.count);
        // Puts the cursor after any text the layout preset.
        mCount.setSelection(mCount.length(), mCount.length());
        mCount.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Handles either the done action or an action id equal to the view's own id.
                // Returning true consumes the event, and other actions fall through.
                if ((actionId == R.id.count) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    try {
                        int count = Integer.parseInt(mCount.getText().toString());
                        onGetAhead(GetAheadActivity.this, textView, mAssignmentId, count, mKind, onResult);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                return false;
            }
        });
        mAvailableCount = (TextView)findViewById(R.id.available_count);
        // The flag is true only for the cv kind. On success the response object is assumed to be
        // an Integer, and on failure the label is hidden.
        ServerAPI.getInstance().getQuestionsAvailableCount(mKind == IQuestionSet.Kind.get_ahead_cv,new ServerAPI.OnResponseListener() {
            @Override
            public void OnResponse(boolean isOk, Object someobj) {
                if (isOk) {
                    mAvailableCountInt = (Integer)someobj;
                    mAvailableCount.setText(getString(R.string.n_available,mAvailableCountInt));
                } else {
                    mAvailableCount.setVisibility(View.GONE);
                }
            }
        });
        // The count limits and the dynamic button label apply only to the cv kind.
        if (mKind ==IQuestionSet.Kind.get_ahead_cv) {

            mCount.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    try {
                        // Each setText re-enters this watcher, and the nesting stops once the text
                        // is within both limits. Example with 30 available and "80" typed: 80 is
                        // cut to 50, then to 30, and the button shows 30. Empty text throws, and
                        // the catch leaves the label unchanged.
                        int c = Integer.parseInt(mCount.getText().toString());
                        if (c > 50) {
                            c = 50;
                            mCount.setText(c+"");
                        }
                        if (mAvailableCountInt != -1 && c > mAvailableCountInt) {
                            c = mAvailableCountInt;
                            mCount.setText(c+"");
                        }
                        // The singular string is used for exactly one question.
                        if (c == 1) {
                            mGetAhead.setText(getString(R.string.create_post_ahead_cv_one,c));
                        } else {
                            mGetAhead.setText(getString(R.string.create_post_ahead_cv,c));
                        }
                    } catch (Exception e) {

                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            // The default of 2 is set after the watcher is attached, so the watcher also checks it
            // against both limits.
            mCount.setText("2");
            mGetAhead.setText(getString(R.string.create_post_ahead_cv, 2));
        }
    }

    /**
     * Progress is shown and hidden around the request. onSuccessfullCreate follows a created
     * response. toMarkTopics and onCancel come from the no-questions dialog.
     */
    public interface OnGetAheadResult {
        public void onShowProgress();
        public void onHideProgress();
        public void onSuccessfullCreate(int get_ahead_assignment_id);
        public void toMarkTopics();
        public void onCancel();
    }
    /**
     * This method is static and takes its activity and callbacks as parameters, so it needs no
     * GetAheadActivity instance. It proceeds only when NetworkUtils.checkInternetAndShowMessage
     * returns true. A count below 1 or no signed-in user returns silently, before any progress is
     * shown.
     */
    public static void onGetAhead(final FCActivity context, final View view, final int assignment_id, final int count, final IQuestionSet.Kind kind, final OnGetAheadResult onResult) {
        if (NetworkUtils.checkInternetAndShowMessage(context)) {
            if (count < 1) {
                return;
            }
            if (ServerAPI.getInstance().getCurrentUser() == null) {
                return;
            }
            onResult.onShowProgress();
            ServerAPI.getInstance().postAheadCount(kind,count, new ServerAPI.OnResponseListener() {
                @Override
                public void OnResponse(boolean created, Object object) {
                    // Progress is hidden on every response. When created is false, nothing else
                    // happens.
                    onResult.onHideProgress();
                    if (created) {
                        int id = -1;
                        // The id stays -1 unless the response object is an Assignment.
                        if (object != null && object instanceof Assignment) {
                            Assignment assignment = (Assignment) object;
                            id = assignment.getId();
                        }
                        onResult.onSuccessfullCreate(id);
                    }
                }
            }, new ServerAPI.OnErrorResponseListener() {
                @Override
                public void OnErrorResponse(final int http_rc) {

                    // Progress is hidden and the dialog shown through TheApp's runOnUiThread. Only
                    // SC_UnprocessableEntity opens a dialog, and any other error code just hides
                    // the progress.
                    TheApp.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onResult.onHideProgress();
                            if (http_rc == HTTPQuery.StatusCode.SC_UnprocessableEntity) {
                                // The first button leads to toMarkTopics and the second to
                                // onCancel. The final string is an identifying tag passed to
                                // MessageDialog.
                                MessageDialog.ShowMessage(context, context.getString(R.string.oops), context.getString(R.string.no_questions_available), context.getString(R.string.mark_topics), new Runnable() {
                                    @Override
                                    public void run() {
                                        onResult.toMarkTopics();
                                    }
                                }, context.getString(R.string.cancel), new Runnable() {
                                    @Override
                                    public void run() {
                                        onResult.onCancel();
                                    }
                                }, null, null, "onGetAhead:no_questions_available");
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * The button and the spinner take turns, so only one of them is visible at a time.
     */
    private void showProgress(boolean showhide) {
        if (showhide) {
            mGetAhead.setVisibility(View.GONE);
            mProgress.setVisibility(View.VISIBLE);
        } else {
            mGetAhead.setVisibility(View.VISIBLE);
            mProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow is treated as a back press.
        boolean onOptionsItemSelected = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                onOptionsItemSelected = super.onOptionsItemSelected(item);
                break;
        }
        return onOptionsItemSelected;
    }

    @Override
    public void onBackPressed() {
        // The exit animation plays only if the back press itself did not throw.
        try {
            super.onBackPressed();
            overridePendingTransition(0, R.anim.hide_translate_down);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * The Kind travels by name and is turned back into an enum with valueOf in onCreate. The
     * screen slides up on entry.
     */
    public static void show(Activity context, int assignment_id, IQuestionSet.Kind kind) {
        Intent intent = new Intent(context, GetAheadActivity.class);
        intent.putExtra(GetAheadActivity.ASSIGNMENT_ID_KEY, assignment_id);
        intent.putExtra(GetAheadActivity.KIND_KEY, kind.name());
        context.startActivityForResult(intent, REQUEST_ID);
        context.overridePendingTransition(R.anim.show_translate_up, 0);
    }


}
