/*
 * Models a recall streak: current and longest counts plus a JSON map of days, read from a Firebase
 * snapshot. It writes one day's recall status into that map inside a transaction. Day keys use
 * yyyy-MM-dd, and the static helpers convert between that text and Date with one shared formatter.
 */
package me.firecracker.common.Network;

import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import me.firecracker.common.Model.RecallStatus;

import org.json.JSONException;
import org.json.JSONObject;

public class Streak {
  private final static String LOG_TAG = "Streak";
  /**
   * Shared by dateFromString and stringFromDate, and through them by getUpdated. The US locale
   * keeps the digits ASCII, so written day keys parse back.
   */
  private static SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
  private static final String keyMax = "maxStreakCount";
  private static final String keyCount = "currentStreakCount";
  private static final String keyDays = "days";

  public int getCount() {
    return count;
  }

  public int getMax() {
    return max;
  }

  public JSONObject getDaysJson() {
    return days;
  }

  public Date getUpdated() {
    return Streak.dateFromString(updated);
  }


  private int count, max;
  private JSONObject days;
  private String updated;

  private Streak() {}

  public Streak(int count, int max, String dateString) {
    this.count = count;
    this.max = max;
    this.updated = dateString;
  }

  /**
   * Missing keys are tolerated: count and max stay 0 and days stays null. updated is not set here,
   * so getUpdated on the result returns null. A null snapshot value, or text that isn't a JSON
   * object, returns null.
   */
  public static Streak streakFromSnapshot(DataSnapshot dataSnapshot) {
    Log.d(LOG_TAG, "Streak: streakFromSnapshot snapshot=" + dataSnapshot.getValue());
    if (dataSnapshot.getValue() == null) {
      return null;
    }
    JSONObject json;
    try {
      json = new JSONObject(dataSnapshot.getValue().toString());
      Streak result = new Streak();
      if (json.has(keyCount)) {
        result.count = json.getInt(keyCount);
      }
      if (json.has(keyMax)) {
        result.max = json.getInt(keyMax);
      }
      if (json.has(keyDays)) {
        result.days = json.getJSONObject(keyDays);
      }
      Log.d(LOG_TAG, "Streak: streakFromSnapshot result=" + result.toString());
      return result;
    } catch (JSONException e) {
      e.printStackTrace();
      return null;
    }

  }

  /**
   * Returns null for null input or for text the formatter can't parse, such as a date written with
   * slashes.
   */
  public static Date dateFromString(String dateString) {
    Date result = null;
    if (dateString != null) {
      try {
        result = dateFormatter.parse(dateString);
      } catch (ParseException e) {
        e.printStackTrace();
      }
    }
    return result;
  }

  public static String stringFromDate(Date updated) {
    String result = null;
    if (updated != null) {
      result = dateFormatter.format(updated);
    }

    return result;
  }

  /**
   * Writes the status name under days, keyed by the updated day string. A status already stored
   * for that day is overwritten, and other days are left alone. Nothing happens when base is null.
   */
  public void push(DatabaseReference base, final RecallStatus status) {
    if (base != null) {
      base.runTransaction(new Transaction.Handler() {
        @Override
        public Transaction.Result doTransaction(MutableData mutableData) {
          mutableData.child(keyDays).child(updated).setValue(status.name());
          Log.d(LOG_TAG, "Streak: push " + Streak.this.toString());
          return Transaction.success(mutableData);
        }

        @Override
        public void onComplete(DatabaseError firebaseError, boolean b, DataSnapshot dataSnapshot) {

        }
      });
    }

  }

  @Override
  public String toString() {
    // Leaves out days and the updated date, so log lines show only the two counts.
    return "Streak:{"+keyCount+":" + count + ", " + keyMax + ":" + max + "}";
  }
}
