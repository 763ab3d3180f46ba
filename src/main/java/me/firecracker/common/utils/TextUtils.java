/*
 * Static string helpers for address lists and message bodies, sharing no mutable state. They join
 * and split comma-separated lists, pull the address out of "Name <addr>" text, check addresses
 * with a regular expression and compare string lists regardless of order. Others move between
 * plain text and HTML: escaping, turning URLs into links, wrapping a body in a styled page, or
 * adding and removing an anchor around a given text. parseTextBody chains the private helpers,
 * escaping each line with escapeHtml before parseTextBodyLine adds links.
 */
package me.firecracker.common.utils;

import android.text.Html;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TextUtils {
    private static final String LOG_TAG = "TextUtils";
    private static final String DEFAULT_HREFTEXT = "Tocomail";

    /**
     * Joins with commas; a null list gives null, an empty list gives "", and null items become
     * "null" through string concatenation.
     */
    public static String separate(List<String> arr){
        String result = null;
        if(arr == null) return result;

        result = "";
        for(int i = 0; i < arr.size(); i++){
            String item = arr.get(i);

            result += item;
            if(i < arr.size() - 1){
                result += ",";
            }
        }

        return result;
    }

    public static String separateNewLine(List<String> arr){
        return separate(arr, "\n");
    }

    public static String separate(List<String> arr, String separator){
        String result = null;
        if(arr == null) return result;

        result = "";
        for(int i = 0; i < arr.size(); i++){
            String item = arr.get(i);

            result += item;
            if(i < arr.size() - 1){
                result += separator;
            }
        }

        return result;
    }

    /**
     * Adds a comma only when both parts are non-empty; otherwise it returns whichever part has
     * text, or "" when neither does.
     */
    public static String separate(String first, String second){
        String result;

        if(first == null || second == null || first.length() == 0 || second.length() == 0){
            if(first == null || first.length() == 0){
                if(second == null || second.length() == 0){
                    result = "";
                }
                else{
                    result = second;
                }
            }
            else{
                result = first;
            }
        }
        else{
            result = first + "," + second;
        }

        return result;
    }

    public static String parseEmail(String name_email){
        String email;

        int posBeg = name_email.indexOf("<");
        int posEnd = name_email.substring(posBeg + 1).indexOf(">");
        if(posEnd != -1){
            // posEnd was found in the substring after '<', so it is shifted back to an index in
            // the full string.
            posEnd += posBeg + 1;
            if(posBeg == -1 || posEnd == -1){
                email = name_email;
            }
            else{
                email = name_email.substring(posBeg + 1, posEnd);
            }
        }
        else{
            email = name_email;
        }

        return email;
    }

    public static ArrayList<String> splitEmails(String emails){
        ArrayList<String> result = new ArrayList<>();

        if(emails != null){
            // Commas and semicolons both split entries. Parts are not trimmed, so "a, b" gives "
            // b".
            String[] arr = emails.split(",");

            for(String a : arr){
                String[] arr2 = a.split(";");

                for(String aa : arr2){
                    result.add(aa);
                }
            }
        }

        return result;
    }

    public static String removeNewLinesAtEnd(String text){
        int i;
        // Scans back from the end over '\n' and '\r'; if every character is one of them, i ends at
        // -1 and the result is "".
        for(i = text.length() - 1; i >= 0; i--){
            if(text.charAt(i) != '\n' && text.charAt(i) != '\r'){
                break;
            }
        }

        text = text.substring(0, i + 1);

        return text;
    }

    public static String removeSpaces(String text){
        // Each run of non-alphanumeric characters becomes one underscore, so "a b-c" gives
        // "a_b_c".
        return text.replaceAll("[^a-zA-Z0-9]+", "_");
    }

    public static String makeHrefToTocomail(String text, String hrefText, String webRef){

        if(text.contains(hrefText)){
            // Existing anchors are unwrapped before every occurrence is wrapped, so calling this
            // again does not nest anchors.
            text = text.replace("<a href=" + webRef + ">" + hrefText + "</a>", hrefText);
            text = text.replace(hrefText, "<a href=" + webRef + ">" + hrefText + "</a>");
        }
        else{
            if(text.contains(DEFAULT_HREFTEXT)){
                text = text.replace("<a href=" + webRef + ">" + DEFAULT_HREFTEXT + "</a>", DEFAULT_HREFTEXT);
                text = text.replace(DEFAULT_HREFTEXT, "<a href=" + webRef + ">" + DEFAULT_HREFTEXT + "</a>");
            }else{
                // With neither hrefText nor DEFAULT_HREFTEXT in the text, an anchor on
                // DEFAULT_HREFTEXT is appended after a blank line.
                text += "\n\n<a href=" + webRef + ">" + DEFAULT_HREFTEXT + "</a>";
            }
        }

        return text;
    }

    public static String removeHrefToTocomail(String text, String hrefText, String webRef){

        if(text != null) {
            if (text.contains(hrefText)) {
                text = text.replace("<a href=" + webRef + ">" + hrefText + "</a>", hrefText);
            } else {
                if (text.contains(DEFAULT_HREFTEXT)) {
                    text = text.replace("<a href=" + webRef + ">" + DEFAULT_HREFTEXT + "</a>", DEFAULT_HREFTEXT);
                }
            }
        }

        return text;
    }

    /**
     * Reverses the &lt; and &gt; escaping and turns <br> back into newlines; only these three
     * forms are handled.
     */
    public static String makeHrefToTocomail(String text){
        text = text.replace("&lt;", "<");
        text = text.replace("&gt;", ">");
        text = text.replace("<br>", "\n");
        return text;
    }

    public static boolean isEmail(String email){
        final String EMAIL_REGEX_PATTERN = "^\\w+([-+.']\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$";
        return email.matches(EMAIL_REGEX_PATTERN);
    }

    public static String formatHTML(String body){
        String result;

        result = "<html><head><meta name=\"viewport\" content=\"user-scalable=yes, width=100%, initial-scale=1, maximum-scale=1\"><style type=\"text/css\"> " +
                "body {" +
                "        width:98%;" +
                "        margin:auto;" +
                "        padding:0;" +
                "        -webkit-text-size-adjust:auto;" +
                "        -webkit-tap-highlight-color:rgba(0,0,0,0);" +
                "        background-color:rgba(0,0,0,0);" +
                "        color:#111eca;" +
                "        font-family:'Comic Sans MS','Trebuchet MS',sans-serif;" +
                "        font-size:" + 24 + "px;" +
                "        word-wrap:break-word!important;" +
                "        overflow:scroll;" +
                "    }" +
                "    table {" +
                "        width:100%!important;" +
                "    }" +
                "    img {" +
                "        max-width:100%!important;" +
                "        height:auto!important;" +
                "    }" +
                "    div {" +
                "        width:auto!important;" +
                "        margin:auto!important;" +
                "    }" +
                "    </style></head><body" +
                "    ><div id=\"content\" style=\"background-color:transparent;\">" +
                (body == null ? "" : body.replace("\n", "<br/>"))  +
                "<br><br><br></div></body></html>";

        return result;
    }

    public static boolean isArraysEquals(List<String> arr0, List<String> arr1){
        if(arr0 == arr1) return true;
        if(arr0 == null || arr1 == null) return false;

        int len0 = arr0.size();
        int len1 = arr1.size();
        if(len0 != len1) return false;

        // Each match is removed from a copy of arr1, so duplicates are counted: ["a","a"] against
        // ["a","b"] is false.
        List<String> rest = new ArrayList<>(arr1);
        boolean find;
        for(String s0 : arr0){
            find = false;

            for(String s1 : rest){
                if(s0.equals(s1)){
                    find = true;
                    rest.remove(s1);
                    break;
                }
            }

            if(find == false){
                return false;
            }
        }

        return true;
    }

    public static boolean isArraysEquals(List<String> arr0, List<String> arr1, String additional1){
        if(arr0 == null && arr1 == null && additional1 == null) return true;
        if(arr0 == null || arr1 == null) return false;

        // additional1 counts as an extra item only when arr1 lacks it; arr0 must then hold exactly
        // one more element.
        if(arr1.contains(additional1))
            additional1 = null;

        int wa1 = additional1 == null ? 0 : 1;
        int len0 = arr0.size();
        int len1 = arr1.size();
        if(len0 != len1 + wa1) return false;

        List<String> rest = new ArrayList<>(arr1);
        boolean find;
        for(String s0 : arr0){
            find = false;

            // An arr0 element that contains additional1 as a substring counts as found without
            // using up an arr1 item. Trace arr0 ["x","y"], arr1 ["x"], additional1 "y": sizes 2 =
            // 1+1, "x" matches, "y" is accepted, result true.
            if(additional1 == null || s0.contains(additional1) == false){
                for(String s1 : rest){
                    if(s0.equals(s1)){
                        find = true;
                        rest.remove(s1);
                        break;
                    }
                }
            }
            else{
                find = true;
            }

            if(find == false){
                return false;
            }
        }

        return true;
    }

    public static String fromHtml(String html){
        // Starting at <body leaves out the head, so style text is not returned as content.
        int bodyTagStart = html.indexOf("<body");
        if(bodyTagStart != -1){
            return android.text.Html.fromHtml(html.substring(bodyTagStart)).toString();
        }

        return android.text.Html.fromHtml(html).toString();
    }

    public static String createMultiline(String text, int lines){
        String[] splited = text.replace("\n", " ").split(" ");

        // A single word returns the original text, newlines included.
        if(splited.length == 1) return text;

        int wordInLine = splited.length / lines;
        String result = "";
        int words = 0;

        for(int i = 0; i < splited.length; i++){
            result += splited[i];

            words++;
            if(i != splited.length - 1){
                if(words >= wordInLine) {
                    words = 0;
                    result += "\n";
                }
                else{
                    result +=  " ";
                }
            }
        }

        return result;
    }

    public static String parseTextBody(String text){
        // Splits on CRLF, LF or CR; String.split drops trailing empty lines, and every kept line
        // gets a trailing <br>.
        String[] sp = text.split("\\r?\\n|\\r");

        String result = "";

        for(String s : sp){
            // Escaping comes before linking so the anchor tags that get inserted are not escaped
            // themselves.
            result += parseTextBodyLine(escapeHtml(s));
            result += "<br>";
        }

        return result;
    }

    private static String escapeHtml(String text){
        StringBuilder sb = new StringBuilder(text.length());
        for(int i = 0; i < text.length(); i++){
            char c = text.charAt(i);
            switch (c){
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String parseTextBodyLine(String text){
        // A URL preceded by a space is searched for first, http before https, then a URL at the
        // very start of the line.
        int begin = text.indexOf(" http://");
        if(begin == -1){
            begin = text.indexOf(" https://");
            if(begin == -1){
                if(text.startsWith("http://") || text.startsWith("https://")){
                    begin = 0;
                }
                else {
                    return text;
                }
            }
        }

        int end = text.indexOf(" ", begin + 4);
        if(end == -1) end = text.length();

        String href = text.substring(begin == 0 ? begin : begin + 1, end);
        String result = (begin == 0 ? "" : text.substring(0, begin + 1))
                + "<a href=\"" + href + "\">" + href + "</a>"
                + text.substring(end);

        // Recursion links the next URL; the one just linked now follows a quote or '>', not a
        // space, so it is not matched again.
        result = parseTextBodyLine(result);

        return result;
    }

    public static boolean isEmpty(String text){
        // Counts as empty: null, "", spaces only (not tabs), or the literal text "null".
        return text == null || text.length() == 0 || text.replaceAll(" ", "").length() == 0 || text.equals("null");
    }

    public static String removeDoubleSpaces(String text){
        String result;

        // Serializing to JSON escapes newlines as the two characters backslash-n, so plain replace
        // calls can match them.
        JSONObject json = new JSONObject();
        try{
            json.put("str", text);
        }
        catch (JSONException e) {
            e.printStackTrace();
            return text;
        }
        String jsonText = json.toString();
        int textLen = jsonText.length();
        int maxEtry = 1000;

        // Repeats until the length stops changing, at most 1000 passes, because one pass can leave
        // new doubles behind.
        while (maxEtry-- > 0){
            jsonText = jsonText.replace("  ", " ");
            jsonText = jsonText.replace("\\n\\n", "\\n");
            jsonText = jsonText.replace(" \\n", "\\n");
            jsonText = jsonText.replace("\\n c\\n", "\\n");

            if(textLen != jsonText.length()){
                textLen = jsonText.length();
                continue;
            }

            break;
        }

        try{
            result = new JSONObject(jsonText).getString("str");
        }
        catch (JSONException e){
            e.printStackTrace();
            // If the edited JSON cannot be parsed, the original text is returned.
            return text;
        }

        return result;
    }
}
