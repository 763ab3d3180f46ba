// Part of the local stand-in for the app's back-end servers (see ReplacementServer): review
// priorities, available counts, new review and get-ahead to-dos, attachment images.
package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import server.ReplacementServer.Reply;
import server.ReplacementServer.Request;

/**
 * Review questions: the risk-of-forgetting priorities, the counts of questions a get-ahead can
 * take, new to-dos (a regenerated daily review, get-ahead, get-ahead cases, refresh) and the image
 * files of question attachments. The review questions of a user are the questions of the topics
 * the user has marked.
 */
class ReviewApi {

    private static final Pattern ONE_TODO = Pattern.compile("/api/v2/assignments/(\\d+)");

    private final State state;
    private final Api api;

    ReviewApi(State state, Api api) {
        this.state = state;
        this.api = api;
    }

    // ---------------------------------------------------------------- derived values

    private static boolean visible(State.Todo t, Instant now) {
        return t.start == null || (!t.start.isAfter(now) && (t.end == null || t.end.isAfter(now)));
    }

    /** Questions of the given type ("recall" or "choice") of the topics the user marked, urgent marks first. */
    private List<State.Question> markedQuestions(State.Account a, String type) {
        List<State.Question> result = new ArrayList<>();
        for (int kind = 1; kind <= 3; kind++) {
            for (Map.Entry<Integer, Integer> m : a.marks.entrySet()) {
                if (m.getValue() != kind) continue;
                for (State.Question q : state.questions.values()) {
                    if (q.topicId == m.getKey() && type.equals(q.type)) result.add(q);
                }
            }
        }
        return result;
    }

    /**
     * Risk of forgetting in [0, 0.99]: 0.95 for a question never recalled, else it grows from
     * 1 - score/5 towards 1 as days pass since the latest recall.
     */
    private static double risk(State.Recall latest, Instant now) {
        if (latest == null) return 0.95;
        double days = Math.max(0, now.getEpochSecond() - latest.at.getEpochSecond()) / 86400.0;
        double risk = 1 - (latest.score / 5.0) * Math.pow(0.8, days);
        return Math.max(0, Math.min(0.99, risk));
    }

    /**
     * Marked questions not yet in one of the user's current to-dos (for cases: nor answered),
     * highest risk first: what a get-ahead can take.
     */
    private List<State.Question> available(State.Account a, boolean cases) {
        Instant now = Instant.now();
        List<Integer> taken = new ArrayList<>();
        for (State.Todo t : state.todos.values()) {
            if (t.accountId == a.id && visible(t, now)) taken.addAll(t.questionIds);
        }
        Map<Integer, String> results = state.caseResults(a);
        final Map<Integer, State.Recall> latest = state.latestRecalls(a);
        final Instant at = now;
        List<State.Question> result = new ArrayList<>();
        for (State.Question q : markedQuestions(a, cases ? "choice" : "recall")) {
            if (!taken.contains(q.id) && !(cases && results.containsKey(q.id))) result.add(q);
        }
        Collections.sort(result, new Comparator<State.Question>() {
            @Override
            public int compare(State.Question x, State.Question y) {
                int c = Double.compare(risk(latest.get(y.id), at), risk(latest.get(x.id), at));
                return c != 0 ? c : Integer.compare(x.id, y.id);
            }
        });
        return result;
    }

    // ---------------------------------------------------------------- handlers

    /** GET /api/v2/assignments/priorities: every marked review question with its mark kind and risk. */
    Reply priorities(Request r) {
        Instant now = Instant.now();
        Map<Integer, State.Recall> latest = state.latestRecalls(r.user);
        ObjectNode o = Api.obj();
        ArrayNode list = o.putArray("priorities");
        for (State.Question q : markedQuestions(r.user, "recall")) {
            list.addObject().put("question_id", q.id).put("playlist_type", r.user.marks.get(q.topicId))
                    .put("current_priority", risk(latest.get(q.id), now));
        }
        return Api.ok(o);
    }

    /** GET /api/v2/assignments/recall-questions-count or cv-questions-count. */
    Reply availableCount(Request r) {
        ObjectNode o = Api.obj();
        o.put("available_question_count", available(r.user, "cv".equals(r.match.group(1))).size());
        return Api.ok(o);
    }

    /**
     * POST /api/v2/assignments {"todo":{"kind":...}}:
     * daily_review: today's review made again from the marked topics (after marks changed); the
     * old one goes, its scores and linked refresh to-dos pass to the new one.
     * get_ahead / get_ahead_cv with question_count: that many available questions for today;
     * 422 when fewer are available.
     * Answers 201 {"todo":TODO with its questions}.
     */
    Reply createTodo(Request r) {
        JsonNode todo = r.json == null ? null : r.json.get("todo");
        if (todo == null || !todo.isObject()) return Api.error(422, "todo object expected");
        String kind = todo.path("kind").asText();
        Instant now = Instant.now();
        State.Todo t = new State.Todo();
        t.id = state.newId();
        t.accountId = r.user.id;
        t.kind = kind;
        if ("daily_review".equals(kind)) {
            for (State.Question q : markedQuestions(r.user, "recall")) t.questionIds.add(q.id);
            if (t.questionIds.isEmpty()) return Api.error(422, "no marked topics");
            for (State.Todo old : new ArrayList<>(state.todos.values())) {
                if (old.accountId != r.user.id || !"daily_review".equals(old.kind) || !visible(old, now)) continue;
                for (Map.Entry<Integer, Integer> s : old.scores.entrySet()) {
                    if (t.questionIds.contains(s.getKey())) t.scores.put(s.getKey(), s.getValue());
                }
                for (State.Todo linked : state.todos.values()) {
                    if (linked.relatedAssignmentId == old.id) linked.relatedAssignmentId = t.id;
                }
                state.todos.remove(old.id);
            }
        } else if ("get_ahead".equals(kind) || "get_ahead_cv".equals(kind)) {
            int count = todo.path("question_count").asInt(0);
            List<State.Question> free = available(r.user, "get_ahead_cv".equals(kind));
            if (count < 1 || count > free.size()) return Api.error(422, free.size() + " questions available");
            for (State.Question q : free.subList(0, count)) t.questionIds.add(q.id);
        } else {
            return Api.error(422, "kind not handled: " + kind);
        }
        t.start = State.dayStart(r.user, now);
        t.end = t.start.plusSeconds(86400L);
        state.todos.put(t.id, t);
        Request get = new Request();
        get.method = "GET";
        get.path = "/api/v2/assignments/" + t.id;
        get.match = ONE_TODO.matcher(get.path);
        get.match.matches();
        get.user = r.user;
        return new Reply(201, api.assignment(get).body);
    }

    /** GET /files/{name}: the image of an attachment, a PNG drawn here (a coloured panel on white). */
    Reply file(Request r) throws IOException {
        String name = r.match.group(1);
        boolean known = false;
        for (State.Question q : state.questions.values()) {
            for (State.Attachment a : q.attachments) known |= a.file.equals(name);
        }
        if (!known) return Api.error(404, "no such file " + name);
        BufferedImage image = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 320, 200);
        g.setColor(new Color(0xB71C1C));
        g.fillRect(40, 40, 240, 120);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        Reply reply = new Reply(200, null);
        reply.raw = out.toByteArray();
        reply.contentType = "image/png";
        return reply;
    }
}
