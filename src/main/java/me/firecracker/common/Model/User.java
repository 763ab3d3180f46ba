/*
 * Holds the signed-in user's account fields, profile and preference JSON, daily progress values
 * and an in-memory list of assignments, and persists them to a local SQLite USERS table. One
 * current user is cached statically: getCurrentUser builds it lazily from the database, and
 * updateByJson applies a server JSON reply and writes it back. Assignments arrive as server JSON
 * through createAssignmentWithJSON or updateAssignmentsWithJSON, which build them inside a
 * transaction and then write, update or delete their rows in a background task. The list is
 * guarded by mAssignmentsMutex, while a separate id map collects every assignment built or loaded.
 */
package me.firecracker.common.Model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import me.firecracker.common.Model.base.IQuestionSet;
import me.firecracker.common.Model.refresh.AssignmentProgressValue;
import me.firecracker.common.Model.topic.Topic;
import me.firecracker.common.Network.ServerAPI;
import me.firecracker.common.Network.SignUpDetails;
import me.firecracker.common.Network.TimeHelper;
import me.firecracker.common.TheApp;
import me.firecracker.common.utils.AsyncParralelTask;
import me.firecracker.common.utils.DateUtils;
import me.firecracker.common.utils.FileUtils;
import me.firecracker.common.utils.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User
{
	private static final String LOG_TAG = "User";
	/**
	 * Cached current user, null until getCurrentUser succeeds; clearUser sets it back to null so
	 * the next getCurrentUser reloads from the database.
	 */
	private static User mCurrentUser = null;
	/**
	 * Epoch milliseconds of the last time isTodayNotUpdated returned true; static, so the
	 * three-minute throttle is shared by all instances.
	 */
	private static long mLastTodayUpdateTime = 0;

	/**
	 * When nothing is cached this calls createFromDB, which returns null unless exactly one USERS
	 * row exists; the null is stored, so each later call tries the database again.
	 */
	public static User getCurrentUser()
	{
		if (mCurrentUser == null)
		{
			mCurrentUser = User.createFromDB();
		}
		return mCurrentUser;
	}

	/**
	 * With no stored user a fresh instance is filled and saved, but it is not cached here; it
	 * reaches mCurrentUser only when a later getCurrentUser reloads it from the database.
	 */
	public static void updateByJson(JSONObject json) throws JSONException, ParseException {
		if (json != null) {
			User user = User.getCurrentUser();
			if (user == null) {
				user = new User();
			}
			user.update(json);
		}
	}

	public static void clearUser() {
		mCurrentUser = null;
	}

	private int id;
	private String login;
	private String studyFocus;
	private String firebaseToken;
	private String accessToken;
	private String refreshToken;
	private String tokenType;
	private JSONObject mProfiles;
	private JSONObject mPreferences;
	private String mScorecard;
	private Date createdAt;
	private int recallsCount;
	private int dailyGoal;
	private int institution_id;


	/**
	 * Null means the assignments were never loaded or received, which isTodayNotUpdated and
	 * getAssignments rely on; read and replace it only while holding mAssignmentsMutex.
	 */
	private ArrayList<Assignment> mAssignments = null;
	private Object mAssignmentsMutex = new Object();

	/**
	 * Lookup by assignment id; the code here adds entries but never removes them, so
	 * getAssignmentById can still return assignments that were dropped from mAssignments or were
	 * never listed (kind sss).
	 */
	private HashMap<Integer, Assignment> mAssignmentsHash = new HashMap<>();


	/**
	 * The array is stored as given; the other progress getters treat index 0 as today and read the
	 * array from index 0 onward.
	 */
	public void setProgressValues(AssignmentProgressValue[] values)
	{
		mProgressValues = values;
	}

	private AssignmentProgressValue mProgressValues[] = null;
	/**
	 * When nothing was set, seven default values are created and kept, so later
	 * getTodayProgressValue and streak calls see these defaults.
	 */
	public AssignmentProgressValue[] getProgressValuesForLastWeek()
	{
		if (mProgressValues != null) {
			return mProgressValues;
		}
		mProgressValues = new AssignmentProgressValue[7];
		for (int i=0 ; i<7 ; ++i) {
			mProgressValues[i] = new AssignmentProgressValue();
		}
		return mProgressValues;
	}

	/**
	 * Without stored values this returns a new default object that is not kept.
	 */
	public AssignmentProgressValue getTodayProgressValue()
	{
		if (mProgressValues != null) {
			return mProgressValues[0];
		}
		return new AssignmentProgressValue();
	}

	/**
	 * Counts consecutive entries from index 0 whose total is non-zero and stops at the first zero;
	 * totals {3, 5, 0, 2} give 2.
	 */
	public int getStreakCount()
	{
		int streak = 0;

		if (mProgressValues == null) {
			return 0;
		}

		while ((streak < mProgressValues.length) && (mProgressValues[streak].total != 0)) {
			++streak;
		}

		return streak;
	}

	/**
	 * Returns the largest total in the array; totals {3, 5, 0, 2} give 5. Because the search
	 * starts at 0, an array whose totals are all zero or negative yields 0.
	 */
	public int getStreakMax()
	{
		if (mProgressValues == null) {
			return 0;
		}

		int maxAssignment = 0;
		for (int i = 0; i < mProgressValues.length; ++i) {
			if (maxAssignment < mProgressValues[i].total) {
				maxAssignment = mProgressValues[i].total;
			}
		}

		return maxAssignment;
	}

	public int getId()
	{
		return id;
	}
	public String getLogin()
	{
		return login;
	}
	public String getAccessToken() {
		return accessToken;
	}
	public String getRefreshToken() {
		return refreshToken;
	}


	/**
	 * First tries an object under "preference"; if that key is missing or not an object, the
	 * JSONException falls through to the first element of a "preferences" array. An empty array
	 * leaves the old preferences in place, and a failure of both forms clears them. A null string
	 * changes nothing, yet TimeHelper is refreshed in every case.
	 */
	public void setPreferencesObject(String jsonStr)
	{
		if (jsonStr != null) {
			try {
				JSONObject hashObject = new JSONObject(jsonStr);
				JSONObject val = hashObject.getJSONObject("preference");
				if (val != null) {
					mPreferences = val;
				}
			} catch (JSONException e) {
				try {
					JSONArray preferences = new JSONObject(jsonStr).getJSONArray("preferences");
					if (preferences.length() > 0) {
						mPreferences = preferences.getJSONObject(0);
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
					mPreferences = null;
				}
			}
		}
		TimeHelper.getInstance().update();
	}

	/**
	 * Maps the "test" string to the enum by exact constant name; no preferences, a missing key or
	 * an unknown name all give null.
	 */
	public SignUpDetails.TestKind getTestKind() {
		try {
			if (mPreferences != null) {
				String param = mPreferences.getString("test");
				try {
					SignUpDetails.TestKind ans = SignUpDetails.TestKind.valueOf(param);
					return ans;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * False when there are no preferences or when "high_yield" is missing or not a boolean.
	 */
	public boolean isHighYield() {
		try {
			if (mPreferences != null) {
				return mPreferences.getBoolean("high_yield");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Same fallbacks as isHighYield, for the "dtp_mode" key.
	 */
	public boolean isDTPMode() {
		try {
			if (mPreferences != null) {
				return mPreferences.getBoolean("dtp_mode");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Changes only the in-memory preferences and returns that same object, or null when there are
	 * none; nothing is written to the database here.
	 */
	public JSONObject changeHighYield(boolean isHighYield, boolean isDTPMode) {
		JSONObject ans = null;
		try {
			if (mPreferences != null) {
				mPreferences.put("high_yield", isHighYield);
				mPreferences.put("dtp_mode", isDTPMode);
				ans = mPreferences;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return ans;
	}

	/**
	 * Falls back to the Eastern US zone name when preferences or the "user_zone" key are missing.
	 */
	public String timeZoneName() {
		try {
			if (mPreferences != null) {
				return mPreferences.getString("user_zone");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return "Eastern Time (US & Canada)";
	}
	/**
	 * A missing or empty "day_starts_at" value yields "12 AM".
	 */
	public String dayStartsAt() {
		try {
			if (mPreferences != null) {
				String ans = mPreferences.getString("day_starts_at");
				if (TextUtils.isEmpty(ans)) {
					ans = "12 AM";
				}
				return ans;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return "12 AM";
	}

	/**
	 * Instances come only from createFromDB and updateByJson.
	 */
	private User() { }

	/**
	 * Each required key is read with a throwing getter, so a missing key aborts before the
	 * database write and leaves the fields read so far already changed.
	 */
	private void update(JSONObject json) throws JSONException, ParseException {
		if (json == null) {
			throw new JSONException("json is null");
		}
		accessToken = json.getString("access_token");
		refreshToken = json.getString("refresh_token");
		tokenType = json.getString("token_type");
		login = json.getString("user");
		recallsCount = json.getInt("recalls_count");
		dailyGoal = json.getInt("daily_goal");
		try {
			// institution_id is optional: when absent the previous value stays, which is 0 for a
			// new instance.
			institution_id = json.getInt("institution_id");
		} catch (JSONException e) {
			// No data
		}
		studyFocus = json.getString("study_focus");
		firebaseToken = json.getString("google_firebase_token");
		// The pattern expects a numeric zone offset such as -0500 after the seconds; an
		// unparseable value throws ParseException and skips the save.
		createdAt = (new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)).parse(json.getString("created_at"));
		id = json.getInt("id");

		try {
			// SQLite errors are only logged, so update still returns normally; the database is
			// closed on every path.
			MyDatabase db = DBHelper.getWritableDatabase(TheApp.getStaticApplicationContext());
			saveToDB(db);
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			DBHelper.closeDatabase();
		}
        Log.e(LOG_TAG, "UserCreated id=" + id + " login="+login+" createdAt="+createdAt);
	}

	public static User createFromDB()
	{
		// mCurrentUser is set before loading so loading works on the cached instance; on failure
		// the null return is what getCurrentUser stores.
		mCurrentUser = new User();
		boolean isOk = mCurrentUser.loadFromDB();

		if (isOk) {
			// Only a successful local load triggers a server refresh of the user data.
			ServerAPI.getInstance().refreshUserData();
			return mCurrentUser;
		}

		return null;
	}

	/// Database's work ----------------

	private ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("accessToken", accessToken);
		cv.put("refreshToken", refreshToken);
		cv.put("tokenType", tokenType);
		cv.put("login", login);
		cv.put("recallsCount", recallsCount);
		cv.put("dailyGoal", dailyGoal);
		cv.put("institution_id", institution_id);
		cv.put("studyFocus", studyFocus);
		cv.put("firebaseToken", firebaseToken);

		if (mProfiles != null) {
			cv.put("profiles", mProfiles.toString());
		}
		if (mPreferences != null) {
			cv.put("preferences", mPreferences.toString());
		}
		cv.put("institution_id", institution_id);
		if (createdAt != null) {
			cv.put("createdAt", createdAt.getTime());
		}
		cv.put("id", id);
		return cv;
	}

	/**
	 * Updates the row whose id matches; when none matched, the row is inserted and the assignments
	 * are saved with it. When a row existed, the fields are reloaded through loadFromDB instead of
	 * saving assignments.
	 */
	protected void saveToDB(MyDatabase sqLiteDatabase) {
		ContentValues cv = getContentValues();

        sqLiteDatabase.beginTransaction();
		int count = sqLiteDatabase.update("USERS", cv, "id=" + id, null);
		if (count == 0) {
			sqLiteDatabase.insert("USERS", null, cv);
			saveAssignmentsToDB(sqLiteDatabase);
		}
		else {
			loadFromDB();
		}

        sqLiteDatabase.setTransactionSuccessful();
        sqLiteDatabase.endTransaction();
	}
	/**
	 * Opens, wraps in a transaction and closes the database itself; unlike update it catches no
	 * SQLiteException, so callers such as changeProfile and changePreferences receive it.
	 */
	private void saveToDB() {
		MyDatabase sqLiteDatabase = DBHelper.getWritableDatabase(TheApp.getStaticApplicationContext());
		sqLiteDatabase.beginTransaction();

		saveToDB(sqLiteDatabase);

		sqLiteDatabase.setTransactionSuccessful();
		sqLiteDatabase.endTransaction();
		DBHelper.closeDatabase();
	}

	/**
	 * Holds the mutex while each assignment writes its rows keyed by this user's id.
	 */
	private void saveAssignmentsToDB(MyDatabase sqLiteDatabase) {
		synchronized (mAssignmentsMutex) {
			if (mAssignments != null) {
				for (Assignment a : mAssignments) {
					a.saveToDB(sqLiteDatabase, id);
				}
			}
		}
	}

	/**
	 * Succeeds only when USERS holds exactly one row; zero or several rows return false before any
	 * field changes. mAssignments is replaced only when assignment rows exist; otherwise the
	 * previous list stays.
	 */
	protected boolean loadFromDB()
	{
		MyDatabase sqLiteDatabase;
		Cursor cursor = null;
		Cursor assignment_cursor = null;
		try {
			sqLiteDatabase = DBHelper.getWritableDatabase(TheApp.getStaticApplicationContext());
			cursor = sqLiteDatabase.query("USERS",
					new String[]{"id", "accessToken", "refreshToken", "tokenType", "login", "recallsCount", "dailyGoal", "studyFocus", "firebaseToken","createdAt", "profiles", "preferences","institution_id"},
					null,null,null,null,null);
			// Several rows count as failure just like none, since there is no way to pick one.
			if (cursor.getCount()!=1 || !cursor.moveToFirst()) {
				return false;
			}

			id = cursor.getInt(cursor.getColumnIndex("id"));
			accessToken = cursor.getString(cursor.getColumnIndex("accessToken"));
			refreshToken = cursor.getString(cursor.getColumnIndex("refreshToken"));
			tokenType = cursor.getString(cursor.getColumnIndex("tokenType"));
			login = cursor.getString(cursor.getColumnIndex("login"));
			recallsCount = cursor.getInt(cursor.getColumnIndex("recallsCount"));
			dailyGoal = cursor.getInt(cursor.getColumnIndex("dailyGoal"));
			studyFocus = cursor.getString(cursor.getColumnIndex("studyFocus"));
			firebaseToken = cursor.getString(cursor.getColumnIndex("firebaseToken"));

			institution_id = cursor.getInt(cursor.getColumnIndex("institution_id"));

			String stringVal = cursor.getString(cursor.getColumnIndex("profiles"));
			if (stringVal != null) {
				try {
					mProfiles = new JSONObject(stringVal);
				} catch (JSONException e) {
					e.printStackTrace();
					mProfiles = null;
				}
			}

			stringVal = cursor.getString(cursor.getColumnIndex("preferences"));
			if (stringVal != null) {
				try {
					mPreferences = new JSONObject(stringVal);
				} catch (JSONException e) {
					e.printStackTrace();
					mPreferences = null;
				}
			}

			createdAt = new Date(cursor.getLong(cursor.getColumnIndex("createdAt")));

			// Closing early and nulling the reference keeps the finally block from closing this
			// cursor twice.
			cursor.close();
			cursor = null;


			assignment_cursor = Assignment.getCursor(sqLiteDatabase, id);
			if(assignment_cursor.getCount() > 0 && assignment_cursor.moveToFirst())
			{
				synchronized (mAssignmentsMutex) {
					mAssignments = new ArrayList<>();
					int row = 0;
					// Iterates by a row counter against getCount; each pass reads the current row
					// and then advances the cursor.
					while (row < assignment_cursor.getCount()) {
						Assignment a = new Assignment();
						a.loadFromDB(sqLiteDatabase, assignment_cursor);

						mAssignments.add(a);
						mAssignmentsHash.put(a.getId(), a);
						++row;
						assignment_cursor.moveToNext();
					}
				}
			}
		} catch (SQLiteException e) {
			// Any SQLite or cursor state error makes the load report failure, though fields read
			// before the error stay assigned.
			e.printStackTrace();
			return false;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (assignment_cursor != null)
			assignment_cursor.close();
			if (cursor != null) {
				cursor.close();
			}
			DBHelper.closeDatabase();
		}

		return true;
	}
	/// Database's work end ------------

	public Assignment createAssignmentWithJSON(int related_assignment_id, JSONObject json) throws JSONException, ParseException {
        Log.i(LOG_TAG, "createAssignmentWithJSON");
		if (TheApp.isTesting()) {
			FileUtils.saveStringToDebugFile("createAssignmentWithJSON" + id, json.toString(2));
		}
        Assignment assignment = null;
        try {
            MyDatabase sqLiteDatabase = DBHelper.getWritableDatabase(TheApp.getStaticApplicationContext());

            sqLiteDatabase.beginTransaction();
            assignment = new Assignment(related_assignment_id, sqLiteDatabase, json);
            sqLiteDatabase.setTransactionSuccessful();
            sqLiteDatabase.endTransaction();
        } catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
            DBHelper.closeDatabase();
        }

		if (assignment == null) {
			return null;
		}
		mAssignmentsHash.put(assignment.getId(), assignment);
		// Assignments of kind sss stay out of the list and are reachable only through
		// getAssignmentById.
		if (!assignment.isKind(IQuestionSet.Kind.sss)) {
			synchronized (mAssignmentsMutex) {
				if (mAssignments == null) {
					mAssignments = new ArrayList<>();
				}
				mAssignments.add(assignment);
			}

			new AsyncParralelTask<Assignment, Void, Void>() {
				@Override
				protected Void doInBackground(Assignment... assignment) {
					try {
						MyDatabase sqLiteDatabase = DBHelper.getWritableDatabase(TheApp.getStaticApplicationContext());
						sqLiteDatabase.beginTransaction();

						// The rows are keyed by this instance's user id, captured by the task.
						assignment[0].saveToDB(sqLiteDatabase, id);

						sqLiteDatabase.setTransactionSuccessful();
						sqLiteDatabase.endTransaction();
					} catch (SQLiteException e) {
						e.printStackTrace();
					} finally {
						DBHelper.closeDatabase();
					}

					TheApp.getInstance().getFirebaseStorage().updateSnoozeStates();
					return null;
				}

				@Override
				protected void onPostExecute(Void s) {
				}
			}.FileworkLongExecute(assignment);
		}

		return assignment;
	}
	public void updateAssignmentsWithJSON(int related_assignment_id, JSONObject json, final Runnable onFinish) throws JSONException, ParseException {
        Log.i(LOG_TAG, "updateAssignmentsWithJSON");
		// Snapshot of the previous list, used by both phases to match old assignments against new
		// ones by id.
		final ArrayList<Assignment> oldAssignments = mAssignments;
		final Map<Integer, Assignment> newAssignmentsMap = new HashMap<>();
		ArrayList<Assignment> assings = new ArrayList<Assignment>();
		if (TheApp.isTesting()) {
			FileUtils.saveStringToDebugFile("assignments" + id, json.toString(2));
		}
		try {
			MyDatabase sqLiteDatabase = DBHelper.getWritableDatabase(TheApp.getStaticApplicationContext());
			sqLiteDatabase.beginTransaction();

			if (!json.has("todos")) {
				sqLiteDatabase.endTransaction();
				if (onFinish != null) {
					TheApp.getInstance().runOnUiThread(onFinish);
				}
				return;
			}

			JSONArray jarr = json.getJSONArray("todos");
			for (int i = 0; i < jarr.length(); ++i) {
				JSONObject jobj = jarr.getJSONObject(i);
		        // Outside testing only the listed kinds are built and other entries are skipped;
		        // in testing every entry is built. An entry without "kind" throws JSONException
		        // out of the method.
		        if (TheApp.isTesting() || jobj.getString("kind").equals(IQuestionSet.Kind.daily_review.name())
			                || jobj.getString("kind").equals(IQuestionSet.Kind.get_ahead.name())
							|| jobj.getString("kind").equals(IQuestionSet.Kind.daily_cv.name())
						    || jobj.getString("kind").equals(IQuestionSet.Kind.get_ahead_cv.name())
							|| jobj.getString("kind").equals(IQuestionSet.Kind.refresh.name())
							|| jobj.getString("kind").equals(IQuestionSet.Kind.sss.name())
							|| jobj.getString("kind").equals(IQuestionSet.Kind.daily_subject.name())
							|| jobj.getString("kind").equals(IQuestionSet.Kind.weekly_diagnostic.name())
							|| jobj.getString("kind").equals(IQuestionSet.Kind.weekly_lecture.name())
							|| jobj.getString("kind").equals(IQuestionSet.Kind.weekly_quiz.name())) {
		            Assignment a = new Assignment(related_assignment_id, sqLiteDatabase, jobj);
					assings.add(a);
					newAssignmentsMap.put(a.getId(), a);
		            mAssignmentsHash.put(a.getId(), a);

					if (TheApp.isTesting() && jobj.getString("kind").equals(IQuestionSet.Kind.daily_cv.name())) {
						FileUtils.saveStringToDebugFile("daily_cv_assignment", jobj.toString());
					}
					if (TheApp.isTesting() && jobj.getString("kind").equals(IQuestionSet.Kind.get_ahead_cv.name())) {
						FileUtils.saveStringToDebugFile("get_ahead_cv_assignment", jobj.toString());
					}
				}
			}

			// The swap and the child transfer happen under the mutex so readers never see the new
			// list before it holds the old children.
			synchronized (mAssignmentsMutex) {
				mAssignments = assings;
				if (oldAssignments != null) {
					for (Assignment q : oldAssignments) {
						Assignment newA = newAssignmentsMap.get(q.getId());
						if (newA != null) {
							newA.takeChildsFrom(sqLiteDatabase, q);
						}
					}
				}
			}

			sqLiteDatabase.setTransactionSuccessful();
			sqLiteDatabase.endTransaction();
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			DBHelper.closeDatabase();
		}

		new AsyncParralelTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void[] u) {
				try {
					MyDatabase sqLiteDatabase = DBHelper.getWritableDatabase(TheApp.getStaticApplicationContext());
					sqLiteDatabase.beginTransaction();
					synchronized (mAssignmentsMutex) {
						if (oldAssignments != null) {
							// An old id missing from the new map has its rows deleted; a matching
							// id is removed from the map, so afterwards the map holds only ids
							// that are new in this update.
							for (Assignment q : oldAssignments) {
								Assignment newA = newAssignmentsMap.get(q.getId());
								if (newA == null) {
									q.deleteFromDB(sqLiteDatabase, -1);
								} else {
									newAssignmentsMap.remove(q.getId());
								}
							}
						}
						// Example: old ids {1, 2} and new ids {2, 3}: 1 is deleted, 2 is kept and
						// only has its question info updated, and 3, still in the map, is saved in
						// full.
						if (mAssignments != null) {
							// Iterates a copy, so the loop does not walk the live list while the
							// rows are written.
							ArrayList<Assignment> leftAssignments = new ArrayList<Assignment>(mAssignments);
							Iterator<Assignment> iter = leftAssignments.iterator();
							while (iter.hasNext()) {
								Assignment a = iter.next();
								if (newAssignmentsMap.get(a.getId()) != null) {
									a.saveToDB(sqLiteDatabase, id);
								} else {
									a.updateQuestionsInfo(sqLiteDatabase, id);
								}
							}
						}
					}

					sqLiteDatabase.setTransactionSuccessful();
					sqLiteDatabase.endTransaction();

					TheApp.getInstance().getFirebaseStorage().updateSnoozeStates();
				} catch (SQLiteException e) {
					e.printStackTrace();
				} finally {
					DBHelper.closeDatabase();
				}
				return null;
			}

			// Runs onFinish after the background work, including when that work logged a
			// SQLiteException.
			@Override
			protected void onPostExecute(Void s) {
				if (onFinish != null) {
					onFinish.run();
				}
			}
		}.FileworkLongExecute();
	}
	/**
	 * Returns a new list holding only visible assignments; null signals nothing was loaded yet,
	 * which differs from an empty result.
	 */
	public ArrayList<Assignment> getAssignments() {
		synchronized (mAssignmentsMutex) {
			if (mAssignments == null) {
				return null;
			}
			ArrayList<Assignment> assignments = new ArrayList<>();
			for (Assignment a : mAssignments) {
				if (a.isVisible()) {
					assignments.add(a);
				}
			}
			return assignments;
		}
	}
	public void removeFromAssignments(Assignment assignment) {
		synchronized (mAssignmentsMutex) {
			if (mAssignments != null) {
				mAssignments.remove(assignment);
			}
		}
	}
	/**
	 * Counts every listed assignment, visible or not.
	 */
	public int getAssignmentCount() {
		synchronized (mAssignmentsMutex) {
			if (mAssignments == null) {
				return 0;
			}
			return mAssignments.size();
		}
	}
	/**
	 * True when any listed assignment, visible or not, has one of these kinds; daily_subject,
	 * weekly_lecture, weekly_quiz and sss do not count.
	 */
	public boolean isTodayAssignmentsExists(){
		synchronized (mAssignmentsMutex) {
			if (mAssignments == null) {
				return false;
			}
			for (Assignment a : mAssignments){
				if (a.isKind(IQuestionSet.Kind.weekly_diagnostic, IQuestionSet.Kind.daily_cv, IQuestionSet.Kind.get_ahead_cv, IQuestionSet.Kind.daily_review, IQuestionSet.Kind.get_ahead, IQuestionSet.Kind.refresh)){
					return true;
				}
			}
		}
		return false;
	}
	public Assignment getAssignmentByIndex(int index) {
		synchronized (mAssignmentsMutex) {
			// An index at or beyond the list size returns null.
			if ((mAssignments != null) && (mAssignments.size() > index)) {
				return mAssignments.get(index);
			}
		}
		return null;
	}
	/**
	 * Linear search by id limited to these kinds, unlike getAssignmentById, which uses the id map
	 * and accepts any kind.
	 */
	public Assignment getTodayAssignmentById(int assignment_id) {
		synchronized (mAssignmentsMutex) {
			if (mAssignments == null) {
				return null;
			}
			for (Assignment assignment : mAssignments) {
				if (assignment_id == assignment.getId()) {
					if (assignment.isKind(IQuestionSet.Kind.daily_cv, IQuestionSet.Kind.get_ahead_cv, IQuestionSet.Kind.daily_review, IQuestionSet.Kind.get_ahead, IQuestionSet.Kind.refresh, IQuestionSet.Kind.daily_subject, IQuestionSet.Kind.weekly_diagnostic)) {
						return assignment;
					}
				}
			}
		}
		return null;
	}

	public Assignment getAssignmentById(int assignment_id) {
		return mAssignmentsHash.get(assignment_id);
	}

	public String getFirebaseToken() {
		return firebaseToken;
	}

	public void setScorecardObject(String object) {
		this.mScorecard = object;
	}
	public String getScorecardObject() {
		return mScorecard;
	}

	/**
	 * Profiles are cleared first, so null input, a parse failure or an empty "profiles" array all
	 * leave no profile.
	 */
	public void setProfilesObject(String jsonStr)
	{
		mProfiles = null;
		if (jsonStr != null) {
			try {
				JSONObject hashObject = new JSONObject(jsonStr);
				JSONArray profiles = hashObject.getJSONArray("profiles");
				if (profiles.length() > 0) {
					mProfiles = profiles.getJSONObject(0);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * getInt also accepts the numeric strings that changeProfile writes; with no profile or no
	 * key, the current calendar year is returned.
	 */
	public int getGraduationDate() {
		if (mProfiles != null) {
			try {
				return mProfiles.getInt("graduation_date");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Calendar calendar = Calendar.getInstance();
		return calendar.get(Calendar.YEAR);
	}
	public String getStudentYear() {
		if (mProfiles != null) {
			try {
				return mProfiles.getString("student_year");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	public String getFirstName() {
		if (mProfiles != null) {
			try {
				return mProfiles.getString("first_name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	public String getLastName() {
		if (mProfiles != null) {
			try {
				return mProfiles.getString("last_name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	public int getInstitutionId() {
		return institution_id;
	}
	/**
	 * getTestKind returns non-null only when preferences exist, so mPreferences is set here; the
	 * key comes from the test kind, and 230 is the fallback when there is no kind or no value.
	 */
	public Integer getGoalScore() {
		SignUpDetails.TestKind kind = getTestKind();
		if (kind != null) {
			String paramName = SignUpDetails.goalScoreKeyForTest(kind);
			try {
                return mPreferences.getInt(paramName);
            } catch (JSONException e) {
				e.printStackTrace();
			}
        }
		return 230;
	}
	/**
	 * Null when there is no test kind or no value under the kind's exam-date key; otherwise
	 * DateUtils parses the stored string.
	 */
	public Date getExamDate() {
		SignUpDetails.TestKind kind = getTestKind();
		if (kind != null) {
			String paramName = SignUpDetails.examDateKeyForTest(kind);
			try {
				String d = mPreferences.getString(paramName);
				if (d != null) {
					return DateUtils.dateFromString(d);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Null names become empty strings and the graduation year is stored as a string. Preference
	 * keys are overwritten only where they already exist. The result is saved to the database, and
	 * the returned profile is null if a put failed.
	 */
	public JSONObject changeProfile(String firstName, String lastName, String studentYear, int graduationDate)
	{
		if (firstName == null) {
			firstName = "";
		}
		if (lastName == null) {
			lastName = "";
		}
		if (mProfiles == null) {
			mProfiles = new JSONObject();
		}
		try {
			mProfiles.put("first_name", firstName);
			mProfiles.put("last_name", lastName) ;
			// With org.json, putting a null studentYear removes the "student_year" key rather than
			// storing null.
			mProfiles.put("student_year", studentYear);
			mProfiles.put("graduation_date", "" + graduationDate);
		} catch (JSONException e) {
			e.printStackTrace();
			mProfiles = null;
		}

		if (mPreferences != null) {
			if (mPreferences.has("graduation_date")) {
				try {
					mPreferences.put("graduation_date", "" + graduationDate);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (mPreferences.has("student_year")) {
				try {
					mPreferences.put("student_year", "" + studentYear);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		saveToDB();

		return mProfiles;
	}


	/**
	 * Does nothing and returns null when there are no preferences. If a put fails, preferences
	 * become null and saveToDB then omits that column, so the stored preferences text stays as it
	 * was.
	 */
	public JSONObject changePreferences(int score, Date examDate)
	{
		if (mPreferences != null) {
			SignUpDetails.TestKind testKind = getTestKind();
			try {
				mPreferences.put(SignUpDetails.goalScoreKeyForTest(testKind), score);
				mPreferences.put(SignUpDetails.examDateKeyForTest(testKind), DateUtils.dateToString(examDate));
			} catch (JSONException e) {
				e.printStackTrace();
				mPreferences = null;
			}
			saveToDB();
		}

		return mPreferences;
	}

	/**
	 * Static and works on the cached current user, so a current user must exist before this is
	 * called.
	 */
	public static void resetMarksChanged(boolean forever) {
		synchronized (User.getCurrentUser().mAssignmentsMutex) {
			ArrayList<Assignment> assignments = User.getCurrentUser().mAssignments;
			if (assignments != null) {
				for (Assignment a : assignments) {
					a.resetMarksChanged(forever);
				}
			}
		}
	}

	/**
	 * True when a visible daily_cv assignment points to the given id as its related assignment.
	 */
	public boolean isRelatedAssignment(int id) {
		synchronized (mAssignmentsMutex) {
			if (mAssignments == null) {
				return false;
			}
			for (Assignment a : mAssignments) {
				if (a.isVisible() && a.isKind(IQuestionSet.Kind.daily_cv) && a.getRelatedAssignmentId() == id) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the first visible refresh assignment whose single topic has the same id as the given
	 * topic and whose related id matches.
	 */
	public Assignment getTaskForTopic(Topic topic, int relatedAssignmentId) {
		if (topic == null) {
			return null;
		}
		synchronized (mAssignmentsMutex) {
			if (mAssignments == null) {
				return null;
			}
			for (Assignment a : mAssignments) {
				Topic t = a.getSingleTopic();
				if (a.isVisible() && a.isKind(IQuestionSet.Kind.refresh) && (t != null) && (topic.getId() == t.getId()) && (relatedAssignmentId == a.getRelatedAssignmentId())) {
					return a;
				}
			}
		}
		return null;
	}

	/**
	 * True only while no assignments are loaded and more than 180000 ms (three minutes) have
	 * passed since the last true result. The first call after start sees a timestamp of 0 and
	 * returns true, and recording the time makes repeat calls in the window return false.
	 */
	public boolean isTodayNotUpdated() {
		if ((mAssignments == null) && ((System.currentTimeMillis() - mLastTodayUpdateTime) > 3 * 60 * 1000)) {
			mLastTodayUpdateTime = System.currentTimeMillis();
			return true;
		}
		return false;
	}

	/**
	 * Only visible, non-null assignments count toward a mark change.
	 */
	public boolean isMarksChanged() {
		synchronized (mAssignmentsMutex) {
			if (mAssignments == null) {
				return false;
			}
			for (Assignment a : mAssignments) {
				if ((a != null) && a.isVisible() && a.isMarksChanged()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Only the id is included; tokens and profile data are left out of the text.
	 */
	@Override
	public String toString() {
		return  "User{" +
                "id=" + id +
				'}';
	}
}
