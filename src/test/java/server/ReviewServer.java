package server;

import java.util.ArrayList;
import java.util.List;

/** What the review tests read from, and set up in, the in-process replacement server's state. */
public final class ReviewServer {
    private ReviewServer() {}

    private static State state(ReplacementServer server) {
        return server.state();
    }

    /** The account's recalls as "questionId:score", oldest first. */
    public static List<String> recalls(ReplacementServer server, int accountId) {
        List<String> out = new ArrayList<>();
        for (State.Recall r : state(server).accounts.get(accountId).recalls) out.add(r.questionId + ":" + r.score);
        return out;
    }

    /** The score the server holds for a question of a to-do, or null. */
    public static Integer score(ReplacementServer server, int todoId, int questionId) {
        return state(server).todos.get(todoId).scores.get(questionId);
    }

    public static String startedAt(ReplacementServer server, int todoId) {
        State.Todo t = state(server).todos.get(todoId);
        return t.startedAt == null ? null : t.startedAt.toString();
    }

    public static String completedAt(ReplacementServer server, int todoId) {
        State.Todo t = state(server).todos.get(todoId);
        return t.completedAt == null ? null : t.completedAt.toString();
    }

    /** Ids of the account's to-dos of a kind, in creation order. */
    public static List<Integer> todos(ReplacementServer server, int accountId, String kind) {
        List<Integer> out = new ArrayList<>();
        for (State.Todo t : state(server).todos.values()) {
            if (t.accountId == accountId && t.kind.equals(kind)) out.add(t.id);
        }
        return out;
    }

    /** The to-do a refresh or case to-do is linked to. */
    public static int related(ReplacementServer server, int todoId) {
        return state(server).todos.get(todoId).relatedAssignmentId;
    }

    public static List<Integer> questions(ReplacementServer server, int todoId) {
        return new ArrayList<>(state(server).todos.get(todoId).questionIds);
    }

    /** Marks a topic (1 urgent, 2 current, 3 past) as if the user had, and tells today's review its marks changed. */
    public static void mark(ReplacementServer server, int accountId, int topicId, int kind) {
        State s = state(server);
        s.accounts.get(accountId).marks.put(topicId, kind);
        for (State.Todo t : s.todos.values()) {
            if (t.accountId == accountId && "daily_review".equals(t.kind)) t.marksChanged = true;
        }
    }

    /** Scores every question of a to-do, as if the user had reviewed it on another device. */
    public static void answerAll(ReplacementServer server, int todoId, int score) {
        State.Todo t = state(server).todos.get(todoId);
        for (int q : t.questionIds) t.scores.put(q, score);
    }
}
