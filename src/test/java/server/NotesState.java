package server;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

/** Read-only view of the replacement server's notes for the notes tests (same package as State). */
public final class NotesState {
    private NotesState() {}

    static State of(ReplacementServer server) {
        return server.state();
    }

    /** The account's notes on the topic, as the annotation service sends them. */
    public static List<JsonNode> notes(ReplacementServer server, int accountId, int topicId) {
        State state = of(server);
        List<JsonNode> out = new ArrayList<>();
        synchronized (state) {
            for (State.Annotation a : state.annotations.values()) {
                if (a.accountId == accountId && a.topicId == topicId) out.add(new NotesApi(state).annotationJson(a));
            }
        }
        return out;
    }
}
