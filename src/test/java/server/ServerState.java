package server;

/** Reads the replacement server's data from tests in other packages. */
public final class ServerState {
    private ServerState() {}

    /** The scores the server holds for an account's recalls, oldest first, as "questionId:score". */
    public static java.util.List<String> recalls(ReplacementServer server, String email) {
        java.util.List<String> result = new java.util.ArrayList<>();
        for (State.Recall r : server.state().findByEmail(email).recalls) result.add(r.questionId + ":" + r.score);
        return result;
    }
}
