/*
 * Carries sign-up answers and turns them into JSON in three shapes. toJSONObject builds the server
 * form, where the exam date and goal score go under keys named after the chosen test. flat and
 * unflat give a compact string round trip, and changeOnboarded builds a small update holding the
 * onboarding flag and email. TestKind names the supported exams and maps each one to its scorecard
 * ids.
 */
package me.firecracker.common.Network;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpDetails {
    public Boolean marketing_opt_in;
    private int institution_id;
    private String graduation_date;
    private String student_year;
    private TestKind test;
    private Date exam_date;
    private int goal_score;

    private SignUpDetails() {}

    /**
     * test must be the exact name of a TestKind constant, such as "medical_step1". Any other text
     * makes valueOf throw IllegalArgumentException.
     */
    public SignUpDetails(int institution_id, String graduation_date, String student_year, String test, Date exam_date, int goal_score) throws IllegalArgumentException {
        this.institution_id = institution_id;
        this.graduation_date = graduation_date;
        this.student_year = student_year;
        this.test = TestKind.valueOf(test);
        this.exam_date = exam_date;
        this.goal_score = goal_score;
    }

    /**
     * Returns the empty string only for a null argument, since each of the four constants has its
     * own branch.
     */
    public static String getTestKindJsonKey(TestKind testKind) {
        String result = "";
        if (testKind == TestKind.pance) {
            result = "pance";
        } else if (testKind == TestKind.medical_step1) {
            result = "usmle_step1";
        } else if (testKind == TestKind.medical_step2) {
            result = "usmle_step2";
        } else if (testKind == TestKind.comlex) {
            result = "comlex_level1";
        }
        return result;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("institution_id", institution_id);
        result.put("graduation_date", graduation_date);
        result.put("student_year", student_year);
        result.put("test", test.name());
        result.put("marketing_opt_in", marketing_opt_in);

        // For medical_step1 the prefix is usmle_step1, giving the keys usmle_step1_exam_date and
        // usmle_step1_goal_score.
        String testKindPrefix = getTestKindJsonKey(test);

        // The exam date is sent with seconds and a numeric time-zone offset. It is formatted with
        // the US locale so the digits don't change with the device language.
        SimpleDateFormat serverDateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        String strExamDate = serverDateFormatter.format(exam_date);
        result.put(testKindPrefix + "_exam_date", strExamDate);
        result.put(testKindPrefix + "_goal_score", goal_score);
        return result;
    }

    /**
     * Stores exam_date as epoch milliseconds so unflat can rebuild the Date exactly.
     * marketing_opt_in isn't written, so an unflatted copy has it null.
     */
    public String flat() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("institution_id", institution_id);
        json.put("graduation_date", graduation_date);
        json.put("student_year", student_year);
        json.put("test", test.name());
        json.put("exam_date", exam_date.getTime());
        json.put("goal_score", goal_score);
        return json.toString();
    }

    /**
     * Throws JSONException when any of the six keys is missing or has the wrong type. Throws
     * IllegalArgumentException for an unknown test name.
     */
    public static SignUpDetails unflat(String flatted_value) throws JSONException, IllegalArgumentException {
        SignUpDetails details = new SignUpDetails();
        JSONObject json = new JSONObject(flatted_value);
        details.institution_id = json.getInt("institution_id");
        details.graduation_date = json.getString("graduation_date");
        details.student_year = json.getString("student_year");
        details.test = TestKind.valueOf(json.getString("test"));
        details.exam_date = new Date(json.getLong("exam_date"));
        details.goal_score = json.getInt("goal_score");
        return details;
    }

    public static String goalScoreKeyForTest(TestKind testKind) {
        String result = getTestKindJsonKey(testKind);
        result += "_goal_score";
        return result;
    }

    public static String examDateKeyForTest(TestKind testKind) {
        String result = getTestKindJsonKey(testKind);
        result += "_exam_date";
        return result;
    }

    /**
     * Returns null instead of throwing if a value can't be put.
     */
    public JSONObject changeOnboarded(String email, boolean onboarding_flag) {
        JSONObject changes = new JSONObject();
        try {
            changes.put("onboarded", onboarding_flag);
            changes.put("student_year", this.student_year);
            changes.put("graduation_date", this.graduation_date);
            changes.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
            changes = null;
        }
        return changes;
    }


    public enum TestKind {
        medical_step1, medical_step2, comlex, pance;

        /**
         * Step 1 maps to {1} and Step 2 maps to {2}. comlex, pance and any other value, null
         * included, fall through to {1, 6}.
         */
        public static int[] getScorecardIds(TestKind test) {
            int result[];
            if (test == medical_step1) {
                result = new int[]{1};
            } else if (test == medical_step2) {
                result = new int[]{2};
            } else {
                result = new int[]{1, 6};
            }

            return result;
        }
    }
}
