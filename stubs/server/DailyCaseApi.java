package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import server.ReplacementServer.Reply;
import server.ReplacementServer.Request;

/**
 * Daily patient cases: the answer to a case (daily-cvs), and the refresh to-dos a case's results
 * link to one of its topics (created and deleted from the case's results).
 */
class DailyCaseApi {

    private static final List<String> CASE_KINDS = Arrays.asList("daily_cv", "get_ahead_cv");
    private static final Pattern ONE_TODO = Pattern.compile("/api/v2/assignments/(\\d+)");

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

    /**
     * POST /api/v2/assignments {"todo":{"kind":"refresh","topic_ids":[..],"related_assignment_id"?,...}}:
     * a refresh to-do of the review questions of those topics. Answers {"todo":TODO with questions}.
     */
    Reply createTodo(Request r) {
        JsonNode todo = r.json == null ? null : r.json.get("todo");
        if (todo == null || !todo.isObject()) return Api.error(422, "todo object expected");
        if (!"refresh".equals(todo.path("kind").asText())) return Api.error(422, "kind not handled: " + todo.path("kind").asText());
        State.Todo t = new State.Todo();
        t.id = state.newId();
        t.accountId = r.user.id;
        t.kind = "refresh";
        t.relatedAssignmentId = todo.path("related_assignment_id").asInt(0);
        for (JsonNode id : todo.path("topic_ids")) {
            for (State.Question q : state.questions.values()) {
                if (q.topicId == id.asInt() && "recall".equals(q.type)) t.questionIds.add(q.id);
            }
        }
        if (t.questionIds.isEmpty()) return Api.error(422, "no questions for these topics");
        state.todos.put(t.id, t);
        Reply one = api.assignment(requestFor(r, t.id));
        return new Reply(201, one.body);
    }

    /** DELETE /api/v2/assignments/{id}: the to-do is gone from later lists. */
    Reply deleteTodo(Request r) {
        Reply one = api.assignment(requestFor(r, r.pathInt(1)));
        if (one.status != 200) return one;
        state.todos.remove(r.pathInt(1));
        return one;
    }

    /** A GET of one to-do for the same user, to answer with the to-do as Api shows it. */
    private static Request requestFor(Request r, int todoId) {
        Request get = new Request();
        get.method = "GET";
        get.path = "/api/v2/assignments/" + todoId;
        get.match = ONE_TODO.matcher(get.path);
        get.match.matches();
        get.user = r.user;
        return get;
    }
}
