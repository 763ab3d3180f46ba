package server;


import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Read-only look at the replacement server's state for the product and topic tests. */
public final class TopicsServerView {
    private TopicsServerView() {}

    private static State state(ReplacementServer server) {
        return server.state();
    }

    /** Topic id to mark kind (1 urgent, 2 current, 3 past) of an account. */
    public static Map<Integer, Integer> marks(ReplacementServer server, int accountId) {
        return state(server).accounts.get(accountId).marks;
    }

    /** Ids of an account's to-dos of a kind, oldest first. */
    public static List<Integer> todos(ReplacementServer server, int accountId, String kind) {
        List<Integer> ids = new ArrayList<>();
        for (State.Todo t : state(server).todos.values()) {
            if (t.accountId == accountId && t.kind.equals(kind)) ids.add(t.id);
        }
        return ids;
    }

    public static List<Integer> todoQuestions(ReplacementServer server, int todoId) {
        return state(server).todos.get(todoId).questionIds;
    }

    public static int todoRelated(ReplacementServer server, int todoId) {
        return state(server).todos.get(todoId).relatedAssignmentId;
    }

    /** Question ids of an exam session's first block, in order. */
    public static List<Integer> sessionQuestions(ReplacementServer server, int sessionId) {
        List<Integer> ids = new ArrayList<>();
        for (State.QuestionOccurrence qo : state(server).examSessions.get(sessionId).blocks.get(0).occurrences) ids.add(qo.questionId);
        return ids;
    }

    /** The session that holds a block session, or 0. */
    public static int sessionOfBlock(ReplacementServer server, int blockSessionId) {
        for (State.ExamSession s : state(server).examSessions.values()) {
            for (State.BlockSession b : s.blocks) if (b.id == blockSessionId) return s.id;
        }
        return 0;
    }
}
