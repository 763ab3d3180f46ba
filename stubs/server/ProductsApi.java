// Part of the local stand-in for the app's back-end servers (see ReplacementServer): topic search,
// custom review sets and refresh to-dos, solve-cases and review-cases sessions.
package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import server.ReplacementServer.Reply;
import server.ReplacementServer.Request;

/**
 * Products and topics: topic search, custom review sets (sss) and refresh to-dos made from topics,
 * deleting a to-do, and the specific case sessions (solve new cases, review answered cases).
 */
class ProductsApi {

    private final State state;
    private final Api api;

    ProductsApi(State state, Api api) {
        this.state = state;
        this.api = api;
    }

    /** One topic as it sits in one tree: its tag id there, the tree's id and the path of its tag. */
    private static class Hit {
        State.Topic topic;
        int tagId;
        int productId;
        List<String> path;
    }

    /** Every topic of a tree, depth first; with highYieldOnly only high-yield topics. */
    private void collect(State.TreeNode node, String rootName, List<String> parentPath, int productId,
                         int tagOffset, boolean highYieldOnly, List<Hit> into) {
        List<String> path = new ArrayList<>(parentPath);
        path.add(rootName != null ? rootName : node.name);
        for (int id : node.topicIds) {
            State.Topic t = state.topics.get(id);
            if (t == null || (highYieldOnly && !t.highYield)) continue;
            Hit h = new Hit();
            h.topic = t;
            h.tagId = t.tagId + tagOffset;
            h.productId = productId;
            h.path = path;
            into.add(h);
        }
        for (State.TreeNode c : node.tags) collect(c, null, path, productId, tagOffset, highYieldOnly, into);
    }

    /** The topics under root_id (a main, high-yield or course tree), or under every main tree. */
    private List<Hit> topicsUnder(String rootId) {
        List<Hit> hits = new ArrayList<>();
        for (State.Product p : state.products) {
            if (p.tree != null && (rootId == null || rootId.equals(String.valueOf(p.tree.id)))) {
                collect(p.tree, null, new ArrayList<String>(), p.tree.id, 0, false, hits);
            }
            if (p.tree != null && p.highYieldId != 0 && rootId != null && rootId.equals(String.valueOf(p.highYieldId))) {
                collect(p.tree, p.tree.name + " High-Yield", new ArrayList<String>(), p.highYieldId,
                        State.HIGH_YIELD_TAG_OFFSET, true, hits);
            }
            if (p.courseTree != null && rootId != null && rootId.equals(String.valueOf(p.courseTree.id))) {
                collect(p.courseTree, null, new ArrayList<String>(), p.courseTree.id, State.COURSE_TAG_OFFSET, false, hits);
            }
        }
        return hits;
    }

    /** GET /api/v2/topics-search?query&offset&limit[&root_id]: topics whose name holds the query. */
    Reply topicSearch(Request r) {
        String query = r.params.get("query");
        if (query == null || query.trim().length() < 3) return Api.error(422, "query needs 3 or more letters");
        String needle = query.trim().toLowerCase();
        int offset = Integer.parseInt(r.params.containsKey("offset") ? r.params.get("offset") : "0");
        int limit = Integer.parseInt(r.params.containsKey("limit") ? r.params.get("limit") : "30");
        List<Hit> matches = new ArrayList<>();
        Set<Integer> seen = new LinkedHashSet<>();
        for (Hit h : topicsUnder(r.params.get("root_id"))) {
            if (h.topic.name.toLowerCase().contains(needle) && seen.add(h.topic.id)) matches.add(h);
        }
        ObjectNode o = Api.obj();
        ArrayNode hits = o.putArray("hits");
        for (int i = offset; i < matches.size() && i < offset + limit; i++) {
            Hit h = matches.get(i);
            ObjectNode ref = hits.addObject();
            ref.put("topic_id", h.topic.id);
            ref.put("id", h.tagId);
            ref.put("tag_id", h.tagId);
            ref.put("product_id", h.productId);
            ref.put("name", h.topic.name);
            ArrayNode path = ref.putArray("path");
            for (String p : h.path) path.add(p);
        }
        o.put("total", matches.size());
        return Api.ok(o);
    }

    private static Set<Integer> ints(JsonNode array) {
        Set<Integer> ids = new LinkedHashSet<>();
        for (JsonNode n : array) ids.add(n.asInt());
        return ids;
    }

    /** "unanswered", "low" (1-2), "moderate" (3) or "high" (4-5) by the latest recall. */
    private static String scoreBucket(State.Recall latest) {
        if (latest == null) return "unanswered";
        if (latest.score <= 2) return "low";
        return latest.score == 3 ? "moderate" : "high";
    }

    /**
     * POST /api/v2/assignments {"todo":{"kind":"sss"|"refresh","topic_ids","playlist_types",
     * "include_unanswered|low|moderate|high", "related_assignment_id"?}}: a to-do of the recall
     * questions of those topics whose latest score is in an included bucket; for sss also only
     * topics whose mark is one of the playlist types; assigned for the user's day. 422 when no
     * question matches.
     */
    Reply createTodo(Request r) {
        JsonNode todo = r.json == null ? null : r.json.get("todo");
        if (todo == null || !todo.isObject()) return Api.error(422, "todo object expected");
        String kind = todo.path("kind").asText();
        if (!"sss".equals(kind) && !"refresh".equals(kind)) return Api.error(422, "unknown kind " + kind);
        Set<Integer> topicIds = ints(todo.path("topic_ids"));
        Set<Integer> types = ints(todo.path("playlist_types"));
        Map<Integer, State.Recall> latest = state.latestRecalls(r.user);
        State.Todo t = new State.Todo();
        for (State.Question q : state.questions.values()) {
            if (!"recall".equals(q.type) || !topicIds.contains(q.topicId)) continue;
            if ("sss".equals(kind) && !types.contains(r.user.marks.get(q.topicId))) continue;
            if (!todo.path("include_" + scoreBucket(latest.get(q.id))).asBoolean(false)) continue;
            t.questionIds.add(q.id);
        }
        if (t.questionIds.isEmpty()) return Api.error(422, "no questions for the selected options");
        if (todo.has("related_assignment_id")) {
            State.Todo related = state.todos.get(todo.path("related_assignment_id").asInt());
            if (related == null || related.accountId != r.user.id) return Api.error(422, "unknown related assignment");
            t.relatedAssignmentId = related.id;
        }
        t.id = state.newId();
        t.accountId = r.user.id;
        t.kind = kind;
        t.start = State.dayStart(r.user, Instant.now());
        t.end = t.start.plusSeconds(86400L);
        state.todos.put(t.id, t);
        ObjectNode o = Api.obj();
        o.set("todo", api.todoJson(t, true));
        return new Reply(201, o);
    }

    /** DELETE /api/v2/assignments/{id}: the to-do is gone from later lists. */
    Reply deleteTodo(Request r) {
        State.Todo t = state.todos.get(r.pathInt(1));
        if (t == null || t.accountId != r.user.id) return Api.error(404, "no such assignment");
        state.todos.remove(t.id);
        ObjectNode o = Api.obj();
        o.put("id", t.id);
        o.put("deleted", true);
        return Api.ok(o);
    }

    /**
     * POST /api/v2/specific-exam-sessions {"data":{"attributes":{"test-mode","include-unanswered",
     * "include-incorrect","include-correct","max-count","in-review","topic-ids"}}}: a session with
     * no exam and one block of up to max-count case questions of those topics, unseen first, then
     * incorrect, then correct (the user's case results). 422 when none matches.
     */
    Reply createSpecificSession(Request r) {
        JsonNode a = r.json == null ? null : r.json.path("data").path("attributes");
        if (a == null || !a.isObject()) return Api.error(422, "data.attributes expected");
        Set<Integer> topicIds = ints(a.path("topic-ids"));
        int max = a.path("max-count").asInt(0);
        Map<Integer, String> results = state.caseResults(r.user);
        List<State.Question> chosen = new ArrayList<>();
        String[] order = {"unanswered", "incorrect", "correct"};
        for (String result : order) {
            if (!a.path("include-" + result).asBoolean(false)) continue;
            for (State.Question q : state.questions.values()) {
                if (chosen.size() >= max) break;
                String has = results.containsKey(q.id) ? results.get(q.id) : "unanswered";
                if ("choice".equals(q.type) && topicIds.contains(q.topicId) && result.equals(has)) chosen.add(q);
            }
        }
        if (chosen.isEmpty()) return Api.error(422, "no cases for the selected options");
        String mode = a.path("test-mode").asText("tutor");
        State.ExamSession s = new State.ExamSession();
        s.id = state.newId();
        s.accountId = r.user.id;
        s.testMode = mode;
        State.BlockSession b = new State.BlockSession();
        b.id = state.newId();
        b.durationMinutes = Math.max(1, (chosen.size() * 90 + 59) / 60);
        for (State.Question q : chosen) {
            State.QuestionOccurrence qo = new State.QuestionOccurrence();
            qo.id = state.newId();
            qo.questionId = q.id;
            int position = 0;
            for (State.Choice c : q.choices) {
                State.AnswerOccurrence ao = new State.AnswerOccurrence();
                ao.id = state.newId();
                ao.choiceId = c.id;
                ao.position = position++;
                if (c.correct) qo.correctAnswerOccurrenceId = ao.id;
                qo.answers.add(ao);
            }
            b.occurrences.add(qo);
        }
        s.blocks.add(b);
        state.examSessions.put(s.id, s);
        ObjectNode o = Api.obj();
        o.putObject("data").put("type", "specific-exam-sessions").put("id", s.id);
        return new Reply(201, o);
    }
}
