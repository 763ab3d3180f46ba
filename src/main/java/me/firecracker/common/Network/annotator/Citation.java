/*
 * Reads the display fields of one citation row from the JSON it wraps. When a field is missing or
 * has the wrong type it prints the exception and returns null or a default.
 */
package me.firecracker.common.Network.annotator;

import org.json.JSONException;
import org.json.JSONObject;

public class Citation extends IAnnotatorItem {

    public Citation(JSONObject json) {
        super(json);
    }

    public String getTitle() {
        if (mJson.has("title")) {
            try {
                return mJson.getString("title");
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Joins page, section and title from location: page 12, section_str "3" and section_title
     * "Intro" give "12.3 Intro". When the row has wk_health_library the dot is left out, giving
     * "123 Intro".
     */
    public String getMsg() {
        if (mJson.has("location")) {
            try {
                JSONObject location = mJson.getJSONObject("location");

                String s = "";
                if (location.has("page")) {
                    int page = location.getInt("page");
                    s += page;
                }
                if (location.has("section_str")) {
                    if(mJson.has("wk_health_library")) {
                        String section_str = location.getString("section_str");
                        s += section_str;
                    }else {
                        String section_str = location.getString("section_str");
                        s += "." + section_str;
                    }
                }

                if (location.has("section_title")) {
                    String section_title = location.getString("section_title");
                    // org.json's getString turns a JSON null into the text "null", so that text
                    // counts as no title.
                    if (section_title!=null && !section_title.equals("null")) {
                        s += " " + section_title;
                    }
                }
                return s;
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns an empty string when location has no link, and null when the row has no location.
     */
    public String getLink() {
        if (mJson.has("location")) {
            try {
                JSONObject location = mJson.getJSONObject("location");

                String s = "";

                if (location.has("link")) {
                    s = location.getString("link");
                }
                return s;
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
        return null;
    }

    /**
     * False when the key is absent or its value is not a boolean.
     */
    public Boolean getwkhealthlibraryStatus()
    {
        if (mJson.has("wk_health_library")) {
            try
            {
                return mJson.getBoolean("wk_health_library");
            }
            catch (JSONException je)
            {
                je.printStackTrace();
            }
        }
        return false;
    }

}
