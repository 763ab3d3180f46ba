// Part of the local stand-in for the app's back-end servers (see ReplacementServer): exam lists,
// statistics, block sessions, pauses, answers, the adaptive pool and the scorecard.
package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import server.ReplacementServer.Reply;
import server.ReplacementServer.Request;

/**
 * Exams and the mastery scorecard: the user's exam sessions, the exam catalogue, answering
 * (question occurrences, block sessions, pauses), the comparison statistics and the scorecard.
 * Everything is computed from the State's exams and sessions (server-api.md §1.7, §2).
 */
class ExamsApi {

    private final State state;
    private final Api api;

    ExamsApi(State state, Api api) {
        this.state = state;
        this.api = api;
    }

    // ---------------------------------------------------------------- sessions and exams

    /**
     * GET /api/v2/exam-sessions?filter[user_id]=..: the user's sessions of known exams, each as
     * GET exam-sessions/{id} gives it, with one shared "included" list.
     */
    Reply examSessions(Request r) {
        ObjectNode o = Api.obj();
        ArrayNode data = o.putArray("data");
        ArrayNode included = o.putArray("included");
        Set<String> seen = new HashSet<>();
        for (State.ExamSession s : state.examSessions.values()) {
            if (s.accountId != r.user.id || !state.exams.containsKey(s.examId)) continue;
            ObjectNode one = api.examSessionJson(s);
            data.add(one.get("data"));
            for (JsonNode n : one.get("included")) {
                if (seen.add(n.path("type").asText() + "/" + n.path("id").asText())) included.add(n);
            }
        }
        return Api.ok(o);
    }

    /** GET /api/v2/exams?include=exam-blocks: the exams anyone may take on their own ("listed"). */
    Reply exams(Request r) {
        ObjectNode o = Api.obj();
        ArrayNode data = o.putArray("data");
        ArrayNode included = o.putArray("included");
        for (State.Exam e : state.exams.values()) {
            if (!e.listed) continue;
            data.add(api.examJson(e));
            for (State.ExamBlock b : e.blocks) included.add(api.examBlockJson(b));
        }
        return Api.ok(o);
    }

    /** A session is finished when every block of it has ended. */
    static boolean finished(State.ExamSession s) {
        if (s.blocks.isEmpty()) return false;
        for (State.BlockSession b : s.blocks) if (b.endedAt == null) return false;
        return true;
    }

    static boolean correct(State.QuestionOccurrence qo) {
        return qo.userAnswerOccurrenceId != 0 && qo.userAnswerOccurrenceId == qo.correctAnswerOccurrenceId;
    }

    /**
     * GET /api/v2/exam-stats/{examId}: one hit per finished session of the exam, of every user:
     * the questions answered right and the questions asked.
     */
    Reply examStats(Request r) {
        State.Exam e = state.exams.get(r.pathInt(1));
        if (e == null) return Api.error(404, "no such exam");
        ObjectNode o = Api.obj();
        ObjectNode hits = o.putObject("hits");
        ArrayNode list = hits.putArray("hits");
        for (State.ExamSession s : state.examSessions.values()) {
            if (s.examId != e.id || !finished(s)) continue;
            int right = 0, total = 0;
            for (State.BlockSession b : s.blocks) {
                for (State.QuestionOccurrence qo : b.occurrences) {
                    total++;
                    if (correct(qo)) right++;
                }
            }
            list.addObject().putObject("_source").put("questions_correct", right).put("questions_total", total);
        }
        hits.put("total", list.size());
        return Api.ok(o);
    }

    /**
     * GET /api/v2/question-answer-choices-stats/{questionId}: per answer choice, the percentage of
     * all exam answers to the question (every user) that chose it.
     */
    Reply choiceStats(Request r) {
        State.Question q = state.questions.get(r.pathInt(1));
        if (q == null) return Api.error(404, "no such question");
        Map<Integer, Integer> counts = new LinkedHashMap<>();
        for (State.Choice c : q.choices) counts.put(c.id, 0);
        int total = 0;
        for (State.ExamSession s : state.examSessions.values()) {
            for (State.BlockSession b : s.blocks) {
                for (State.QuestionOccurrence qo : b.occurrences) {
                    if (qo.questionId != q.id || qo.userAnswerOccurrenceId == 0) continue;
                    State.AnswerOccurrence ao = answer(qo, qo.userAnswerOccurrenceId);
                    if (ao == null) continue;
                    counts.put(ao.choiceId, counts.get(ao.choiceId) + 1);
                    total++;
                }
            }
        }
        ObjectNode o = Api.obj();
        for (Map.Entry<Integer, Integer> c : counts.entrySet()) {
            o.putObject(String.valueOf(c.getKey())).put("all", total == 0 ? 0 : 100.0 * c.getValue() / total);
        }
        return Api.ok(o);
    }

    // ---------------------------------------------------------------- answering

    private State.ExamSession sessionOf(State.Account a, State.BlockSession block) {
        for (State.ExamSession s : state.examSessions.values()) {
            if (s.accountId == a.id && s.blocks.contains(block)) return s;
        }
        return null;
    }

    private State.BlockSession ownBlock(State.Account a, int id) {
        for (State.ExamSession s : state.examSessions.values()) {
            if (s.accountId != a.id) continue;
            for (State.BlockSession b : s.blocks) if (b.id == id) return b;
        }
        return null;
    }

    private static State.AnswerOccurrence answer(State.QuestionOccurrence qo, int id) {
        for (State.AnswerOccurrence ao : qo.answers) if (ao.id == id) return ao;
        return null;
    }

    private static JsonNode attributes(Request r) {
        return r.json == null ? null : r.json.path("data").path("attributes");
    }

    private static ObjectNode interruptionJson(State.Interruption i, State.BlockSession b) {
        ObjectNode o = Api.obj();
        o.put("type", "exam-block-session-interruptions");
        o.put("id", String.valueOf(i.id));
        ObjectNode a = o.putObject("attributes");
        a.put("interrupted-at", State.formatMillis(i.interruptedAt));
        a.put("resumed-at", State.formatMillis(i.resumedAt));
        o.putObject("relationships").putObject("exam-block-session").putObject("data")
                .put("type", "exam-block-sessions").put("id", String.valueOf(b.id));
        return o;
    }

    /** POST /api/v2/exam-block-session-interruptions: a pause of one of the user's running blocks. */
    Reply interrupt(Request r) {
        JsonNode a = attributes(r);
        int blockId = r.json == null ? 0 : r.json.path("data").path("relationships").path("exam-block-session").path("data").path("id").asInt(0);
        State.BlockSession b = ownBlock(r.user, blockId);
        if (a == null || b == null) return Api.error(422, "unknown exam block session " + blockId);
        if (!state.exams.get(sessionOf(r.user, b).examId).allowPausing) return Api.error(422, "this exam cannot be paused");
        if (b.endedAt != null) return Api.error(422, "the block has ended");
        Instant at = State.parseDate(a.path("interrupted-at").asText(null));
        if (at == null) return Api.error(422, "interrupted-at missing");
        State.Interruption i = new State.Interruption();
        i.id = state.newId();
        i.interruptedAt = at;
        i.resumedAt = State.parseDate(a.path("resumed-at").asText(null));
        b.interruptions.add(i);
        ObjectNode o = Api.obj();
        o.set("data", interruptionJson(i, b));
        return new Reply(201, o);
    }

    /** PATCH /api/v2/exam-block-session-interruptions/{id}: the end of a pause. */
    Reply resume(Request r) {
        int id = r.pathInt(1);
        for (State.ExamSession s : state.examSessions.values()) {
            if (s.accountId != r.user.id) continue;
            for (State.BlockSession b : s.blocks) {
                for (State.Interruption i : b.interruptions) {
                    if (i.id != id) continue;
                    JsonNode a = attributes(r);
                    Instant at = a == null ? null : State.parseDate(a.path("resumed-at").asText(null));
                    if (at == null || at.isBefore(i.interruptedAt)) return Api.error(422, "resumed-at missing or before interrupted-at");
                    i.resumedAt = at;
                    ObjectNode o = Api.obj();
                    o.set("data", interruptionJson(i, b));
                    return Api.ok(o);
                }
            }
        }
        return Api.error(404, "no such interruption");
    }

    /**
     * PATCH /api/v2/exam-block-sessions/{id}: the start and the end (each kept once set) and the
     * question the user is on, which must be one of the block's.
     */
    Reply patchBlock(Request r) {
        State.BlockSession b = ownBlock(r.user, r.pathInt(1));
        if (b == null) return Api.error(404, "no such exam block session");
        JsonNode a = attributes(r);
        if (a == null || !a.isObject()) return Api.error(422, "attributes expected");
        if (a.hasNonNull("current-question-occurrence-id")) {
            int qoId = a.path("current-question-occurrence-id").asInt(0);
            boolean known = false;
            for (State.QuestionOccurrence qo : b.occurrences) known |= qo.id == qoId;
            if (!known) return Api.error(422, "question occurrence " + qoId + " is not in this block");
            b.currentQuestionOccurrenceId = qoId;
        }
        if (b.startedAt == null) b.startedAt = State.parseDate(a.path("block-started-at").asText(null));
        if (b.endedAt == null) b.endedAt = State.parseDate(a.path("block-ended-at").asText(null));
        ObjectNode o = Api.obj();
        ObjectNode data = o.putObject("data");
        data.put("type", "exam-block-sessions").put("id", String.valueOf(b.id));
        data.putObject("attributes").put("block-started-at", State.formatMillis(b.startedAt))
                .put("block-ended-at", State.formatMillis(b.endedAt));
        return Api.ok(o);
    }

    /**
     * PATCH /api/v2/question-occurrences/{id}: the user's answer (one of the occurrence's own
     * answer occurrences), its time, the note and the flag. In an adaptive block an answer to the
     * last open question brings the next question of the pool.
     */
    Reply patchOccurrence(Request r) {
        int id = r.pathInt(1);
        for (State.ExamSession s : state.examSessions.values()) {
            if (s.accountId != r.user.id) continue;
            for (State.BlockSession b : s.blocks) {
                for (State.QuestionOccurrence qo : b.occurrences) {
                    if (qo.id != id) continue;
                    JsonNode a = attributes(r);
                    if (a == null || !a.isObject()) return Api.error(422, "attributes expected");
                    if (a.hasNonNull("user-answer-occurrence-id")) {
                        int answerId = a.path("user-answer-occurrence-id").asInt(0);
                        if (answer(qo, answerId) == null) return Api.error(422, "answer " + answerId + " is not one of this question's");
                        qo.userAnswerOccurrenceId = answerId;
                    }
                    if (a.has("answered-at")) qo.answeredAt = State.parseDate(a.path("answered-at").asText(null));
                    if (a.has("note")) qo.note = a.path("note").asText("");
                    if (a.has("marked")) qo.marked = a.path("marked").asBoolean();
                    addAdaptiveQuestion(state, s, b);
                    ObjectNode o = Api.obj();
                    ObjectNode data = o.putObject("data");
                    data.put("type", "question-occurrences").put("id", String.valueOf(qo.id));
                    data.putObject("attributes").put("marked", qo.marked).put("note", qo.note)
                            .put("user-answer-occurrence-id", qo.userAnswerOccurrenceId);
                    return Api.ok(o);
                }
            }
        }
        return Api.error(404, "no such question occurrence");
    }

    // ---------------------------------------------------------------- adaptive (cat) blocks

    /**
     * In a running adaptive block whose questions are all answered, adds the next question of the
     * block's pool (the exam block's questions in order) that the block has not asked yet. Returns
     * true when there is none left: the block's pool is used up.
     */
    static boolean addAdaptiveQuestion(State state, State.ExamSession s, State.BlockSession b) {
        State.Exam exam = state.exams.get(s.examId);
        if (exam == null || !"cat".equals(exam.kind) || b.endedAt != null) return false;
        Set<Integer> asked = new HashSet<>();
        for (State.QuestionOccurrence qo : b.occurrences) {
            if (qo.userAnswerOccurrenceId == 0) return false;
            asked.add(qo.questionId);
        }
        for (State.ExamBlock block : exam.blocks) {
            if (block.id != b.blockId) continue;
            for (int qid : block.questionIds) {
                State.Question q = state.questions.get(qid);
                if (q != null && !asked.contains(qid)) {
                    b.occurrences.add(state.newOccurrence(q));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The ability estimate after each answer of an adaptive block, in answer order: [answers so
     * far, share answered right, standard error of that share sqrt(p(1-p)/n)].
     */
    static ArrayNode thetaAndSe(State.BlockSession b) {
        ArrayNode list = Api.arr();
        int n = 0, right = 0;
        for (State.QuestionOccurrence qo : b.occurrences) {
            if (qo.userAnswerOccurrenceId == 0) continue;
            n++;
            if (correct(qo)) right++;
            double p = (double) right / n;
            list.addArray().add(n).add(p).add(Math.sqrt(p * (1 - p) / n));
        }
        return list;
    }

    // ---------------------------------------------------------------- seed

    /**
     * Seeded progress of a session, one entry per block in order: "started_minutes_ago",
     * "minutes" (taken, which ends the block), "paused" ([[minutes ago paused, minutes ago
     * resumed]]) and "answers" (the chosen choice's position per question, null for none; in an
     * adaptive block each answer brings the next question).
     */
    static void seedBlocks(State state, State.ExamSession s, JsonNode blocks, Instant now) {
        for (int i = 0; i < blocks.size() && i < s.blocks.size(); i++) {
            JsonNode seed = blocks.get(i);
            State.BlockSession b = s.blocks.get(i);
            b.startedAt = now.minusSeconds(60L * seed.path("started_minutes_ago").asInt());
            for (JsonNode p : seed.path("paused")) {
                State.Interruption pause = new State.Interruption();
                pause.id = state.newId();
                pause.interruptedAt = now.minusSeconds(60L * p.get(0).asInt());
                pause.resumedAt = now.minusSeconds(60L * p.get(1).asInt());
                b.interruptions.add(pause);
            }
            JsonNode answers = seed.path("answers");
            for (int k = 0; k < answers.size(); k++) {
                if (k >= b.occurrences.size()) addAdaptiveQuestion(state, s, b);
                if (k >= b.occurrences.size() || answers.get(k).isNull()) continue;
                State.QuestionOccurrence qo = b.occurrences.get(k);
                qo.userAnswerOccurrenceId = qo.answers.get(answers.get(k).asInt()).id;
                qo.answeredAt = b.startedAt.plusSeconds(30L * (k + 1));
            }
            if (seed.has("minutes")) b.endedAt = b.startedAt.plusSeconds(60L * seed.path("minutes").asInt());
            addAdaptiveQuestion(state, s, b);
        }
    }

    // ---------------------------------------------------------------- scorecard

    private static void topicsUnder(State.TreeNode node, Set<Integer> into) {
        into.addAll(node.topicIds);
        for (State.TreeNode c : node.tags) topicsUnder(c, into);
    }

    /**
     * GET /api/v2/scorecard?product_ids=[..]: per product (tree id) and subject (a second-level
     * tag, its category the first-level tag above it), the user's results on the subject's cases:
     * the share answered, the share of those answered right, and a mastery score, the log-odds of
     * a right answer ln((right+0.5)/(wrong+0.5)), with its standard error.
     */
    Reply scorecard(Request r) {
        List<Integer> ids = new ArrayList<>();
        for (String id : r.params.getOrDefault("product_ids", "").replaceAll("[\\[\\] ]", "").split(",")) {
            if (!id.isEmpty()) ids.add(Integer.parseInt(id));
        }
        Map<Integer, String> results = state.caseResults(r.user);
        String createdAt = State.formatMillis(Instant.now());
        ObjectNode o = Api.obj();
        for (State.Product p : state.products) {
            if (p.tree == null || !ids.contains(p.tree.id)) continue;
            ObjectNode product = o.putObject(String.valueOf(p.tree.id));
            for (State.TreeNode category : p.tree.tags) {
                for (State.TreeNode subject : category.tags) {
                    Set<Integer> topicIds = new HashSet<>();
                    topicsUnder(subject, topicIds);
                    int count = 0, answered = 0, right = 0;
                    for (State.Question q : state.questions.values()) {
                        if (!"choice".equals(q.type) || !topicIds.contains(q.topicId)) continue;
                        count++;
                        String result = results.get(q.id);
                        if (result != null) answered++;
                        if ("correct".equals(result)) right++;
                    }
                    int wrong = answered - right;
                    product.putObject(String.valueOf(subject.id))
                            .put("created_at", createdAt)
                            .put("category", category.name)
                            .put("subject", subject.name)
                            .put("number_of_questions", count)
                            .put("percent_answered", count == 0 ? 0 : (double) answered / count)
                            .put("percent_correct", answered == 0 ? 0 : (double) right / answered)
                            .put("score", Math.log((right + 0.5) / (wrong + 0.5)))
                            .put("error", Math.sqrt(1 / (right + 0.5) + 1 / (wrong + 0.5)));
                }
            }
        }
        return Api.ok(o);
    }
}
