/*
 * Wraps one annotator quote's JSON object, held in the inherited mJson, and reads or writes its
 * keys: quote text, HTML body, topic, character ranges and update time. Getters check for the key
 * first and return null when it is absent or cannot be read. Setters write straight into the
 * object and may throw JSONException. Concept ids work differently: they live in the mConcepts
 * cache, which is filled from the "concepts" array on the first read and replaced outright by
 * setConcepts. QuoteListAdapter uses these getters to sort and draw each row.
 */
package me.firecracker.common.Network.annotator;

import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import me.firecracker.common.TheApp;
import me.firecracker.common.utils.HtmlUtils;
import me.firecracker.common.utils.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Quote extends IAnnotatorItem {

    /**
     * Cache of concept ids; null means the JSON array has not been read yet.
     */
    private ArrayList<Integer> mConcepts = null;

    public Quote(JSONObject json) {
        super(json);
    }

    /**
     * Builds the JSON from scratch; if any setter throws, the exception is printed and the
     * remaining setters are skipped, leaving a partly filled object.
     */
    public Quote(String quote, String text, int topic_id,  ArrayList<Integer> concepts, JSONArray ranges) {
        super(new JSONObject());
        try {
            setQuote(quote);
            setText(text);
            setTopicId(topic_id);
            setConcepts(concepts);
            setRanges(ranges);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike getRanges, this throws JSONException when "ranges" is missing instead of returning
     * null.
     */
    public JSONArray getRangesAsJSONObject() throws JSONException {
        return mJson.getJSONArray("ranges");
    }
    /**
     * Turns each element's startOffset and endOffset into a Range. If any element lacks them, the
     * partial list is dropped and null is returned, the same result as when "ranges" is absent.
     */
    public ArrayList<Range> getRanges() {
        if (mJson.has("ranges")) {
            try {
                JSONArray ranges = mJson.getJSONArray("ranges");
                ArrayList<Range> list = new ArrayList<>();
                for (int i = 0; i < ranges.length(); i++) {
                    JSONObject range = ranges.getJSONObject(i);
                    list.add(new Range(range.getInt("startOffset"), range.getInt("endOffset")));
                }
                return list;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    public void setRanges(JSONArray ranges) throws JSONException {
        mJson.put("ranges", ranges);
    }

    /**
     * Parses "updated" as a timestamp with a numeric zone and reformats it with the device's date
     * format from the application context, so only the date is shown. Text that does not match the
     * pattern is returned unchanged.
     */
    public String getDateString() {
        if (mJson.has("updated")) {
            try {
                String d = mJson.getString("updated");
                try {
                    SimpleDateFormat simple_date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ", Locale.US);
                    Date date = simple_date.parse(d);

                    java.text.DateFormat formatter = DateFormat.getDateFormat(TheApp.getStaticApplicationContext());
                    return formatter.format(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                    return d;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Passes the stored text through TextUtils.removeDoubleSpaces; returns null when the key is
     * absent.
     */
    public String getQuote() {
        if (mJson.has("quote")) {
            try {
                return TextUtils.removeDoubleSpaces(mJson.getString("quote"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    public void setQuote(String quote) throws JSONException {
        mJson.put("quote", quote);
    }
    public void setTopicId(int topic_id) throws JSONException {
        mJson.put("topic", topic_id);
    }

    /**
     * Scales images and video frames in the stored HTML to a width of 200 through HtmlUtils; the
     * adapter applies the same two helpers again with the row width.
     */
    public String getTextHtml() {
        if (mJson.has("text")) {
            try {
                return HtmlUtils.fixVideoFrame(HtmlUtils.imgToWidth(mJson.getString("text"), 200), 200);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    /**
     * Converts the same stored HTML to a Spanned with Html.fromHtml, without the resizing that
     * getTextHtml applies.
     */
    public Spanned getText() {
        if (mJson.has("text")) {
            try {
                return Html.fromHtml(mJson.getString("text"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    public void setText(String text) throws JSONException {
        mJson.put("text", text);
    }

    public String getId() {
        if (mJson.has("id")) {
            try {
                return mJson.getString("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * The cache is created before the array is read. If "concepts" is missing, the first call
     * throws and every later call returns the empty list without throwing. The returned list is
     * the cache itself, so changes made to it stay in this object.
     */
    public ArrayList<Integer> getConcepts() throws JSONException {
        if (mConcepts == null) {
            mConcepts = new ArrayList<>();
            JSONArray concepts = mJson.getJSONArray("concepts");
            for (int i = 0; i < concepts.length(); i++) {
                mConcepts.add(concepts.getInt(i));
            }
        }
        return mConcepts;
    }
    /**
     * Replaces only the cache and leaves the "concepts" key in the JSON as it was; from then on
     * getConcepts returns this list.
     */
    public void setConcepts(ArrayList<Integer> concepts) throws JSONException {
        mConcepts = concepts;
    }

    /**
     * Derived from the JSON text, so the cached concept list plays no part in it.
     */
    @Override
    public int hashCode() {
        return mJson.toString().hashCode();
    }
}
