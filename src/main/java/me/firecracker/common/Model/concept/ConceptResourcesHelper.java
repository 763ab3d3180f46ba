/*
 * Collects learning resources for a concept tag by fetching its terms through
 * ServerAPI.getMeshTerms and then, for each term, one PubMed article, one Wikipedia page title and
 * one YouTube video, before one last request fetches Wikipedia extracts for all collected titles
 * together. Every lookup follows the same pattern: build an encoded URL, route it through local(),
 * send an HTTPQuery, parse the body in onResponseBackgroundThread into a field of the listener,
 * and hand that field to the caller in onResponseMainThread. Errors become null or empty results
 * instead of exceptions, so each chain always moves on to its next step. The instance counter
 * nonReady links the per-term chains and starts the final step once all of them have reported
 * back.
 */
package me.firecracker.common.Model.concept;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;

import me.firecracker.common.Network.HTTPQuery;
import me.firecracker.common.Network.ServerAPI;
import me.firecracker.common.TheApp;
import me.firecracker.common.utils.FileUtils;
import me.firecracker.common.utils.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class ConceptResourcesHelper {
    private static final String LOG_TAG = "ConceptResourcesHelper";

    private static final String BasePubMedURL = "https://eutils.ncbi.nlm.nih.gov/entrez/eutils/";
    /**
     * Sent as the key parameter of the YouTube search URL; the same string is searched for and
     * replaced when that URL is logged.
     */
    private static final String GoogleAPIKey = "YOUR_GOOGLE_API_KEY";

    /**
     * Numeric codes for the three resource sources, in the order PubMed, YouTube, Wikipedia.
     */
    public static final int PubMed = 0;
    public static final int Youtube = 1;
    public static final int Wikipedia = 2;

    /**
     * Number of term chains still running for the current load. It is set to the term count before
     * any request starts, and each chain decrements it once after its YouTube step. The chain that
     * brings it to zero starts the Wikipedia details request. For example, 3 terms give 3, 2, 1,
     * 0, so only the third chain to finish triggers the details request.
     */
    int nonReady = -1;

    /**
     * Delivers a ConceptResourceHolder to onFinish, or null if the tag has no terms or the term
     * request fails. A tag id of -1 is answered with null right away, but only when a listener is
     * given.
     */
    public void loadResourcesFor(int conceptTagId, final OnFinishListener onFinish){
        if(conceptTagId == -1 && onFinish != null){
            onFinish.onFinish(null);
            return;
        }

        ServerAPI.getInstance().getMeshTerms(conceptTagId, new ServerAPI.OnResponseListener() {
            @Override
            public void OnResponse(boolean isOk, Object someobj) {
                // The instanceof test also rejects null, so any failed or malformed term response
                // ends the load with null.
                if(!isOk || someobj == null || !(someobj instanceof ArrayList)){
                    if(onFinish != null)
                        onFinish.onFinish(null);

                    return;
                }

                // Unchecked cast: the response is only known to be an ArrayList, and its elements
                // are used as strings.
                ArrayList<String> terms = (ArrayList<String>) someobj;
                if(terms.size() <= 0){
                    if(onFinish != null)
                        onFinish.onFinish(null);

                    return;
                }

                final ArrayList<ConceptResource> pubMedArticles = new ArrayList<>();
                final ArrayList<ConceptResource> youtubeVideo = new ArrayList<>();
                final ArrayList<String> wikipediaPages = new ArrayList<>();

                // The counter must be set before the loop starts any request, so that no chain can
                // reach zero while later terms are still being queued.
                nonReady = terms.size();

                // Each term is processed as a chain: PubMed, then Wikipedia search, then YouTube.
                // Once every chain is done, Wikipedia details are fetched for all collected titles.
                for (final String term :
                        terms) {
                    loadPubMedArticleFor(term, new OnFinishListenerCR() {
                        @Override
                        public void onFinish(ConceptResource cr) {
                            // A term without a PubMed article adds nothing, but its chain still
                            // goes on to Wikipedia and YouTube, so the counter is always
                            // decremented.
                            if(cr != null)
                                pubMedArticles.add(cr);

                            searchWikipediaPageFor(term, new OnFinishListenerString() {
                                @Override
                                public void onFinish(String title) {
                                    if(title != null && title.length() > 0){
                                        wikipediaPages.add(title);
                                    }

                                    searchYoutubeVideoFor(term, new OnFinishListenerCR() {
                                        @Override
                                        public void onFinish(ConceptResource cr) {
                                            if(cr != null)
                                                youtubeVideo.add(cr);

                                            nonReady = nonReady - 1;

                                            // Only the last chain to finish gets past this test,
                                            // so the details request runs once per load, with all
                                            // titles gathered so far.
                                            if(nonReady == 0) {
                                                searchWikipediaPagesDetailsFor(wikipediaPages, new OnFinishListenerArrCR() {
                                                    @Override
                                                    public void onFinish(ArrayList<ConceptResource> crs) {
                                                        // crs is the parsed list of Wikipedia pages. It is
                                                        // null only when encoding the titles failed, and can
                                                        // be empty when the details request fails.
                                                        onFinish.onFinish(new ConceptResourceHolder(pubMedArticles, youtubeVideo, crs));
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    /**
     * Two-step PubMed lookup: esearch gives the first matching article id, then efetch downloads
     * that article. A null id skips the second request and reports null straight away.
     */
    private void loadPubMedArticleFor(String term, final OnFinishListenerCR onFinish){
        searchPubMedArticleFor(term, new OnFinishListenerString() {
            @Override
            public void onFinish(String id) {
                if (id != null) {
                    getPubMedArticleFor(id, new OnFinishListenerCR() {
                        @Override
                        public void onFinish(ConceptResource cr) {
                            onFinish.onFinish(cr);
                        }
                    });
                }
                else
                    onFinish.onFinish(null);
            }
        });
    }

    /**
     * Reports the first PubMed id found for the term, or null if encoding fails, the request fails
     * or no id is returned.
     */
    private void searchPubMedArticleFor(String term, final OnFinishListenerString onFinish){
        String url = null;
        try {
            // retmax=1 limits the search result to a single id. The term is URL-encoded so that
            // spaces and symbols in a term do not break the query string.
            url = BasePubMedURL + "esearch.fcgi?db=pubmed&retmode=json&retmax=1&term=" + URLEncoder.encode(term, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            onFinish.onFinish(null);
            return;
        }
        final HTTPQuery query = new HTTPQuery(HTTPQuery.Method.GET, local(url));
        Log.e(LOG_TAG, "searchPubMedArticleFor BEGIN url=" + query.getCurrentUrl());

        HTTPQuery.Headers headers = new HTTPQuery.Headers(null)
                .add("Accept", "application/vnd.firecracker+json")
                .add("Content-type", "application/json");

        query.setHeaders(headers);

        query.query(new HTTPQuery.ResponseListener() {
            // Filled by the background callback and read back in onResponseMainThread, which
            // always reports it, even when parsing failed and it is still null.
            private String id = null;
            @Override
            public boolean onResponseBackgroundThread(HTTPQuery.Response response) {
                if (response != null) {
                    Log.d(LOG_TAG, "searchPubMedArticleFor.onResponse statusCode=" + response.getStatusCode().toString() + " raw=" + response.getRawData());
                }

                if (TheApp.isTesting() && response != null) {
                    FileUtils.saveStringToDebugFile("searchPubMedArticleFor_" + term, response.getRawData());
                }

                boolean isOk = false;

                if (response != null && ServerAPI.isSuccess(response)) {
                    try {
                        JSONObject json = new JSONObject(response.getRawData());
                        JSONArray arr = json.getJSONObject("esearchresult").getJSONArray("idlist");
                        // An empty idlist makes getString(0) throw JSONException, so id stays null
                        // and the caller treats the term as having no article.
                        id = arr.getString(0);
                        isOk = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Failed or missing responses go to ServerAPI.checkResponse, and id stays
                    // null.
                    ServerAPI.checkResponse(query, response);
                }

                return isOk;
            }

            @Override
            public void onResponseMainThread(HTTPQuery.Response response, boolean backroundResult) {
                if (onFinish != null)
                    onFinish.onFinish(id);
            }
        },false);
    }


    /**
     * Downloads the article abstract as XML for the given id and parses it with PubMedXmlParser
     * into one ConceptResource.
     */
    private void getPubMedArticleFor(String id, final OnFinishListenerCR onFinish){
        // The id comes from the esearch result and is appended without encoding.
        String url = BasePubMedURL + "efetch.fcgi?db=pubmed&retmode=xml&rettype=abstract&id=" + id;
        final HTTPQuery query = new HTTPQuery(HTTPQuery.Method.GET, local(url));
        Log.e(LOG_TAG, "getPubMedArticleFor BEGIN url=" + query.getCurrentUrl());

        HTTPQuery.Headers headers = new HTTPQuery.Headers(null)
                .add("Accept", "application/vnd.firecracker+json")
                .add("Content-type", "application/json");

        query.setHeaders(headers);

        query.query(new HTTPQuery.ResponseListener() {
            private ConceptResource cr = null;

            @Override
            public boolean onResponseBackgroundThread(HTTPQuery.Response response) {
                if (response != null) {
                    Log.d(LOG_TAG, "getPubMedArticleFor.onResponse statusCode=" + response.getStatusCode().toString() + " raw=" + response.getRawData());
                }

                boolean isOk = false;

                if (response != null && ServerAPI.isSuccess(response)) {
                        try {
                            PubMedXmlParser parser = new PubMedXmlParser(id);
                            // The raw body is turned back into UTF-8 bytes because the parser
                            // reads an InputStream rather than a String.
                            InputStream stream = new ByteArrayInputStream(response.getRawData().getBytes(StandardCharsets.UTF_8.name()));
                            cr = parser.parse(stream);
                        } catch (XmlPullParserException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    // isOk depends only on the HTTP success. If parsing throws, cr stays null and
                    // the caller gets null even though the request succeeded.
                    isOk = true;
                } else {
                    ServerAPI.checkResponse(query, response);
                }

                return isOk;
            }

            @Override
            public void onResponseMainThread(HTTPQuery.Response response, boolean backroundResult) {
                if (onFinish != null)
                    onFinish.onFinish(cr);
            }
        },false);
    }


    /**
     * Reports the title of the best Wikipedia search hit for the term, or null. srlimit=1 asks for
     * a single hit, and srprop=titlesnippet keeps the returned data small.
     */
    private void searchWikipediaPageFor(String term, final OnFinishListenerString onFinish){
        String url = null;
        try {
            url = "https://en.wikipedia.org/w/api.php?action=query&format=json&list=search&srlimit=1&srprop=titlesnippet&origin=*&srsearch=" + URLEncoder.encode(term, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            onFinish.onFinish(null);
            return;
        }

        final HTTPQuery query = new HTTPQuery(HTTPQuery.Method.GET, local(url));
        Log.e(LOG_TAG, "searchWikipediaPageFor BEGIN url=" + query.getCurrentUrl());

        HTTPQuery.Headers headers = new HTTPQuery.Headers(null)
                .add("Accept", "application/vnd.firecracker+json")
                .add("Content-type", "application/json");

        query.setHeaders(headers);

        query.query(new HTTPQuery.ResponseListener() {
            private String title = null;

            @Override
            public boolean onResponseBackgroundThread(HTTPQuery.Response response) {
                if (response != null) {
                    Log.d(LOG_TAG, "searchWikipediaPageFor.onResponse statusCode=" + response.getStatusCode().toString() + " raw=" + response.getRawData());
                }

                if (TheApp.isTesting() && response != null) {
                    FileUtils.saveStringToDebugFile("searchWikipediaPageFor_" + term, response.getRawData());
                }

                boolean isOk = false;

                if (response != null && ServerAPI.isSuccess(response)) {
                    try {
                        JSONObject json = new JSONObject(response.getRawData());
                        JSONArray arr = json.getJSONObject("query").getJSONArray("search");
                        // An empty search list makes getJSONObject(0) throw, which leaves title
                        // null. The caller then skips this term for the details request.
                        title = arr.getJSONObject(0).getString("title");

                        isOk = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    ServerAPI.checkResponse(query, response);
                }

                return isOk;
            }

            @Override
            public void onResponseMainThread(HTTPQuery.Response response, boolean backroundResult) {
                if (onFinish != null)
                    onFinish.onFinish(title);
            }
        },false);
    }

    /**
     * Fetches the intro extract for all collected titles in one request, with the titles joined by
     * '|'. The result is a list of WikipediaConceptResource in the order the pages object yields
     * them, or null if encoding fails.
     */
    private void searchWikipediaPagesDetailsFor(final ArrayList<String> titles, final OnFinishListenerArrCR onFinish){
        String url = null;
        try {
            // exintro and explaintext ask for the lead section as plain text. That text becomes
            // the resource body in the loop below.
            url = "https://en.wikipedia.org/w/api.php?action=query&format=json&prop=extracts|pageimages|revisions&exintro=1&explaintext=1&pithumbsize=200&pilimit=1&rvprop=timestamp&origin=*&titles=" + URLEncoder.encode(TextUtils.separate(titles, "|"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            onFinish.onFinish(null);
            return;
        }

        final HTTPQuery query = new HTTPQuery(HTTPQuery.Method.GET, local(url));
        Log.e(LOG_TAG, "searchWikipediaPagesDetailsFor BEGIN url=" + query.getCurrentUrl());

        HTTPQuery.Headers headers = new HTTPQuery.Headers(null)
                .add("Accept", "application/vnd.firecracker+json")
                .add("Content-type", "application/json");

        query.setHeaders(headers);

        query.query(new HTTPQuery.ResponseListener() {
            // Starts as an empty list, so a failed request or bad JSON gives the caller an empty
            // list rather than null.
            private ArrayList<ConceptResource> crs = new ArrayList<>();

            @Override
            public boolean onResponseBackgroundThread(HTTPQuery.Response response) {
                if (response != null) {
                    Log.d(LOG_TAG, "searchWikipediaPagesDetailsFor.onResponse statusCode=" + response.getStatusCode().toString() + " raw=" + response.getRawData());
                }

                if (TheApp.isTesting() && response != null) {
                    FileUtils.saveStringToDebugFile("searchWikipediaPagesDetailsFor_" + TextUtils.separate(titles, "|"), response.getRawData());
                }

                boolean isOk = false;

                if (response != null && ServerAPI.isSuccess(response)) {
                    try {
                        JSONObject json = new JSONObject(response.getRawData());
                        JSONObject items = json.getJSONObject("query").getJSONObject("pages");

                        // Builds one resource per returned page. An entry that lacks pageid,
                        // extract or title is skipped and the remaining pages are still read.
                        Iterator<String> keys = items.keys();
                        while (keys.hasNext()){
                            String key = keys.next();
                            JSONObject dict = items.getJSONObject(key);
                            if (!dict.has("pageid") || !dict.has("extract") || !dict.has("title"))
                                continue;
                            int id = dict.getInt("pageid");
                            String text = dict.getString("extract");
                            String title = dict.getString("title");
                            String link = "https://en.wikipedia.org/?curid=" + id;

                            ConceptResource cr = new WikipediaConceptResource("" + id, title, text, link);
                            crs.add(cr);
                        }

                        isOk = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    ServerAPI.checkResponse(query, response);
                }

                return isOk;
            }

            @Override
            public void onResponseMainThread(HTTPQuery.Response response, boolean backroundResult) {
                if (onFinish != null)
                    onFinish.onFinish(crs);
            }
        },false);
    }

    /**
     * Reports one embeddable video for the term as a YoutubeConceptResource, or null when nothing
     * usable comes back.
     */
    private void searchYoutubeVideoFor(String term, final OnFinishListenerCR onFinish){
        String url = null;
        try {
            // maxResults=1 limits the search to a single result, and type=video with
            // videoEmbeddable=true keeps only embeddable videos.
            url = "https://www.googleapis.com/youtube/v3/search/?key=" + GoogleAPIKey + "&part=snippet&type=video&maxResults=1&videoEmbeddable=true&videoCategoryId=27" + "&q=" + URLEncoder.encode(term, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            onFinish.onFinish(null);
            return;
        }

        final HTTPQuery query = new HTTPQuery(HTTPQuery.Method.GET, local(url));
        // The API key is masked so it does not end up in the log
        Log.e(LOG_TAG, "searchYoutubeVideoFor BEGIN url=" + String.valueOf(query.getCurrentUrl()).replace(GoogleAPIKey, "***"));

        HTTPQuery.Headers headers = new HTTPQuery.Headers(null)
                .add("Accept", "application/vnd.firecracker+json")
                .add("Content-type", "application/json");

        query.setHeaders(headers);

        query.query(new HTTPQuery.ResponseListener() {
            private ConceptResource cr = null;

            @Override
            public boolean onResponseBackgroundThread(HTTPQuery.Response response) {
                if (response != null) {
                    Log.d(LOG_TAG, "searchYoutubeVideoFor.onResponse statusCode=" + response.getStatusCode().toString() + " raw=" + response.getRawData());
                }

                if (TheApp.isTesting() && response != null) {
                    FileUtils.saveStringToDebugFile("searchYoutubeVideoFor_" + term, response.getRawData());
                }

                boolean isOk = false;

                if (response != null && ServerAPI.isSuccess(response)) {
                    try {
                        JSONObject json = new JSONObject(response.getRawData());
                        // Only the first item is read. An empty items array throws JSONException,
                        // so cr stays null.
                        JSONObject dict = json.getJSONArray("items").getJSONObject(0);
                        String videoIs = dict.getJSONObject("id").getString("videoId");
                        JSONObject snippet = dict.getJSONObject("snippet");
                        String title = snippet.getString("title");
                        String text = snippet.getString("description");
                        // The watch link and the resource id both use the videoId taken from the
                        // item's id object.
                        String link = "https://www.youtube.com/watch?v=" + videoIs;

                        cr = new YoutubeConceptResource(videoIs, title, text, link);

                        isOk = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    ServerAPI.checkResponse(query, response);
                }

                return isOk;
            }

            @Override
            public void onResponseMainThread(HTTPQuery.Response response, boolean backroundResult) {
                if (onFinish != null)
                    onFinish.onFinish(cr);
            }
        },false);
    }

    /**
     * With the "base_url" setting the third-party hosts are reached on the local server: the
     * scheme and host are swapped for it, the path and query kept ('|' sent as %7C, which a
     * strict server needs).
     */
    private static String local(String url) {
        String base = ServerAPI.getLocalServerURL();
        return base == null ? url : base + url.substring(url.indexOf('/', 8)).replace("|", "%7C");
    }

    /**
     * The public completion callback of loadResourcesFor. It gets null on early failures, and
     * otherwise a holder whose lists may be empty.
     */
    public interface OnFinishListener{
        void onFinish(ConceptResourceHolder crh);
    }

    /**
     * Internal single-value callbacks: they pass on a PubMed id or a Wikipedia title, one
     * resource, or a list of resources, and null stands for "not found".
     */
    private interface OnFinishListenerString{
        void onFinish(String value);
    }

    private interface OnFinishListenerCR {
        void onFinish(ConceptResource cr);
    }

    private interface OnFinishListenerArrCR{
        void onFinish(ArrayList<ConceptResource> crs);
    }
}
