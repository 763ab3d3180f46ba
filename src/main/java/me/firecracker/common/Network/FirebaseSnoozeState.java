/*
 * Holds one assignment's snooze progress, a current index plus two integer arrays, and moves it to
 * and from the Firebase Realtime Database. stateFromSnapshot builds an instance from a read
 * snapshot, and push writes the same three children back inside a transaction. toString renders
 * the same JSON shape for logging. The arrays are kept as passed in, not copied. Callers that
 * change the arrays returned by getIndex or getSnoozed therefore change what the next push writes.
 */
package me.firecracker.common.Network;

import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseSnoozeState extends SnoozeState {
  private static final String LOG_TAG = "SnoozeState";
  private static final String keySnoozed = "snoozed";
  private static final String keyIndex = "index";
  private static final String keyCurrentIndex = "current_index";

  private int[] snoozed;
  private int[] index;
  private int currentIndex;
  private int assignmentId;
  public static final String changedNotification = "SnoozeState.Changed.Notification";


  public FirebaseSnoozeState(int assignmentId, int currentIndex, int[] index, int[] snoozed) {
    this.assignmentId = assignmentId;
    this.currentIndex = currentIndex;
    this.index = index;
    this.snoozed = snoozed;
  }

  public int[] getIndex() {
    return index;
  }

  public int[] getSnoozed() {
    return snoozed;
  }

  /**
   * Returns null when the snapshot holds no value. It also returns null when the value's text
   * can't be read as JSON with an index array and a current_index integer. A missing snoozed key
   * is allowed and yields an empty array. The snapshot value is turned into JSON through its
   * toString, then each array is copied element by element into an int array.
   */
  public static SnoozeState stateFromSnapshot(DataSnapshot dataSnapshot, int assignmentId) {
    Log.d(LOG_TAG, "SnoozeState: stateFromSnapshot assignmentId=" + assignmentId + " snapshot=" + dataSnapshot.getValue());
    if (dataSnapshot.getValue() == null) {
      return null;
    }
    JSONObject json;
    try {
      json = new JSONObject(dataSnapshot.getValue().toString());
      JSONArray indexArr = json.getJSONArray(keyIndex);
      int[] index = new int[indexArr.length()];
      for (int i = 0; i < indexArr.length(); ++i) {
        index[i] = indexArr.getInt(i);
      }
      int[] snoozed;
      if (json.has(keySnoozed)) {
        JSONArray snoozedArr = json.getJSONArray(keySnoozed);
        snoozed = new int[snoozedArr.length()];
        for (int i = 0; i < snoozedArr.length(); ++i) {
          snoozed[i] = snoozedArr.getInt(i);
        }
      } else {
        snoozed = new int[0];
      }
      int currentIndex = json.getInt(keyCurrentIndex);
      SnoozeState result = new FirebaseSnoozeState(assignmentId, currentIndex, index, snoozed);
      Log.d(LOG_TAG, "SnoozeState: stateFromSnapshot result=" + result.toString());
      return result;
    } catch (JSONException e) {
      e.printStackTrace();
      return null;
    }

  }

  public int getAssignmentId() {
    return this.assignmentId;
  }

  /**
   * Each array element is written as a child keyed by its position ("0", "1", ...). Stored
   * children at positions past the current array length are removed.
   */
  public void push(DatabaseReference tree) {
    // Firebase may run the handler body more than once if the stored data changes meanwhile. Each
    // run rewrites current_index and both arrays entirely from this object's fields, so the result
    // does not depend on what the transaction read.
    tree.runTransaction(new Transaction.Handler() {
      @Override
      public Transaction.Result doTransaction(MutableData mutableData) {
        mutableData.child(keyCurrentIndex).setValue(currentIndex);
        MutableData indexMutable = mutableData.child(keyIndex);
        indexMutable.setValue(null);
        for (int i = 0; i < index.length; ++i) {
          indexMutable.child(i+"").setValue(index[i]);
        }
        MutableData snoozedMutable = mutableData.child(keySnoozed);
        snoozedMutable.setValue(null);
        for (int i = 0; i < snoozed.length; ++i) {
          snoozedMutable.child(i+"").setValue(snoozed[i]);
        }
        Log.d(LOG_TAG, "SnoozeState: push " + toString());
        return Transaction.success(mutableData);
      }

      @Override
      public void onComplete(DatabaseError firebaseError, boolean b, DataSnapshot dataSnapshot) {

      }
    });
  }

  @Override
  public String toString() {
    // Produces the same keys that push writes, for example
    // {"current_index":2,"index":[4,7],"snoozed":[]}. The literal text JSONException comes back if
    // building the object fails.
    try {
      JSONObject result = new JSONObject();
      result.put(keyCurrentIndex, currentIndex);
      JSONArray jsonIndex = new JSONArray();
      for(int i : index) {
        jsonIndex.put(i);
      }
      result.put(keyIndex, jsonIndex);
      JSONArray jsonSnoozed = new JSONArray();
      for(int i : snoozed) {
        jsonSnoozed.put(i);
      }
      result.put(keySnoozed, jsonSnoozed);
      return result.toString();
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return "JSONException";
  }
}
