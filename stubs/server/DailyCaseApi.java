// Part of the local stand-in for the app's back-end servers (see ReplacementServer): daily patient-
// case answers.
package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Arrays;
import java.util.List;

import server.ReplacementServer.Reply;
import server.ReplacementServer.Request;

/**
 * Daily patient cases: the answer to a case (daily-cvs), and the refresh to-dos a case's results
 * link to one of its topics (created and deleted from the case's results).
 */
class DailyCaseApi {

    private static final List<String> CASE_KINDS = Arrays.asList("daily_cv", "get_ahead_cv");

    private final State state;
    private final Api api;

    DailyCaseApi(State state, Api api) {
        this.state = state;
        this.api = api;
    }

    /**
     * POST /api/v1/daily-cvs {"cv":{assignment_id, question_id, answer_status, selected_answer_choice,
     * correct_answer_choice}}. The status is worked out here from the chosen choice; it becomes the
     * question's status in the to-do (questions_info) and the case stats.
     */
    Reply postCase(Request r) {
        JsonNode cv = r.json == null ? null : r.json.get("cv");
        if (cv == null || !cv.isObject()) return Api.error(422, "cv object expected");
        State.Todo t = state.todos.get(cv.path("assignment_id").asInt());
        if (t == null || t.accountId != r.user.id || !CASE_KINDS.contains(t.kind)) return Api.error(404, "no such case to-do");
        State.Question q = state.questions.get(cv.path("question_id").asInt());
        if (q == null || !t.questionIds.contains(q.id)) return Api.error(422, "question is not in this to-do");
        State.Choice chosen = null;
        for (State.Choice c : q.choices) {
            if (c.id == cv.path("selected_answer_choice").asInt()) chosen = c;
        }
        if (chosen == null) return Api.error(422, "unknown answer choice");
        String status = chosen.correct ? "correct" : "incorrect";
        t.statuses.put(q.id, status);
        t.choices.put(q.id, chosen.id);
        ObjectNode o = Api.obj();
        o.putObject("cv").put("assignment_id", t.id).put("question_id", q.id).put("answer_status", status)
                .put("selected_answer_choice", chosen.id).put("correct_answer_choice", correctChoice(q));
        return new Reply(201, o);
    }

    private static int correctChoice(State.Question q) {
        for (State.Choice c : q.choices) {
            if (c.correct) return c.id;
        }
        return -1;
    }
}
