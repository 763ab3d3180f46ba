// Part of the local stand-in for the app's back-end servers (see ReplacementServer): notes,
// citations and the concept-resource searches (PubMed, Wikipedia, YouTube).
package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import server.ReplacementServer.Reply;
import server.ReplacementServer.Request;

import static server.Api.error;
import static server.Api.obj;
import static server.Api.ok;

/**
 * Notes, citations and concept resources: the annotation service (/search, /annotations), the
 * concepts' MeSH terms, and the third-party searches the concept resources screen makes (PubMed
 * esearch/efetch, Wikipedia api.php, YouTube search), which the app sends here when "base_url" is
 * set. Every answer is computed from the State: notes per user and topic, seed citations, and
 * articles, pages and videos matched to a term by their MeSH terms or title.
 */
class NotesApi {

    /** Quote.getDateString reads "updated" as yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ; whole seconds are kept. */
    private static final DateTimeFormatter UPDATED = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'.000000'xx");

    private final State state;

    NotesApi(State state) {
        this.state = state;
    }

    ObjectNode annotationJson(State.Annotation a) {
        ObjectNode o = obj();
        o.put("id", a.id);
        o.put("quote", a.quote);
        o.put("text", a.text);
        o.set("ranges", a.ranges);
        ArrayNode concepts = o.putArray("concepts");
        for (String c : a.concepts) concepts.add(c);
        o.put("topic", a.topicId);
        o.put("user", String.valueOf(a.accountId));
        o.put("uri", "");
        o.put("created", UPDATED.format(a.created.atOffset(ZoneOffset.UTC)));
        o.put("updated", UPDATED.format(a.updated.atOffset(ZoneOffset.UTC)));
        return o;
    }

    /** GET /search?topic={topicId}&limit=N: the topic's citations, then the user's own notes on it; at most limit rows. */
    Reply search(Request r) {
        int topicId = Integer.parseInt(r.params.get("topic"));
        int limit = r.params.containsKey("limit") ? Integer.parseInt(r.params.get("limit")) : 20;
        List<JsonNode> all = new ArrayList<>();
        for (ObjectNode c : state.citations) {
            if (c.path("topic").asInt() == topicId) all.add(c);
        }
        for (State.Annotation a : state.annotations.values()) {
            if (a.accountId == r.user.id && a.topicId == topicId) all.add(annotationJson(a));
        }
        ObjectNode o = obj();
        o.put("total", all.size());
        ArrayNode rows = o.putArray("rows");
        for (JsonNode n : all) {
            if (rows.size() < limit) rows.add(n);
        }
        return ok(o);
    }

    /** Applies the fields the app sends (quote, text, ranges, concepts); 422 when one has the wrong shape. */
    private static String apply(State.Annotation a, JsonNode b) {
        if (b.has("quote")) {
            if (!b.path("quote").isTextual() || b.path("quote").asText().trim().isEmpty()) return "quote missing";
            a.quote = b.path("quote").asText();
        }
        if (b.has("text")) a.text = b.path("text").asText();
        if (b.has("ranges")) {
            if (!b.path("ranges").isArray()) return "ranges must be an array";
            a.ranges = b.path("ranges");
        }
        if (b.has("concepts")) {
            if (!b.path("concepts").isArray()) return "concepts must be an array";
            a.concepts.clear();
            for (JsonNode c : b.path("concepts")) a.concepts.add(c.asText());
        }
        return null;
    }

    /** POST /annotations {quote, ranges, user, uri, topic, concepts, local, text}: a new note of the user. */
    Reply createAnnotation(Request r) {
        JsonNode b = r.json;
        if (b == null || !b.isObject()) return error(422, "JSON object expected");
        if (!b.has("quote") || !b.has("ranges")) return error(422, "quote and ranges expected");
        State.Annotation a = new State.Annotation();
        a.topicId = b.path("topic").asInt(0);
        if (!state.topics.containsKey(a.topicId)) return error(422, "unknown topic " + b.path("topic").asText());
        a.id = "note-" + state.newId();
        a.accountId = r.user.id;
        a.text = "";
        String problem = apply(a, b);
        if (problem != null) return error(422, problem);
        a.created = Instant.now();
        a.updated = a.created;
        state.annotations.put(a.id, a);
        return new Reply(201, annotationJson(a));
    }

    private State.Annotation own(Request r) {
        State.Annotation a = state.annotations.get(ReplacementServer.decode(r.match.group(1)));
        return a == null || a.accountId != r.user.id ? null : a;
    }

    /** PUT /annotations/{id}: replaces the fields sent; only the note's owner may. */
    Reply updateAnnotation(Request r) {
        State.Annotation a = own(r);
        if (a == null) return error(404, "no such annotation");
        if (r.json == null || !r.json.isObject()) return error(422, "JSON object expected");
        String problem = apply(a, r.json);
        if (problem != null) return error(422, problem);
        a.updated = Instant.now();
        return ok(annotationJson(a));
    }

    /** DELETE /annotations/{id}: 200 with the id (the app also takes 204). */
    Reply deleteAnnotation(Request r) {
        State.Annotation a = own(r);
        if (a == null) return error(404, "no such annotation");
        state.annotations.remove(a.id);
        ObjectNode o = obj();
        o.put("id", a.id);
        o.put("deleted", true);
        return ok(o);
    }

    /** GET /api/v2/concepts/{conceptId}/mesh-terms: the concept's terms, an empty list when it has none. */
    Reply meshTerms(Request r) {
        int id = r.pathInt(1);
        if (state.conceptById(id) == null) return error(404, "no such concept");
        ObjectNode o = obj();
        ArrayNode data = o.putArray("data");
        List<String> terms = state.meshTerms.get(id);
        if (terms != null) {
            for (int i = 0; i < terms.size(); i++) {
                ObjectNode t = data.addObject();
                t.put("type", "mesh-terms");
                t.put("id", id + "-" + (i + 1));
                t.putObject("attributes").put("term", terms.get(i));
            }
        }
        return ok(o);
    }

    private static int intParam(Request r, String name, int otherwise) {
        String v = r.params.get(name);
        return v == null ? otherwise : Integer.parseInt(v);
    }

    /** GET /entrez/eutils/esearch.fcgi?db=pubmed&retmode=json&retmax=N&term=T: ids of the matching articles. */
    Reply pubMedSearch(Request r) {
        if (!"pubmed".equals(r.params.get("db"))) return error(400, "only db=pubmed");
        List<State.Resource> found = State.find(state.articles, r.params.get("term"));
        int max = intParam(r, "retmax", 20);
        ObjectNode o = obj();
        ObjectNode result = o.putObject("esearchresult");
        result.put("count", String.valueOf(found.size()));
        result.put("retmax", String.valueOf(Math.min(max, found.size())));
        // retstart is always reported as 0 and any retstart parameter is ignored, so the id list
        // always begins at the first match, unlike PubMed esearch, which skips that many ids when
        // retstart is given.
        result.put("retstart", "0");
        ArrayNode ids = result.putArray("idlist");
        for (State.Resource a : found) {
            if (ids.size() < max) ids.add(a.id);
        }
        return ok(o);
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** GET /entrez/eutils/efetch.fcgi?db=pubmed&retmode=xml&rettype=abstract&id=A,B: the articles as PubMed XML. */
    Reply pubMedFetch(Request r) {
        if (!"pubmed".equals(r.params.get("db"))) return error(400, "only db=pubmed");
        List<String> ids = new ArrayList<>();
        for (String id : r.params.getOrDefault("id", "").split(",")) ids.add(id.trim());
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" ?>\n<PubmedArticleSet>\n");
        for (State.Resource a : state.articles) {
            if (!ids.contains(a.id)) continue;
            sb.append("<PubmedArticle><MedlineCitation Status=\"MEDLINE\" Owner=\"NLM\">");
            sb.append("<PMID Version=\"1\">").append(xml(a.id)).append("</PMID><Article PubModel=\"Print\">");
            sb.append("<ArticleTitle>").append(xml(a.title)).append("</ArticleTitle><Abstract>");
            for (JsonNode part : a.abstractParts) {
                sb.append(part.has("label") ? "<AbstractText Label=\"" + xml(part.path("label").asText()) + "\">" : "<AbstractText>");
                sb.append(xml(part.path("text").asText())).append("</AbstractText>");
            }
            sb.append("</Abstract></Article><MeshHeadingList>");
            for (String t : a.terms) sb.append("<MeshHeading><DescriptorName>").append(xml(t)).append("</DescriptorName></MeshHeading>");
            sb.append("</MeshHeadingList></MedlineCitation></PubmedArticle>\n");
        }
        sb.append("</PubmedArticleSet>\n");
        return new Reply(200, "text/xml; charset=utf-8", sb.toString());
    }

    /**
     * GET /w/api.php?action=query&format=json: list=search&srsearch=T&srlimit=N gives matching
     * titles; prop=extracts...&titles=A|B gives those pages' ids, titles and extracts.
     */
    Reply wikipedia(Request r) {
        if (!"query".equals(r.params.get("action"))) return error(400, "only action=query");
        ObjectNode o = obj();
        o.put("batchcomplete", "");
        ObjectNode query = o.putObject("query");
        if ("search".equals(r.params.get("list"))) {
            List<State.Resource> found = State.find(state.pages, r.params.get("srsearch"));
            int limit = intParam(r, "srlimit", 10);
            query.putObject("searchinfo").put("totalhits", found.size());
            ArrayNode search = query.putArray("search");
            for (State.Resource p : found) {
                if (search.size() < limit) {
                    search.addObject().put("ns", 0).put("title", p.title).put("pageid", Integer.parseInt(p.id)).put("titlesnippet", xml(p.title));
                }
            }
        } else if (r.params.containsKey("titles")) {
            List<String> titles = new ArrayList<>();
            // Titles are lowercased whole, so a title matches whatever its case, whereas Wikipedia
            // treats only a title's first letter as case-insensitive.
            for (String t : r.params.get("titles").split("\\|")) titles.add(t.trim().toLowerCase());
            ObjectNode pages = query.putObject("pages");
            for (State.Resource p : state.pages) {
                // Requested titles with no seeded page are simply left out of "pages", unlike the
                // Wikipedia API, which lists each such title under a negative key with a "missing"
                // flag.
                if (titles.contains(p.title.toLowerCase())) {
                    pages.putObject(p.id).put("pageid", Integer.parseInt(p.id)).put("ns", 0).put("title", p.title).put("extract", p.text);
                }
            }
        } else {
            return error(400, "list=search or titles expected");
        }
        return ok(o);
    }

    /** GET /youtube/v3/search?part=snippet&type=video&maxResults=N&q=T: matching videos. */
    Reply youtubeSearch(Request r) {
        List<State.Resource> found = State.find(state.videos, r.params.get("q"));
        int max = intParam(r, "maxResults", 5);
        ObjectNode o = obj();
        o.put("kind", "youtube#searchListResponse");
        o.putObject("pageInfo").put("totalResults", found.size()).put("resultsPerPage", max);
        ArrayNode items = o.putArray("items");
        for (State.Resource v : found) {
            if (items.size() >= max) break;
            ObjectNode item = items.addObject();
            item.put("kind", "youtube#searchResult");
            item.putObject("id").put("kind", "youtube#video").put("videoId", v.id);
            item.putObject("snippet").put("title", v.title).put("description", v.text);
        }
        return ok(o);
    }
}
