/*
 * Wraps one private SharedPreferences file in typed getters and setters, and writes every change
 * with commit. It holds plain flags such as night mode, text-to-speech and first start, plus
 * per-item values stored under keys built by appending ids. It also holds two time-based gates.
 * isTimeToReview decides whether to offer a rating prompt from a JSON list of recent visit times,
 * and respects the snoozes set by ReviewInNextWeek and ReviewInNextVersion. isNeedToRefreshToken
 * reports true at most once per 24 hours. Both gates write to storage as they read, so a call that
 * gets past the early exits changes what later calls see.
 */
package me.firecracker.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

import me.firecracker.common.utils.DebugLog;
import me.firecracker.common.utils.FileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Prefs {
    private static final String PREFS_FILENAME = "prefs.cfg";
    private static final String PREFKEY_REVIEW_VER_REVIEWED = "version_reviewed";
    private static final String PREFKEY_REVIEW_NOT_THIS_WEEK = "not_this_week";
    private static final String PREFKEY_REVIEW_USETIME_JSON = "use_time_json";
    private static final String PREFKEY_LAST_DATE_REFRESH_TOKEN = "last_date_refresh_token";
    private static final String PREFKEY_NIGHTMODE = "nightmode";
    private static final String PREFKEY_TTS = "textToSpeech";

    private static final String PREFKEY_FIRSTSTART = "first_start";
    /**
     * The answer id is appended to this prefix, so each answer gets its own flag.
     */
    private static final String PREFKEY_MARK_CHANGED_FOREVER_FALSE = "mark_changed_forever_false_";
    /*
    * Preference key for currently selected answer id in Daily Custom view
    */
    private static final String PREFKEY_daily_cv_selected_answer_id = "daily_cv_selected_answer_id_";

    /**
     * Key for the background-fetch timestamp. It is public, unlike the other keys, so code outside
     * this class can refer to it.
     */
    public static final String PREFKEY_FETCH_DATE = "last_fetch_date";
    private static final String PREFKEY_FONT_SCALE = "font_scale";
    private static final String PREFKEY_get_ahead_id = "get_ahead_id";

    private static final long week = 604800000L; //Week in milliseconds = 1000L * 60 * 60 * 24 * 7

    /**
     * Every read and write in this class goes through this one preferences file.
     */
    private SharedPreferences m_prefs;

    public Prefs()
    {
        // Needs TheApp's static application context at construction time. Every instance reads and
        // writes the same file.
        m_prefs = TheApp.getStaticApplicationContext().getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
    }



    /*
    * Check if date is this week
     */
    private boolean isThisWeek(Long date) {
        if(date==null) {
            return false;
        }

        // This is a rolling window of 7 days back from now, not a calendar week. A timestamp 3
        // days old gives 259200000 <= 604800000, which is true. A future timestamp gives a
        // negative difference and also counts.
        if(System.currentTimeMillis() - date <= week) {
            return true;
        } else {
            return false;
        }
    }

    /*  Rate this app Section */
    public boolean isTimeToReview() {


        // If a file named rate_dialog.debug exists in the app's external files directory, the
        // method returns true before any other check and without recording a visit.
        File dir = TheApp.getStaticApplicationContext().getExternalFilesDir(null);
        File f = new File(dir, "rate_dialog.debug");
        if(f.exists()) {
            return true;
        }

        //Episode: Only once per version
        int version_code = m_prefs.getInt(PREFKEY_REVIEW_VER_REVIEWED, 0);
        // Set by ReviewInNextVersion. The default 0 differs from the version code whenever that
        // code is non-zero.
        if(version_code == TheApp.getVersionCode()) {
            return false;
        }

        /*
            Rules:

            - no review review until time comes
            - time to review = at least 3 visits this week on at least 3 different week days

            JSON Format

            {
                "use_time" = [
                    {
                        "time" = time
                    .
                    .
                    .
                    .
                    ]
            }

        */
		/*NOT_THIS_WEEK*/
        Long not_this_week = m_prefs.getLong(PREFKEY_REVIEW_NOT_THIS_WEEK, 0L);
        // The default 0 makes the difference huge, so there is no snooze until ReviewInNextWeek
        // stores a time. After that, calls for the next 7 days return false.
        if( (System.currentTimeMillis() - not_this_week) <= week) {
            return false;
        }


		/*USE_TIME_JSON*/
        boolean ret = false;
        try {
            //Read values from json
            String json_str = m_prefs.getString(PREFKEY_REVIEW_USETIME_JSON, null);
            // With nothing stored, both the object and the array start empty, so the first call
            // only records this visit and returns false.
            JSONObject json = new JSONObject(); //Main

            if(json_str!=null) {
                json = new JSONObject(json_str);
            }

            JSONArray arr = new JSONArray();

            if(json.has("use_time")) {
                arr = json.getJSONArray("use_time");
            }

            ArrayList<Long> times = new ArrayList<Long>();

            //Calculate all visits in this week
            for(int i=0; i<arr.length(); i++) {
                JSONObject day = arr.getJSONObject(i);
                Long time = day.getLong("time");

                // Visits older than the rolling week are left out of the count and are also left
                // out of the list rewritten below.
                if(isThisWeek(time)) {
                    times.add(time);
                }
            }

            //Check seansses count
            if(times.size()>=3) {

                // Example: visits on Monday, Monday and Wednesday make 3 visits but only 2
                // distinct days, so the result is false. Monday, Wednesday and Friday give true.
                // The current visit is appended only after this check, so it never counts toward
                // this call's result.
                HashSet<Integer> days = new HashSet<Integer>();
                //Collect distinct week days
                for(Long t : times) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(t);

                    int day = cal.get(Calendar.DAY_OF_WEEK);
                    /*
                     *  1 - SUNDAY
                        2 - MONDAY
                        3 - TUESDAY
                        4 - WEDNESDAY
                        5 - THURSDAY
                        6 - FRIDAY
                        7 - SATARDAY */
                    days.add(day);
                }
                //Episode three different week days
                if(days.size()>=3) {
                    ret = true;
                }
            }

            //*****Add current visit time;
            arr = new JSONArray();
            for(Long t : times) {
                JSONObject jt = new JSONObject();
                jt.put("time", t);
                arr.put(jt);
            }

            JSONObject today_time = new JSONObject();
            today_time.put("time", System.currentTimeMillis());
            arr.put(today_time);

            json.put("use_time", arr);
            m_prefs.edit().putString(PREFKEY_REVIEW_USETIME_JSON, json.toString()).commit();

            return ret;

        } catch (JSONException e) {
            // Any malformed entry, such as one missing "time", discards the whole stored visit
            // list. The method then returns whatever ret held at that point.
            e.printStackTrace();
             //Clean JSON
            m_prefs.edit().remove(PREFKEY_REVIEW_USETIME_JSON).commit();
            return ret;
        }
    }

    /*
    * Call this function to wait 'to review' function for next a 7 days
     */
    public void ReviewInNextWeek() {
        // isTimeToReview compares this timestamp with now and returns false while it is less than
        // 7 days old.
        m_prefs.edit().putLong(PREFKEY_REVIEW_NOT_THIS_WEEK, System.currentTimeMillis()).commit();
    }

    /*
    * Call this function to wait 'to review' function for next version
    */
    public void ReviewInNextVersion() {
        m_prefs.edit().putInt(PREFKEY_REVIEW_VER_REVIEWED, TheApp.getVersionCode()).commit();
    }
    /* End Rate this app Section */


    /*
    * Is need to refresh token every 24 hours
    */
    public boolean isNeedToRefreshToken() {
        // The first call only stores the current time and returns false, so the first refresh
        // comes 24 hours later. Example: a timestamp stored 25 hours ago returns true and resets
        // the timer to now. One stored 23 hours ago returns false and leaves the timer unchanged.
        long date = m_prefs.getLong(PREFKEY_LAST_DATE_REFRESH_TOKEN, 0L);

        DebugLog.getInstance().Log("isNeedToRefreshToken date="+date);

        if(date==0L) {
            //Save date
            m_prefs.edit().putLong(PREFKEY_LAST_DATE_REFRESH_TOKEN, System.currentTimeMillis()).commit();
            return false;
        } else {
            //Check if 24 hour

            long now = System.currentTimeMillis();
            boolean result = ((now - date) > (24*60*60*1000L));
            DebugLog.getInstance().Log("isNeedToRefreshToken System.currentTimeMillis()="+now+" (now-date)="+(now-date)+ " result="+result);

            if(result) {
                //Save
                m_prefs.edit().putLong(PREFKEY_LAST_DATE_REFRESH_TOKEN, System.currentTimeMillis()).commit();
            }
            return result;
        }
    }

    public Date getLastBackgroundFetchDate() {
        // -1 marks "never fetched". The method then returns the epoch, Date(0), so any real
        // timestamp compares as newer.
        long time  = m_prefs.getLong(PREFKEY_FETCH_DATE, -1);

        if(time==-1) {
            //First start
            return new Date(0);
        } else {
            return new Date(time);
        }
    }

    public void setLastBackgroundFetchDate(Date date) {
        // In testing builds each stored fetch date is also appended to a debug file named "notif".
        if(TheApp.isTesting()) {
            FileUtils.saveStringToDebugAppendFile("notif", "Prefs setLastBackgroundFetchDate date="+date.toString()+" time="+date.getTime());
        }

        m_prefs.edit().putLong(PREFKEY_FETCH_DATE, date.getTime()).commit();
    }

    public void setNightMode(boolean nightmode) {
        m_prefs.edit().putBoolean(PREFKEY_NIGHTMODE, nightmode).commit();
    }
    public boolean isNightMode() {
        return m_prefs.getBoolean(PREFKEY_NIGHTMODE, false);
    }

    public void setTextToSpeechOn(boolean on) {
        m_prefs.edit().putBoolean(PREFKEY_TTS, on).commit();
    }
    public boolean isTextToSpeechOn() {
        return m_prefs.getBoolean(PREFKEY_TTS, false);
    }

    public void firstStart() {
        // Stores false under the first-start key, marking the first start as handled.
        m_prefs.edit().putBoolean(PREFKEY_FIRSTSTART, false).commit();
    }

    public boolean isFirstStart() {
        // Returns true until firstStart has been called once.
        return m_prefs.getBoolean(PREFKEY_FIRSTSTART, true);
    }

    public void setFontScale(int font_scale_seekbar_value) {
        m_prefs.edit().putInt(PREFKEY_FONT_SCALE, font_scale_seekbar_value).commit();
    }

    /*
    * Return value from SeekBar
    */
    public int getFontScaleSeekBarValue() {
        // The default seekbar value 2 maps to a font scale of 1.0.
        return m_prefs.getInt(PREFKEY_FONT_SCALE, 2);
    }

    /*
    * Convert SeekBar value to font scale
    */
    public static float getFontScale(int seekbar_value) {
        // Each seekbar step adds 0.1 to a base of 0.8. Value 0 gives 0.8 and value 4 gives 1.2.
        return 0.8f+seekbar_value/10f;
    }

    public float getFontScale() {
        return Prefs.getFontScale(this.getFontScaleSeekBarValue());
    }

    public static int getFontScalePercent(float value) {
        // The cast truncates toward zero instead of rounding.
        return (int)(value*100);
    }

    public int getFontScalePercent() {
        // Example: the default seekbar value 2 gives a scale of 1.0, which is 100 percent.
        return Prefs.getFontScalePercent(Prefs.getFontScale(this.getFontScaleSeekBarValue()));
    }

    public boolean getMarkChanged(int answer_id, boolean default_value) {
        // Returns default_value until setMarkChangedFalse runs for that answer. Because no method
        // here stores true, the flag stays false from then on.
        return m_prefs.getBoolean(PREFKEY_MARK_CHANGED_FOREVER_FALSE+answer_id, default_value);
    }
    public void setMarkChangedFalse(int answer_id) {
        m_prefs.edit().putBoolean(PREFKEY_MARK_CHANGED_FOREVER_FALSE+answer_id, false).commit();
    }

    /*
    * Id of Selected Answer id in Daily Question CV
    */
    public int getDailyCVSelectedAnswerId(int assignment_id, int question_id) {
        // The key joins the assignment and question ids with an underscore. Assignment 5 and
        // question 12 give "daily_cv_selected_answer_id_5_12". The method returns -1 when nothing
        // has been saved.
        return m_prefs.getInt(PREFKEY_daily_cv_selected_answer_id+""+assignment_id+"_"+question_id, -1);
    }

    public void saveDailyCVSelectedAnswerId(int assignment_id, int question_id, int answer_id) {
        m_prefs.edit().putInt(PREFKEY_daily_cv_selected_answer_id+""+assignment_id+"_"+question_id, answer_id).commit();
    }


    /*
    * Get ahead
    */
    public int getGetAheadId(int assignment_id) {
        // The key is the prefix followed directly by the assignment id, for example
        // "get_ahead_id5". The method returns -1 when nothing has been saved.
        return m_prefs.getInt(PREFKEY_get_ahead_id + assignment_id, -1);
    }
    public void saveGetAheadId(int assignment_id, int get_ahead_id) {
        m_prefs.edit().putInt(PREFKEY_get_ahead_id + assignment_id, get_ahead_id).commit();
    }
}
