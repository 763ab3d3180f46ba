package server;

/** What the daily-case tests read from the in-process replacement server's state. */
public final class CaseServer {
    private CaseServer() {}

    private static State state(ReplacementServer server) {
        return server.state();
    }

    /** The answer status the server holds for a case question of a to-do, or null. */
    public static String status(ReplacementServer server, int todoId, int questionId) {
        return state(server).todos.get(todoId).statuses.get(questionId);
    }

    /** The answer choice the server holds for a case question of a to-do, or null. */
    public static Integer choice(ReplacementServer server, int todoId, int questionId) {
        return state(server).todos.get(todoId).choices.get(questionId);
    }

    public static boolean hasTodo(ReplacementServer server, int todoId) {
        return state(server).todos.containsKey(todoId);
    }

    /** Id of the user's refresh to-do linked to relatedId that holds the question, or 0. */
    public static int refreshTodo(ReplacementServer server, int relatedId, int questionId) {
        for (State.Todo t : state(server).todos.values()) {
            if ("refresh".equals(t.kind) && t.relatedAssignmentId == relatedId && t.questionIds.contains(questionId)) return t.id;
        }
        return 0;
    }
}
