// Part of the local stand-in for the app's back-end servers (see ReplacementServer): sign-in,
// accounts, profiles, preferences, products, marks, recalls, to-dos, topics, exams and sessions.
package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import server.ReplacementServer.Reply;
import server.ReplacementServer.Request;

/**
 * The endpoint handlers. Each reads the request, reads or changes the State, and builds the JSON
 * the app's parsing code expects (see server-api.md §2 and the Model classes).
 */
class Api {

    private static final List<String> CASE_KINDS = Arrays.asList("daily_cv", "get_ahead_cv");
    private static final List<String> EXAM_KINDS = Arrays.asList("weekly_diagnostic", "daily_subject", "weekly_quiz");

    /**
     * Every handler reads and changes this one State directly, so a change made by one request is
     * seen by the next one; nothing here copies it.
     */
    private final State state;

    Api(State state) {
        this.state = state;
    }

    // ---------------------------------------------------------------- helpers

    static ObjectNode obj() {
        // All nodes come from the shared State.JSON mapper, so every reply body is built with the
        // same node factory.
        return State.JSON.createObjectNode();
    }

    static ArrayNode arr() {
        return State.JSON.createArrayNode();
    }

    /**
     * Plain 200 reply; handlers that create something build their own Reply with 201 instead.
     */
    static Reply ok(JsonNode body) {
        return new Reply(200, body);
    }

    /**
     * The status goes both into the reply and into the body's "status" field, next to "error", so
     * error(404, "no such exam") gives {"error":"no such exam","status":404} with status 404.
     */
    static Reply error(int status, String message) {
        ObjectNode o = obj();
        o.put("error", message);
        o.put("status", status);
        return new Reply(status, o);
    }

    /**
     * Gives null for a null node, a missing field or a JSON null, and asText otherwise, so a
     * number field also comes back as text, e.g. {"test":5} gives "5".
     */
    private static String text(JsonNode n, String field) {
        JsonNode v = n == null ? null : n.get(field);
        return v == null || v.isNull() ? null : v.asText();
    }

    /**
     * A JSON:API resource identifier whose id is always a string, e.g. ref("exams", 7) gives
     * {"type":"exams","id":"7"}; callers add attributes and relationships to it.
     */
    private static ObjectNode ref(String type, int id) {
        ObjectNode o = obj();
        o.put("type", type);
        o.put("id", String.valueOf(id));
        return o;
    }

    // ---------------------------------------------------------------- sign-in and accounts

    /** POST /api/sessions with username+password, refresh_token or facebook_access_token (query params). */
    Reply signIn(Request r) {
        // Credentials are tried in a fixed order, username first, so a request that carries both a
        // username and a refresh_token is judged by the password alone.
        State.Account a;
        if (r.params.containsKey("username")) {
            a = state.findByEmail(r.params.get("username"));
            // An account with no password, such as one made by Facebook sign-up, which leaves
            // password null, can never sign in by e-mail and password.
            if (a == null || a.password == null || !a.password.equals(r.params.get("password"))) {
                return error(401, "wrong e-mail or password");
            }
        } else if (r.params.containsKey("refresh_token")) {
            a = state.accountForRefreshToken(r.params.get("refresh_token"));
            if (a == null) return error(401, "unknown refresh token");
        } else if (r.params.containsKey("facebook_access_token")) {
            a = state.findByFacebookId(State.facebookUserIdFromToken(r.params.get("facebook_access_token")));
            if (a == null) return error(401, "no account for this facebook token");
        } else {
            return error(401, "no credentials");
        }
        // The membership check comes only after the credentials pass, so wrong credentials always
        // give 401, and a lapsed membership gives 403 with membership_ends_on added to the usual
        // error body.
        if (!state.membershipLive(a)) {
            ObjectNode o = (ObjectNode) error(403, "membership expired").body;
            o.put("membership_ends_on", a.membershipEndsOn.toString());
            return new Reply(403, o);
        }
        // issueTokens gives a two-element array that userJson reads as access token first and
        // refresh token second.
        return new Reply(200, userJson(a, state.issueTokens(a)));
    }

    /** The flat object User.update reads; created_at without millis (User.java:338). */
    private ObjectNode userJson(State.Account a, String[] tokens) {
        ObjectNode o = obj();
        o.put("access_token", tokens[0]);
        o.put("refresh_token", tokens[1]);
        o.put("token_type", "bearer");
        o.put("user", a.email);
        o.put("recalls_count", a.recalls.size());
        o.put("daily_goal", a.dailyGoal);
        o.put("institution_id", a.institutionId);
        o.put("study_focus", a.studyFocus);
        // Built anew with random hex on each call, so this token differs on every sign-in and
        // sign-up.
        o.put("google_firebase_token", "fb-" + a.id + "-" + state.randomHex(8));
        o.put("created_at", State.formatSeconds(a.createdAt));
        o.put("id", a.id);
        o.put("membership_ends_on", a.membershipEndsOn.toString());
        return o;
    }

    /** POST /api/accounts: e-mail sign-up (passwords arrive URL-encoded inside the JSON) or Facebook sign-up. */
    Reply signUp(Request r) {
        JsonNode b = r.json;
        // The body must be a JSON object; a missing or array body stops here before any lookup.
        if (b == null || !b.isObject()) return error(422, "JSON body expected");
        String email;
        String password = null;
        String facebookUserId = null;
        String facebookToken = text(b, "facebook_access_token");
        // A Facebook token decides the kind of sign-up: the password stays null, and the e-mail is
        // optional, falling back to an address built from the Facebook user id, which must still
        // be free.
        if (facebookToken != null) {
            facebookUserId = State.facebookUserIdFromToken(facebookToken);
            if (facebookUserId == null) return error(422, "invalid facebook token");
            if (state.findByFacebookId(facebookUserId) != null) return error(409, "facebook account exists");
            email = text(b, "email") != null ? text(b, "email") : "facebook-" + facebookUserId + "@users.example";
            if (state.findByEmail(email) != null) return error(409, "e-mail exists");
        } else {
            email = text(b, "email");
            if (email == null || email.trim().isEmpty()) return error(422, "e-mail missing");
            if (state.findByEmail(email) != null) return error(409, "e-mail exists");
            // Both fields are decoded before any check, so the empty test and the comparison with
            // the confirmation see the decoded text.
            password = ReplacementServer.decode(text(b, "password"));
            String confirmation = ReplacementServer.decode(text(b, "password_confirmation"));
            if (password == null || password.isEmpty()) return error(422, "password missing");
            if (!password.equals(confirmation)) return error(422, "passwords differ");
        }
        // A missing test defaults to "medical_step1"; any value must be in State.TESTS, or the
        // sign-up is refused before anything is created.
        String test = text(b, "test") == null ? "medical_step1" : text(b, "test");
        if (!State.TESTS.contains(test)) return error(422, "unknown test " + test);

        // The account is built only after every check has passed, and it is put into
        // state.accounts last, so a refused sign-up leaves no account behind.
        State.Account a = new State.Account();
        a.id = state.newAccountId();
        a.email = email.trim();
        a.password = password;
        a.facebookUserId = facebookUserId;
        // Membership runs one year from today's UTC date, e.g. sign-up on a 10 March gives
        // membership_ends_on of 10 March of the next year.
        a.membershipEndsOn = LocalDate.now(ZoneOffset.UTC).plusYears(1);
        a.createdAt = Instant.now();
        // asInt(0) gives 0 when institution_id is missing or not a number.
        a.institutionId = b.path("institution_id").asInt(0);
        a.dailyGoal = 50;
        a.studyFocus = "balanced";
        a.firstName = "";
        a.lastName = "";
        a.studentYear = text(b, "student_year") == null ? "" : text(b, "student_year");
        // A missing or non-numeric graduation_date falls back to the current year.
        a.graduationDate = b.path("graduation_date").asInt(LocalDate.now().getYear());

        // The test's prefix names the test-specific preference keys, prefix + "_goal_score" and
        // prefix + "_exam_date", both in the request body and in the stored preference.
        String prefix = State.testPrefix(test);
        ObjectNode pref = obj();
        pref.put("id", state.newPreferenceId());
        pref.put("test", test);
        pref.put("high_yield", false);
        pref.put("dtp_mode", false);
        pref.put("user_zone", "Eastern Time (US & Canada)");
        pref.put("day_starts_at", "12 AM");
        // The goal score defaults to 230 when the body has none for this test's prefix.
        pref.put(prefix + "_goal_score", b.path(prefix + "_goal_score").asInt(230));
        // The exam date is parsed and written back with milliseconds; a missing or unparseable
        // date leaves the key out instead of failing the sign-up.
        Instant examDate = State.parseDate(text(b, prefix + "_exam_date"));
        if (examDate != null) pref.put(prefix + "_exam_date", State.formatMillis(examDate));
        if (b.has("marketing_opt_in")) pref.put("marketing_opt_in", b.path("marketing_opt_in").asBoolean());
        a.preference = pref;

        state.accounts.put(a.id, a);
        // Same body as a sign-in, with fresh tokens, but with status 201.
        return new Reply(201, userJson(a, state.issueTokens(a)));
    }

    /** POST /api/password_resets {"password_reset":{"email":...}}. */
    Reply passwordReset(Request r) {
        // The e-mail sits inside a "password_reset" object; path() keeps a missing wrapper from
        // throwing, so it just yields a null e-mail.
        String email = r.json == null ? null : text(r.json.path("password_reset"), "email");
        State.Account a = state.findByEmail(email);
        if (a == null) return error(422, "unknown e-mail");
        // Only the request time is recorded and echoed back; nothing else is done with the reset
        // here.
        a.passwordResetRequestedAt = Instant.now();
        ObjectNode o = obj();
        ObjectNode reset = o.putObject("password_reset");
        reset.put("email", a.email);
        reset.put("requested_at", State.formatMillis(a.passwordResetRequestedAt));
        return ok(o);
    }

    /** GET /api/institutions. */
    Reply institutions(Request r) {
        ObjectNode o = obj();
        ArrayNode list = o.putArray("institutions");
        for (State.Institution i : state.institutions) {
            list.addObject().put("id", i.id).put("name", i.name);
        }
        return ok(o);
    }

    // ---------------------------------------------------------------- profile and preferences

    private ObjectNode profileJson(State.Account a) {
        // The profile id is the account id, which is why putProfile checks the path id against
        // r.user.id.
        ObjectNode p = obj();
        p.put("id", a.id);
        p.put("first_name", a.firstName);
        p.put("last_name", a.lastName);
        p.put("student_year", a.studentYear);
        p.put("graduation_date", a.graduationDate);
        return p;
    }

    /** GET /api/profiles: the signed-in user's profile. */
    Reply getProfiles(Request r) {
        ObjectNode o = obj();
        o.putArray("profiles").add(profileJson(r.user));
        return ok(o);
    }

    /** PUT /api/profiles/{id}: the app sends the user id as the profile id. */
    Reply putProfile(Request r) {
        // A path id that is not the signed-in user's own gives 404, as if no such profile existed.
        if (r.pathInt(1) != r.user.id) return error(404, "no such profile");
        JsonNode p = r.json == null ? null : r.json.get("profile");
        if (p == null || !p.isObject()) return error(422, "profile object expected");
        // Only fields present in the body change; asText("") turns an explicit JSON null into an
        // empty string.
        if (p.has("first_name")) r.user.firstName = p.path("first_name").asText("");
        if (p.has("last_name")) r.user.lastName = p.path("last_name").asText("");
        if (p.has("student_year")) r.user.studentYear = p.path("student_year").asText("");
        if (p.has("graduation_date")) {
            // asInt(0) parses numeric text too, so "2026" gives 2026, while "soon", 0 or a
            // negative year is refused.
            int year = p.path("graduation_date").asInt(0);
            if (year <= 0) return error(422, "graduation_date must be a year");
            r.user.graduationDate = year;
        }
        ObjectNode o = obj();
        o.set("profile", profileJson(r.user));
        return ok(o);
    }

    /** GET /api/preferences. */
    Reply getPreferences(Request r) {
        ObjectNode o = obj();
        // The stored preference object itself goes into the reply, as a one-element array.
        o.putArray("preferences").add(r.user.preference);
        return ok(o);
    }

    /** PUT /api/preferences/{id} {"preference":{...}}: merged into the stored object, which is returned. */
    Reply putPreference(Request r) {
        // The path id must equal the stored preference's own "id" field, not the account id.
        if (r.pathInt(1) != r.user.preference.path("id").asInt()) return error(404, "no such preference");
        JsonNode p = r.json == null ? null : r.json.get("preference");
        if (p == null || !p.isObject()) return error(422, "preference object expected");
        if (p.has("test") && !State.TESTS.contains(p.path("test").asText())) return error(422, "unknown test");
        // The whole value must match, e.g. "12 AM" and "9 PM" pass while "13 AM", "09 AM" and
        // "12am" are refused.
        if (p.has("day_starts_at") && !p.path("day_starts_at").asText().matches("(1[0-2]|[1-9]) (AM|PM)")) {
            return error(422, "day_starts_at must look like \"12 AM\"");
        }
        // Both checks above run before any field is written, so a refused request changes nothing;
        // then every field but "id" overwrites or adds to the stored object, unknown keys
        // included.
        for (Map.Entry<String, JsonNode> f : p.properties()) {
            if (!"id".equals(f.getKey())) r.user.preference.set(f.getKey(), f.getValue());
        }
        ObjectNode o = obj();
        // The reply holds the merged stored object, so it also shows fields the request did not
        // send.
        o.set("preference", r.user.preference);
        return ok(o);
    }

    // ---------------------------------------------------------------- products and topics

    /** GET /api/v2/users/{id}?include=products,courses: every product tree and course tree. */
    Reply productsAndCourses(Request r) {
        // Only the signed-in user's own id is served; the reply is a JSON:API document whose
        // included items are products and courses, with matching refs in relationships.
        if (r.pathInt(1) != r.user.id) return error(404, "no such user");
        ObjectNode o = obj();
        ObjectNode data = o.putObject("data");
        data.put("type", "users");
        data.put("id", String.valueOf(r.user.id));
        data.putObject("attributes").put("email", r.user.email);
        ArrayNode productRefs = arr();
        ArrayNode courseRefs = arr();
        ArrayNode included = o.putArray("included");
        // Courses go first: the app caches each topic as last parsed, so the product trees win.
        List<State.Product> ordered = new ArrayList<>();
        // Two passes keep each group in state.products order: entries without a product tree are
        // served as courses, the rest as products after them.
        for (State.Product p : state.products) if (p.tree == null) ordered.add(p);
        for (State.Product p : state.products) if (p.tree != null) ordered.add(p);
        for (State.Product p : ordered) {
            ObjectNode item = included.addObject();
            ObjectNode attributes = obj();
            attributes.put("key", p.key);
            if (p.tree != null) {
                item.put("type", "products");
                item.put("id", String.valueOf(p.tree.id));
                productRefs.add(ref("products", p.tree.id));
                attributes.put("name", p.tree.name);
                attributes.set("product-tree", treeJson(p.tree, false, 0));
                // A highYieldId of 0 means no high-yield tree; otherwise the same tree is filtered
                // to high-yield topics, given the high-yield tag offset, and takes that id and a
                // name with " High-Yield" added.
                if (p.highYieldId != 0) {
                    ObjectNode hy = treeJson(p.tree, true, State.HIGH_YIELD_TAG_OFFSET);
                    hy.put("id", p.highYieldId);
                    hy.put("name", p.tree.name + " High-Yield");
                    attributes.set("product-tree-high-yield", hy);
                } else {
                    attributes.putNull("product-tree-high-yield");
                }
                // Every product item still carries all four tree keys, with the unused ones as
                // JSON null.
                attributes.putNull("course-tree");
            } else {
                item.put("type", "courses");
                item.put("id", String.valueOf(p.courseTree.id));
                courseRefs.add(ref("courses", p.courseTree.id));
                attributes.put("name", p.courseTree.name);
                attributes.putNull("product-tree");
                attributes.putNull("product-tree-high-yield");
                // Course trees use COURSE_TAG_OFFSET, so their topic tags never share ids with the
                // same topics in a product tree.
                attributes.set("course-tree", treeJson(p.courseTree, false, State.COURSE_TAG_OFFSET));
            }
            // No item ever carries a high-yield course tree.
            attributes.putNull("course-tree-high-yield");
            item.set("attributes", attributes);
        }
        // The refs were gathered in the same order as the included items.
        ObjectNode relationships = data.putObject("relationships");
        relationships.putObject("products").set("data", productRefs);
        relationships.putObject("courses").set("data", courseRefs);
        return ok(o);
    }

    /**
     * TREE/TAG node; with highYieldOnly, topics not marked high-yield and tags left empty are
     * dropped. A topic's leaf tag differs per tree (tag id + offset), because the app keeps one
     * path per tag id (ProductStore.saveTopicInfo) and the last tree parsed would win. Topics carry
     * no product_id: the app gives them their path from the tree's root (ProductTag.parse), and
     * with a product_id the topic screen would put the product's name in front of it again.
     */
    private ObjectNode treeJson(State.TreeNode node, boolean highYieldOnly, int tagOffset) {
        // Each node is built depth-first; the tag offset is passed down unchanged to every level,
        // and only topic leaves use it.
        ObjectNode o = obj();
        o.put("id", node.id);
        o.put("name", node.name);
        o.put("position", node.position);
        if (!node.tags.isEmpty()) {
            ArrayNode tags = o.putArray("tags");
            for (State.TreeNode c : node.tags) {
                ObjectNode child = treeJson(c, highYieldOnly, tagOffset);
                // With highYieldOnly, a child left with neither tags nor topics is dropped, so
                // pruning climbs the tree: a tag whose whole subtree has no high-yield topic
                // disappears too. Without it every child is kept.
                if (!highYieldOnly || child.has("tags") || child.has("topics")) tags.add(child);
            }
            // Empty arrays are removed rather than sent empty, so a node has "tags" or "topics"
            // only when it has some.
            if (tags.size() == 0) o.remove("tags");
        }
        if (!node.topicIds.isEmpty()) {
            ArrayNode topics = o.putArray("topics");
            for (int id : node.topicIds) {
                State.Topic t = state.topics.get(id);
                // Topic ids missing from state.topics are skipped in both modes.
                if (t == null || (highYieldOnly && !t.highYield)) continue;
                ObjectNode ref = topics.addObject();
                ref.put("topic_id", t.id);
                // Both id and tag_id carry the offset, e.g. tag 40 under an offset of 1000 is sent
                // as 1040, while topic_id stays the plain topic id.
                ref.put("id", t.tagId + tagOffset);
                ref.put("tag_id", t.tagId + tagOffset);
                ref.put("name", t.name);
            }
            if (topics.size() == 0) o.remove("topics");
        }
        return o;
    }

    /** TOPICREF with its path, for places outside the product trees (case to-dos). */
    private ObjectNode topicRef(State.Topic t) {
        // Unlike the tree refs this uses the plain tag id with no offset and adds product_id and
        // the topic's path.
        ObjectNode ref = obj();
        ref.put("topic_id", t.id);
        ref.put("id", t.tagId);
        ref.put("tag_id", t.tagId);
        ref.put("product_id", t.productId);
        ref.put("name", t.name);
        ArrayNode path = ref.putArray("path");
        for (String p : t.path) path.add(p);
        return ref;
    }

    /**
     * A list holding a single path, e.g. a path of "Cardiology" then "Arrhythmia" gives
     * [["Cardiology","Arrhythmia"]].
     */
    private ArrayNode pathsJson(State.Topic t) {
        ArrayNode paths = arr();
        ArrayNode path = paths.addArray();
        for (String p : t.path) path.add(p);
        return paths;
    }

    /** GET /api/v2/tags/{tagId}?include=descendants,taggable: a topic with its concept blocks and concepts. */
    Reply topicDetails(Request r) {
        // The path id is looked up as a tag id, not a topic id; the reply puts the topic itself
        // under meta.taggable.
        State.Topic t = state.topicByTagId(r.pathInt(1));
        if (t == null) return error(404, "no topic with tag " + r.pathInt(1));
        ObjectNode o = obj();
        ObjectNode data = o.putObject("data");
        data.put("type", "tags");
        data.put("id", String.valueOf(t.tagId));
        ObjectNode attributes = data.putObject("attributes");
        attributes.put("name", t.name);
        attributes.put("taggable-type", "Topic");
        attributes.put("taggable-id", t.id);
        ObjectNode taggable = data.putObject("meta").putObject("taggable").putObject("data");
        taggable.put("type", "topics");
        taggable.put("id", String.valueOf(t.id));
        taggable.putObject("attributes").put("name", t.name).set("paths", pathsJson(t));
        ArrayNode included = o.putArray("included");
        // All concept blocks are included first, each pointing to the topic's tag as parent, then
        // all concepts, each pointing to its block's tag id.
        for (State.ConceptBlock b : t.blocks) {
            ObjectNode block = included.addObject();
            block.put("type", "tags");
            block.put("id", String.valueOf(b.id));
            block.putObject("attributes").put("taggable-type", "ConceptBlock").put("position", b.position).put("taggable-id", b.blockId);
            block.putObject("relationships").putObject("parent").set("data", ref("tags", t.tagId));
        }
        for (State.ConceptBlock b : t.blocks) {
            for (State.Concept c : b.concepts) {
                ObjectNode concept = included.addObject();
                concept.put("type", "tags");
                concept.put("id", String.valueOf(c.id));
                concept.putObject("attributes").put("taggable-type", "Concept").put("position", c.position).put("taggable-id", c.conceptId);
                concept.putObject("relationships").putObject("parent").set("data", ref("tags", b.id));
                ObjectNode cd = concept.putObject("meta").putObject("taggable").putObject("data");
                cd.put("type", "concepts");
                cd.put("id", String.valueOf(c.conceptId));
                cd.putObject("attributes").put("body", c.body);
            }
        }
        return ok(o);
    }

    // ---------------------------------------------------------------- marks and stats

    private ObjectNode marksJson(State.Account a) {
        // Marks are grouped by kind; the TreeMap puts kinds in ascending order, so {5:2, 7:1, 9:2}
        // gives kind "1" with [7], then kind "2" with 5 and 9 in the order a.marks yields them. A
        // kind with no topics never appears.
        Map<Integer, ArrayNode> byKind = new TreeMap<>();
        for (Map.Entry<Integer, Integer> m : a.marks.entrySet()) {
            if (!byKind.containsKey(m.getValue())) byKind.put(m.getValue(), arr());
            byKind.get(m.getValue()).add(m.getKey());
        }
        ObjectNode o = obj();
        ArrayNode marks = o.putArray("marks");
        for (Map.Entry<Integer, ArrayNode> e : byKind.entrySet()) {
            ObjectNode m = marks.addObject();
            m.put("kind", String.valueOf(e.getKey()));
            m.set("topic_ids", e.getValue());
        }
        return o;
    }

    /** GET /api/v2/marks. */
    Reply getMarks(Request r) {
        return ok(marksJson(r.user));
    }

    /** POST /api/v2/marks {"changes":[{"topic_ids":[...],"to":"unflagged"|"1"|"2"|"3"}]}. */
    Reply postMarks(Request r) {
        // Two passes: the first checks every change and every topic id, the second applies them,
        // so one bad entry refuses the whole request with no mark changed.
        JsonNode changes = r.json == null ? null : r.json.get("changes");
        if (changes == null || !changes.isArray()) return error(422, "changes array expected");
        for (JsonNode c : changes) {
            String to = c.path("to").asText();
            // matches() needs the whole value to match, so "4", "01" or "Unflagged" is refused.
            if (!to.matches("unflagged|[123]")) return error(422, "bad mark " + to);
            for (JsonNode id : c.path("topic_ids")) {
                // asInt gives 0 for a non-numeric id, which is then judged like any other topic
                // id.
                if (!state.topics.containsKey(id.asInt())) return error(422, "unknown topic " + id.asText());
            }
        }
        for (JsonNode c : changes) {
            String to = c.path("to").asText();
            for (JsonNode id : c.path("topic_ids")) {
                // Changes apply in request order, so a later change for the same topic overrides
                // an earlier one; "unflagged" removes the mark.
                if ("unflagged".equals(to)) r.user.marks.remove(id.asInt());
                else r.user.marks.put(id.asInt(), Integer.parseInt(to));
            }
        }
        // The marks feed the daily review, so today's review learns that it is out of date.
        Instant now = Instant.now();
        // Only this user's daily_review to-dos that are visible right now are flagged; later or
        // expired ones keep their flag as it was.
        for (State.Todo t : state.todos.values()) {
            if (t.accountId == r.user.id && "daily_review".equals(t.kind) && visible(t, now)) t.marksChanged = true;
        }
        return ok(marksJson(r.user));
    }

    /** Topic ids from "?topic_ids=[a,b]", or null for all topics. */
    private List<Integer> topicFilter(Request r) {
        // No parameter means no filter (null); "[3, 8]" gives [3, 8], while "[]" gives an empty
        // list, which filters out every topic. Non-numeric entries make parseInt throw.
        String raw = r.params.get("topic_ids");
        if (raw == null) return null;
        List<Integer> ids = new ArrayList<>();
        for (String s : raw.replace("[", "").replace("]", "").split(",")) {
            if (!s.trim().isEmpty()) ids.add(Integer.parseInt(s.trim()));
        }
        return ids;
    }

    /** GET /api/v1/topic-recall-question-stats: per topic, recall questions by the user's latest score. */
    Reply topicRecallStats(Request r) {
        List<Integer> filter = topicFilter(r);
        // Each question is judged by the user's latest recall only, so earlier scores of the same
        // question do not count.
        Map<Integer, State.Recall> latest = state.latestRecalls(r.user);
        ObjectNode o = obj();
        // Every topic that passes the filter gets an entry keyed by its id as text, even when all
        // counts are zero.
        for (State.Topic t : state.topics.values()) {
            if (filter != null && !filter.contains(t.id)) continue;
            int unanswered = 0, low = 0, med = 0, high = 0;
            for (State.Question q : state.questions.values()) {
                if (q.topicId != t.id || !"recall".equals(q.type)) continue;
                State.Recall rc = latest.get(q.id);
                // Buckets by the latest score, which postRecalls keeps within 1..5: no recall is
                // unanswered, 1 or 2 low, 3 med, 4 or 5 high.
                if (rc == null) unanswered++;
                else if (rc.score <= 2) low++;
                else if (rc.score == 3) med++;
                else high++;
            }
            o.putObject(String.valueOf(t.id)).put("unanswered", unanswered).put("low", low).put("med", med).put("high", high);
        }
        return ok(o);
    }

    /** GET /api/v1/topic-cv-question-stats: per topic, case questions by the user's results. */
    Reply topicCaseStats(Request r) {
        List<Integer> filter = topicFilter(r);
        // Only "choice" questions count; a result other than "correct" or "incorrect", or none at
        // all, counts as unanswered.
        Map<Integer, String> results = state.caseResults(r.user);
        ObjectNode o = obj();
        for (State.Topic t : state.topics.values()) {
            if (filter != null && !filter.contains(t.id)) continue;
            int correct = 0, incorrect = 0, unanswered = 0;
            for (State.Question q : state.questions.values()) {
                if (q.topicId != t.id || !"choice".equals(q.type)) continue;
                String s = results.get(q.id);
                if ("correct".equals(s)) correct++;
                else if ("incorrect".equals(s)) incorrect++;
                else unanswered++;
            }
            o.putObject(String.valueOf(t.id)).put("correct", correct).put("incorrect", incorrect).put("unanswered", unanswered);
        }
        return ok(o);
    }

    // ---------------------------------------------------------------- recalls

    /**
     * GET /api/v2/recalls/streak: a top-level array of the user's recalls of the last 7 days.
     * updated_at is UTC wall time with a literal Z: the app reads it zone-less and then shifts it
     * from UTC itself (AssignmentProgressValue.Builder.Item, UserDate.createFromUTC).
     */
    Reply recallsStreak(Request r) {
        // The cut-off is 8 × 86400 seconds before the request; a recall exactly at it is kept,
        // since only isBefore skips.
        Instant since = Instant.now().minusSeconds(8 * 86400L);
        ArrayNode list = arr();
        for (State.Recall rc : r.user.recalls) {
            if (rc.at.isBefore(since)) continue;
            // The body is a bare array, not an object, and lists the recalls in the order they
            // were stored.
            list.addObject().put("question_id", rc.questionId).put("updated_at", State.formatUtcZ(rc.at)).put("score", rc.score);
        }
        return ok(list);
    }

    /**
     * POST /api/v2/recalls, body "recalls=[[qid,score,"yyyy-MM-ddTHH:mm:ss.SSSZ",aid],...]" (raw JSON
     * after "recalls=", see ServerAPI.postRecalls). Each recall is stored and its score goes to the
     * to-do it came from; aid 0 means every review to-do of the user holding the question.
     */
    Reply postRecalls(Request r) throws Exception {
        // A "recalls" parameter of raw JSON wins; otherwise the JSON body may be the array itself
        // or an object holding "recalls".
        JsonNode list = null;
        String raw = r.params.get("recalls");
        if (raw != null) list = State.JSON.readTree(raw);
        else if (r.json != null) list = r.json.isArray() ? r.json : r.json.get("recalls");
        if (list == null || !list.isArray()) return error(422, "recalls array expected");
        List<State.Recall> recalls = new ArrayList<>();
        for (JsonNode item : list) {
            // Every item is checked before any is stored, so one bad item refuses the whole batch;
            // e.g. [12,4,"...",0] reads question 12, score 4, and assignment 0, which is also the
            // default for a three-element item.
            if (!item.isArray() || item.size() < 3) return error(422, "recall must be [question_id,score,timestamp,assignment_id]");
            State.Recall rc = new State.Recall();
            rc.questionId = item.get(0).asInt();
            rc.score = item.get(1).asInt();
            rc.at = State.parseDate(item.get(2).asText());
            rc.assignmentId = item.size() > 3 ? item.get(3).asInt() : 0;
            if (!state.questions.containsKey(rc.questionId)) return error(422, "unknown question " + rc.questionId);
            if (rc.score < 1 || rc.score > 5) return error(422, "score must be 1..5");
            if (rc.at == null) return error(422, "bad timestamp " + item.get(2).asText());
            recalls.add(rc);
        }
        ArrayNode saved = arr();
        // Recalls are appended in request order; a later recall of the same question overwrites
        // the score a to-do already holds.
        for (State.Recall rc : recalls) {
            r.user.recalls.add(rc);
            for (State.Todo t : state.todos.values()) {
                if (t.accountId != r.user.id || !t.questionIds.contains(rc.questionId)) continue;
                // A non-zero assignment id scores only that to-do; with 0 every daily_review and
                // get_ahead to-do of the user that holds the question is scored, visible now or
                // not.
                boolean target = rc.assignmentId != 0 ? t.id == rc.assignmentId
                        : ("daily_review".equals(t.kind) || "get_ahead".equals(t.kind));
                if (target) t.scores.put(rc.questionId, rc.score);
            }
            saved.addObject().put("question_id", rc.questionId).put("score", rc.score)
                    .put("updated_at", State.formatUtcZ(rc.at)).put("assignment_id", rc.assignmentId);
        }
        ObjectNode o = obj();
        o.set("recalls", saved);
        o.put("recalls_count", r.user.recalls.size());
        // recalls_count is taken after the batch was added, so it includes these recalls.
        return new Reply(201, o);
    }

    // ---------------------------------------------------------------- to-dos

    private static boolean visible(State.Todo t, Instant now) {
        // A to-do with no start is always visible; otherwise start ≤ now < end, and a null end
        // leaves it open, e.g. start 00:00 and end 00:00 next day hides it from that midnight on.
        return t.start == null || (!t.start.isAfter(now) && (t.end == null || t.end.isAfter(now)));
    }

    /**
     * Another user's to-do is treated exactly like a missing one, so callers answer 404 in both
     * cases.
     */
    private State.Todo ownTodo(Request r) {
        State.Todo t = state.todos.get(r.pathInt(1));
        return t != null && t.accountId == r.user.id ? t : null;
    }

    /**
     * The exam comes from c4ExamId, or, when that finds none, from the linked exam session's exam;
     * the count is the sum of question ids over its blocks, 0 when no exam is found.
     */
    private int examQuestionCount(State.Todo t) {
        State.Exam e = state.exams.get(t.c4ExamId);
        if (e == null && t.examSessionId != 0 && state.examSessions.containsKey(t.examSessionId)) {
            e = state.exams.get(state.examSessions.get(t.examSessionId).examId);
        }
        int count = 0;
        if (e != null) {
            for (State.ExamBlock b : e.blocks) count += b.questionIds.size();
        }
        return count;
    }

    /**
     * completed is counted per kind: case kinds count answered statuses, other kinds count scored
     * questions, and exam kinds add answered occurrences of their session, e.g. a daily_cv over
     * [1,2] with statuses {1:"correct"} gives completed 1.
     */
    ObjectNode todoJson(State.Todo t, boolean withQuestions) {
        ObjectNode o = obj();
        o.put("id", t.id);
        o.put("kind", t.kind);
        if (t.start != null) o.put("assigned_for_start", State.formatMillis(t.start));
        if (t.end != null) o.put("assigned_for_end", State.formatMillis(t.end));
        ArrayNode infos = o.putArray("questions_info");
        int completed = 0;
        // One info per question id in to-do order; an id missing from state.questions still gets
        // an info, just without topic fields.
        for (int qid : t.questionIds) {
            State.Question q = state.questions.get(qid);
            State.Topic topic = q == null ? null : state.topics.get(q.topicId);
            ObjectNode info = infos.addObject();
            info.put("id", qid);
            if (topic != null) {
                info.put("topic_id", topic.id);
                info.put("topic_name", topic.name);
            }
            if (CASE_KINDS.contains(t.kind)) {
                String status = t.statuses.containsKey(qid) ? t.statuses.get(qid) : "unanswered";
                info.put("status", status);
                if (!"unanswered".equals(status)) completed++;
                if (topic != null) {
                    ObjectNode ref = topicRef(topic);
                    int count = 0;
                    // question_count counts the topic's recall questions, even though the to-do
                    // itself is a case set.
                    for (State.Question other : state.questions.values()) {
                        if (other.topicId == topic.id && "recall".equals(other.type)) count++;
                    }
                    ref.put("question_count", count);
                    info.set("topic", ref);
                }
            } else if (t.scores.containsKey(qid)) {
                info.put("score", t.scores.get(qid));
                completed++;
            }
        }
        if (EXAM_KINDS.contains(t.kind)) {
            State.ExamSession s = state.examSessions.get(t.examSessionId);
            if (s != null) {
                for (State.BlockSession b : s.blocks) {
                    for (State.QuestionOccurrence qo : b.occurrences) {
                        // Only occurrences with a user answer id count as completed.
                        if (qo.userAnswerOccurrenceId != 0) completed++;
                    }
                }
            }
            o.put("c4_exam_question_count", examQuestionCount(t));
        }
        o.put("completed", completed);
        o.put("marks_changed", t.marksChanged);
        if (t.relatedAssignmentId != 0) o.put("related_assignment_id", t.relatedAssignmentId);
        if (t.examSessionId != 0) o.put("exam_session_id", t.examSessionId);
        if (t.c4ExamId != 0) o.put("c4_exam_id", t.c4ExamId);
        if (t.origin != null) o.put("origin", t.origin);
        if (t.subject != null) o.put("subject", t.subject);
        if (t.startedAt != null) o.put("started_at", State.formatMillis(t.startedAt));
        if (t.completedAt != null) o.put("completed_at", State.formatMillis(t.completedAt));
        if (t.rootTagId != 0) o.put("root_tag_id", t.rootTagId);
        if (t.parentTagId != 0) o.put("parent_tag_id", t.parentTagId);
        if (t.lectureTagId != 0) o.put("lecture_tag_id", t.lectureTagId);
        // Question bodies are sent only when asked for; ids missing from state.questions are left
        // out here, though they still appear in questions_info.
        if (withQuestions) {
            ArrayNode qs = o.putArray("questions");
            for (int qid : t.questionIds) {
                State.Question q = state.questions.get(qid);
                if (q != null) qs.add(questionJson(q));
            }
        }
        return o;
    }

    /**
     * Optional parts are left out when unset, but more_info_attachments is always an empty array;
     * attachment URLs are built from state.baseUrl plus "/files/" and the file name.
     */
    private ObjectNode questionJson(State.Question q) {
        ObjectNode o = obj();
        o.put("id", q.id);
        o.put("body", q.body);
        o.put("explanation", q.explanation);
        o.put("question_type", q.type);
        if (q.moreInfo != null) o.put("more_info", q.moreInfo);
        if (q.answer != null) o.putObject("questionable").put("id", q.answerId).put("body", q.answer);
        ArrayNode answers = o.putArray("question_possible_answers");
        for (State.Choice c : q.choices) {
            answers.addObject().put("id", c.id).put("body", c.body).put("explanation", c.explanation).put("is_answer", c.correct);
        }
        ArrayNode attachments = o.putArray("attachments");
        for (State.Attachment a : q.attachments) {
            ObjectNode att = attachments.addObject().put("id", a.id).put("url", state.baseUrl + "/files/" + a.file);
            if (a.caption != null) att.put("caption", a.caption);
            if (a.citation != null) att.put("citation", a.citation);
        }
        o.putArray("more_info_attachments");
        ArrayNode concepts = o.putArray("concepts");
        for (int cid : q.conceptIds) {
            State.Concept c = state.conceptById(cid);
            // concept_block_tag_id is the tag id of the concept's block, matching the block ids
            // topicDetails sends; unknown concept ids are skipped.
            if (c != null) concepts.addObject().put("id", c.conceptId).put("body", c.body).put("concept_block_tag_id", c.block.id);
        }
        o.put("topic_id", q.topicId);
        return o;
    }

    /**
     * GET /api/v2/assignments: the user's to-dos whose assigned_for window holds the request time;
     * custom review sets come with their questions, since the app downloads none for them.
     */
    Reply todayAssignments(Request r) {
        // One instant is used for every to-do, so all are judged against the same moment.
        Instant now = Instant.now();
        ObjectNode o = obj();
        ArrayNode list = o.putArray("todos");
        for (State.Todo t : state.todos.values()) {
            // Only "sss" to-dos carry their questions in this list.
            if (t.accountId == r.user.id && visible(t, now)) list.add(todoJson(t, "sss".equals(t.kind)));
        }
        return ok(o);
    }

    /** GET /api/v2/assignments/{id}: one to-do with its questions. */
    Reply assignment(Request r) {
        State.Todo t = ownTodo(r);
        if (t == null) return error(404, "no such assignment");
        ObjectNode o = obj();
        o.set("todo", todoJson(t, true));
        return ok(o);
    }

    /** PATCH /api/v2/assignments/{id} {"todo":{started_at?,completed_at?,exam_session_id?}}. */
    Reply patchAssignment(Request r) {
        // Fields are applied in the order started_at, completed_at, exam_session_id; each present
        // one must be valid, and the exam session must belong to the user.
        State.Todo t = ownTodo(r);
        if (t == null) return error(404, "no such assignment");
        JsonNode todo = r.json == null ? null : r.json.get("todo");
        if (todo == null || !todo.isObject()) return error(422, "todo object expected");
        if (todo.has("started_at")) {
            Instant i = State.parseDate(text(todo, "started_at"));
            if (i == null) return error(422, "bad started_at");
            t.startedAt = i;
        }
        if (todo.has("completed_at")) {
            Instant i = State.parseDate(text(todo, "completed_at"));
            if (i == null) return error(422, "bad completed_at");
            t.completedAt = i;
        }
        if (todo.has("exam_session_id")) {
            State.ExamSession s = state.examSessions.get(todo.path("exam_session_id").asInt());
            if (s == null || s.accountId != r.user.id) return error(422, "unknown exam session");
            t.examSessionId = s.id;
        }
        ObjectNode o = obj();
        // The updated to-do is returned without its questions.
        o.set("todo", todoJson(t, false));
        return ok(o);
    }

    // ---------------------------------------------------------------- exams

    ObjectNode examJson(State.Exam e) {
        // A JSON:API resource with hyphenated attribute names; its blocks appear only as refs, and
        // the exam endpoint includes their bodies.
        ObjectNode o = ref("exams", e.id);
        o.putObject("attributes").put("name", e.name).put("description", e.description).put("kind", e.kind)
                .put("hide-result", e.hideResult).put("allow-pausing", e.allowPausing)
                .put("seconds-per-question", e.secondsPerQuestion);
        ArrayNode blocks = arr();
        for (State.ExamBlock b : e.blocks) blocks.add(ref("exam-blocks", b.id));
        o.putObject("relationships").putObject("exam-blocks").set("data", blocks);
        return o;
    }

    ObjectNode examBlockJson(State.ExamBlock b) {
        ObjectNode o = ref("exam-blocks", b.id);
        // questions-count is derived from the block's question ids rather than stored.
        o.putObject("attributes").put("avg-correct-questions-count", b.avgCorrect).put("position", b.position)
                .put("questions-count", b.questionIds.size()).put("duration-minutes", b.durationMinutes);
        return o;
    }

    /** GET /api/v2/exams/{id}?include=exam-blocks. */
    Reply exam(Request r) {
        // Exams are looked up by id alone; the blocks follow the exam as included items in block
        // order.
        State.Exam e = state.exams.get(r.pathInt(1));
        if (e == null) return error(404, "no such exam");
        ObjectNode o = obj();
        o.set("data", examJson(e));
        ArrayNode included = o.putArray("included");
        for (State.ExamBlock b : e.blocks) included.add(examBlockJson(b));
        return ok(o);
    }

    /**
     * Writes an explicit JSON null rather than leaving the key out, so every date key is present.
     */
    private static void putDate(ObjectNode o, String key, Instant i) {
        if (i == null) o.putNull(key);
        else o.put(key, State.formatMillis(i));
    }

    /** GET /api/v2/exam-sessions/{id}?include=...: the session with blocks, occurrences, answers, interruptions, exam and topics. */
    Reply examSession(Request r) {
        State.ExamSession s = state.examSessions.get(r.pathInt(1));
        // Another user's session is treated like a missing one and gives 404.
        if (s == null || s.accountId != r.user.id) return error(404, "no such exam session");
        return ok(examSessionJson(s));
    }

    /** The body of GET exam-sessions/{id}; the exam sessions list reuses it per session. */
    ObjectNode examSessionJson(State.ExamSession s) {
        // Included items are ordered: each block session as it is built, then the exam, all
        // question occurrences, all answer occurrences, all interruptions and the topics; topics
        // are gathered in a TreeMap, so each appears once, in ascending id order.
        State.Exam exam = state.exams.get(s.examId);
        ObjectNode o = obj();
        ObjectNode data = ref("exam-sessions", s.id);
        o.set("data", data);
        ObjectNode sessionAttributes = data.putObject("attributes").put("test-mode", s.testMode);
        // An adaptive session always has a current question occurrence id: -1, with a message, once
        // its running block has all its questions answered and its pool used up (every answer
        // already brought the next question, so asking again adds none), else 0.
        if (exam != null && "cat".equals(exam.kind)) {
            int current = 0;
            // Each started block is passed to ExamsApi.addAdaptiveQuestion; if any of them reports
            // true, the whole session's current id becomes -1 and the message is added.
            for (State.BlockSession b : s.blocks) if (b.startedAt != null && ExamsApi.addAdaptiveQuestion(state, s, b)) current = -1;
            sessionAttributes.put("current-question-occurrence-id", current);
            if (current == -1) o.put("message", "This block's question pool is used up.");
        }
        ObjectNode relationships = data.putObject("relationships");
        if (exam != null) relationships.putObject("exam").set("data", ref("exams", exam.id));
        else relationships.putObject("exam").putNull("data");
        ArrayNode blockRefs = relationships.putObject("exam-block-sessions").putArray("data");
        ArrayNode included = o.putArray("included");
        List<ObjectNode> occurrences = new ArrayList<>();
        List<ObjectNode> answers = new ArrayList<>();
        List<ObjectNode> interruptions = new ArrayList<>();
        Map<Integer, State.Topic> topics = new TreeMap<>();
        for (State.BlockSession b : s.blocks) {
            blockRefs.add(ref("exam-block-sessions", b.id));
            ObjectNode block = ref("exam-block-sessions", b.id);
            ObjectNode attributes = block.putObject("attributes");
            putDate(attributes, "block-started-at", b.startedAt);
            putDate(attributes, "block-ended-at", b.endedAt);
            // An id of 0 means no current question and is sent as JSON null.
            if (b.currentQuestionOccurrenceId != 0) attributes.put("current-question-occurrence-id", b.currentQuestionOccurrenceId);
            else attributes.putNull("current-question-occurrence-id");
            attributes.put("duration-minutes", b.durationMinutes);
            // theta-and-se is added only for adaptive ("cat") exams.
            if (exam != null && "cat".equals(exam.kind)) attributes.set("theta-and-se", ExamsApi.thetaAndSe(b));
            ObjectNode rel = block.putObject("relationships");
            ArrayNode qoRefs = rel.putObject("question-occurrences").putArray("data");
            ArrayNode intRefs = rel.putObject("exam-block-session-interruptions").putArray("data");
            rel.putObject("exam-block").set("data", ref("exam-blocks", b.blockId));
            included.add(block);
            for (State.QuestionOccurrence qo : b.occurrences) {
                qoRefs.add(ref("question-occurrences", qo.id));
                State.Question q = state.questions.get(qo.questionId);
                ObjectNode occurrence = ref("question-occurrences", qo.id);
                ObjectNode qa = occurrence.putObject("attributes");
                putDate(qa, "answered-at", qo.answeredAt);
                // image-url is always an empty string.
                qa.put("image-url", "");
                qa.put("note", qo.note);
                qa.put("body", q.body);
                qa.put("correct-answer-occurrence-id", qo.correctAnswerOccurrenceId);
                if (qo.userAnswerOccurrenceId != 0) qa.put("user-answer-occurrence-id", qo.userAnswerOccurrenceId);
                else qa.putNull("user-answer-occurrence-id");
                qa.put("marked", qo.marked);
                ObjectNode qr = occurrence.putObject("relationships");
                qr.putObject("exam-block-session").set("data", ref("exam-block-sessions", b.id));
                ArrayNode aoRefs = qr.putObject("answer-occurrences").putArray("data");
                qr.putObject("question").set("data", ref("questions", q.id));
                qr.putObject("topic").set("data", ref("topics", q.topicId));
                occurrences.add(occurrence);
                for (State.AnswerOccurrence ao : qo.answers) {
                    aoRefs.add(ref("answer-occurrences", ao.id));
                    State.Choice c = null;
                    // The answer's choice is found by a linear scan of the question's choices; if
                    // several share the id, the last one wins.
                    for (State.Choice x : q.choices) if (x.id == ao.choiceId) c = x;
                    ObjectNode answer = ref("answer-occurrences", ao.id);
                    answer.putObject("attributes").put("body", c.body).put("explanation", c.explanation)
                            .put("position", ao.position).put("is-user-answer", ao.id == qo.userAnswerOccurrenceId);
                    answer.putObject("relationships").putObject("answer-choice").set("data", ref("answer-choices", c.id));
                    answers.add(answer);
                }
                // Only topics present in state.topics are included, though every occurrence still
                // refers to its topic id.
                if (state.topics.containsKey(q.topicId)) topics.put(q.topicId, state.topics.get(q.topicId));
            }
            for (State.Interruption i : b.interruptions) {
                intRefs.add(ref("exam-block-session-interruptions", i.id));
                ObjectNode interruption = ref("exam-block-session-interruptions", i.id);
                ObjectNode ia = interruption.putObject("attributes");
                putDate(ia, "interrupted-at", i.interruptedAt);
                putDate(ia, "resumed-at", i.resumedAt);
                interruption.putObject("relationships").putObject("exam-block-session").set("data", ref("exam-block-sessions", b.id));
                interruptions.add(interruption);
            }
        }
        // An included "exams" item updates this session's exam, so it is sent only when there is one.
        if (exam != null) included.add(examJson(exam));
        for (ObjectNode n : occurrences) included.add(n);
        for (ObjectNode n : answers) included.add(n);
        for (ObjectNode n : interruptions) included.add(n);
        for (State.Topic t : topics.values()) {
            ObjectNode topic = ref("topics", t.id);
            topic.putObject("attributes").put("name", t.name).set("paths", pathsJson(t));
            included.add(topic);
        }
        return o;
    }

    /** POST /api/v2/exam-sessions or /api/v2/cat-exam-sessions: a new session of data.relationships.exam. */
    Reply createExamSession(Request r) {
        JsonNode data = r.json == null ? null : r.json.get("data");
        // path() never gives null, so any missing level yields examId 0, which then fails the exam
        // lookup with 422.
        int examId = data == null ? 0 : data.path("relationships").path("exam").path("data").path("id").asInt(0);
        State.Exam e = state.exams.get(examId);
        if (e == null) return error(422, "unknown exam " + examId);
        // test-mode defaults to "timed" when absent; only "timed" and "tutor" are accepted.
        String mode = data.path("attributes").path("test-mode").asText("timed");
        if (!"timed".equals(mode) && !"tutor".equals(mode)) return error(422, "test-mode must be timed or tutor");
        // One session per user and exam: asking again gives the session the user already has.
        State.ExamSession s = null;
        // If several sessions match, the last one met wins; an existing session keeps its own mode
        // even when another mode was asked for.
        for (State.ExamSession x : state.examSessions.values()) if (x.accountId == r.user.id && x.examId == e.id) s = x;
        if (s == null) s = state.createExamSession(r.user, e, mode);
        ObjectNode o = obj();
        // The type is the first group of the matched route, so it follows the path that was posted
        // to; the id is written as a number, unlike ref, which writes text.
        o.putObject("data").put("type", r.match.group(1)).put("id", s.id);
        // 201 is returned both for a new session and for one the user already had.
        return new Reply(201, o);
    }
}
