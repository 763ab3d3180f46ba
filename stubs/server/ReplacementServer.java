/*
 * A local stand-in for the app's back-end servers (the main API, the second API and the
 * annotation service), for running and testing the app on this machine. The app reaches it when
 * the preferences file "server" holds "base_url" (ServerAPI.getLocalServerURL()): main API points
 * arrive as /api/<point>, second API points as /api/v1|v2/<point>, annotation points as /<point>.
 * It uses only the JDK's HTTP server and Jackson, keeps its state in memory (loaded from a seed
 * file) and computes every answer from that state.
 */
package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReplacementServer {

    static final String DEFAULT_SEED = "stubs/server/seed.json";

    /** One incoming request, already split into the parts the handlers use. */
    static class Request {
        String method;
        String path;
        Matcher match;
        Map<String, String> params = new LinkedHashMap<>();
        String body = "";
        JsonNode json;
        State.Account user;

        int pathInt(int group) {
            return Integer.parseInt(match.group(group));
        }
    }

    /** Status plus JSON body, or plus a text body of another type (contentType set). */
    static class Reply {
        final int status;
        final JsonNode body;
        /** Bytes sent as they are, with contentType, in place of a JSON body (XML, image files). */
        byte[] raw;
        String contentType;

        Reply(int status, JsonNode body) {
            this.status = status;
            this.body = body;
        }

        Reply(int status, String contentType, String text) {
            this(status, null);
            this.contentType = contentType;
            this.raw = text.getBytes(StandardCharsets.UTF_8);
        }
    }

    interface Handler {
        Reply handle(Request request) throws Exception;
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final boolean auth;
        final Handler handler;

        Route(String method, String pattern, boolean auth, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(pattern);
            this.auth = auth;
            this.handler = handler;
        }
    }

    private final State state;
    private final Api api;
    private final NotesApi notesApi;
    private final List<Route> routes = new ArrayList<>();
    private HttpServer server;
    private ExecutorService executor;
    private int port;

    public ReplacementServer(String seedPath) {
        try {
            state = new State(seedPath == null ? DEFAULT_SEED : seedPath);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read seed " + seedPath, e);
        }
        api = new Api(state);
        notesApi = new NotesApi(state);

        // The dispatch table: method, path pattern, whether a known access token is needed.
        // Main API (MED host)
        route("POST", "/api/sessions", false, api::signIn);
        route("POST", "/api/accounts", false, api::signUp);
        route("POST", "/api/password_resets", false, api::passwordReset);
        route("GET", "/api/institutions", false, api::institutions);
        route("GET", "/api/profiles", true, api::getProfiles);
        route("PUT", "/api/profiles/(\\d+)", true, api::putProfile);
        route("GET", "/api/preferences", true, api::getPreferences);
        route("PUT", "/api/preferences/(\\d+)", true, api::putPreference);
        // Second API (C4 host), v1 and v2
        route("GET", "/api/v2/users/(\\d+)", true, api::productsAndCourses);
        route("GET", "/api/v2/marks", true, api::getMarks);
        route("POST", "/api/v2/marks", true, api::postMarks);
        route("GET", "/api/v1/topic-recall-question-stats", true, api::topicRecallStats);
        route("GET", "/api/v1/topic-cv-question-stats", true, api::topicCaseStats);
        route("GET", "/api/v2/recalls/streak", true, api::recallsStreak);
        route("POST", "/api/v2/recalls", true, api::postRecalls);
        route("GET", "/api/v2/assignments", true, api::todayAssignments);
        route("GET", "/api/v2/assignments/(\\d+)", true, api::assignment);
        route("PATCH", "/api/v2/assignments/(\\d+)", true, api::patchAssignment);
        route("GET", "/api/v2/tags/(\\d+)", true, api::topicDetails);
        route("GET", "/api/v2/exams/(\\d+)", true, api::exam);
        route("GET", "/api/v2/exam-sessions/(\\d+)", true, api::examSession);
        route("POST", "/api/v2/(exam-sessions|cat-exam-sessions)", true, api::createExamSession);

        // Main screen, today's tasks, background prefetch

        // Review questions, recall rating, get-ahead and refresh
        ReviewApi review = new ReviewApi(state, api);
        route("GET", "/api/v2/assignments/priorities", true, review::priorities);
        route("GET", "/api/v2/assignments/(recall|cv)-questions-count", true, review::availableCount);
        route("GET", "/files/([\\w.-]+)", false, review::file);

        // Daily patient cases
        DailyCaseApi dailyCases = new DailyCaseApi(state, api);
        route("POST", "/api/v1/daily-cvs", true, dailyCases::postCase);

        // Products and topics, search, custom review sets
        ProductsApi products = new ProductsApi(state, api);
        route("GET", "/api/v2/topics-search", true, products::topicSearch);
        // Custom sets and refresh to-dos are made here, the other kinds by the review area.
        route("POST", "/api/v2/assignments", true, r -> r.json != null && r.json.path("todo").path("kind").asText().matches("sss|refresh")
                ? products.createTodo(r) : review.createTodo(r));
        route("DELETE", "/api/v2/assignments/(\\d+)", true, products::deleteTodo);
        route("POST", "/api/v2/specific-exam-sessions", true, products::createSpecificSession);

        // Exams and the mastery scorecard
        ExamsApi exams = new ExamsApi(state, api);
        route("GET", "/api/v2/exam-sessions", true, exams::examSessions);
        route("GET", "/api/v2/exams", true, exams::exams);
        route("GET", "/api/v2/exam-stats/(\\d+)", true, exams::examStats);
        route("GET", "/api/v2/question-answer-choices-stats/(\\d+)", true, exams::choiceStats);
        route("POST", "/api/v2/exam-block-session-interruptions", true, exams::interrupt);
        route("PATCH", "/api/v2/exam-block-session-interruptions/(\\d+)", true, exams::resume);
        route("PATCH", "/api/v2/exam-block-sessions/(\\d+)", true, exams::patchBlock);
        route("PATCH", "/api/v2/question-occurrences/(\\d+)", true, exams::patchOccurrence);
        route("GET", "/api/v2/scorecard", true, exams::scorecard);

        // Notes, citations and concept resources
        route("GET", "/search", true, notesApi::search);
        route("POST", "/annotations", true, notesApi::createAnnotation);
        route("PUT", "/annotations/([^/]+)", true, notesApi::updateAnnotation);
        route("DELETE", "/annotations/([^/]+)", true, notesApi::deleteAnnotation);
        route("GET", "/api/v2/concepts/(\\d+)/mesh-terms", true, notesApi::meshTerms);
        route("GET", "/entrez/eutils/esearch.fcgi", false, notesApi::pubMedSearch);
        route("GET", "/entrez/eutils/efetch.fcgi", false, notesApi::pubMedFetch);
        route("GET", "/w/api.php", false, notesApi::wikipedia);
        route("GET", "/youtube/v3/search", false, notesApi::youtubeSearch);

        // Side menu and settings
    }

    private void route(String method, String pattern, boolean auth, Handler handler) {
        routes.add(new Route(method, pattern, auth, handler));
    }

    /** Binds 127.0.0.1 only; port 0 picks a free port. Returns the port. */
    public int start(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind 127.0.0.1:" + port, e);
        }
        server.createContext("/", this::serve);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.start();
        this.port = server.getAddress().getPort();
        state.baseUrl = url();
        return this.port;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /** The server's data, for tests that check what the app's requests changed. */
    State state() {
        return state;
    }

    public String url() {
        return "http://127.0.0.1:" + port;
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = dispatch(exchange);
        } catch (Exception e) {
            // Never a 500: the app logs the user out of Facebook and shows a dialog on 500.
            e.printStackTrace();
            reply = Api.error(400, "bad request: " + e);
        }
        byte[] bytes = reply.raw != null ? reply.raw : State.JSON.writeValueAsBytes(reply.body);
        exchange.getResponseHeaders().set("Content-Type", reply.raw != null ? reply.contentType : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, bytes.length);
        OutputStream os = exchange.getResponseBody();
        os.write(bytes);
        os.close();
    }

    private Reply dispatch(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod().toUpperCase();
        String path = exchange.getRequestURI().getRawPath();
        if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        for (Route route : routes) {
            if (!route.method.equals(method)) continue;
            Matcher m = route.pattern.matcher(path);
            if (!m.matches()) continue;

            Request request = new Request();
            request.method = method;
            request.path = path;
            request.match = m;
            parsePairs(exchange.getRequestURI().getRawQuery(), request.params);
            request.body = readBody(exchange.getRequestBody());
            parseBody(request);
            synchronized (state) {
                if (route.auth) {
                    request.user = state.accountForAccessToken(token(exchange));
                    if (request.user == null) return Api.error(401, "unknown or missing access token");
                }
                return route.handler.handle(request);
            }
        }
        return Api.error(404, "no such endpoint: " + method + " " + path);
    }

    /** "Authorization: Bearer <token>" (main and second API) or "x-annotator-auth-token" (annotations). */
    private static String token(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) return auth.substring(7).trim();
        return exchange.getRequestHeaders().getFirst("x-annotator-auth-token");
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Bodies are parsed by shape, whatever the Content-Type says: JSON text becomes request.json;
     * "name=value" text (the IN_BODY form of postRecalls, "recalls=[...]" with raw JSON) becomes a
     * parameter whose value is kept as sent, or URL-decoded when it was encoded.
     */
    private static void parseBody(Request request) {
        String body = request.body.trim();
        if (body.isEmpty()) return;
        char c = body.charAt(0);
        if (c == '{' || c == '[') {
            try {
                request.json = State.JSON.readTree(body);
            } catch (IOException e) {
                request.json = null;
            }
            return;
        }
        Matcher m = Pattern.compile("(?s)([A-Za-z_\\[\\]]+)=(.*)").matcher(body);
        if (m.matches()) {
            String value = m.group(2);
            if (value.startsWith("%")) value = decode(value);
            request.params.put(m.group(1), value);
        }
    }

    /** Query pairs; the app leaves most values unencoded, and decoding once undoes the encoding it does itself. */
    private static void parsePairs(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(name), decode(value));
        }
    }

    static String decode(String s) {
        if (s == null) return null;
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /** Usage: ReplacementServer PORT [SEED]. Prints the URL and runs until killed. */
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        ReplacementServer s = new ReplacementServer(args.length > 1 ? args[1] : DEFAULT_SEED);
        s.start(port);
        System.out.println(s.url());
        System.out.flush();
    }
}
