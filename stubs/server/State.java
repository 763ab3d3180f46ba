// Part of the local stand-in for the app's back-end servers (see ReplacementServer): its in-memory
// data, loaded from seed.json.
package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The replacement back-end's whole state, kept in memory. It is loaded from the seed file once
 * and then changed only by requests. Day offsets in the seed are turned into dates at load time,
 * relative to the start of the account's day (its preference user_zone and day_starts_at).
 */
class State {

    static final ObjectMapper JSON = new ObjectMapper();

    /**
     * A topic's leaf tag id in the high-yield tree and in course trees is its tag id plus these
     * offsets (seed tag ids stay below 10000); all of them lead to the topic's details.
     */
    static final int HIGH_YIELD_TAG_OFFSET = 10000;
    static final int COURSE_TAG_OFFSET = 20000;

    static final List<String> TESTS = Arrays.asList("medical_step1", "medical_step2", "comlex", "pance");

    // Date formats the app parses (see server-api.md §0 "Date formats").
    static final DateTimeFormatter MILLIS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxx");
    static final DateTimeFormatter SECONDS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx");
    static final DateTimeFormatter UTC_Z = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    static class Account {
        int id;
        String email;
        String password;
        String facebookUserId;
        LocalDate membershipEndsOn;
        Instant createdAt;
        int institutionId;
        int dailyGoal;
        String studyFocus;
        String firstName;
        String lastName;
        String studentYear;
        int graduationDate;
        ObjectNode preference;
        Instant passwordResetRequestedAt;
        Map<Integer, Integer> marks = new TreeMap<>();
        List<Recall> recalls = new ArrayList<>();
    }

    static class Recall {
        int questionId;
        int score;
        Instant at;
        int assignmentId;
    }

    static class Institution {
        int id;
        String name;
    }

    static class TreeNode {
        int id;
        String name;
        int position;
        List<TreeNode> tags = new ArrayList<>();
        List<Integer> topicIds = new ArrayList<>();
    }

    static class Product {
        String key;
        TreeNode tree;
        int highYieldId;
        TreeNode courseTree;
    }

    static class Topic {
        int id;
        int tagId;
        String name;
        boolean highYield;
        int productId;
        List<String> path = new ArrayList<>();
        List<ConceptBlock> blocks = new ArrayList<>();
    }

    static class ConceptBlock {
        int id;
        int blockId;
        int position;
        List<Concept> concepts = new ArrayList<>();
    }

    static class Concept {
        int id;
        int conceptId;
        int position;
        String body;
        ConceptBlock block;
    }

    static class Choice {
        int id;
        String body;
        String explanation;
        boolean correct;
    }

    static class Question {
        int id;
        int topicId;
        String type;
        String body;
        String explanation;
        String moreInfo;
        int answerId;
        String answer;
        List<Choice> choices = new ArrayList<>();
        List<Integer> conceptIds = new ArrayList<>();
        List<Attachment> attachments = new ArrayList<>();
    }

    /** An image of a question; the server serves its file under /files/. */
    static class Attachment {
        int id;
        String file;
        String caption;
        String citation;
    }

    static class Todo {
        int id;
        int accountId;
        String kind;
        Instant start;
        Instant end;
        List<Integer> questionIds = new ArrayList<>();
        Map<Integer, Integer> scores = new HashMap<>();
        Map<Integer, String> statuses = new HashMap<>();
        /** Case answers: the answer choice picked per question. */
        Map<Integer, Integer> choices = new HashMap<>();
        int relatedAssignmentId;
        int examSessionId;
        int c4ExamId;
        String origin;
        String subject;
        Instant startedAt;
        Instant completedAt;
        int rootTagId;
        int parentTagId;
        int lectureTagId;
        boolean marksChanged;
    }

    static class Exam {
        int id;
        String name;
        String description;
        String kind;
        boolean hideResult;
        boolean allowPausing;
        int secondsPerQuestion;
        boolean listed;
        List<ExamBlock> blocks = new ArrayList<>();
    }

    static class ExamBlock {
        int id;
        int position;
        int durationMinutes;
        double avgCorrect;
        List<Integer> questionIds = new ArrayList<>();
    }

    static class ExamSession {
        int id;
        int accountId;
        int examId;
        String testMode;
        List<BlockSession> blocks = new ArrayList<>();
    }

    static class BlockSession {
        int id;
        int blockId;
        int durationMinutes;
        Instant startedAt;
        Instant endedAt;
        int currentQuestionOccurrenceId;
        List<QuestionOccurrence> occurrences = new ArrayList<>();
        List<Interruption> interruptions = new ArrayList<>();
    }

    static class QuestionOccurrence {
        int id;
        int questionId;
        int correctAnswerOccurrenceId;
        int userAnswerOccurrenceId;
        Instant answeredAt;
        String note = "";
        boolean marked;
        List<AnswerOccurrence> answers = new ArrayList<>();
    }

    static class AnswerOccurrence {
        int id;
        int choiceId;
        int position;
    }

    static class Interruption {
        int id;
        Instant interruptedAt;
        Instant resumedAt;
    }

    final Map<Integer, Account> accounts = new LinkedHashMap<>();
    final Map<String, Integer> accessTokens = new HashMap<>();
    final Map<String, Integer> refreshTokens = new HashMap<>();
    final List<Institution> institutions = new ArrayList<>();
    final List<Product> products = new ArrayList<>();
    final Map<Integer, Topic> topics = new LinkedHashMap<>();
    final Map<Integer, Question> questions = new LinkedHashMap<>();
    final Map<Integer, Todo> todos = new LinkedHashMap<>();
    final Map<Integer, Exam> exams = new LinkedHashMap<>();
    final Map<Integer, ExamSession> examSessions = new LinkedHashMap<>();

    /** The server's own address (http://127.0.0.1:PORT), set when it starts; file URLs are built from it. */
    String baseUrl = "";

    private int nextId = 100000;
    private final SecureRandom random = new SecureRandom();

    /** Reads the seed from the file system (relative to the working directory), else from server/seed.json on the class path. */
    State(String seedPath) throws IOException {
        File file = new File(seedPath);
        JsonNode seed;
        if (file.exists()) {
            seed = JSON.readTree(file);
        } else {
            InputStream in = State.class.getResourceAsStream("seed.json");
            if (in == null) throw new IOException("seed not found: " + file.getAbsolutePath());
            seed = JSON.readTree(in);
        }
        load(seed);
    }

    // ---------------------------------------------------------------- loading

    private void load(JsonNode seed) {
        Instant now = Instant.now();
        for (JsonNode n : seed.path("institutions")) {
            Institution i = new Institution();
            i.id = n.path("id").asInt();
            i.name = n.path("name").asText();
            institutions.add(i);
        }
        for (JsonNode n : seed.path("topics")) {
            Topic t = new Topic();
            t.id = n.path("id").asInt();
            t.tagId = n.path("tag_id").asInt(t.id);
            t.name = n.path("name").asText();
            t.highYield = n.path("high_yield").asBoolean(false);
            int position = 0;
            for (JsonNode b : n.path("concept_blocks")) {
                ConceptBlock block = new ConceptBlock();
                block.id = b.path("id").asInt();
                block.blockId = b.path("block_id").asInt(block.id);
                block.position = position++;
                int cPosition = 0;
                for (JsonNode c : b.path("concepts")) {
                    Concept concept = new Concept();
                    concept.id = c.path("id").asInt();
                    concept.conceptId = c.path("concept_id").asInt(concept.id);
                    concept.position = cPosition++;
                    concept.body = c.path("body").asText();
                    concept.block = block;
                    block.concepts.add(concept);
                }
                t.blocks.add(block);
            }
            topics.put(t.id, t);
        }
        for (JsonNode n : seed.path("products")) {
            Product p = new Product();
            p.key = n.path("key").asText();
            if (n.has("tree")) {
                p.tree = readTree(n.path("tree"), 0);
                p.highYieldId = n.path("high_yield_id").asInt(0);
                List<String> path = new ArrayList<>();
                assignTopics(p.tree, p.tree.id, path);
            }
            if (n.has("course_tree")) {
                p.courseTree = readTree(n.path("course_tree"), 0);
            }
            products.add(p);
        }
        for (JsonNode n : seed.path("questions")) {
            Question q = new Question();
            q.id = n.path("id").asInt();
            q.topicId = n.path("topic_id").asInt();
            q.type = n.path("type").asText("recall");
            q.body = n.path("body").asText();
            q.explanation = n.path("explanation").asText("");
            q.moreInfo = n.has("more_info") ? n.path("more_info").asText() : null;
            q.answer = n.has("answer") ? n.path("answer").asText() : null;
            q.answerId = n.path("answer_id").asInt(q.id);
            for (JsonNode c : n.path("choices")) {
                Choice choice = new Choice();
                choice.id = c.path("id").asInt();
                choice.body = c.path("body").asText();
                choice.explanation = c.path("explanation").asText("");
                choice.correct = c.path("correct").asBoolean(false);
                q.choices.add(choice);
            }
            for (JsonNode c : n.path("concept_ids")) q.conceptIds.add(c.asInt());
            for (JsonNode a : n.path("attachments")) {
                Attachment att = new Attachment();
                att.id = a.path("id").asInt();
                att.file = a.path("file").asText();
                att.caption = a.has("caption") ? a.path("caption").asText() : null;
                att.citation = a.has("citation") ? a.path("citation").asText() : null;
                q.attachments.add(att);
            }
            questions.put(q.id, q);
        }
        for (JsonNode n : seed.path("exams")) {
            Exam e = new Exam();
            e.id = n.path("id").asInt();
            e.name = n.path("name").asText();
            e.description = n.path("description").asText("");
            e.kind = n.path("kind").asText("standard");
            e.hideResult = n.path("hide_result").asBoolean(false);
            e.allowPausing = n.path("allow_pausing").asBoolean(true);
            e.secondsPerQuestion = n.path("seconds_per_question").asInt(90);
            e.listed = n.path("listed").asBoolean(false);
            int position = 0;
            for (JsonNode b : n.path("blocks")) {
                ExamBlock block = new ExamBlock();
                block.id = b.path("id").asInt();
                block.position = position++;
                block.durationMinutes = b.path("duration_minutes").asInt(10);
                block.avgCorrect = b.path("avg_correct").asDouble(0);
                for (JsonNode q : b.path("question_ids")) block.questionIds.add(q.asInt());
                e.blocks.add(block);
            }
            exams.put(e.id, e);
        }
        for (JsonNode n : seed.path("accounts")) {
            Account a = new Account();
            a.id = n.path("id").asInt();
            a.email = n.path("email").asText();
            a.password = n.has("password") ? n.path("password").asText() : null;
            a.facebookUserId = n.has("facebook_user_id") ? n.path("facebook_user_id").asText() : null;
            a.membershipEndsOn = LocalDate.parse(n.path("membership_ends_on").asText());
            a.createdAt = LocalDate.parse(n.path("created_on").asText("2017-01-01")).atStartOfDay(ZoneOffset.UTC).toInstant();
            a.institutionId = n.path("institution_id").asInt(0);
            a.dailyGoal = n.path("daily_goal").asInt(50);
            a.studyFocus = n.path("study_focus").asText("balanced");
            a.firstName = n.path("first_name").asText("");
            a.lastName = n.path("last_name").asText("");
            a.studentYear = n.path("student_year").asText("");
            a.graduationDate = LocalDate.now().getYear() + n.path("graduation_in_years").asInt(0);
            ObjectNode pref = (ObjectNode) n.path("preference").deepCopy();
            String test = pref.path("test").asText("medical_step1");
            String prefix = testPrefix(test);
            if (pref.has("exam_in_days")) {
                pref.put(prefix + "_exam_date", formatMillis(now.plusSeconds(86400L * pref.path("exam_in_days").asInt())));
                pref.remove("exam_in_days");
            }
            if (pref.has("goal_score")) {
                pref.put(prefix + "_goal_score", pref.path("goal_score").asInt());
                pref.remove("goal_score");
            }
            a.preference = pref;
            for (JsonNode t : n.path("tokens")) {
                accessTokens.put(t.path("access_token").asText(), a.id);
                refreshTokens.put(t.path("refresh_token").asText(), a.id);
            }
            for (Map.Entry<String, JsonNode> m : n.path("marks").properties()) {
                for (JsonNode id : m.getValue()) a.marks.put(id.asInt(), Integer.parseInt(m.getKey()));
            }
            accounts.put(a.id, a);
            Instant dayStart = dayStart(a, now);
            for (JsonNode r : n.path("recalls")) {
                Recall recall = new Recall();
                recall.questionId = r.path("question_id").asInt();
                recall.score = r.path("score").asInt();
                recall.at = dayStart.minusSeconds(86400L * r.path("days_ago").asInt()).plusSeconds(3600L * r.path("hour").asInt(10));
                recall.assignmentId = r.path("assignment_id").asInt(0);
                a.recalls.add(recall);
            }
            for (JsonNode s : n.path("exam_sessions")) {
                ExamSession session = createExamSession(a, exams.get(s.path("exam_id").asInt()), s.path("test_mode").asText("timed"));
                examSessions.remove(session.id);
                session.id = s.path("id").asInt();
                examSessions.put(session.id, session);
                ExamsApi.seedBlocks(this, session, s.path("blocks"), now);
            }
            for (JsonNode t : n.path("todos")) {
                Todo todo = new Todo();
                todo.id = t.path("id").asInt();
                todo.accountId = a.id;
                todo.kind = t.path("kind").asText();
                if (t.has("start_day")) {
                    todo.start = dayStart.plusSeconds(86400L * t.path("start_day").asInt());
                    todo.end = todo.start.plusSeconds(86400L * t.path("days").asInt(1));
                }
                for (JsonNode q : t.path("question_ids")) todo.questionIds.add(q.asInt());
                for (Map.Entry<String, JsonNode> s : t.path("scores").properties()) {
                    todo.scores.put(Integer.parseInt(s.getKey()), s.getValue().asInt());
                }
                for (Map.Entry<String, JsonNode> s : t.path("statuses").properties()) {
                    todo.statuses.put(Integer.parseInt(s.getKey()), s.getValue().asText());
                }
                todo.relatedAssignmentId = t.path("related_assignment_id").asInt(0);
                todo.examSessionId = t.path("exam_session_id").asInt(0);
                todo.c4ExamId = t.path("c4_exam_id").asInt(0);
                todo.origin = t.has("origin") ? t.path("origin").asText() : null;
                todo.subject = t.has("subject") ? t.path("subject").asText() : null;
                todo.rootTagId = t.path("root_tag_id").asInt(0);
                todo.parentTagId = t.path("parent_tag_id").asInt(0);
                todo.lectureTagId = t.path("lecture_tag_id").asInt(0);
                todos.put(todo.id, todo);
            }
        }
        loadNotes(seed, now);
    }

    private TreeNode readTree(JsonNode n, int position) {
        TreeNode node = new TreeNode();
        node.id = n.path("id").asInt();
        node.name = n.path("name").asText();
        node.position = position;
        int i = 0;
        for (JsonNode c : n.path("tags")) node.tags.add(readTree(c, i++));
        for (JsonNode t : n.path("topic_ids")) node.topicIds.add(t.asInt());
        return node;
    }

    /** Gives each topic of a main product tree its product id and path (first tree wins). */
    private void assignTopics(TreeNode node, int productId, List<String> parentPath) {
        List<String> path = new ArrayList<>(parentPath);
        path.add(node.name);
        for (int id : node.topicIds) {
            Topic t = topics.get(id);
            if (t != null && t.productId == 0) {
                t.productId = productId;
                t.path = path;
            }
        }
        for (TreeNode c : node.tags) assignTopics(c, productId, path);
    }

    // ---------------------------------------------------------------- notes, citations and concept resources

    /** A user's note on a topic's text (the annotation service's row). */
    static class Annotation {
        String id;
        int accountId;
        int topicId;
        String quote;
        String text;
        JsonNode ranges;
        List<String> concepts = new ArrayList<>();
        Instant created;
        Instant updated;
    }

    /** A PubMed article, Wikipedia page or video, found by its MeSH terms or by its title. */
    static class Resource {
        String id;
        String title;
        String text;
        JsonNode abstractParts;
        List<String> terms = new ArrayList<>();
    }

    final Map<String, Annotation> annotations = new LinkedHashMap<>();
    /** Citation rows (read-only), each with its "topic". */
    final List<ObjectNode> citations = new ArrayList<>();
    /** MeSH terms per concept (Concept.conceptId, the id notes and the app's concept views use). */
    final Map<Integer, List<String>> meshTerms = new HashMap<>();
    final List<Resource> articles = new ArrayList<>();
    final List<Resource> pages = new ArrayList<>();
    final List<Resource> videos = new ArrayList<>();

    private void loadNotes(JsonNode seed, Instant now) {
        for (JsonNode n : seed.path("citations")) citations.add((ObjectNode) n.deepCopy());
        for (JsonNode n : seed.path("annotations")) {
            Annotation a = new Annotation();
            a.id = n.path("id").asText();
            a.accountId = n.path("account_id").asInt();
            a.topicId = n.path("topic").asInt();
            a.quote = n.path("quote").asText();
            a.text = n.path("text").asText();
            a.ranges = n.path("ranges").deepCopy();
            for (JsonNode c : n.path("concepts")) a.concepts.add(c.asText());
            a.created = now.minusSeconds(86400L * n.path("days_ago").asInt());
            a.updated = a.created;
            annotations.put(a.id, a);
        }
        for (Map.Entry<String, JsonNode> m : seed.path("mesh_terms").properties()) {
            List<String> terms = new ArrayList<>();
            for (JsonNode t : m.getValue()) terms.add(t.asText());
            meshTerms.put(Integer.parseInt(m.getKey()), terms);
        }
        readResources(seed.path("pubmed_articles"), articles);
        readResources(seed.path("wikipedia_pages"), pages);
        readResources(seed.path("youtube_videos"), videos);
    }

    private static void readResources(JsonNode list, List<Resource> into) {
        for (JsonNode n : list) {
            Resource r = new Resource();
            r.id = n.path("id").asText();
            r.title = n.path("title").asText();
            r.text = n.path("text").asText("");
            r.abstractParts = n.path("abstract");
            for (JsonNode t : n.path("terms")) r.terms.add(t.asText());
            into.add(r);
        }
    }

    /** Resources whose terms hold the term or whose title contains it (case ignored), in seed order. */
    static List<Resource> find(List<Resource> list, String term) {
        List<Resource> found = new ArrayList<>();
        String t = term == null ? "" : term.trim().toLowerCase();
        if (t.isEmpty()) return found;
        for (Resource r : list) {
            boolean match = r.title.toLowerCase().contains(t);
            for (String x : r.terms) match |= x.equalsIgnoreCase(t);
            if (match) found.add(r);
        }
        return found;
    }

    // ---------------------------------------------------------------- accounts and tokens

    int newId() {
        return nextId++;
    }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    Account findByEmail(String email) {
        if (email == null) return null;
        for (Account a : accounts.values()) {
            if (a.email.equalsIgnoreCase(email.trim())) return a;
        }
        return null;
    }

    Account findByFacebookId(String facebookUserId) {
        if (facebookUserId == null) return null;
        for (Account a : accounts.values()) {
            if (facebookUserId.equals(a.facebookUserId)) return a;
        }
        return null;
    }

    /** The Facebook stand-in makes tokens "fbtoken-<facebookUserId>". */
    static String facebookUserIdFromToken(String token) {
        // Facebook's own access tokens are opaque, and a server learns the user id by asking
        // Facebook's Graph API; here the id is read straight from the token text, so any non-empty
        // text after the prefix is taken as a user id without a check.
        return token != null && token.startsWith("fbtoken-") && token.length() > 8 ? token.substring(8) : null;
    }

    boolean membershipLive(Account a) {
        return !a.membershipEndsOn.isBefore(LocalDate.now(ZoneOffset.UTC));
    }

    /** The account behind a token; tokens of an account whose membership ended count as unknown. */
    Account accountForAccessToken(String token) {
        Integer id = token == null ? null : accessTokens.get(token);
        Account a = id == null ? null : accounts.get(id);
        return a != null && membershipLive(a) ? a : null;
    }

    Account accountForRefreshToken(String token) {
        Integer id = token == null ? null : refreshTokens.get(token);
        return id == null ? null : accounts.get(id);
    }

    String[] issueTokens(Account a) {
        String access = "at-" + randomHex(16);
        String refresh = "rt-" + randomHex(16);
        accessTokens.put(access, a.id);
        refreshTokens.put(refresh, a.id);
        return new String[]{access, refresh};
    }

    int newPreferenceId() {
        int max = 0;
        for (Account a : accounts.values()) max = Math.max(max, a.preference.path("id").asInt());
        return max + 1;
    }

    int newAccountId() {
        int max = 0;
        for (Integer id : accounts.keySet()) max = Math.max(max, id);
        return max + 1;
    }

    // ---------------------------------------------------------------- dates

    static String testPrefix(String test) {
        if ("pance".equals(test)) return "pance";
        if ("medical_step2".equals(test)) return "usmle_step2";
        if ("comlex".equals(test)) return "comlex_level1";
        return "usmle_step1";
    }

    static String formatMillis(Instant i) {
        return i == null ? null : MILLIS.format(i.atOffset(ZoneOffset.UTC));
    }

    static String formatSeconds(Instant i) {
        return SECONDS.format(i.atOffset(ZoneOffset.UTC));
    }

    static String formatUtcZ(Instant i) {
        return UTC_Z.format(i.atOffset(ZoneOffset.UTC));
    }

    /** Reads the date forms the app sends; a trailing 'Z' or no zone means UTC. Null if none fits. */
    static Instant parseDate(String s) {
        if (s == null || s.isEmpty() || "null".equals(s)) return null;
        DateTimeFormatter[] zoned = {MILLIS, SECONDS, DateTimeFormatter.ISO_OFFSET_DATE_TIME};
        for (DateTimeFormatter f : zoned) {
            try {
                return OffsetDateTime.parse(s, f).toInstant();
            } catch (DateTimeParseException ignored) {
            }
        }
        try {
            return LocalDateTime.parse(s.endsWith("Z") ? s.substring(0, s.length() - 1) : s).toInstant(ZoneOffset.UTC);
        } catch (DateTimeParseException ignored) {
        }
        try {
            return LocalDate.parse(s.length() >= 10 ? s.substring(0, 10) : s).atStartOfDay(ZoneOffset.UTC).toInstant();
        } catch (DateTimeParseException ignored) {
        }
        return null;
    }

    private static final String[][] ZONES = {
            {"Hawaii", "Pacific/Honolulu"},
            {"Alaska", "America/Juneau"},
            {"Pacific Time (US & Canada)", "America/Los_Angeles"},
            {"Arizona", "America/Phoenix"},
            {"Mountain Time (US & Canada)", "America/Denver"},
            {"Central Time (US & Canada)", "America/Chicago"},
            {"Eastern Time (US & Canada)", "America/New_York"},
            {"Indiana (East)", "America/Indiana/Indianapolis"},
            {"UTC", "UTC"},
            {"London", "Europe/London"},
            {"Berlin", "Europe/Berlin"},
            {"Moscow", "Europe/Moscow"},
    };

    static ZoneId zoneFor(Account a) {
        String name = a.preference.path("user_zone").asText("Eastern Time (US & Canada)");
        for (String[] z : ZONES) {
            if (z[0].equals(name)) return ZoneId.of(z[1]);
        }
        return ZoneId.of("America/New_York");
    }

    /** Start of the account's current day: the last day_starts_at hour in its zone, at or before now. */
    static Instant dayStart(Account a, Instant now) {
        int hour = 0;
        String[] parts = a.preference.path("day_starts_at").asText("12 AM").split(" ");
        try {
            int h = Integer.parseInt(parts[0]) % 12;
            hour = parts.length > 1 && "PM".equals(parts[1]) ? h + 12 : h;
        } catch (NumberFormatException ignored) {
        }
        ZonedDateTime z = now.atZone(zoneFor(a));
        ZonedDateTime start = z.toLocalDate().atTime(hour, 0).atZone(z.getZone());
        if (start.isAfter(z)) start = start.minusDays(1);
        return start.toInstant();
    }

    // ---------------------------------------------------------------- exams

    /** A new session of the exam: one block session per exam block, one occurrence per question. */
    ExamSession createExamSession(Account a, Exam exam, String testMode) {
        ExamSession s = new ExamSession();
        s.id = newId();
        s.accountId = a.id;
        s.examId = exam.id;
        s.testMode = testMode;
        for (ExamBlock b : exam.blocks) {
            BlockSession bs = new BlockSession();
            bs.id = newId();
            bs.blockId = b.id;
            bs.durationMinutes = b.durationMinutes;
            for (int qid : b.questionIds) {
                Question q = questions.get(qid);
                if (q == null) continue;
                // An adaptive (cat) block starts with its first question; the next come one by one.
                if ("cat".equals(exam.kind) && !bs.occurrences.isEmpty()) break;
                bs.occurrences.add(newOccurrence(q));
            }
            s.blocks.add(bs);
        }
        examSessions.put(s.id, s);
        return s;
    }

    /** An occurrence of the question, with one answer occurrence per choice in the question's order. */
    QuestionOccurrence newOccurrence(Question q) {
        QuestionOccurrence qo = new QuestionOccurrence();
        qo.id = newId();
        qo.questionId = q.id;
        int position = 0;
        for (Choice c : q.choices) {
            AnswerOccurrence ao = new AnswerOccurrence();
            ao.id = newId();
            ao.choiceId = c.id;
            ao.position = position++;
            if (c.correct) qo.correctAnswerOccurrenceId = ao.id;
            qo.answers.add(ao);
        }
        return qo;
    }

    // ---------------------------------------------------------------- derived values

    /** The account's latest recall per question. */
    Map<Integer, Recall> latestRecalls(Account a) {
        Map<Integer, Recall> latest = new HashMap<>();
        for (Recall r : a.recalls) {
            Recall old = latest.get(r.questionId);
            if (old == null || !r.at.isBefore(old.at)) latest.put(r.questionId, r);
        }
        return latest;
    }

    /** The account's case (choice question) results: "correct"/"incorrect" per question id. */
    Map<Integer, String> caseResults(Account a) {
        Map<Integer, String> result = new HashMap<>();
        for (Todo t : todos.values()) {
            if (t.accountId != a.id) continue;
            for (Map.Entry<Integer, String> e : t.statuses.entrySet()) {
                if ("correct".equals(e.getValue()) || "incorrect".equals(e.getValue())) result.put(e.getKey(), e.getValue());
            }
        }
        for (ExamSession s : examSessions.values()) {
            if (s.accountId != a.id) continue;
            for (BlockSession b : s.blocks) {
                for (QuestionOccurrence qo : b.occurrences) {
                    if (qo.userAnswerOccurrenceId != 0) {
                        result.put(qo.questionId, qo.userAnswerOccurrenceId == qo.correctAnswerOccurrenceId ? "correct" : "incorrect");
                    }
                }
            }
        }
        return result;
    }

    Topic topicByTagId(int tagId) {
        for (Topic t : topics.values()) {
            if (t.tagId == tagId || t.tagId + HIGH_YIELD_TAG_OFFSET == tagId || t.tagId + COURSE_TAG_OFFSET == tagId) return t;
        }
        return null;
    }

    Concept conceptById(int conceptId) {
        for (Topic t : topics.values()) {
            for (ConceptBlock b : t.blocks) {
                for (Concept c : b.concepts) {
                    if (c.conceptId == conceptId) return c;
                }
            }
        }
        return null;
    }
}
