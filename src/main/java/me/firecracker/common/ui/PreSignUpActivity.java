/*
 * Collects exam, school and goal-score details, either before an account is created or to edit the
 * signed-in account, depending on a mode string the launching intent must carry. onCreate builds
 * the spinners and pickers and seeds them with defaults in create mode or with the current user's
 * values in edit mode. It then asks the server for the institution list and fills the university
 * spinner from it. The done button either passes a SignUpDetails and the optional Facebook token
 * to SignUpActivity, or sends changed profile and preference fields to the server and closes.
 * Score bounds follow the selected exam through updateBorderValues, and a result from the sign-up
 * screen is passed back to whoever started this one.
 */
package me.firecracker.common.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import me.firecracker.common.Model.User;
import me.firecracker.common.Network.ServerAPI;
import me.firecracker.common.Network.SignUpDetails;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.utils.DateUtils;
import me.firecracker.common.utils.NetworkUtils;
import me.firecracker.common.utils.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreSignUpActivity extends FCActivity {
    /**
     * Chooses between collecting fresh sign-up data (create) and editing the signed-in user
     * (edit). The intent carries the constant's name so Mode.valueOf can restore it.
     */
    private enum Mode {
        create,
        edit
    }

    private Mode mMode;
    /**
     * Set only when the launcher supplied FACEBOOK_TOKEN_KEY. Otherwise it stays null and is
     * passed to SignUpActivity as null.
     */
    private String mFacebookToken;

    /**
     * Opens the screen in create mode without a Facebook token. The caller's onActivityResult gets
     * the outcome under REQUEST_ID, and the slide-up animation plays on entry.
     */
    public static void show(Activity context) {
        Intent intent = new Intent(context, PreSignUpActivity.class);
        intent.putExtra(MODE_KEY, Mode.create.name());
        context.startActivityForResult(intent, REQUEST_ID);
        context.overridePendingTransition(R.anim.show_translate_up, 0);
    }

    /**
     * Opens the screen in edit mode. onCreate then reads User.getCurrentUser() and calls methods
     * on it without a null check, so a signed-in user is needed.
     */
    public static void showEdit(Activity context) {
        Intent intent = new Intent(context, PreSignUpActivity.class);
        intent.putExtra(MODE_KEY, Mode.edit.name());
        context.startActivityForResult(intent, REQUEST_ID);
        context.overridePendingTransition(R.anim.show_translate_up, 0);
    }

    /**
     * Create mode with a Facebook token, which is forwarded unchanged to SignUpActivity when the
     * done button is pressed.
     */
    public static void show(Activity context, String facebookToken) {
        Intent intent = new Intent(context, PreSignUpActivity.class);
        intent.putExtra(FACEBOOK_TOKEN_KEY, facebookToken);
        intent.putExtra(MODE_KEY, Mode.create.name());
        context.startActivityForResult(intent, REQUEST_ID);
        context.overridePendingTransition(R.anim.show_translate_up, 0);
    }

    public static final int REQUEST_ID = 2341;
    /**
     * Result code that onActivityResult forwards, along with RESULT_OK, when the sign-up screen
     * finishes with it.
     */
    public static final int RESULT_TO_SIGN_IN = 2106;
    public static final String FACEBOOK_TOKEN_KEY = "facebook_token";
    public static final String MODE_KEY = "mode";
    private TextView mDoneButton;
    private Spinner upcoming_exam;
    private TextView email;
    private TextView first_name;
    private TextView last_name;
    private TextView desired_score;
    private TextView date_of_exam;

    /**
     * Display labels and server values are parallel arrays. The spinner position indexes both, and
     * updateBorderValues keys its score ranges on the same positions, so reordering one array
     * means changing the others too.
     */
    private static final String[] upcoming_exam_data = {"USMLE Step 1", "USMLE Step 2", "COMLEX", "PANCE"};
    private static final String[] upcoming_exam_values = {"medical_step1", "medical_step2", "comlex", "pance"};

    private View datepicker_panel;
    private DatePicker date_picker;

    /**
     * Parallel to class_year_values. The selected position picks the value sent to the server, and
     * edit mode finds the position by matching the stored value.
     */
    private static final String[] class_year_data = {"Premed", "M1", "M2", "M3", "M4", "I've graduated"};
    private static final String[] class_year_values = {"premed", "m1", "m2", "m3", "m4", "graduated"};

    private Spinner class_year;
    private Spinner university;
    private Spinner graduating_year;

    private View numpicker_panel;
    private NumberPicker num_picker;

    /**
     * Goal score shown in desired_score. updateBorderValues keeps it inside the number picker's
     * bounds, and it is updated live as the picker turns.
     */
    private int mDesiredScore;
    /**
     * Exam date. It starts six months ahead unless edit mode has a stored date, and the date
     * picker writes its fields back into it.
     */
    private Calendar mDateOfExam;
    /**
     * Position in the university spinner, used to index university_id_data. It stays 0 until the
     * user picks an item.
     */
    private int mUniversitySelectedIndex = 0;
    /**
     * Filled from the institutions response, index for index with university_name_data, and null
     * until that response is parsed.
     */
    private int[] university_id_data;
    private String[] university_name_data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(TheApp.RM().get_layout_activity_pre_signup());

        Intent intent = getIntent();
        if (intent.hasExtra(FACEBOOK_TOKEN_KEY)) {
            mFacebookToken = intent.getStringExtra(FACEBOOK_TOKEN_KEY);
        }

        // Enum.valueOf throws if the extra is missing or is not a constant name, so every launcher
        // must put MODE_KEY; all three show methods do.
        mMode = Mode.valueOf(intent.getStringExtra(MODE_KEY));

        mDoneButton = (TextView) findViewById(TheApp.RM().get_id_next_button());
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMode == Mode.edit) {
                    // save changes here
                    User user = User.getCurrentUser();
                    // With no current user or no connection, nothing is saved and the screen stays
                    // open.
                    if (user != null && NetworkUtils.checkInternetAndShowMessage(PreSignUpActivity.this)) {
                        String newFirstName = first_name.getText().toString();
                        String newLastName = last_name.getText().toString();
                        String newStudentYear = class_year_values[class_year.getSelectedItemPosition()];
                        int newGraduationDate = 0;

                        // An unparseable year aborts the whole save, including the preference
                        // update below, without closing the screen.
                        try {
                            newGraduationDate = Integer.parseInt(graduating_year.getSelectedItem().toString());
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            return;
                        }

                        // The four profile fields go in one request when any of them differs. The
                        // listener ignores isOk and refreshes profiles and preferences either way.
                        if (!newFirstName.equals(user.getFirstName()) ||
                                !newLastName.equals(user.getLastName()) ||
                                !newStudentYear.equals(user.getStudentYear()) ||
                                newGraduationDate != user.getGraduationDate()) {
                            JSONObject profile = user.changeProfile(newFirstName, newLastName, newStudentYear, newGraduationDate);
                            if (profile != null)
                                ServerAPI.getInstance().putProfile(profile, new ServerAPI.OnResponseListener() {
                                    @Override
                                    public void OnResponse(boolean isOk, Object someobj) {
                                        ServerAPI.getInstance().getProfiles(null);
                                        ServerAPI.getInstance().getPreferences(null);
                                    }
                                });
                        }

                        Date newExamDate = mDateOfExam.getTime();
                        int newGoalScore = mDesiredScore;

                        Date oldExamDate = user.getExamDate();
                        int oldGoalScore = user.getGoalScore();

                        // The exam date is compared by day through DateUtils.isSameDay, so a
                        // change of time of day alone does not count as a change.
                        if (!DateUtils.isSameDay(newExamDate, oldExamDate) || newGoalScore != oldGoalScore) {
                            JSONObject preference = user.changePreferences(newGoalScore, newExamDate);
                            // The preference is sent only when the returned object has an "id"
                            // key; otherwise the change is not sent.
                            if (preference != null && preference.has("id"))
                                ServerAPI.getInstance().putPreference(preference, new ServerAPI.OnResponseListener() {
                                    @Override
                                    public void OnResponse(boolean isOk, Object someobj) {
                                        ServerAPI.getInstance().getProfiles(null);
                                        ServerAPI.getInstance().getPreferences(null);
                                    }
                                });
                        }

                        // finish does not depend on the listeners above. It runs whether or not
                        // any request was made.
                        finish();
                    }
                } else {
                    // Create mode indexes university_id_data directly, so this path relies on the
                    // institutions response having filled it. That response handler is where the
                    // button gets enabled.
                    try {
                        SignUpActivity.show(PreSignUpActivity.this,
                                new SignUpDetails(
                                        university_id_data[mUniversitySelectedIndex],
                                        graduating_year.getSelectedItem().toString(),
                                        class_year_values[class_year.getSelectedItemPosition()],
                                        upcoming_exam_values[upcoming_exam.getSelectedItemPosition()],
                                        mDateOfExam.getTime(),
                                        mDesiredScore),
                                mFacebookToken);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // JSONException and IllegalArgumentException from building the details or
                        // launching sign-up both end in the same incorrect-parameters dialog, and
                        // the screen stays open.
                        MessageDialog.ShowMessage(PreSignUpActivity.this, getString(R.string.error),
                                getString(R.string.incorrect_parameters), "PreSignUpActivity err params");
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        MessageDialog.ShowMessage(PreSignUpActivity.this, getString(R.string.error),
                                getString(R.string.incorrect_parameters), "PreSignUpActivity err params");
                    }
                }
            }
        });

        upcoming_exam = (Spinner) findViewById(TheApp.RM().get_id_upcoming_exam());
        ArrayAdapter<String> upcoming_exam_adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, upcoming_exam_data);
        upcoming_exam_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        upcoming_exam.setAdapter(upcoming_exam_adapter);
        // Changing the exam recomputes the score bounds and may clamp mDesiredScore.
        upcoming_exam.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateBorderValues();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        email = (TextView) findViewById(TheApp.RM().get_id_email());

        first_name = (TextView) findViewById(TheApp.RM().get_id_first_name());

        last_name = (TextView) findViewById(TheApp.RM().get_id_last_name());

        desired_score = (TextView) findViewById(TheApp.RM().get_id_desired_score());

        date_of_exam = (TextView) findViewById(TheApp.RM().get_id_date_of_exam());
        datepicker_panel = findViewById(TheApp.RM().get_id_datepicker_panel());
        date_picker = (DatePicker) findViewById(TheApp.RM().get_id_date_picker());
        num_picker = (NumberPicker) findViewById(TheApp.RM().get_id_num_picker());

        class_year = (Spinner) findViewById(TheApp.RM().get_id_class_year());
        ArrayAdapter<String> class_year_adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, class_year_data);
        class_year_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        class_year.setAdapter(class_year_adapter);

        university = (Spinner) findViewById(TheApp.RM().get_id_university());
        // Tracks the chosen university by position. onNothingSelected keeps the last position.
        university.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mUniversitySelectedIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        graduating_year = (Spinner) findViewById(TheApp.RM().get_id_graduating_year());

        // Edit mode shows the account fields, locks exam and university, and seeds every control
        // from the current user.
        if (mMode == Mode.edit) {
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            ((TextView) findViewById(R.id.title)).setText(R.string.menu_account_details);
            mDoneButton.setText(R.string.update);

            // Exam and university cannot be changed here, and the edit save path never reads them.
            upcoming_exam.setEnabled(false);
            university.setEnabled(false);

            User user = User.getCurrentUser();

            email.setText(user.getLogin());

            String firstName = user.getFirstName();
            if (!TextUtils.isEmpty(firstName))
                first_name.setText(firstName);

            String lastName = user.getLastName();
            if (!TextUtils.isEmpty(lastName))
                last_name.setText(lastName);

            // Edit mode offers twenty years starting ten years back, so past graduation years stay
            // selectable. With current year Y the entries run from Y-10 to Y+9, and a stored year
            // of Y-3 lands at position 7.
            String graduating_year_data[] = new String[20];
            int current_year = Calendar.getInstance().get(Calendar.YEAR) - 10;
            for (int i = 0; i < 20; i++)
                graduating_year_data[i] = "" + (current_year + i);
            ArrayAdapter<String> graduating_year_adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, graduating_year_data);
            graduating_year_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            graduating_year.setAdapter(graduating_year_adapter);
            // The position is the stored year minus the first entry. Out-of-range values leave the
            // spinner on its first item.
            int graduating_year_pos = user.getGraduationDate() - current_year;
            if (graduating_year_pos >= 0 && graduating_year_pos < graduating_year_data.length)
                graduating_year.setSelection(graduating_year_pos);

            // Looks up the stored student year among class_year_values. A null or unknown value
            // leaves the spinner on its first item.
            int class_year_pos = -1;
            String class_year_value = user.getStudentYear();
            if (class_year_value != null) {
                for (int i = 0; i < class_year_values.length; i++) {
                    if (class_year_value.equals(class_year_values[i])) {
                        class_year_pos = i;
                        break;
                    }
                }
                if (class_year_pos != -1)
                    class_year.setSelection(class_year_pos);
            }

            // The test kind's enum name is matched against upcoming_exam_values, so those strings
            // must equal the enum constant names for the exam to be preselected.
            int upcoming_exam_pos = -1;
            if (user.getTestKind() != null) {
                String upcoming_exam_value = user.getTestKind().name();
                if (upcoming_exam_value != null) {
                    for (int i = 0; i < upcoming_exam_values.length; i++) {
                        if (upcoming_exam_value.equals(upcoming_exam_values[i])) {
                            upcoming_exam_pos = i;
                            break;
                        }
                    }
                    if (upcoming_exam_pos != -1)
                        upcoming_exam.setSelection(upcoming_exam_pos);
                }
            }

            // Uses the stored exam date, or six months from now when none is stored.
            mDateOfExam = Calendar.getInstance();
            Date examDate = user.getExamDate();
            if (examDate != null) {
                mDateOfExam.setTime(examDate);
            } else {
                mDateOfExam.add(Calendar.MONTH, 6);
            }

            // The stored goal score is taken as is. updateBorderValues later pulls it into the
            // selected exam's range.
            mDesiredScore = user.getGoalScore();
        } else {
            // Create mode hides the email and name rows together with their separators.
            findViewById(TheApp.RM().get_id_email_panel()).setVisibility(View.GONE);
            findViewById(TheApp.RM().get_id_firstname_panel()).setVisibility(View.GONE);
            findViewById(TheApp.RM().get_id_lastname_panel()).setVisibility(View.GONE);
            findViewById(TheApp.RM().get_id_email_separator()).setVisibility(View.GONE);
            findViewById(TheApp.RM().get_id_firstname_separator()).setVisibility(View.GONE);
            findViewById(TheApp.RM().get_id_lastname_separator()).setVisibility(View.GONE);

            // Create mode lists the current year and the nine years after it.
            String graduating_year_data[] = new String[10];
            int current_year = Calendar.getInstance().get(Calendar.YEAR);
            for (int i = 0; i < 10; i++)
                graduating_year_data[i] = "" + (current_year + i);
            ArrayAdapter<String> graduating_year_adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, graduating_year_data);
            graduating_year_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            graduating_year.setAdapter(graduating_year_adapter);

            mDateOfExam = Calendar.getInstance();
            mDateOfExam.add(Calendar.MONTH, 6);

            // Default goal. 230 fits every range in updateBorderValues except PANCE, where
            // clamping first raises it to 425 and the PANCE rule then replaces it with 650.
            mDesiredScore = 230;
        }

        numpicker_panel = findViewById(TheApp.RM().get_id_numpicker_panel());

        desired_score.setText("" + mDesiredScore);
        // Opens the number picker overlay preset to the current score.
        desired_score.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                num_picker.setValue(mDesiredScore);
                numpicker_panel.setVisibility(View.VISIBLE);
            }
        });
        // Tapping the overlay closes it and writes the chosen score into the label.
        numpicker_panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeNumberPicker();
            }
        });
        // Runs after both branches have set mDesiredScore, so the bounds and clamping work on the
        // right score. In create mode with the first exam the bounds are 215 to 300, and 230
        // stays.
        updateBorderValues();
        // The score follows the picker as it turns. The label refreshes only when the overlay
        // closes.
        num_picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                mDesiredScore = newVal;
            }
        });

        // The label uses the device's date format from DateFormat.getDateFormat.
        date_of_exam.setText(DateFormat.getDateFormat(this).format(mDateOfExam.getTime()));
        date_of_exam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datepicker_panel.setVisibility(View.VISIBLE);
            }
        });
        datepicker_panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDatePicker();
            }
        });
        // DatePicker and Calendar both count months from zero, so the fields copy across unchanged
        // in both directions.
        date_picker.init(mDateOfExam.get(Calendar.YEAR), mDateOfExam.get(Calendar.MONTH),
                mDateOfExam.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Any change in the picker updates the stored date and the label, then
                        // hides the overlay at once.
                        mDateOfExam.set(Calendar.YEAR, year);
                        mDateOfExam.set(Calendar.MONTH, monthOfYear);
                        mDateOfExam.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        date_of_exam.setText(DateFormat.getDateFormat(PreSignUpActivity.this).format(mDateOfExam.getTime()));
                        datepicker_panel.setVisibility(View.GONE);
                    }
                });

        // The response fills the university spinner. isOk is not checked; the handler only
        // requires a String payload holding JSON with an "institutions" array.
        ServerAPI.getInstance().getInstitutions(new ServerAPI.OnResponseListener() {
            @Override
            public void OnResponse(boolean isOk, Object someobj) {
                if (someobj != null && (someobj instanceof String)) {
                    try {
                        String res = (String) someobj;
                        JSONObject obj = new JSONObject(res);
                        JSONArray institutions = obj.getJSONArray("institutions");

                        university_id_data = new int[institutions.length()];
                        university_name_data = new String[institutions.length()];

                        // pos stays -1 unless edit mode finds the user's institution id in the
                        // list, in which case that row is preselected.
                        int pos = -1;
                        int my_institute = -1;

                        if (mMode == Mode.edit) {
                            my_institute = User.getCurrentUser().getInstitutionId();
                        }

                        for (int i = 0; i < institutions.length(); i++) {
                            JSONObject item = institutions.getJSONObject(i);
                            university_id_data[i] = item.getInt("id");
                            university_name_data[i] = item.getString("name");

                            if (mMode == Mode.edit) {
                                if (my_institute == university_id_data[i])
                                    pos = i;
                            }
                        }

                        ArrayAdapter<String> university_adapter = new ArrayAdapter<String>(PreSignUpActivity.this,
                                android.R.layout.simple_spinner_item, university_name_data);
                        university_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        university.setAdapter(university_adapter);

                        if (mMode == Mode.edit) {
                            if (pos != -1) {
                                university.setSelection(pos);
                            }
                        }

                        // This is the only place the done button is enabled, after
                        // university_id_data exists. A failed parse or a non-String payload leaves
                        // the button as the layout set it.
                        mDoneButton.setEnabled(true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Maps the exam position to goal-score bounds. Positions 0 and 2 allow 215 to 300, position 1
     * allows 225 to 300, and position 3 allows 425 to 800. Any other position, including -1 when
     * nothing is selected, falls back to 215 to 528.
     */
    private void updateBorderValues() {
        int upcomungExamSelectedIndex = upcoming_exam.getSelectedItemPosition();

        int minValue;
        int maxValue;
        if (upcomungExamSelectedIndex == 0) {
            minValue = 215;
            maxValue = 300;
        } else if (upcomungExamSelectedIndex == 1) {
            minValue = 225;
            maxValue = 300;
        } else if (upcomungExamSelectedIndex == 2) {
            minValue = 215;
            maxValue = 300;
        } else if (upcomungExamSelectedIndex == 3) {
            minValue = 425;
            maxValue = 800;
        } else {
            minValue = 215;
            maxValue = 528;
        }

        num_picker.setMinValue(minValue);
        num_picker.setMaxValue(maxValue);

        // Out-of-range scores are clamped to the nearer bound and the label is updated. For
        // example, a stored 200 under Step 2 becomes 225, and 310 under Step 1 becomes 300.
        if (mDesiredScore < minValue) {
            mDesiredScore = minValue;
            desired_score.setText("" + mDesiredScore);
        }

        if (maxValue < mDesiredScore) {
            mDesiredScore = maxValue;
            desired_score.setText("" + mDesiredScore);
        }

        // PANCE is applied after the clamping, so selecting it in create mode resets the score to
        // 650. In edit mode the exam cannot change, so a stored PANCE goal score is kept.
        if (upcomungExamSelectedIndex == 3 && mMode != Mode.edit) {
            mDesiredScore = 650;
            desired_score.setText("" + mDesiredScore);
        }
    }

    private void closeDatePicker() {
        datepicker_panel.setVisibility(View.GONE);
    }

    /**
     * The label is refreshed here because the picker listener only updates mDesiredScore.
     */
    private void closeNumberPicker() {
        numpicker_panel.setVisibility(View.GONE);
        desired_score.setText("" + mDesiredScore);
    }

    @Override
    public void onBackPressed() {
        // Back first closes whichever overlay is open, checking the number picker before the date
        // picker, and leaves the screen only when neither is showing.
        if (numpicker_panel.getVisibility() == View.VISIBLE) {
            closeNumberPicker();
        } else if (datepicker_panel.getVisibility() == View.VISIBLE) {
            closeDatePicker();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful or sign-in result from the sign-up screen becomes this activity's own
        // result, so the original caller receives it under REQUEST_ID, and this screen closes as
        // well.
        Log.i("PreSignUpActivity", "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
        // 2257: request code of the sign-up screen
        if (requestCode == 2257 && (resultCode == RESULT_OK || resultCode == RESULT_TO_SIGN_IN)) {
            Log.e("PreSignUpActivity", "onActivityResult OK requestCode=" + requestCode + " resultCode=" + resultCode);
            setResult(resultCode, data);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
