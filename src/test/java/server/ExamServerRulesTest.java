/*
 * Calls ExamsApi directly on a State built from the default seed, for exam rules the app does not
 * reach on its own. JUnit makes a new instance for each test method, so each test starts from
 * fresh seed state. patch builds a Request as seeded account 4, with the id in its match and the
 * body parsed as JSON.
 */
package server;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;

/** The replacement server's exam rules that the app does not reach on its own paths. */
public class ExamServerRulesTest {
    private final State state;
    private final ExamsApi exams;
    private final State.Account dtp;

    public ExamServerRulesTest() throws Exception {
        state = new State(ReplacementServer.DEFAULT_SEED);
        exams = new ExamsApi(state, new Api(state));
        dtp = state.accounts.get(4);
    }

    private ReplacementServer.Request patch(int id, String body) throws Exception {
        ReplacementServer.Request r = new ReplacementServer.Request();
        r.user = dtp;
        // group(1) of this matcher holds the id. matches() must run first, or reading a group
        // would throw IllegalStateException.
        Matcher m = Pattern.compile("(\\d+)").matcher(String.valueOf(id));
        m.matches();
        r.match = m;
        r.json = State.JSON.readTree(body);
        return r;
    }

    private static String answer(int answerId) {
        // The answer id is sent as a JSON string inside data.attributes.
        return "{\"data\":{\"attributes\":{\"user-answer-occurrence-id\":\"" + answerId + "\"}}}";
    }

    @Test
    public void adaptiveBlockAsksUntilItsPoolRunsOutAndTakesOnlyItsOwnAnswers() throws Exception {
        State.BlockSession block = state.examSessions.get(742).blocks.get(0);
        State.QuestionOccurrence tenth = block.occurrences.get(9);
        // The first question's own answer is foreign to the tenth question.
        int foreign = block.occurrences.get(0).answers.get(0).id;
        // Answering with the foreign answer is refused with 422, and no question is added.
        assertEquals(422, exams.patchOccurrence(patch(tenth.id, answer(foreign))).status);
        assertEquals(10, block.occurrences.size());

        // A valid answer to the tenth question brings in an eleventh.
        assertEquals(200, exams.patchOccurrence(patch(tenth.id, answer(tenth.answers.get(0).id))).status);
        State.QuestionOccurrence last = block.occurrences.get(10);
        assertEquals(200, exams.patchOccurrence(patch(last.id, answer(last.answers.get(0).id))).status);
        // The pool of 11 is used up: no 12th question.
        assertEquals(11, block.occurrences.size());
        // There is one theta pair per asked question. For this seed, the second value of the last
        // pair is 8/11, about 0.7273.
        JsonNode theta = ExamsApi.thetaAndSe(block);
        assertEquals(11, theta.size());
        assertEquals(8.0 / 11, theta.get(10).get(1).asDouble(), 1e-9);
    }

    @Test
    public void examStatisticsCountFinishedSessionsOnly() throws Exception {
        // Exam 5: seed sessions 721 (3 of 3) and 741 (2 of 3), both finished.
        JsonNode hits = exams.examStats(patch(5, "{}")).body.path("hits").path("hits");
        // Both finished seed sessions of exam 5 are counted.
        assertEquals(2, hits.size());
        // Clearing 741's first block end leaves that session unfinished.
        state.examSessions.get(741).blocks.get(0).endedAt = null;
        hits = exams.examStats(patch(5, "{}")).body.path("hits").path("hits");
        assertEquals(1, hits.size());
        // Only 721 remains, with all 3 questions correct.
        assertEquals(3, hits.get(0).path("_source").path("questions_correct").asInt());
    }
}
