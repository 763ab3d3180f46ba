/*
 * Buckets question priority records from JSON into ten bars by current_priority, counting each
 * bar's items per playlist type both overall and for questions in the given assignment, then hands
 * the bars and the largest bar total to a progress view. A single instance is created lazily on
 * the first getInstance call and shared. parse must run before updateProgress; until then the bars
 * are null and the maximum is 0. Each parse discards the previous bars.
 */
package me.firecracker.common.Model.task;

import java.util.ArrayList;
import java.util.HashSet;

import me.firecracker.common.Model.Assignment;
import me.firecracker.common.Model.base.IQuestion;
import me.firecracker.common.ui.details.questions.views.PrioritizationProgressView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrioritiesStore {
    private static PrioritiesStore mInstance = null;

    public static PrioritiesStore getInstance() {
        if (mInstance == null) {
            mInstance = new PrioritiesStore();
        }
        return mInstance;
    }

    /**
     * Per-bar counts of urgent, current and past items.
     */
    public static class BarData {
        public int urgent;
        public int current;
        public int past;

        public int getTotal() {
            return urgent + current + past;
        }
    }

    public static class Item {
        public JSONObject json;
        public int question_id;
        public int playlist_type;
        public double current_priority;
        public boolean isTodayQuestion;

        public Item(JSONObject json, int question_id, int playlist_type, double current_priority,
                    boolean isTodayQuestion) {
            this.json = json;
            this.question_id = question_id;
            this.playlist_type = playlist_type;
            this.current_priority = current_priority;
            this.isTodayQuestion = isTodayQuestion;
        }
    }

    /**
     * One priority bucket holding its items plus overall and today counts.
     */
    public static class Bar {
        public BarData overal = new BarData();
        public BarData today = new BarData();
        public ArrayList<Item> items = new ArrayList<>();

        /**
         * playlist_type 1 counts as urgent, 2 as current, 3 as past; any other type is kept in
         * items but counted nowhere, so getTotal can be smaller than items.size().
         */
        public void add(Item item) {
            items.add(item);

            if (item.playlist_type == 1) {
                overal.urgent++;
                if (item.isTodayQuestion) {
                    today.urgent++;
                }
            } else if (item.playlist_type == 2) {
                overal.current++;
                if (item.isTodayQuestion) {
                    today.current++;
                }
            } else if (item.playlist_type == 3) {
                overal.past++;
                if (item.isTodayQuestion) {
                    today.past++;
                }
            }
        }

        /**
         * Uses overall counts only, so today's subset does not affect the total.
         */
        public int getTotal() {
            return overal.getTotal();
        }
    }

    private ArrayList<Bar> mBars = null;
    private int mMaxValue = 0;

    public void parse(Assignment assignment, JSONObject data) {
        // Ids of the assignment's questions mark which items are today questions; a null
        // assignment or question array leaves the set empty so nothing is marked.
        HashSet<Integer> todayQuestionIds = new HashSet<>();
        if (assignment != null) {
            IQuestion[] questions = assignment.getQuestions();
            if (questions != null) {
                for (IQuestion q : questions) {
                    todayQuestionIds.add(q.getId());
                }
            }
        }

        mBars = new ArrayList<>();

        for (int i = 0; i < 10; i++) {
            Bar bar = new Bar();
            mBars.add(bar);
        }


        // A missing priorities array leaves all ten bars empty and the maximum 0; a bad element
        // only skips that element.
        try {
            JSONArray priorities = data.getJSONArray("priorities");
            for (int i = 0; i < priorities.length(); i++) {
                try {
                    JSONObject dataJSON = priorities.getJSONObject(i);
                    double current_priority = dataJSON.getDouble("current_priority");
                    int playlist_type = dataJSON.getInt("playlist_type");
                    int question_id = dataJSON.getInt("question_id");
                    // The cast truncates toward zero; e.g. 0.37 maps to bar 3, 1.0 maps to 10 and
                    // is skipped, and -0.05 becomes (int)-0.5 = 0 and lands in bar 0.
                    int index = (int) (current_priority * 10);
                    if (index < 0 || index >= mBars.size()) {
                        continue;
                    }

                    Bar bar = mBars.get(index);
                    bar.add(new Item(dataJSON, question_id, playlist_type, current_priority,
                            todayQuestionIds.contains(question_id)));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The largest overall bar total is passed to the view together with the bars.
        mMaxValue = 0;
        for (int i = 0; i < 10; i++) {
            int total = mBars.get(i).getTotal();
            if (mMaxValue < total)
                mMaxValue = total;
        }
    }


    public void updateProgress(PrioritizationProgressView progressView) {
        progressView.setProgress(mMaxValue, mBars);
    }
}
