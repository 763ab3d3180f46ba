/*
 * Holds one server-assigned task and its questions, fills it from server JSON or from the
 * ASSIGNMENTS and QUESTIONS tables, and writes it back. Two views of the questions coexist:
 * questionsInfo, the raw per-question entries with id, score, status or topic, and questions, the
 * parsed Question objects kept sorted with answered ones first and the rest by order. Scores from
 * questionsInfo, a Firebase snooze state and Firebase progress are folded into the Question
 * recalls, after which the array is re-sorted. Snoozing reorders the array in memory, then stores
 * the order and pushes it to Firebase on a background task. Progress and completion are worked out
 * differently per Kind, from exams, CV statuses, recalls or questionsInfo.
 */
package me.firecracker.common.Model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import me.firecracker.common.Model.base.IQuestion;
import me.firecracker.common.Model.base.IQuestionSet;
import me.firecracker.common.Model.exam.Exam;
import me.firecracker.common.Model.exam.ExamBlockSession;
import me.firecracker.common.Model.exam.ExamSession;
import me.firecracker.common.Model.exam.ExamStore;
import me.firecracker.common.Model.product.Product;
import me.firecracker.common.Model.product.ProductStore;
import me.firecracker.common.Model.refresh.AssignmentProgressValue;
import me.firecracker.common.Model.topic.Topic;
import me.firecracker.common.Network.ServerAPI;
import me.firecracker.common.Network.SnoozeState;
import me.firecracker.common.Prefs;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.utils.AsyncParralelTask;
import me.firecracker.common.utils.DateUtils;
import me.firecracker.common.utils.FileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Assignment extends DBItem implements IQuestionSet {

	private static final String LOG_TAG = "Assigment";
	/**
	 * Raw per-question entries from the server. The position of an entry gives the default order
	 * of its question. Its score or status is used when parsed questions are absent. Stored in the
	 * row as a JSON string.
	 */
	private JSONArray questionsInfo;
	/**
	 * Parsed questions, kept sorted by mComparator; null until questions are parsed or loaded.
	 */
	private Question[] questions;
	private int id;
	private String kind;
	private Date assignedForStart;
	private Date assignedForEnd;
	/**
	 * Topics for the daily_cv and get_ahead_cv kinds, one per questionsInfo entry that carries a
	 * topic object, in entry order; getTopicByIndex and getRefreshQuestionsCount index into this
	 * list.
	 */
	private ArrayList<TopicCV> mCVTopics = new ArrayList<>();
	private String origin;
	private String subject;
	/**
	 * -1 means no related assignment; the constructor replaces it only with a positive caller
	 * value or a value from JSON.
	 */
	private int related_assignment_id = -1;
	private int mExamSessionId;
	private int mC4ExamId;
	private int mC4QuestionCount;
	/**
	 * getContentValues writes neither mCompleted nor mMarksChanged, so an Assignment read back
	 * from the database keeps their defaults of 0 and false.
	 */
	private int mCompleted;
	private boolean mMarksChanged;

	private boolean synced;
	private Date startedAt;
	private Date completedAt;
	/**
	 * Tag ids used to look up the lecture, the quiz week and the product; 0 when the JSON lacks
	 * them.
	 */
	private int rootTagId = 0;
	private int parentTagId = 0;
	private int lectureTagId = 0;

	/**
	 * Sorts answered questions before unanswered ones. Within a group a lower order comes first,
	 * and equal orders fall back to the lower id. Example: A answered with order 5, B unanswered
	 * with order 0 and C unanswered with order 2 sort as A, B, C.
	 */
	private Comparator<Question> mComparator = new Comparator<Question>() {
		@Override
		public int compare(Question l, Question r) {
			int result = 1;
			if(!l.isAnswered() && r.isAnswered()) {
				result = 1;
			}
			else if(!r.isAnswered() && l.isAnswered()) {
				result = -1;
			}
			else if (r.order == l.order) {
				result = (r.getId() >= l.getId()) ? -1 : 1;
			}
			else if(r.order >= l.order) {
				result = -1;
			}
			return result;
		}};

	public Assignment() {
	}

	/**
	 * Builds the assignment from server JSON. id, kind and questions_info are required and throw
	 * JSONException when missing or of the wrong type; every other field is optional and keeps its
	 * default when absent or malformed.
	 */
	public Assignment(int related_assignment_id, MyDatabase sqLiteDatabase, JSONObject json) throws JSONException, ParseException {
		if (json == null) {
			throw new JSONException("json is null");
		}

		id = json.getInt("id");
		kind = json.getString("kind");
		try {
			// Dates are ISO-style with milliseconds and an RFC 822 zone offset such as +0000. A
			// missing or unparseable value leaves the date null, which isVisible treats as always
			// visible.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
			assignedForStart = sdf.parse(json.getString("assigned_for_start"));
		} catch (ParseException | JSONException e) { }
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
			assignedForEnd = sdf.parse(json.getString("assigned_for_end"));
		} catch (ParseException | JSONException e) { }

		// Optional integers stay 0 when the key is absent, and 0 is also what examSession and
		// weeklyDiagnosticExam read as no id.
		try {
			mExamSessionId = json.getInt("exam_session_id");
		} catch (JSONException e) { }
		try {
			mC4ExamId = json.getInt("c4_exam_id");
		} catch (JSONException e) { }
		try {
			mC4QuestionCount = json.getInt("c4_exam_question_count");
		} catch (JSONException e) { }
		try {
			mCompleted = json.getInt("completed");
		} catch (JSONException e) { }
		try {
			mMarksChanged = json.getBoolean("marks_changed");
		} catch (JSONException e) { mMarksChanged = false; }
		questionsInfo = json.getJSONArray("questions_info");

		updateQuestionsRecall(sqLiteDatabase);

		// A related_assignment_id in the JSON takes precedence. The caller's value is used only
		// when the key is absent and the value is positive, so 0 or -1 leave the default -1.
		if (!json.has("related_assignment_id")) {
			if (related_assignment_id > 0) {
				this.related_assignment_id = related_assignment_id;
			}
		}
		else {
			try {
				this.related_assignment_id = json.getInt("related_assignment_id");
			} catch (JSONException e) {
			}
		}

		// For CV kinds, each questionsInfo entry with a topic object becomes a TopicCV, and its
		// Topic is saved under this assignment id; a missing question_count is kept as -1. An
		// unknown kind makes valueOf throw IllegalArgumentException, which skips only this step.
		if (kind != null) {
			try {
				Kind k = IQuestionSet.Kind.valueOf(kind);
				if ((k == Kind.daily_cv || k == Kind.get_ahead_cv) && questionsInfo != null && questionsInfo.length() > 0) {
					mCVTopics.clear();
					for (int i = 0; i < questionsInfo.length(); i++) {
						try {
							JSONObject q = questionsInfo.getJSONObject(i);
							if (q.has("topic")) {
								JSONObject topic_json = q.getJSONObject("topic");
								Topic topic = new Topic(topic_json);
								topic.saveToDB(sqLiteDatabase, id);
								int daily_cv_question_count = -1;
								if (topic_json.has("question_count")) {
									daily_cv_question_count = topic_json.getInt("question_count");
								}
								mCVTopics.add(new TopicCV(q.getInt("id"), topic, daily_cv_question_count));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}

		// Questions are optional here. When present they are ordered by questionsInfo, which is
		// set above, and by any snooze state.
		if(json.has("questions")) {
			try {
				JSONArray qs = json.getJSONArray("questions");
				updateQuestionsFromJSONArray(qs);
			} catch (JSONException e) {
			}
		}

		if(json.has("origin")) {
			origin = json.getString("origin");
		}

		if(json.has("subject")) {
			subject = json.getString("subject");
		}

		// started_at and completed_at go through DateUtils.dateFromString rather than the
		// SimpleDateFormat pattern used for the assigned dates.
		if (json.has("started_at")) {
			startedAt = DateUtils.dateFromString(json.getString("started_at"));
		}
		if (json.has("completed_at")) {
			completedAt = DateUtils.dateFromString(json.getString("completed_at"));
		}
		try {
			rootTagId = json.getInt("root_tag_id");
		} catch (JSONException e) { }
		try {
			parentTagId = json.getInt("parent_tag_id");
		} catch (JSONException e) { }
		try {
			lectureTagId = json.getInt("lecture_tag_id");
		} catch (JSONException e) { }
	}

	/**
	 * Creates an in-memory learn_topic assignment with id 0, no questions and no questionsInfo;
	 * nothing is stored.
	 */
	public static Assignment createLearnTopicsAssignment() {
		Assignment result = new Assignment();
		result.kind = Kind.learn_topic.name();
		return result;
	}

	/**
	 * Takes the donor's array itself, not a copy, so both assignments share the same Question
	 * objects. It then reapplies this assignment's questionsInfo scores to them.
	 */
	public void takeChildsFrom(MyDatabase db, Assignment donor) {
		questions = donor.questions;
		updateQuestionsRecall(db);
	}

	/**
	 * Links the id of a CV questionsInfo entry to its topic and to the number of questions for
	 * that topic, or -1 when the server gave none.
	 */
	private static class TopicCV {
		private int question_id;
		public Topic topic;
		public int daily_cv_question_count;

		private TopicCV(int question_id, Topic topic, int daily_cv_question_count) {
			this.question_id = question_id;
			this.topic = topic;
			this.daily_cv_question_count = daily_cv_question_count;
		}
	}
	
	/**
	 * Folds all statuses into one. incorrect wins and stops the scan; otherwise the last status
	 * that is not unanswered is kept; unanswered is returned when none is set. Example: correct,
	 * unanswered, correct gives correct, and correct, incorrect, correct gives incorrect. Parsed
	 * questions are used when present, else questionsInfo, where one unrecognised status string
	 * makes the whole result null.
	 */
	public RecallStatus getCVQuestionStatus() {
        RecallStatus result = RecallStatus.unanswered;
        if (questions != null && questions.length > 0) {
            for (int i = 0; i < questions.length; i++) {
                RecallStatus r = getCVQuestionStatus(i);
                if (r == null || r == RecallStatus.unanswered) {
                    continue;
                }
                if (r == RecallStatus.incorrect) {
                    result = r;
                    break;
                }
                result = r;
            }
        } else if (questionsInfo != null && questionsInfo.length() > 0) {
            try {
                for (int i = 0; i < questionsInfo.length(); i++) {
                    JSONObject q = questionsInfo.getJSONObject(i);
                    if (q.has("status")) {
                    	RecallStatus r;
                        try {
                            r = RecallStatus.valueOf(q.getString("status"));
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                            return null;
                        }
                        if (r == null || r == RecallStatus.unanswered) {
                            continue;
                        }
                        if (r == RecallStatus.incorrect) {
                            result = r;
                            break;
                        }
                        result = r;
                    }
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return result;
	}

    /**
     * Returns one status per position, from parsed questions when present, else from
     * questionsInfo. Entries without a status stay null. The result is null when there are neither
     * questions nor entries, and also when any status string is unrecognised.
     */
    public RecallStatus[] getAllCVQuestionStatus() {
        RecallStatus[] result = null;
        if (questions != null && questions.length > 0) {
            result = new RecallStatus[questions.length];
            for (int i = 0; i < questions.length; i++) {
                result[i] = getCVQuestionStatus(i);
            }
        } else if (questionsInfo != null && questionsInfo.length() > 0) {
            result = new RecallStatus[questionsInfo.length()];
            try {
                for (int i = 0; i < questionsInfo.length(); i++) {
                    JSONObject q = questionsInfo.getJSONObject(i);
                    if (q.has("status")) {
                        try {
                            result[i] = RecallStatus.valueOf(q.getString("status"));
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                            return null;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns the same statuses keyed by question id instead of position. questionsInfo entries
     * without a status are not added, and an unrecognised status returns null.
     */
    public SparseArray<RecallStatus> getHashAllCVQuestionStatus() {
        SparseArray<RecallStatus> result = new SparseArray<>();
        if (questions != null && questions.length > 0) {
            for (int i = 0; i < questions.length; i++) {
                result.put(questions[i].getId(), getCVQuestionStatus(i));
            }
        } else if (questionsInfo != null && questionsInfo.length() > 0) {
            try {
                for (int i = 0; i < questionsInfo.length(); i++) {
                    JSONObject q = questionsInfo.getJSONObject(i);
                    if (q.has("status")) {
                        try {
                            result.put(q.getInt("id"), RecallStatus.valueOf(q.getString("status")));
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                            return null;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Uses the recall of the question at this position when it has one, asking for its status
     * relative to this assignment id. Otherwise it falls back to the questionsInfo entry at the
     * same position. An out-of-range index or an entry without a status gives unanswered.
     */
    public RecallStatus getCVQuestionStatus(int index) {
        if (questions != null && questions.length > index) {
            Recall recall = questions[index].getRecall();
            if (recall != null) {
                return recall.getStatus(getId());
            }
        }
        if (questionsInfo != null && questionsInfo.length() > index) {
            try {
                JSONObject q = questionsInfo.getJSONObject(index);
                if (q.has("status")) {
                    try {
                        return RecallStatus.valueOf(q.getString("status"));
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        return null;
                    }
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return RecallStatus.unanswered;
    }
	
	@Override
	protected ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("id", id);
		cv.put("kind", kind);
		if(assignedForStart != null) {
			cv.put("assignedForStart", assignedForStart.getTime());
		}
		else {
			cv.put("assignedForStart", 0);
		}
		if(assignedForEnd != null) {
			cv.put("assignedForEnd", assignedForEnd.getTime());
		}
		else {
			cv.put("assignedForEnd", 0);
		}
		if(questionsInfo != null) {
			cv.put("questionsInfo", questionsInfo.toString());
		}
		else {
			cv.put("questionsInfo", "");
		}
		cv.put("related_assignment_id", related_assignment_id);
		cv.put("origin", origin);
		cv.put("exam_session_id", mExamSessionId);
		cv.put("c4_exam_id", mC4ExamId);
		cv.put("c4_exam_question_count", mC4QuestionCount);
		cv.put("subject", subject);

		cv.put("synced", synced ? 1 : 0);

		if(startedAt != null) {
			cv.put("startedAt", startedAt.getTime());
		}
		else {
			cv.put("startedAt", 0);
		}
		if(completedAt != null) {
			cv.put("completedAt", completedAt.getTime());
		}
		else {
			cv.put("completedAt", 0);
		}

		cv.put("rootTagId", rootTagId);
		cv.put("parentTagId", parentTagId);
		cv.put("lectureTagId", lectureTagId);

		return cv;
	}

	@Override
	protected void saveToDB(MyDatabase sqLiteDatabase, int user_id) {

		ContentValues cv = getContentValues();
		cv.put("user_id", user_id);

		int count = sqLiteDatabase.update("ASSIGNMENTS", cv, "id=" + id, null);
		if(0 == count) {
			sqLiteDatabase.insert("ASSIGNMENTS", null, cv);
		}
	}

	/**
	 * Rewrites an existing row for this id and user without ever inserting one, then reapplies
	 * questionsInfo scores to the parsed questions.
	 */
	protected void updateQuestionsInfo(MyDatabase sqLiteDatabase, int user_id) {
        ContentValues cv = getContentValues();
        cv.put("user_id", user_id);
        sqLiteDatabase.update("ASSIGNMENTS", cv, "id=" + id + " AND user_id=" + user_id, null);

		updateQuestionsRecall(sqLiteDatabase);
	}

	/**
	 * Maps question id to score from questionsInfo and pushes each nonzero score into that
	 * question's recall for this assignment. SparseIntArray.get returns 0 for ids without an
	 * entry, so those questions are left alone. Malformed entries are skipped.
	 */
	private void updateQuestionsRecall(MyDatabase db) {
        if (questions != null) {
            SparseIntArray infos = new SparseIntArray();
            for (int i = 0; i < questionsInfo.length(); i++) {
                try {
                    JSONObject info = questionsInfo.getJSONObject(i);
                    infos.put(info.getInt("id"), info.getInt("score"));
                } catch (JSONException e) {
                }
            }
            for (int i = 0; i < questions.length; i++) {
                int score = infos.get(questions[i].getId());
                if (score != 0) {
                    questions[i].updateRecall(db, id, score, true);
                }
            }
        }
	}
	
	/**
	 * Writes the row and all question rows on a background task. A user_id of -1 does nothing, and
	 * nothing is written if no user is logged in when the task runs. The finally block closes the
	 * database through DBHelper even after an error.
	 */
	private void updateDB(final int user_id) {
        if (user_id == -1) {
            return;
        }
		new AsyncParralelTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				if(ServerAPI.getInstance().getCurrentUser() != null) {
		            MyDatabase db = null;
		            try {
		                db = DBHelper.getWritableDatabase(TheApp.getStaticApplicationContext());
		                ContentValues cv = getContentValues();
		                cv.put("user_id", user_id);
		                db.update("ASSIGNMENTS", cv, "id=" + id + " AND user_id=" + user_id, null);
		                saveQuestionsToDB(db);
		            }
		            catch(SQLiteException e) {
		                e.printStackTrace();
		            }
		            finally {
		            	DBHelper.closeDatabase();
		            }
				}
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
			}
		}.FileworkLongExecute();
	}

	/**
	 * Replaces this assignment's question rows: every row with its assign_id is deleted, then each
	 * non-null question is inserted again. A failed delete is logged and the inserts still run.
	 */
	private void saveQuestionsToDB(MyDatabase sqLiteDatabase) {

        try {
            sqLiteDatabase.delete("QUESTIONS", "assign_id=" + id, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        if (questions != null) {
            for (int i = 0; i < questions.length; i++) {
                if (questions[i] == null) {
                    continue;
                }
                questions[i].saveToDB(sqLiteDatabase, id);
            }
        }
    }

    @Override
    protected boolean loadFromDB(MyDatabase sqLiteDatabase, Cursor cursor) {

        id = cursor.getInt(cursor.getColumnIndex("id"));
        kind = cursor.getString(cursor.getColumnIndex("kind"));
        Long time = cursor.getLong(cursor.getColumnIndex("assignedForStart"));
        if (time != null && time != 0) {
            assignedForStart = new Date(time);
        }
        time = cursor.getLong(cursor.getColumnIndex("assignedForEnd"));
        if (time != null && time != 0) {
            assignedForEnd = new Date(time);
        }
        related_assignment_id = cursor.getInt(cursor.getColumnIndex("related_assignment_id"));
        origin = cursor.getString(cursor.getColumnIndex("origin"));
        mExamSessionId = cursor.getInt(cursor.getColumnIndex("exam_session_id"));
        mC4ExamId = cursor.getInt(cursor.getColumnIndex("c4_exam_id"));
        mC4QuestionCount = cursor.getInt(cursor.getColumnIndex("c4_exam_question_count"));
        subject = cursor.getString(cursor.getColumnIndex("subject"));

        synced = cursor.getInt(cursor.getColumnIndex("synced")) == 1;

        time = cursor.getLong(cursor.getColumnIndex("startedAt"));
        if (time != null && time != 0) {
            startedAt = new Date(time);
        }
        time = cursor.getLong(cursor.getColumnIndex("completedAt"));
        if (time != null && time != 0) {
            completedAt = new Date(time);
        }

        try {
            // An empty or malformed stored string is logged and leaves questionsInfo as it was.
            questionsInfo = new JSONArray(cursor.getString(cursor.getColumnIndex("questionsInfo")));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        rootTagId = cursor.getInt(cursor.getColumnIndex("rootTagId"));
        parentTagId = cursor.getInt(cursor.getColumnIndex("parentTagId"));
        lectureTagId = cursor.getInt(cursor.getColumnIndex("lectureTagId"));

        return loadQuestionsFromDB(sqLiteDatabase);
    }

	@Override
	public void deleteFromDB(MyDatabase sqLiteDatabase, int parent_id_not_used_here) {

        try {
            sqLiteDatabase.delete("ASSIGNMENTS", "id=" + id, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        if (this.questions != null) {
            for (Question question : this.questions) {
                question.deleteFromDB(sqLiteDatabase, -1);
            }
        }
    }

    /**
     * Visible when there is no start date; otherwise hidden before the start and from the end
     * onward. Example: with a start at 9:00 and an end at 17:00, the assignment is visible from
     * 9:00 up to, but not including, 17:00. An end date is ignored when the start is null.
     */
    public boolean isVisible() {
        boolean visible = true;
        if (assignedForStart != null) {
            long current = System.currentTimeMillis();
            if (assignedForStart.getTime() > current) { // hasn't started yet
                visible = false;
            } else if (assignedForEnd != null && assignedForEnd.getTime() <= current) { // it has ended
                visible = false;
            }
        }
        return visible;
    }

    /**
     * Reads every question row for this assignment and applies questionsInfo scores to unanswered
     * ones. It then sorts them, starts attachment downloads and finally arranges each question's
     * answers.
     */
    private boolean loadQuestionsFromDB(MyDatabase sqLiteDatabase) {
        Cursor questions_cursor = Question.getCursor(sqLiteDatabase, id);
        if (questions_cursor == null) {
            return false;
        }

        ArrayList<Question> qarr = new ArrayList<>();

        if (questions_cursor.getCount() > 0) {
            if (questions_cursor.moveToFirst()) {
                for (int j = 0; j < questions_cursor.getCount(); j++) {
                    Question q = new Question();
                    q.loadFromDB(sqLiteDatabase, questions_cursor);
                    qarr.add(q);
                    questions_cursor.moveToNext();
                }
            }
        }
        questions_cursor.close();
        // Scoring has to come before the sort because the comparator puts answered questions
        // first.
        markQuestionsAnswerverByQuestionInfo(qarr, sqLiteDatabase);
        Collections.sort(qarr, mComparator);
        questions = qarr.toArray(new Question[qarr.size()]);
        for (Question q : questions) {
            q.downloadAttachments();
        }

        sortQuestionsContent();
        return true;
    }

	/**
	 * CV kinds keep a fixed answer order. Every other kind shuffles its possible answers, so the
	 * order can differ on each load or parse.
	 */
	private void sortQuestionsContent() {
		if (isKind(Kind.daily_cv, Kind.get_ahead_cv)) {
			for (Question q: questions) {
				q.orderPossibleAnswers();
			}
		} else {
			for (Question q: questions) {
				q.shufflePossibleAnswers();
			}
		}
	}

	/**
	 * Queries every stored assignment for one user. The column list must include each column that
	 * loadFromDB reads, because getColumnIndex returns -1 for a missing one.
	 */
	public static Cursor getCursor(MyDatabase sqLiteDatabase, int user_id) {
		return sqLiteDatabase.query(
				"ASSIGNMENTS",
				new String[] { 
						"id", 
						"kind", 
						"topic_id", 
						"daily_cv_question_count",
						"assignedForStart",
						"assignedForEnd",
						"questionsInfo",
						"related_assignment_id",
						"origin",
						"exam_session_id",
						"c4_exam_id",
						"c4_exam_question_count",
						"subject",

						"synced",
						"startedAt",
						"completedAt",

						"rootTagId",
						"parentTagId",
						"lectureTagId",
				},
				"user_id=" + user_id, null, null, null, null
				);

	}
    public void updateWithJSON(JSONObject json, int user_id) throws JSONException, ParseException {
		if(json == null) {
			throw new JSONException("json is null");
		}
		JSONObject todos;
		if (json.has("todos")) {
			todos = json.getJSONObject("todos");
		} else {
			todos = json.getJSONObject("todo");
		}

		// Test builds dump the response to a debug file named after the assignment id.
		if(TheApp.isTesting()) {
			FileUtils.saveStringToDebugFile("assignment_" + id, json.toString(2));
		}

		kind = todos.getString("kind");
		try {
		    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
			assignedForStart = sdf.parse(todos.getString("assigned_for_start"));
		} catch (ParseException | JSONException e) { }
		try {
		    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
			assignedForEnd = sdf.parse(todos.getString("assigned_for_end"));
		} catch (ParseException | JSONException e) { }

	try {
	    mExamSessionId = todos.getInt("exam_session_id");
	} catch (JSONException e) { }
	try {
	    mC4ExamId = todos.getInt("c4_exam_id");
	} catch (JSONException e) { }	
	try {
	    mC4QuestionCount = todos.getInt("c4_exam_question_count");
	} catch (JSONException e) { }
	try {
	    mCompleted = todos.getInt("completed");
	} catch (JSONException e) { }
	try {
	    mMarksChanged = todos.getBoolean("marks_changed");
	} catch (JSONException e) { mMarksChanged = false; }

		// Unlike the constructor, an absent related_assignment_id leaves the current value in
		// place.
		if(todos.has("related_assignment_id")) {
			try {
			    related_assignment_id = todos.getInt("related_assignment_id");
			} catch (JSONException e) { }
		}
		if(todos.has("origin")) {
			origin = todos.getString("origin");
		}
		if(todos.has("subject")) {
			subject = todos.getString("subject");
		}

        if (todos.has("started_at")) {
            startedAt = DateUtils.dateFromString(todos.getString("started_at"));
        }
        if (todos.has("completed_at")) {
            completedAt = DateUtils.dateFromString(todos.getString("completed_at"));
        }


        JSONArray qs = todos.getJSONArray("questions");
		
		// Parsing replaces the question array. Recalls are then updated synchronously on a
		// writable database. After that, updateDB writes the row and question rows in the
		// background, and Firebase is synced.
		updateQuestionsFromJSONArray(qs);
        MyDatabase db = null;
        try {
            db = DBHelper.getWritableDatabase(TheApp.getStaticApplicationContext());
			updateQuestionsRecall(db);
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
			DBHelper.closeDatabase();
        }

		updateDB(user_id);
		
		TheApp.getInstance().firebase_sync();
	}

	/**
	 * Builds Question objects from JSON and orders them, first by their position in questionsInfo,
	 * then by the Firebase snooze state. The snooze index overrides the order of the ids it lists,
	 * and its snoozed list flags questions. Example: questionsInfo ids 7, 3, 9 give orders 0, 1,
	 * 2. A snooze index of 9, 7 sets 9 to 0 and 7 to 1, leaving 3 at 1. The unanswered order is
	 * then 9, 3, 7, with the tie broken by id.
	 */
	private void updateQuestionsFromJSONArray(JSONArray qs) throws JSONException, ParseException {
        ArrayList<Question> qarr = new ArrayList<Question>();

        HashMap<Integer, Question> hash = new HashMap<Integer, Question>();
        for (int i = 0; i < qs.length(); i++) {
            Question q = new Question(qs.getJSONObject(i));
            hash.put(q.getId(), q);
            qarr.add(q);
        }
        for (int i = 0; i < questionsInfo.length(); i++) {
            Question q = hash.get(questionsInfo.getJSONObject(i).getInt("id"));
            if (q != null) {
                q.order = i;
            }
        }

        SnoozeState snoozeState = TheApp.getInstance().getFirebaseStorage().snoozeStateForAssignmentId(getId());
        if (snoozeState != null) {
            int[] index = snoozeState.getIndex();
            for (int i=0; i < index.length; i++) {
                Question q = hash.get(index[i]);
                if (q != null) {
                    q.order = i;
                }
            }

            int[] snoozed = snoozeState.getSnoozed();
			for (int questionId : snoozed) {
                Question question = hash.get(questionId);
                if (question != null && !question.isSnoozed()) {
					question.setSnoozed();
				}
            }
        }

        // Passing null makes the method open and close its own writable database.
        markQuestionsAnswerverByQuestionInfo(qarr, null);

        Collections.sort(qarr, mComparator);
        // qarr holds exactly qs.length questions, so the target array is filled completely.
        questions = qarr.toArray(new Question[qs.length()]);
        for (Question q : questions) {
            q.downloadAttachments();
        }

        sortQuestionsContent();
    }

    /**
     * Gives each unanswered question the score recorded for its id in questionsInfo entries that
     * have a score, when Recall.isValidScore accepts it; answered questions keep their recall.
     * Uses the given database, or, when db is null, opens a writable one and closes it through
     * DBHelper.
     */
    private void markQuestionsAnswerverByQuestionInfo(ArrayList<Question> qarr, MyDatabase db) {
        if (questionsInfo != null) {
            SparseIntArray answered = new SparseIntArray();
            for (int i = 0; i < questionsInfo.length(); i++) {
                try {
                    JSONObject q = questionsInfo.getJSONObject(i);
                    if (q.has("score")) {
                        answered.put(q.getInt("id"), q.getInt("score"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (db != null) {
                for (Question q : qarr) {
                    int score = answered.get(q.getId());
                    if (Recall.isValidScore(score) && !q.isAnswered()) {
                        q.setScore(id, score, db, true);
                    }
                }
            } else {
				MyDatabase writableDatabase = null;
                try {
                    writableDatabase = DBHelper.getWritableDatabase(TheApp.getStaticApplicationContext());
                    for (Question q : qarr) {
                        int score = answered.get(q.getId());
                        if (Recall.isValidScore(score) && !q.isAnswered()) {
                            q.setScore(id, score, writableDatabase, true);
                        }
                    }
                } catch (SQLiteException e) {
                    e.printStackTrace();
                } finally {
                	DBHelper.closeDatabase();
                }
            }
        }
    }

	@Override
	public int getId() {
		return id;
	}
	
	public int getC4ExamId() {
	    return mC4ExamId;
	}
	public int getExamSessionId() {
		return mExamSessionId;
	}

	public void setExamSessionId(Integer exam_session_id) {
		mExamSessionId = exam_session_id;
	}

	public Date getDate() {
		return assignedForStart;
	}
    /**
     * Returns 0 when there is no start date, matching how dates are stored in the row.
     */
    public long getDateLong() {
        if (assignedForStart != null) {
            return assignedForStart.getTime();
        }
        return 0;
    }
	public String getDateString() {
		if (assignedForStart == null) {
			return "";
		}
		return getDateString(assignedForStart);
	}
	/**
	 * Formats a date in the default locale's medium date style. It adds the localized today or
	 * yesterday label when the date falls on the current or previous calendar day in the default
	 * time zone. Example: a date from yesterday evening gives the yesterday label, a comma and the
	 * date.
	 */
	public static String getDateString(Date date) {
		Date today = new Date();
		Calendar calToday = Calendar.getInstance();
		calToday.setFirstDayOfWeek(Calendar.MONDAY);
		calToday.setTime(today);
		int todayYear = calToday.get(Calendar.YEAR);
		int todayMonth = calToday.get(Calendar.MONTH);
		int todayDay = calToday.get(Calendar.DAY_OF_MONTH);

		// yesterday may fall in the previous month or year
		Calendar calYesterday = (Calendar) calToday.clone();
		calYesterday.add(Calendar.DAY_OF_MONTH, -1);
		
		Calendar cal = Calendar.getInstance();
		cal.setFirstDayOfWeek(Calendar.MONDAY);
		cal.setTime(date);
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);

		String dateStr = "";
		if(year == todayYear && month == todayMonth && day == todayDay) {
			dateStr = TheApp.getStaticApplicationContext().getString(R.string.today) + ", ";
		}
		else if(year == calYesterday.get(Calendar.YEAR) && month == calYesterday.get(Calendar.MONTH)
				&& day == calYesterday.get(Calendar.DAY_OF_MONTH)) {
			dateStr = TheApp.getStaticApplicationContext().getString(R.string.yesterday) + ", ";
		}
	
		return dateStr + DateFormat.getDateInstance().format(date);
	}

	/**
	 * Counts raw entries, which can differ from getQuestionsCount before questions are parsed.
	 */
	public int getQuestionsInfoCount() {
	    return questionsInfo == null ? 0 : questionsInfo.length();
	}
	public JSONArray getQuestionsInfo() {
		return questionsInfo;
	}

	@Override
	public int getQuestionsCount() {
		return questions == null ? 0 : questions.length;
	}
	/**
	 * daily_subject and weekly_diagnostic count as downloaded even with no questions; progress and
	 * isAnswered read those kinds from exams and sessions instead.
	 */
	public boolean isDownloaded() {
		return getQuestionsCount() > 0 || this.isKind(Kind.daily_subject, Kind.weekly_diagnostic);
	}
    @Override
    public Kind getKind() {
		Kind kind;
        try {
			kind = Kind.valueOf(this.kind);
        }
        catch(IllegalArgumentException e) {
            e.printStackTrace();
            kind = Kind.UNKNOWN;
        }
		return kind;
    }
    @Override
	public boolean isKind(Kind... kinds) {
	    boolean found = false;
	    Kind kind = getKind();
	    for (Kind k : kinds) {
	        if (kind == k) {
	            found = true;
	            break;
            }
        }
	    return found;
	}
    @Override
    public ListGroup getListGroup() {
        if(isKind(Kind.daily_review, Kind.daily_cv, Kind.learn_topic)) {
            return ListGroup.TodaysTasks;
        }
        if(isKind(Kind.weekly_lecture, Kind.weekly_quiz)) {
            return ListGroup.AssignedThisWeek;
        }
        if(isKind(Kind.refresh)) {
            return ListGroup.SavedRefreshTasks;
        }
        return ListGroup.WeeklyTasks;
    }

    /**
     * Returns the string resource for a group, or 0 for a group without one, such as null.
     */
    public static int getListGroupName(ListGroup listGroup) {
        return listGroup == ListGroup.TodaysTasks ? R.string.todays_tasks :
                (listGroup == ListGroup.AssignedThisWeek ? R.string.assigned_this_week :
                        (listGroup == ListGroup.WeeklyTasks ? R.string.weekly_tasks :
                                (listGroup == ListGroup.SavedRefreshTasks ? R.string.saved_refresh_tasks :
                                        0)));
    }

    public boolean isDedicatedPrepTask() {
		return isKind(Kind.daily_subject, Kind.weekly_diagnostic);
	}
	public boolean isWeeklyDiagnostic() {
	    return isKind(Kind.weekly_diagnostic);
	}
	public boolean isDailySubject() {
		return isKind(Kind.daily_subject);
	}
	public boolean isWeeklyQuiz() {
	    return isKind(Kind.weekly_quiz);
	}
	public boolean isWeeklyLearn() {
		return isKind(Kind.learn_topic);
	}

	public int getTopicCount() {
		return mCVTopics.size();
	}
	/**
	 * Returns null instead of throwing for an index outside mCVTopics.
	 */
	public Topic getTopicByIndex(int index) {
		Topic topic = null;
		try {
			topic = mCVTopics.get(index).topic;
		} catch (IndexOutOfBoundsException e) {
		}
		return topic;
	}
	
	public int getRelatedAssignmentId() {
	    return related_assignment_id;
	}
	public String getSubject() {
	    return subject;
	}

	@Override
	public IQuestion[] getQuestions() {
		return questions;
	}

	private HashMap<Integer, Question> getQuestionsHash() {
	    HashMap<Integer, Question> hash = new HashMap<Integer, Question>();
	    if (questions != null) {
	        for (int i = 0; i < questions.length; i++) {
	            Question q = questions[i];
	            hash.put(q.getId(), q);
	        }
	    }
	    return hash;
	}

	@Override
	public IQuestion getQuestionByIndex(int index) {
	    return questions != null && index < questions.length ? questions[index] : null;
	}

	/**
	 * Linear scan by id; null when the id is absent or questions are not loaded.
	 */
	public Question getQuestionById(int id) {
	    if (questions != null) {
	        for (Question question : questions) {
	            if (question.getId() == id) {
	                return question;
	            }
	        }
	    }
	    return null;
	}
	
	@Override
	public IQuestion getSingleQuestion() {
		// Only a daily_cv assignment has a single question, which is its first after sorting.
		return isKind(Kind.daily_cv) && questions != null && questions.length > 0 ? questions[0] : null;
	}

	/**
	 * Question count of the CV topic at this index. It is 0 for other kinds or an out-of-range
	 * index, and -1 when the server sent no question_count.
	 */
	public int getRefreshQuestionsCount(int index) {
		int count = 0;
		if (this.isKind(Kind.daily_cv, Kind.get_ahead_cv)) {
			try {
				count = mCVTopics.get(index).daily_cv_question_count;
			} catch (IndexOutOfBoundsException e) {
			}
		}
		return count;
	}

    @Override
    public boolean canSnooze(int index) {
        return index < getQuestionsCount()-1 && !questions[index].isAnswered();
    }

	/**
	 * Picks how far a snoozed question moves, counting the positions from index to the end. Over
	 * 15 positions gives 5 to 15; 6 to 15 gives 5 up to one less than that count; 5 or fewer moves
	 * it to the last position. Example: count 10 and index 7 give 3 positions and offset 2,
	 * landing on index 9. In every case index plus offset is at most count minus 1.
	 */
	private static int offset(int index, int count) {
		int offset;
		int unansweredCount = count - index;
		// random offset of 5 to 15 positions, limited by the number of remaining questions
		if (unansweredCount > 15) {
			offset = (int)Math.floor((Math.random() * 11) + 5);
		} else if (unansweredCount > 5) {
			offset = (int)Math.floor((Math.random() * (unansweredCount - 5)) + 5);
		} else {
			offset = unansweredCount - 1;
		}
		return offset;
	}

    @Override
    public void snooze(final int index) {
        if (!canSnooze(index)) {
            return;
        }
        int newIndex = index + offset(index, getQuestionsCount());
		Question snoozed = questions[index];
		snoozed.snooze();
		Log.d(LOG_TAG, "snooze index=" + index + " newIndex=" + newIndex + " id=" + snoozed.getId());
		for (int i = index; i < newIndex; i++) {
			questions[i] = questions[i + 1];
		}
		questions[newIndex] = snoozed;

        // Making order equal position means a later sortByOrder keeps this arrangement.
        recountOrder();

        new AsyncParralelTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                updateSnoozeToDB();
                pushSnoozeState();
                return null;
            }
        }.BackgroundQuickExecute();
    }

    /**
     * Opens a writable database, stores each question's snooze data for this assignment and closes
     * the database in finally.
     */
    private void updateSnoozeToDB() {
		MyDatabase sqLiteDatabase = null;
        try {
        	sqLiteDatabase = DBHelper.getWritableDatabase(TheApp.getStaticApplicationContext());
	        for (Question q : questions) {
				q.updateSnoozeToDB(sqLiteDatabase, id);
	        }
        }
        catch(SQLiteException e) {
            e.printStackTrace();
        }
        finally {
        	DBHelper.closeDatabase();
        }
    }

    private void recountOrder() {
        for (int i=0; i < questions.length; i++) {
            questions[i].order = i;
        }
    }
    /**
     * Re-sorts after orders or answered states change, as after pulled snooze orders or Firebase
     * scores.
     */
    private void sortByOrder() {
        if (questions != null) {
            ArrayList<Question> qarr = new ArrayList<Question>();
            for (int i = 0; i < questions.length; i++) {
                qarr.add(questions[i]);
            }
            Collections.sort(qarr, mComparator);
            questions = qarr.toArray(new Question[qarr.size()]);
        }
    }


	@Override
	public boolean isSynced() {
		return synced;
	}

	/**
	 * Returns the questions not yet synced; the list is empty, not null, when questions are not
	 * loaded.
	 */
	@Override
	public ArrayList<IQuestion> nonSyncedQuestionOccurrencesArray() {
		ArrayList<IQuestion> result = new ArrayList<>();
		if (questions == null) {
			return result;
		}
		for (IQuestion q: getQuestions()) {
			if (!q.isSynced()) {
				result.add(q);
			}
		}
		return result;
	}

	@Override
	public boolean isAllowPausing() {
		return true;
	}

	public void setSynced(boolean synced) {
		this.synced = synced;
	}

	public Date getStartedAt() {
		return startedAt;
	}

	public Date getCompletedAt() {
		return completedAt;
	}

	/**
	 * Stamps both dates with the same moment when both flags are set, overwriting any earlier
	 * value. It then marks the assignment unsynced and patches it on the server. Nothing happens
	 * when both flags are false.
	 */
	public void setStartedAt(boolean started, boolean completed) {
        if (started || completed) {
            Date date = new Date();
            if (started) {
                startedAt = date;
            }
            if (completed) {
                completedAt = date;
            }
            synced = false;
            ServerAPI.getInstance().patchAssignment(this, null);
        }
    }

	@Override
    public String toString() {
        String str = "Assignment " + kind + " id=" + id + "\n";
        if (related_assignment_id > 0) {
            str += " rid=" + related_assignment_id;
        }
        String questionsInfo = "[";
        if (questions != null) {
            for (int i=0; i < questions.length; i++) {
                Question q = questions[i];
                if (q.isAnswered()) {
                    Recall recall = q.getRecall();
                    if (recall != null) {
                        questionsInfo += "{id="+q.getId()+",score="+recall.getScore()+"},";
                    }
                }
            }
        }
        questionsInfo += "]";
        
        str += "questionsInfo.len=" + getQuestionsInfoCount() + "=" + questionsInfo + "\n";
        str += "questions.len=" + getQuestionsCount();
        return str;
    }

    /**
     * Asks ServerAPI to fetch questions on the calling thread; updateQuestions is the variant that
     * takes a completion listener.
     */
    public void updateQuestionsInThisThread() {
        ServerAPI.getInstance().getQuestionsForAssignmentInThisThread(this);
    }

    public void updateQuestions(ServerAPI.OnResponseListener onFinish) {
    	ServerAPI.getInstance().getQuestionsForAssignment(this, onFinish);
    }

    /**
     * Applies a remote snooze state. Questions listed in its index take their position there as
     * their order, and ids in its snoozed list are flagged; flags are only added here, never
     * removed. Ids not among the loaded questions are ignored. Returns whether anything changed,
     * and only then re-sorts and stores the snooze data.
     */
    public boolean pullSnoozeState(SnoozeState state) {
        Log.d(LOG_TAG, "Assigment: pullSnoozeState " + state.toString());

        boolean changed = false;
        HashMap<Integer, Question> hash = getQuestionsHash();
		int[] index = state.getIndex();
		for (int i=0; i < index.length; i++) {
			int questionId = index[i];
			Question question = hash.get(questionId);
			if (question != null && question.order != i) {
				question.order = i;
				changed = true;
			}
		}
		int[] snoozed = state.getSnoozed();
		for (int questionId : snoozed) {
			Question question = hash.get(questionId);
			if (question != null && !question.isSnoozed()) {
				question.setSnoozed();
				changed = true;
			}
		}
		if (changed) {
			sortByOrder();
			updateSnoozeToDB();
		}
		return changed;
    }

    /**
     * Sends the current arrangement to Firebase: the ids in array order, the ids of snoozed
     * questions and the position of the first unanswered question. That position stays 0 when
     * every question is answered.
     */
    private void pushSnoozeState() {
		int current_index = 0;
		ArrayList<Integer> snoozedArr = new ArrayList<>();
		for (int i=0; i < questions.length; i++) {
			if (!questions[i].isAnswered()) {
				current_index = i;
				break;
			}
		}
		int[] index = new int[questions.length];
		for (int i=0; i < questions.length; i++) {
			index[i] = questions[i].getId();
			if (questions[i].isSnoozed()) {
				snoozedArr.add(questions[i].getId());
			}
		}
		int[] snoozed = new int[snoozedArr.size()];
		for (int i=0; i < snoozedArr.size(); i++) {
			snoozed[i] = snoozedArr.get(i);
		}
		SnoozeState state = TheApp.getInstance().getFirebaseStorage().createSnoozeState(id, current_index, index, snoozed);
		TheApp.getInstance().getFirebaseStorage().pushSnoozeState(state);
	}

	/**
	 * Builds the progress record for Firebase, or returns null when no question has a nonzero
	 * score that Recall.isValidScore accepts. startedAt is added only when the stored Firebase
	 * record lacks it or holds the text null. completedAt is added only when the assignment is
	 * answered and the record lacks it in the same way, so earlier remote timestamps are kept.
	 */
	public JSONObject progressForFirebase() throws JSONException {
		JSONObject result = new JSONObject();
		JSONObject answered = new JSONObject();
		boolean isZero = true;
		if (questions != null) {
			for (Question q: questions) {
				Recall recall = q.getRecall();
				if (recall != null && recall.getScore() != 0 && Recall.isValidScore(recall.getScore())) {
					answered.put(""+q.getId(), recall.getScore());
					isZero = false;
				}
			}
		}
		if (isZero) {
			result = null;
		} else {
			// Dereferences the current user, so a user must be logged in once any score exists.
			result.put("userId", ""+ServerAPI.getInstance().getCurrentUser().getId());
			result.put("answered", answered);

			JSONObject dict = TheApp.getInstance().getFirebaseStorage().todoProgressForAssignmentId(getId());
			if (dict == null || !dict.has("startedAt") || dict.getString("startedAt") == null || dict.getString("startedAt").equals("null")) {
				result.put("startedAt", DateUtils.dateToString(startedAt));
			}
			if (isAnswered() && (dict == null || !dict.has("completedAt") || dict.getString("completedAt") == null || dict.getString("completedAt").equals("null"))) {
				result.put("completedAt", DateUtils.dateToString(completedAt));
			}
		}
		return result;
	}

	/**
	 * Reads answered scores from the Firebase progress record and applies each valid one to the
	 * matching unanswered question without a database. It buckets scores 1-2 as low, 3 as mid and
	 * 4-5 as high. total is the larger of the number of keys read and the questionsInfo length.
	 * Example: keys 12 with score 4 and 15 with score 2, plus three questionsInfo entries, give
	 * total 3, low 1 and high 1.
	 */
	private AssignmentProgressValue progressFromFirebase() {
		AssignmentProgressValue value;
		JSONObject json = TheApp.getInstance().getFirebaseStorage().answeredFromTodoProgressForAssignment(id);
		Log.e(LOG_TAG, "progressFromFirebase json=" + json);
		if (json != null) {
			int low = 0;
			int mid = 0;
			int high = 0;
			Iterator<String> keys = json.keys();
			int total_values = 0;
			while (keys.hasNext()) {
				try {
					String key = keys.next();
					int score = json.getInt(key);
					total_values += 1;
					if (!Recall.isValidScore(score)) {
						continue;
					}
					try {
						int questionId = Integer.parseInt(key);
						Question q = getQuestionById(questionId);
						if (q != null && !q.isAnswered()) {
							q.setScore(id, score, null, true);
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}

					// A key that is not a number is still counted in its bucket, because the
					// switch runs after the failed parse.
					switch (score) {
					case 1:
					case 2:
						low += 1;
						break;
					case 3:
						mid += 1;
						break;
					case 4:
					case 5:
						high += 1;
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// New scores make questions answered, which moves them to the front.
			sortByOrder();

			int total = Math.max(total_values, questionsInfo.length());
			value = new AssignmentProgressValue(total, low, mid, high);
		} else {
			value = new AssignmentProgressValue();
			value.total = questionsInfo.length();
		}
		return value;
	}

	/**
	 * Buckets questionsInfo scores like progressFromFirebase does; entries without a score, or
	 * with a score outside 1 to 5, count only toward total.
	 */
	private AssignmentProgressValue progressFromQuestionsInfo() throws JSONException {
		AssignmentProgressValue value;
		if (questionsInfo != null) {
			int low = 0;
			int mid = 0;
			int high = 0;
			for (int i=0; i < questionsInfo.length(); i++) {
				JSONObject json = questionsInfo.getJSONObject(i);
				if (json.has("score")) {
					int score = json.getInt("score");
					switch (score) {
					case 1:
					case 2:
						low += 1;
						break;
					case 3:
						mid += 1;
						break;
					case 4:
					case 5:
						high += 1;
						break;
					}
				}
			}
			int total = questionsInfo.length();
			value = new AssignmentProgressValue(total, low, mid, high);
		} else {
			value = new AssignmentProgressValue();
		}
		return value;
	}

    /**
     * Buckets each recall by score: 2 or less as low, 4 or more as high, anything else as mid.
     * Questions without a recall count only toward total.
     */
    private AssignmentProgressValue progressFromRecallsData() {
        AssignmentProgressValue value;
        int total = questions != null ? questions.length : 0;
        if (total == 0) {
            total = questionsInfo.length();
        }
        if (total > 0) {
        	int lowScore = 0;
        	int midScore = 0;
        	int highScore = 0;
        	if (questions != null) {
				for (Question q: questions) {
					Recall r = q.getRecall();
					if (r != null) {
						if (r.getScore() <= 2) {
							lowScore += 1;
						} else if (r.getScore() >= 4) {
							highScore += 1;
						} else {
							midScore += 1;
						}
					}
				}
				total = questions.length;
			}
            value = new AssignmentProgressValue(total, lowScore, midScore, highScore);
        } else {
            value = new AssignmentProgressValue();
        }
        return value;
    }

	/**
	 * Chooses the progress source by kind. Weekly diagnostic and quiz use the exam's block
	 * sessions, then the expected question count, then the first block of the exam session;
	 * daily_subject goes straight to the session. CV kinds count statuses. Other kinds use
	 * questionsInfo when questions are absent, or otherwise recalls merged with Firebase progress.
	 */
	public AssignmentProgressValue progress() {
		AssignmentProgressValue result;
		if (isDedicatedPrepTask() || isWeeklyQuiz()) {
	        if(isWeeklyDiagnostic() || isWeeklyQuiz()) {
	        	Exam exam = weeklyDiagnosticExam(false);
				if(exam != null) {
					ArrayList<ExamBlockSession> blocks = exam.getExamBlockSessions();
					if(blocks.size() > 0) {
						int total = exam.getQuestionsCount(blocks);
						int correct = exam.getAnswersCorrectCount(blocks);
						// Exam results map incorrect to low and correct to high, with mid 0; an
						// answer that is not correct counts as incorrect. Example: 20 questions
						// with 12 answered and 9 correct give total 20, low 3 and high 9.
						int incorrect = exam.getAnswersTotalCount(blocks) - correct;
						return new AssignmentProgressValue(total, incorrect, 0, correct);
					}
				}
	        	// Before the exam exists, the question count from the server still gives a total
	        	// with nothing answered.
	        	if(mC4QuestionCount > 0) {
	        		return new AssignmentProgressValue(mC4QuestionCount, 0, 0, 0);
	        	}
	        }
			ExamSession session = examSession(false);
	        if(session != null) {
	        	ArrayList<ExamBlockSession> sessions = session.getExamBlockSessions();
	        	if(sessions != null && sessions.size() > 0) {
	        		ExamBlockSession block = sessions.get(0);
	        		if(block != null) {
	        			int total = block.getQuestionsCount();
	        			int correct = block.getAnswersCorrectCount();
						int incorrect = block.getAnswersTotalCount() - correct;
						return new AssignmentProgressValue(total, incorrect, 0, correct);
	        		}
	        	}
	        }
			result = new AssignmentProgressValue();

		} else if (isKind(Kind.daily_cv, Kind.get_ahead_cv)) {
			RecallStatus[] status = getAllCVQuestionStatus();
			if (status == null) {
				status = new RecallStatus[0];
			}
			int total = status.length;
			int incorrect = 0;
			int correct = 0;
			for (RecallStatus r: status) {
				if (r == RecallStatus.incorrect) {
					incorrect += 1;
				} else if (r == RecallStatus.correct) {
					correct += 1;
				}
			}
			result = new AssignmentProgressValue(total, incorrect, 0, correct);

		} else {
			if (questions == null || questions.length == 0) {
				try {
					result = progressFromQuestionsInfo();
				} catch (JSONException e) {
					e.printStackTrace();
					return null;
				}
			} else {
				result = progressFromRecallsData();
				result.mergeWithValue(progressFromFirebase());
			}
		}
		return result;
	}
	
	/**
	 * With a c4 exam id, it looks the exam up in ExamStore and tries to create it when absent, but
	 * only when create is true. Without an exam id it takes the exam of the exam session. Returns
	 * null when nothing is found.
	 */
	public Exam weeklyDiagnosticExam(boolean create) {
	    if (mC4ExamId != 0) {
	    	Exam exam = ExamStore.getInstance().findExamById(mC4ExamId);
	    	if (exam != null) {
	    	    return exam;
            } else {
				if (create) {
					return Exam.tryCreateExamWithId(mC4ExamId);
				}
	    	}
        } else {
			ExamSession session = examSession(create);
			if (session != null) {
				return session.getExam();
			}
		}
        return null;
	}

	public ExamSession examSession(boolean create) {
	    // An id of 0 means no session. With create true it calls tryCreateSessionWithId instead of
	    // looking the session up in ExamStore.
	    return mExamSessionId != 0 ? (create ? ExamSession.tryCreateSessionWithId(mExamSessionId, null) : ExamStore.getInstance().findExamSessionById(mExamSessionId)) : null;
	}
	
	public int getCompleted() {
	    return mCompleted;
	}


    @Override
    public Boolean isAnswered() {
        Boolean answered;
        if (completedAt != null) {
            answered = true;
        } else if (isKind(Kind.weekly_lecture, Kind.learn_topic)) {
            answered = false;
        } else if(isKind(Kind.weekly_diagnostic, Kind.weekly_quiz)) {
        	Exam exam = weeklyDiagnosticExam(false);
        	if(exam != null) {
        		answered = exam.isCompleted();
			} else {
				answered = null;
			}
		} else if(isKind(Kind.daily_subject)) {
			ExamSession session = examSession(false);
			if(session != null) {
				ArrayList<ExamBlockSession> blockSessions = session.getExamBlockSessions();
				if(blockSessions != null && blockSessions.size() > 0) {
					ExamBlockSession blockSession = blockSessions.get(0);
					if(blockSession != null) {
						return blockSession.isCompleted();
					}
				}
			}
			return false;
		} else if (isKind(Kind.daily_cv, Kind.get_ahead_cv)) {
			RecallStatus status = getCVQuestionStatus();
			answered = !(status == null || status == RecallStatus.unanswered);
        } else if (questions != null && questions.length != 0) {
        	for (Question question: questions) {
        		if (!question.isAnswered()) {
        			return false;
				}
			}
        	return true;
        } else if (isKind(Kind.refresh)) {
			AssignmentProgressValue p = progress();
			answered = (p.total > 0 && p.total == p.ready);
        } else {
            boolean yes = true;
            if (questionsInfo != null) {
                try {
                    for (int i=0; i < questionsInfo.length(); i++) {
                        JSONObject info = questionsInfo.getJSONObject(i);
                        if (!info.has("score")) {
                            yes = false;
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            answered = yes;
        }
        return answered;
    }

    @Override
    public boolean isHideResult() {
		return false;
    }

    @Override
    public boolean equals(Object obj) {
        boolean same = false;
        if (obj instanceof Assignment) {
            Assignment ass = (Assignment)obj;
            same = getId() == ass.getId();
        }
        return same;
    }

    /**
     * True for a refresh assignment that is not a related assignment of the current user, when
     * every questionsInfo entry with a topic_id names the same topic and at least one entry has
     * one. Example: topic ids 4 and 4 plus an entry without a topic_id give true; 4 and 6 give
     * false.
     */
    public boolean isSingleTopicRefresh() {
	    boolean result = false;
	    if (isKind(Kind.refresh) && !User.getCurrentUser().isRelatedAssignment(id)) {
	        int topicId = -1;
	        if (questionsInfo != null) {
                try {
                    for (int i = 0; i < questionsInfo.length(); i++) {
                        JSONObject q = questionsInfo.getJSONObject(i);
                        if (q.has("topic_id")) {
                            int q_topicId = q.getInt("topic_id");
                            if (topicId == -1) {
                                topicId = q_topicId;
                            } else if (topicId != q_topicId) {
                                return result;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return result;
                }
            }
            result = topicId != -1;
        }
        return result;
    }

    /**
     * Returns the first topic from questionsInfo that Topic.findTopicById resolves, filling in its
     * name from topic_name when it has none. Returns null when this is not a single-topic refresh.
     */
    public Topic getSingleTopic() {
        if (isSingleTopicRefresh() && questionsInfo != null) {
            try {
                for (int i = 0; i < questionsInfo.length(); i++) {
                    JSONObject q = questionsInfo.getJSONObject(i);
                    if (q.has("topic_id")) {
                        int q_topicId = q.getInt("topic_id");
                        Topic topic = Topic.findTopicById(q_topicId);
                        if (topic != null) {
                            if (!topic.hasName() && q.has("topic_name")) {
                                topic.setName(q.getString("topic_name"));
                            }
                            return topic;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public Lecture getLecture() {
		return LectureCache.getInstance().getLecture(lectureTagId, rootTagId);
    }

    public String getQuizWeek() {
		return LectureCache.getInstance().getWeek(parentTagId, rootTagId);
    }

    /**
     * Cached after the first non-null lookup by root tag id; a null result is looked up again on
     * the next call.
     */
    private Product product = null;
	public Product getProduct() {
		if (product == null) {
			product = ProductStore.getInstance().getProductById(getRootTagId());
		}
		return product;
	}

    public boolean isMarksChanged() {
		return new Prefs().getMarkChanged(getId(), mMarksChanged);
    }

    /**
     * Without forever, only the in-memory flag is cleared, and the constructor or updateWithJSON
     * can set it again from server JSON.
     */
    public void resetMarksChanged(boolean forever) {
		mMarksChanged = false;
		if (forever) {
			new Prefs().setMarkChangedFalse(getId());
		}
	}

	public int getRootTagId() {
		return rootTagId;
	}

	public int getParentTagId() {
		return parentTagId;
	}

	public int getLectureTagId() {
		return lectureTagId;
	}
}
