package server;

import com.fasterxml.jackson.databind.JsonNode;


/** What the side-menu and settings tests read from, or change in, the in-process server's state. */
public final class SettingsServer {
    private SettingsServer() {}

    private static State state(ReplacementServer server) {
        return server.state();
    }

    /** A copy of the preference object the server holds for the account with this e-mail. */
    public static JsonNode preference(ReplacementServer server, String email) {
        synchronized (state(server)) {
            return state(server).findByEmail(email).preference.deepCopy();
        }
    }

    /** Whether the server holds an account with this e-mail. */
    public static boolean hasAccount(ReplacementServer server, String email) {
        synchronized (state(server)) {
            return state(server).findByEmail(email) != null;
        }
    }

    /** Gives the account's preference a new id, as when it is replaced on the server. */
    public static void replacePreferenceId(ReplacementServer server, String email, int id) {
        synchronized (state(server)) {
            state(server).findByEmail(email).preference.put("id", id);
        }
    }

    /** A preference field changed on the server, as from another device. */
    public static void setPreference(ReplacementServer server, String email, String field, int value) {
        synchronized (state(server)) {
            state(server).findByEmail(email).preference.put(field, value);
        }
    }

    /** The account's membership ended yesterday. */
    public static void endMembership(ReplacementServer server, String email) {
        synchronized (state(server)) {
            state(server).findByEmail(email).membershipEndsOn = java.time.LocalDate.now(java.time.ZoneOffset.UTC).minusDays(1);
        }
    }
}
