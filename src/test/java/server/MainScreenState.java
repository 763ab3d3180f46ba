package server;

import java.time.Instant;

/**
 * The main-screen tests' access to the replacement server's state (the server runs in the test's
 * process): what another device or the server's own day would change.
 */
public final class MainScreenState {
    private MainScreenState() {}

    static State of(ReplacementServer server) {
        return server.state();
    }

    /** A question of a to-do rated on another device: the recall and the to-do's score. */
    public static void rate(ReplacementServer server, int todoId, int questionId, int score) {
        State state = of(server);
        synchronized (state) {
            State.Todo todo = state.todos.get(todoId);
            todo.scores.put(questionId, score);
            State.Recall recall = new State.Recall();
            recall.questionId = questionId;
            recall.score = score;
            recall.at = Instant.now();
            recall.assignmentId = todoId;
            state.accounts.get(todo.accountId).recalls.add(recall);
        }
    }

    public static int score(ReplacementServer server, int todoId, int questionId) {
        State state = of(server);
        synchronized (state) {
            Integer score = state.todos.get(todoId).scores.get(questionId);
            return score == null ? 0 : score;
        }
    }

    /** The account has no to-dos at all. */
    public static void dropTodos(ReplacementServer server, int accountId) {
        State state = of(server);
        synchronized (state) {
            state.todos.values().removeIf(t -> t.accountId == accountId);
        }
    }

    /** A new to-do of the account, assigned from now for a day. */
    public static void assign(ReplacementServer server, int accountId, int todoId, String kind, int... questionIds) {
        State state = of(server);
        synchronized (state) {
            State.Todo todo = new State.Todo();
            todo.id = todoId;
            todo.accountId = accountId;
            todo.kind = kind;
            todo.start = Instant.now().minusSeconds(60);
            todo.end = todo.start.plusSeconds(86400);
            for (int id : questionIds) todo.questionIds.add(id);
            state.todos.put(todoId, todo);
        }
    }

    public static int firstBlockSessionId(ReplacementServer server, int sessionId) {
        State state = of(server);
        synchronized (state) {
            return state.examSessions.get(sessionId).blocks.get(0).id;
        }
    }

    /** Every block of the exam session was started and ended. */
    public static void finishExamSession(ReplacementServer server, int sessionId) {
        State state = of(server);
        synchronized (state) {
            for (State.BlockSession b : state.examSessions.get(sessionId).blocks) {
                b.startedAt = Instant.now().minusSeconds(600);
                b.endedAt = Instant.now().minusSeconds(60);
            }
        }
    }

    /** The to-do's window moves back a day, as when its day has ended. */
    public static void moveToYesterday(ReplacementServer server, int todoId) {
        State state = of(server);
        synchronized (state) {
            State.Todo todo = state.todos.get(todoId);
            todo.start = todo.start.minusSeconds(86400);
            todo.end = todo.end.minusSeconds(86400);
        }
    }
}
