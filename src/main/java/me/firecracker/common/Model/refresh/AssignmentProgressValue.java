/*
 * Holds counts of answered questions split into score bands (below 3, exactly 3, above 3) against
 * a total, and turns them into a progress fraction or a subtitle string. Builder.createWeekByJson
 * parses a JSON array of score records, keeps one record per question for each of the last seven
 * days, and produces one value per day. Values can be summed with addValue or combined field by
 * field with mergeWithValue. The subtitle method combines the assignment's kind, answered flag and
 * server completed count with this value's ready and total.
 */
package me.firecracker.common.Model.refresh;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;

import me.firecracker.common.Model.Assignment;
import me.firecracker.common.Model.UserDate;
import me.firecracker.common.Model.base.IQuestionSet;
import me.firecracker.common.R;
import me.firecracker.common.utils.DateUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssignmentProgressValue {
    public int total = 0;
    public int ready = 0;
    public int score1_2 = 0;
    public int score3 = 0;
    public int score4_5 = 0;

    public AssignmentProgressValue() {
        this.total = 0;
        this.ready = 0;
        this.score1_2 = 0;
        this.score3 = 0;
        this.score4_5 = 0;
    }

    /**
     * ready is always the sum of the three bands, and total is raised to at least ready so the
     * fraction cannot pass 1 for non-negative counts; e.g. total 3 with bands 2, 1, 1 gives ready
     * 4 and total 4.
     */
    public AssignmentProgressValue(int total, int score1_2, int score3, int score4_5) {
        this.ready = score1_2 + score3 + score4_5;
        this.total = Math.max(total, this.ready);

        this.score1_2 = score1_2;
        this.score3 = score3;
        this.score4_5 = score4_5;
    }

    /**
     * Returns 0 for an empty total instead of dividing by zero; e.g. ready 3 and total 4 give
     * 0.75.
     */
    public float getProgress() {
        if (total == 0) return 0;
        return (float) ready / (float) total;
    }

    public void addValue(AssignmentProgressValue value) {
        total += value.total;
        ready += value.ready;
        score1_2 += value.score1_2;
        score3 += value.score3;
        score4_5 += value.score4_5;
    }

    /**
     * Each field takes its own maximum, so the result can mix fields from both values and ready
     * may no longer equal the band sum; e.g. (total 5, ready 2) merged with (total 3, ready 4)
     * gives total 5, ready 4.
     */
    public void mergeWithValue(AssignmentProgressValue value) {
        this.total = Math.max(value.total, this.total);
        this.ready = Math.max(value.ready, this.ready);
        this.score1_2 = Math.max(value.score1_2, this.score1_2);
        this.score3 = Math.max(value.score3, this.score3);
        this.score4_5 = Math.max(value.score4_5, this.score4_5);
    }

    /**
     * Two values are equal only when all five counts match.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof AssignmentProgressValue) {
            AssignmentProgressValue to = (AssignmentProgressValue) o;
            return this.total == to.total && this.ready == to.ready &&
                    this.score1_2 == to.score1_2 && this.score3 == to.score3 && this.score4_5 == to.score4_5;
        }
        return false;
    }

    /**
     * Returns "<subtype>: <status>", where subtype comes from the assignment kind and status is
     * either a completed count or a remaining count.
     */
    public String getDedicatedPrepTaskSubTitle(Context context, Assignment task) {
        String subType;
        // A daily subject uses its subject name, or the generic test string when the name is null;
        // a weekly quiz uses the quiz string; every other kind uses the progress exam string.
        if (task.isKind(IQuestionSet.Kind.daily_subject)) {
            String subject = task.getSubject();
            if (subject != null)
                subType = subject;
            else
                subType = context.getString(R.string.test);
        } else if (task.isKind(IQuestionSet.Kind.weekly_quiz)) {
            subType = context.getString(R.string.quiz);
        } else {
            subType = context.getString(R.string.progress_exam);
        }
        // A null answered flag is treated as not answered.
        Boolean answered = task.isAnswered();
        if (answered == null) answered = false;
        int progress;
        // Answered tasks report how many are done, others how many remain; e.g. total 10 and ready
        // 3 give 3 when answered and 7 otherwise.
        if (answered) progress = ready;
        else
            progress = total - ready;
        int completedByServer = task.getCompleted();
        // When answered and the server's completed count is larger, it replaces the local count.
        if (answered)
            progress = completedByServer > progress ? completedByServer : progress;
        String statusStr;
        // Singular and plural strings are chosen by count; a count of 0 when answered still uses
        // the plural string.
        if (answered) {
            if (progress == 1)
                statusStr = context.getString(R.string.n_case_completed, progress);
            else
                statusStr = context.getString(R.string.n_cases_completed, progress);
        } else {
            // With nothing remaining, the prompt string without a number is used.
            if (progress == 0) {
                statusStr = context.getString(R.string.do_cases);
            } else if (progress == 1) {
                statusStr = context.getString(R.string.n_more_case, progress);
            } else {
                statusStr = context.getString(R.string.n_more_cases, progress);
            }
        }
        return subType + ": " + statusStr;
    }

    public static class Builder {
        /**
         * One parsed score record; ordering compares updated_at so records can be sorted by time
         * before bucketing.
         */
        private static class Item implements Comparable<Item> {
            public int question_id;
            public UserDate updated_at;
            public int score;

            /**
             * Throws JSONException when any of the three fields is missing; updated_at is parsed
             * as a UTC date.
             */
            private Item(JSONObject json) throws JSONException {
                this.question_id = json.getInt("question_id");
                this.updated_at = UserDate.createFromUTC(DateUtils.dateFromString(json.getString("updated_at")));
                this.score = json.getInt("score");
            }

            /**
             * Returns null instead of throwing on bad JSON, so callers must check the result.
             */
            public static Item create(JSONObject json) {
                try {
                    return new Item(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            public int compareTo(@NonNull Item o) {
                return this.updated_at.compare(o.updated_at);
            }
        }

        /**
         * Returns null for null input; otherwise always seven values where index 0 is the current
         * day and index n is n days back. A single malformed element throws out of the whole call
         * because the constructor is used directly rather than create.
         */
        public AssignmentProgressValue[] createWeekByJson(JSONArray jsons) throws JSONException {
            if (jsons == null) return null;
            ArrayList<Item> items = new ArrayList<>();
            for (int i = 0; i < jsons.length(); ++i) {
                JSONObject json = jsons.getJSONObject(i);
                items.add(new Item(json));
            }

            // Sorting first means that when one question has several records on the same day, the
            // record sorting last by updated_at overwrites the earlier ones in the day's map.
            Collections.sort(items);

            // Seven day buckets, each keyed by question_id so a question counts at most once per
            // day.
            SparseArray<SparseArray<Item>> itemsByDays = new SparseArray<>();
            for (int i = 0; i < 7; ++i) {
                SparseArray<Item> itemsInDay = new SparseArray<>();
                itemsByDays.put(i, itemsInDay);
            }

            UserDate nowDate = new UserDate();
            for (int i = 0; i < items.size(); ++i) {
                Item item = items.get(i);
                int daysDiff = UserDate.getDayDiff(nowDate.getDateForComparison(), item.updated_at.getDateForComparison());
                // Records with a negative day difference or seven or more days apart are ignored.
                if (daysDiff < 0 || daysDiff >= 7) continue;
                itemsByDays.get(daysDiff).put(item.question_id, item);
            }

            int[] score1_2 = new int[7];
            int[] score3 = new int[7];
            int[] score4_5 = new int[7];

            for (int daysBack = 0; daysBack < 7; ++daysBack) {
                SparseArray<Item> itemsForDay = itemsByDays.get(daysBack);
                for (int i = 0; i < itemsForDay.size(); ++i) {
                    Item item = itemsForDay.valueAt(i);
                    // Scores below 3 count as 1–2, above 3 as 4–5, and exactly 3 as 3; e.g. a
                    // score of 0 lands in the 1–2 band.
                    if (item.score < 3)
                        score1_2[daysBack]++;
                    else if (item.score > 3)
                        score4_5[daysBack]++;
                    else
                        score3[daysBack]++;
                }
            }

            AssignmentProgressValue[] progressArr = new AssignmentProgressValue[7];

            // The total passed in is the band sum, so each day's progress is 1 when it has any
            // records and 0 when empty.
            for (int i = 0; i < 7; ++i) {
                AssignmentProgressValue progress = new AssignmentProgressValue(
                        score1_2[i] + score3[i] + score4_5[i],
                        score1_2[i],
                        score3[i],
                        score4_5[i]
                );
                progressArr[i] = progress;
            }

            return progressArr;
        }
    }
}
