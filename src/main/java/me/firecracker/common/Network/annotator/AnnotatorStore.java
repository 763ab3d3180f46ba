/*
 * Keeps an in-memory copy of one topic's annotations fetched from ServerAPI, groups the quotes and
 * citations by concept ID and tells registered listeners when the data changes. getInstance()
 * hands out one store per topic from a five-entry LRU cache, and each new store fetches its rows
 * at once. The create, update and delete methods send the change to the server and patch the local
 * maps so listeners see it at once. They then fetch again three seconds later. Rows with no
 * concepts are filed under key -1, and a fetch starts only while mIsUpdateOk is null.
 */
package me.firecracker.common.Network.annotator;

import android.util.LruCache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import me.firecracker.common.Network.ServerAPI;
import me.firecracker.common.TheApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnnotatorStore {

    /**
     * At most five stores are cached; an evicted topic gets a fresh store, and a fresh fetch, on
     * its next getInstance() call.
     */
    private static LruCache<Integer, AnnotatorStore> instance = new LruCache<>(5);

    /**
     * Maps a concept ID to the quotes attached to it, with key -1 for quotes that have no
     * concepts; a quote with several concepts sits in several lists.
     */
    private Map<Integer, ArrayList<Quote>> mQuotes;
    /**
     * Holds each quote under its hashCode(); getAllQuotes() returns a live view of these values.
     */
    private Map<Integer, Quote> mAllQuotes;
    private Map<Integer, ArrayList<Citation>> mCitations;

    private int mTopicId;

    /**
     * Null means no finished fetch yet or a refetch is due; true or false records the last
     * response, and while it is non-null update() only notifies listeners.
     */
    private Boolean mIsUpdateOk = null;

    /**
     * Weak references, so a listener can be collected without unregistering; cleared entries are
     * dropped in notifyListeners().
     */
    private ArrayList<WeakReference<IAnnotatorDataListener>> mDataListeners;

    /**
     * Drops every cached store; stores already handed out keep working, but later getInstance()
     * calls build and fetch new ones.
     */
    public static void reset() {
        instance = new LruCache<>(5);
    }

    public static AnnotatorStore getInstance(int topic_id) {
        if (instance == null) instance = new LruCache<>(5);

        if (instance.get(topic_id) == null) {
            instance.put(topic_id, new AnnotatorStore(topic_id));
        }
        return instance.get(topic_id);
    }

    private AnnotatorStore(int topic_id) {
        mQuotes = new HashMap<>();
        mAllQuotes = new HashMap<>();
        mCitations = new HashMap<>();
        mDataListeners = new ArrayList<>();
        mTopicId = topic_id;
        // A topic ID of -1 skips the fetch, so the store stays empty.
        update();
    }

    /**
     * Calls the listener once at once so it can draw whatever is already loaded, even before the
     * fetch answers.
     */
    public void setDataListener(IAnnotatorDataListener dataListener) {
        mDataListeners.add(new WeakReference<>(dataListener));
        dataListener.onAnnotatorDataChanged();
    }

    public void createAnnotation(final String quoteText, final String commentText, final int topic_id, final ArrayList<Integer> ids, final JSONArray ranges) {

        // The server call gets no callback; the local quotes added below are what listeners see
        // until the delayed refetch replaces them.
        ServerAPI.getInstance().createAnnotation(quoteText, commentText, topic_id, ids, ranges, null);
        for (Integer id:ids) {
            try {
                // Files a new Quote under each concept ID in ids; a NumberFormatException while
                // building one skips only that ID.
                addQuote(id, new Quote(quoteText, commentText, topic_id, ids, ranges));
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
        }

        reupdate();
    }

    /**
     * Sends the change to the server, then swaps the locally held quote that has the same ID for
     * the given object.
     */
    public void updateAnnotation(final int topic_id, final Quote quote) {
        if (quote!=null) {
            ServerAPI.getInstance().updateAnnotation(topic_id, quote, null);
            try {
                String quote_id = quote.getId();
                Iterator<Quote> iter = mAllQuotes.values().iterator();
                while (iter.hasNext()) {
                    Quote q = iter.next();
                    if (quote_id.equals(q.getId())) {
                        iter.remove();
                    }
                }

                ArrayList<Quote> arr;
                Iterator<Quote> iter1;
                Quote q;

                // Each concept the quote now lists loses its old copy and gains the new one; lists
                // for concepts it no longer has keep the old copy until the refetch clears them.
                for (Integer id: quote.getConcepts()) {
                    arr = mQuotes.get(id);
                    if (arr != null) {
                        iter1 = arr.iterator();
                        while (iter1.hasNext()) {
                            q = iter1.next();
                            if (quote_id.equals(q.getId())) {
                                iter1.remove();
                            }
                        }
                    }
                    addQuote(id, quote);
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }

        reupdate();
    }

    /**
     * Removes the quote with this ID from every concept list and from mAllQuotes; a null ID skips
     * all of that but still triggers the refresh below.
     */
    public void deleteAnnotation(final String quote_id) {
        if (quote_id!=null) {

            ServerAPI.getInstance().deleteAnnotation(quote_id, null);

            for (ArrayList<Quote> arr : mQuotes.values()) {
                Iterator<Quote> iter = arr.iterator();
                while (iter.hasNext()) {
                    Quote q = iter.next();
                    if (quote_id.equals(q.getId())) {
                        iter.remove();
                    }
                }
            }

            Iterator<Quote> iter = mAllQuotes.values().iterator();
            while (iter.hasNext()) {
                Quote q = iter.next();
                if (quote_id.equals(q.getId())) {
                    iter.remove();
                }
            }
        }
        reupdate();
    }

    /**
     * The first update() call usually only notifies listeners of the local change, because
     * mIsUpdateOk is already set. Three seconds later, on the UI thread, the gate and the grouped
     * maps are cleared and a new fetch runs, and mAllQuotes stays until that response clears it.
     */
    private void reupdate() {
        update();
        TheApp.getInstance().runOnUiThreadDelayed(new Runnable() {
            @Override
            public void run() {
                mIsUpdateOk = null;
                mQuotes.clear();
                mCitations.clear();
                update();
            }
        }, 3000);
    }

    private void update(){
        // Fetches only while the gate is null and the topic is real; otherwise listeners are
        // simply told to redraw from the current maps.
        if (mIsUpdateOk==null && mTopicId!=-1) {
            ServerAPI.getInstance().getAnnotations(mTopicId, new ServerAPI.OnResponseListener() {
                @Override
                public void OnResponse(boolean isOk, Object someobj) {
                    // Set before parsing, so once any response arrives, failed or not, later
                    // update() calls stop fetching until reupdate() clears the gate.
                    mIsUpdateOk = isOk;
                    // On a failed or non-string response the maps are kept and no listener is
                    // notified.
                    if (isOk && someobj!=null && someobj instanceof String) {

                        mQuotes.clear();
                        mAllQuotes.clear();
                        mCitations.clear();

                        try {
                            JSONObject json = new JSONObject((String)someobj);
                            JSONArray rows = json.getJSONArray("rows");

                            String key_str;
                            int key;
                            JSONArray concepts;
                            JSONObject item;
                            for(int i=0;i<rows.length();i++){

                                item = rows.getJSONObject(i);

                                // Rows of type citation become Citations; other rows become Quotes
                                // only if they carry ranges, and rows with neither are skipped.
                                // Concepts ["12","x"] file the row under 12 and print a stack
                                // trace for x.
                                if (item.has("type") && item.getString("type").equals("citation")) {
                                    if (item.has("concepts")) {
                                        concepts = item.getJSONArray("concepts");
                                        for (int c = 0; c < concepts.length(); c++) {
                                            key_str = concepts.getString(c);
                                            try {
                                                key = Integer.parseInt(key_str);
                                                addCitation(key, new Citation(item));
                                            } catch (NumberFormatException ne) {
                                                ne.printStackTrace();
                                            }
                                        }
                                    } else {
                                        // With no concepts the row goes under -1, the key
                                        // isNoConceptQuotesExists() checks.
                                        addCitation(-1, new Citation(item));
                                    }
                                } else if (item.has("ranges")) {
                                    if (item.has("concepts")) {
                                        concepts = item.getJSONArray("concepts");
                                        for (int c = 0; c < concepts.length(); c++) {
                                            key_str = concepts.getString(c);
                                            try {
                                                key = Integer.parseInt(key_str);
                                                addQuote(key, new Quote(item));
                                            } catch (NumberFormatException ne) {
                                                ne.printStackTrace();
                                            }
                                        }
                                    } else {
                                        addQuote(-1, new Quote(item));
                                    }
                                }

                            }// for
                            // Listeners hear only after every row parsed; a JSONException part way
                            // leaves the maps partly filled, records the fetch as failed and
                            // notifies no one.
                            notifyListeners();
                        } catch (JSONException je) {
                            je.printStackTrace();
                            mIsUpdateOk = false;
                        }
                    }// if
                }
            });
        } else {
            notifyListeners();
        }
    }

    private void addCitation(int key, Citation citation) {
        ArrayList<Citation> arr = mCitations.get(key);
        if (arr==null) arr = new ArrayList<>();
        arr.add(citation);
        mCitations.put(key, arr);
    }

    /**
     * Also indexes the quote in mAllQuotes, so the same object filed under several concepts takes
     * a single entry there.
     */
    private void addQuote(int key, Quote quote) {
        ArrayList<Quote> arr = mQuotes.get(key);
        if (arr==null) arr = new ArrayList<>();
        arr.add(quote);
        mAllQuotes.put(quote.hashCode(), quote);
        mQuotes.put(key, arr);
    }

    private void notifyListeners() {
        Iterator<WeakReference<IAnnotatorDataListener>> iter = mDataListeners.iterator();
        while (iter.hasNext()) {
            WeakReference<IAnnotatorDataListener> ref = iter.next();
            if (ref == null || ref.get()==null) {
                iter.remove();
            } else {
                ref.get().onAnnotatorDataChanged();
            }
        }
    }

    public ArrayList<Quote> getQuotes(int key) {
        return mQuotes.get(key);
    }

    public Collection<Quote> getAllQuotes() {
        return mAllQuotes.values();
    }

    /**
     * Searches the per-concept lists rather than mAllQuotes and returns the first quote whose ID
     * matches, or null.
     */
    public Quote findQuoteById(String quote_id) {
        if (quote_id!=null) {
            for (ArrayList<Quote> qs : mQuotes.values()) {
                for (Quote quote : qs) {
                    if (quote!=null && quote_id.equals(quote.getId())) {
                        return quote;
                    }
                }
            }
            return null;
        }
        return null;
    }

    public ArrayList<Citation> getCitations(int key) {
        return mCitations.get(key);
    }

    /**
     * True when any quote or citation was filed under -1, meaning it has no concepts.
     */
    public boolean isNoConceptQuotesExists() {
        ArrayList<Quote> quotes = mQuotes.get(-1);
        ArrayList<Citation> citations = mCitations.get(-1);
        return (quotes!=null && quotes.size()>0) || (citations!=null && citations.size()>0);
    }


}
