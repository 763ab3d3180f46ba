package server;

import java.util.ArrayList;
import java.util.List;

/** What the exam tests read from (and, to let time pass, move in) the in-process server's state. */
public final class ExamServer {
    private ExamServer() {}

    private static State state(ReplacementServer server) {
        return server.state();
    }

    private static State.ExamSession session(ReplacementServer server, int accountId, int examId) {
        for (State.ExamSession s : state(server).examSessions.values()) {
            if (s.accountId == accountId && s.examId == examId) return s;
        }
        return null;
    }

    /** Id of the account's session of the exam, or 0. */
    public static int sessionId(ReplacementServer server, int accountId, int examId) {
        State.ExamSession s = session(server, accountId, examId);
        return s == null ? 0 : s.id;
    }

    public static int sessionCount(ReplacementServer server, int accountId, int examId) {
        int n = 0;
        for (State.ExamSession s : state(server).examSessions.values()) if (s.accountId == accountId && s.examId == examId) n++;
        return n;
    }

    /** Ids of the session's block sessions, in order. */
    public static List<Integer> blockIds(ReplacementServer server, int accountId, int examId) {
        List<Integer> ids = new ArrayList<>();
        for (State.BlockSession b : session(server, accountId, examId).blocks) ids.add(b.id);
        return ids;
    }

    /** Drops the session's last block session, as if the server held only the ones before it. */
    public static void dropLastBlock(ReplacementServer server, int accountId, int examId) {
        List<State.BlockSession> blocks = session(server, accountId, examId).blocks;
        blocks.remove(blocks.size() - 1);
    }

    private static State.BlockSession block(ReplacementServer server, int accountId, int examId, int block) {
        return session(server, accountId, examId).blocks.get(block);
    }

    public static boolean started(ReplacementServer server, int accountId, int examId, int block) {
        return block(server, accountId, examId, block).startedAt != null;
    }

    public static boolean ended(ReplacementServer server, int accountId, int examId, int block) {
        return block(server, accountId, examId, block).endedAt != null;
    }

    /** Per question of the block: the chosen answer's position, or -1 when unanswered. */
    public static List<Integer> answers(ReplacementServer server, int accountId, int examId, int block) {
        List<Integer> out = new ArrayList<>();
        for (State.QuestionOccurrence qo : block(server, accountId, examId, block).occurrences) {
            int position = -1;
            for (State.AnswerOccurrence ao : qo.answers) if (ao.id == qo.userAnswerOccurrenceId) position = ao.position;
            out.add(position);
        }
        return out;
    }

    public static boolean marked(ReplacementServer server, int accountId, int examId, int block, int question) {
        return block(server, accountId, examId, block).occurrences.get(question).marked;
    }

    public static String note(ReplacementServer server, int accountId, int examId, int block, int question) {
        return block(server, accountId, examId, block).occurrences.get(question).note;
    }

    /** Per pause of the block: whether it has been resumed. */
    public static List<Boolean> pausesResumed(ReplacementServer server, int accountId, int examId, int block) {
        List<Boolean> out = new ArrayList<>();
        for (State.Interruption i : block(server, accountId, examId, block).interruptions) out.add(i.resumedAt != null);
        return out;
    }

    /** Seconds since the block started, as the server holds it. */
    public static long startedSecondsAgo(ReplacementServer server, int accountId, int examId, int block) {
        return java.time.Duration.between(block(server, accountId, examId, block).startedAt, java.time.Instant.now()).getSeconds();
    }

    /** Moves the block's start (and pauses) back, as if that many more minutes had passed. */
    public static void passMinutes(ReplacementServer server, int accountId, int examId, int block, int minutes) {
        State.BlockSession b = block(server, accountId, examId, block);
        b.startedAt = b.startedAt.minusSeconds(60L * minutes);
    }

    /** The assignment's exam session id as the server holds it. */
    public static int todoSessionId(ReplacementServer server, int todoId) {
        return state(server).todos.get(todoId).examSessionId;
    }
}
