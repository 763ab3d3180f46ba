/*
 * Prepares HTML for display and editing on Android. createHead wraps a fragment in a styled page
 * for a WebView, and htmlToBitmap renders that page offscreen into a Bitmap. setTableBorder,
 * imgToWidth and fixVideoFrame rewrite attributes by plain string search, each recursing from the
 * tag it just edited. htmlToEditable and editableToHtml convert between HTML and line-based text,
 * where images, iframes and links become [IMAGE], [VIDEO] and [LINK] markers that Pos and
 * findTagOrParam locate. encodeUrl re-encodes the query values of a URL.
 */
package me.firecracker.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import me.firecracker.common.Prefs;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;

public class HtmlUtils {
    private static final String LOG_TAG = "HtmlUtils";
    /**
     * Asset font name; createHead loads it as fonts/<name>.ttf relative to the page's base URL.
     */
    public static final String DEFAULT_FONT = "OpenSans-Regular";

    /**
     * Upper bounds for measuring and laying out the offscreen WebView in htmlToBitmap.
     */
    private static final int maxW = 2000;
    private static final int maxH = 1500;

    /**
     * Receives the rendered bitmap, or null when htmlToBitmap finds no saved context.
     */
    public interface OnImageReadyListener {
        void OnImageReady(Bitmap bitmap);
    }

    public static void htmlToBitmap(final String html, final int font_scale_percent, final OnImageReadyListener listener) {
        TheApp.LOG(LOG_TAG, "htmlToBitmap html=" + html);
		Context context = TheApp.getSavedContext();
        // Without a saved context no WebView can be made, so the listener gets null at once.
        if (context == null) {
            if (listener != null) {
                listener.OnImageReady(null);
            }
            return;
        }

        final WebView webView = new WebView(context);

        // do not draw scrollbars
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        // A WebView with no parent is never laid out by the system, so it is measured and laid out
        // here. The bitmap later takes the view's resulting width and height.
        webView.measure(View.MeasureSpec.makeMeasureSpec(maxW, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(maxH, View.MeasureSpec.AT_MOST));
        webView.layout(0, 0, maxW, maxH);

        final String MIME = "text/html";
        final String ENCODING = "utf-8";

        webView.setDrawingCacheEnabled(true);

        // The asset base URL lets the relative font URL in the style block resolve to files in the
        // app's assets.
        webView.loadDataWithBaseURL(
                "file:///android_asset/",
                createHead(webView, html, TheApp.getSavedContext().getResources().getColor(R.color.textColor_dark),
                        DEFAULT_FONT, font_scale_percent, false),
                MIME, ENCODING, null);

        TheApp.LOG(LOG_TAG, "htmlToBitmap end html=" + html);

        // Rendering is asynchronous: the page is drawn into an ARGB_8888 bitmap only once its
        // content is committed for display, and the listener is called from that callback.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                TheApp.LOG(LOG_TAG, "htmlToBitmap onPageCommitVisible url=" + url);
                super.onPageCommitVisible(view, url);
                Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(bitmap);
                view.draw(c);
                listener.OnImageReady(bitmap);
            }
        });
    }

    /**
     * Drops alpha and writes each channel as two lowercase hex digits, padding single digits with
     * a zero: 0xFF0A80FF becomes #0a80ff.
     */
    public static String colorToHTML(int textColor) {
        String result = "#";
        String red = Integer.toHexString(Color.red(textColor));
        if (red.length() == 1) {
            red = "0"+red;
        }
        String green = Integer.toHexString(Color.green(textColor));
        if (green.length() == 1) {
            green = "0"+green;
        }
        String blue = Integer.toHexString(Color.blue(textColor));
        if (blue.length() == 1) {
            blue = "0"+blue;
        }
        result += red+green+blue;
        return result;
    }

    public static String createHead(final WebView webView, final String html, final int textColor, final String font, final int font_scale_percent, final boolean withoutPadding) {
        // Without settings the font size cannot be set, so the fragment comes back with no page
        // around it.
        if (webView == null || webView.getSettings() == null) {
            return html;
        }
        String result;

        // Night mode replaces the given text color with white, colors links with the accent color
        // and gives the body a dark background.
        final boolean isNight = new Prefs().isNightMode();
        int color = textColor;
        if (isNight) {
            color =  TheApp.getColorResId(R.color.textColor_white);
        }
        String htmlTextColor = colorToHTML(color);

        // The dimension is in pixels; dividing by display density converts it to the unit the
        // WebView font setting takes.
        webView.getSettings().setDefaultFontSize((int) (TheApp.getStaticApplicationContext().getResources().getDimension(R.dimen.small_medium_textsize) / TheApp.getDisplayDensity()));


        // The asset font is registered under the family name 'sans-serif', which the body rule
        // then uses. font_scale_percent scales body and table text.
        String style = "<style type='text/css'>"
                + "@font-face {font-family: 'sans-serif'; src: url('fonts/" + font + ".ttf')} "
                + "body, table, th, td {line-height: 180%; color: " + htmlTextColor + "; font-family: 'sans-serif';font-size: " + font_scale_percent + "%;}";

        if(isNight){
            style += "a {color: " + colorToHTML(TheApp.getColorResId(R.color.colorAccent)) + ";}";
        }

        style += "</style>";

        String MathJax = "";
        // A backslash is taken as a sign of TeX markup, and only then is MathJax loaded. Its
        // config also accepts $...$ for inline math.
        if (html != null && html.contains("\\")) {
            MathJax = "<script type=\"text/x-mathjax-config\">MathJax.Hub.Config({tex2jax: {inlineMath: [['$','$'], ['\\\\(','\\\\)']]}});</script><script type=\"text/javascript\" async src=\"https://cdn.mathjax.org/mathjax/latest/MathJax.js?config=TeX-AMS_CHTML\"></script>";
        }

        // withoutPadding sets the body's margin and padding to zero.
        result = "<html><head>" + MathJax + style + "</head>";
        if (isNight) {
            if (withoutPadding) {
                result = result + "<body bgcolor=\"" + HtmlUtils.colorToHTML(TheApp.getColorResId(R.color.night_bg)) + "\" style=\"margin: 0; padding: 0\">";
            }
            else {
                result = result + "<body bgcolor=\"" + HtmlUtils.colorToHTML(TheApp.getColorResId(R.color.night_bg)) + "\">";
            }
        }
        else {
            if (withoutPadding) {
                result = result + "<body style=\"margin: 0; padding: 0\">";
            }
            else {
                result = result + "<body>";
            }
        }
        result = result + html;
        result = result + "</body></html>";

        return result;
    }

    /**
     * Gives every table a border of 1. An existing border value is replaced; otherwise border="1"
     * goes right after "<table". Example: <table class="x"> becomes <table border="1" class="x">.
     */
    public static String setTableBorder(String html) {
        return setTableBorder(html, 0);
    }

    private static String setTableBorder(String html, int start) {
        String table = "<table";
        String border = "border=\"";
        int pos = html.indexOf(table, start);
        if (pos != -1) {
            int posEnd = html.indexOf(">", pos);
            int posBorder = html.indexOf(border, pos);

            // A border attribute counts only if it starts before this tag's closing '>'. One found
            // later belongs to another tag.
            if (posEnd > posBorder && posBorder != -1) {
                int borderLen = border.length();
                int posBorderEnd = html.indexOf("\"", posBorder + borderLen);

                 html = html.substring(0, posBorder+borderLen) + "1" + html.substring(posBorderEnd);
            }
            else {
                int tableLen = table.length();
                html = html.substring(0, pos+tableLen) + " border=\"1\"" + html.substring(pos+tableLen);
            }

            // posEnd was taken before the edit, but the edit lies after "<table", so searching
            // from it still moves past this table.
            html = setTableBorder(html, posEnd);
        }

        return html;
    }

    /**
     * Forces every <img> to the given pixel width. A tag without "width:" gets a style attribute
     * inserted before its '>'. A tag with it has the number before the next "px" replaced.
     */
    public static String imgToWidth(String html, int width) {
        return imgToWidth(html, width, 0);
    }

    private static String imgToWidth(String html, int width, int start) {
        int img_pos = html.indexOf("<img", start);
        if (img_pos != -1) {
            int end_pos = html.indexOf(">", img_pos);

            if (end_pos != -1) {
                int width_pos = html.indexOf("width:", img_pos);

                // A "width:" after this tag's '>' belongs to a later tag, so it is treated as
                // absent.
                if (width_pos == -1 || width_pos > end_pos) {
                    html = html.substring(0, end_pos) + " style=\"width: "+width+"px;\"" + html.substring(end_pos);

                    html = imgToWidth(html, width, end_pos);
                }
                else {
                    // Spaces after "width:" are skipped by moving width_pos, so the kept prefix
                    // keeps them. With width 600, "width: 300px" becomes "width: 600px".
                    while (width_pos+6 < html.length() && html.substring(width_pos+6, width_pos+6+1).equals(" ")) {
                        ++width_pos;
                    }

                    int px_pos = html.indexOf("px", width_pos);

                    if (px_pos == -1) {
                        html = imgToWidth(html, width, end_pos);
                    }
                    else {
                        html = html.substring(0, width_pos+6) + width + html.substring(px_pos);

                        html = imgToWidth(html, width, end_pos);
                    }
                }
            }
        }

        return html;
    }

    /**
     * A protocol-relative src="//..." is given https so it no longer depends on the page's base
     * URL. Newlines are stripped, and iframes are resized only when width is not null.
     */
    public static String fixVideoFrame(String html, Integer width) {
        String htmlFixed = html.replaceAll("src=\"//", "src=\"https://");
        htmlFixed = htmlFixed.replaceAll("\n", "");

        if (width != null) {
            htmlFixed = fixVideoFrame(htmlFixed, width, 0);
        }

        return htmlFixed;
    }

    /**
     * Sets each <iframe>'s width attribute to width. When a height attribute is present, does not
     * overlap width and holds an integer, height is scaled by the same ratio. Example: width="560"
     * height="315" with width 640 gives r 0.5625 and height "360.0". Tags without a width
     * attribute are skipped.
     */
    private static String fixVideoFrame(String html, int width, int start) {
        String beginStr = "<iframe";
        String endStr = ">";

        int start_pos = html.indexOf(beginStr, start);
        if (start_pos != -1) {
            int end_pos = html.indexOf(endStr, start_pos);

            if (end_pos != -1) {
                Pos tagPos = new Pos(start_pos, start_pos+beginStr.length(), end_pos, end_pos+endStr.length());

                Pos width_pos = findTagOrParam("width=\"", "\"", html, tagPos);
                if (width_pos == null) {
                    html = fixVideoFrame(html, width, end_pos);
                }
                else {
                    Pos height_pos = findTagOrParam("height=\"", "\"", html, tagPos);

                    if (width_pos != null && height_pos != null && width_pos.notCross(height_pos)) {
                        String orig_width_str = html.substring(width_pos.startInner, width_pos.endInner);
                        String orig_height_str = html.substring(height_pos.startInner, height_pos.endInner);
                        try {
                            // Integer.valueOf rejects the ',' that replaces a decimal point, so a
                            // value like 315.5 lands in the catch.
                            int orig_width = Integer.valueOf(orig_width_str.replace(".", ","));
                            int orig_height = Integer.valueOf(orig_height_str.replace(".", ","));

                            float r = (float)orig_height/(float)orig_width;
                            // The later attribute is rewritten first, so the other position,
                            // taken from the unedited string, still matches.
                            if (height_pos.startOuter > width_pos.startOuter)
                                html = fixVideoFrame(changeInnerContent(changeInnerContent(html, height_pos, (String.valueOf((float)width*r))), width_pos, String.valueOf(width)), width, end_pos);
                            else
                                html = fixVideoFrame(changeInnerContent(changeInnerContent(html, width_pos, String.valueOf(width)), height_pos, (String.valueOf((float)width*r))), width, end_pos);
                            return html;
                        }
                        catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }

                    // Reached when height is missing, overlaps width or is not a whole number;
                    // then only width changes.
                    html = fixVideoFrame(changeInnerContent(html, width_pos, String.valueOf(width)), width, end_pos);
                }
            }
        }

        return html;
    }

    private static String changeInnerContent(String html, Pos pos, String newValue) {
        return html.substring(0, pos.startInner) + newValue + html.substring(pos.endInner);
    }

    public static class Pos {
        public int startOuter,
                startInner,
                endInner,
                endOuter;

        public Pos(int startOuter, int startInner, int endInner, int endOuter) {
            this.startOuter = startOuter;
            this.startInner = startInner;
            this.endInner = endInner;
            this.endOuter = endOuter;
        }

        /**
         * True only when one range lies wholly before or wholly after the other. Ranges that
         * merely touch at an end point count as crossing.
         */
        public boolean notCross(Pos pos) {
            return (startOuter < pos.startOuter && startOuter < pos.endOuter && endOuter < pos.startOuter && endOuter < pos.endOuter) ||
            (startOuter > pos.startOuter && startOuter > pos.endOuter && endOuter > pos.startOuter && endOuter > pos.endOuter);
        }

        /**
         * Sets the inner range equal to the outer one, so a later search spans the whole match
         * including its delimiters.
         */
        public Pos toOuter() {
            return new Pos(startOuter, startOuter, endOuter, endOuter);
        }

        public static Pos wholeString(String str) {
            return new Pos(0, 0, str.length(), str.length());
        }
    }

    /**
     * Looks for paramBegin from tag_pos.startInner and accepts it only if it starts no later than
     * tag_pos.endInner. The end delimiter is then searched from there without that bound. The
     * outer range spans both delimiters and the inner range the text between them. Returns null
     * when either delimiter is missing.
     */
    public static Pos findTagOrParam(String paramBegin, String paramEnd, String html, Pos tag_pos) {
        Pos pos = null;

        int param_pos = html.indexOf(paramBegin, tag_pos.startInner);
        if (param_pos != -1 && param_pos <= tag_pos.endInner) {

            int param_end = html.indexOf(paramEnd, param_pos + paramBegin.length());
            if (param_end != -1) {
                pos = new Pos(param_pos, param_pos+paramBegin.length(), param_end, param_end+paramEnd.length());
            }
        }
        return pos;
    }

    /**
     * Paragraph ends and <br> become newlines and <p> is dropped before attachments turn into
     * markers. The null width means iframes are only normalized, not resized.
     */
    public static String htmlToEditable(String html) {
        return htmlToEditable_AttachmentTags(fixVideoFrame(html, null).replaceAll("</p>", "\n").replaceAll("<p>", "").replaceAll("<br>", "\n").replaceAll("<br/>", "\n"));
    }

    /**
     * Each line becomes a paragraph, and an empty line becomes a <br> at the end of the previous
     * one: "a\n\nb" gives <p>a<br></p><p>b</p>. String.split drops trailing empty lines.
     */
    public static String editableToHtml(String html) {
        String[] lines = html.split("\n");
        StringBuilder builder = new StringBuilder();
        for (String line : lines) {
            builder.append("<p>" + line + "</p>");
        }
        return editableToHtml_AttachmentTags(builder.toString().replaceAll("</p><p></p>", "<br></p>"));
    }

    /**
     * Images, then videos, then links are converted; each pass runs over the whole string.
     */
    private static String htmlToEditable_AttachmentTags(String html) {
        String result = htmlToEditable_ImageTags(html, 0);

        result = htmlToEditable_VideoTags(result, 0);

        result = htmlToEditable_LinkTags(result, 0);

        return result;
    }

    private static String editableToHtml_AttachmentTags(String html) {
        String result = editableToHtml_ImageTags(html, 0);

        result = editableToHtml_VideoTags(result, 0);

        result = editableToHtml_LinkTags(result, 0);

        return result;
    }

    /**
     * Each call searches from start, past what earlier passes wrote or skipped; an <img> without
     * src is left as it is. The trailing space after src is the terminator the reverse step looks
     * for.
     */
    private static String htmlToEditable_ImageTags(String html, int start) {
        Pos tag = findTagOrParam("<img", ">", html, new Pos(start, start, html.length(), html.length()));
        if (tag != null) {
            Pos src = findTagOrParam("src=\"", "\"", html, tag);
            if (src == null) {
                html = htmlToEditable_ImageTags(html, tag.endOuter);
            }
            else {
                String substring = html.substring(0, tag.startOuter);
                substring += "[IMAGE] " + html.substring(src.startInner, src.endInner) + " ";

                html = htmlToEditable_ImageTags(substring + html.substring(tag.endOuter), substring.length());
            }
        }

        return html;
    }

    /**
     * Each "[IMAGE] url " marker becomes an <img> fixed at 600px wide, the url ending at the next
     * space. Every call searches the whole string, and recursion stops once no marker is left.
     */
    private static String editableToHtml_ImageTags(String html, int start) {
        Pos tag = findTagOrParam("[IMAGE] ", " ", html, Pos.wholeString(html));
        if (tag != null) {

                String substring = html.substring(0, tag.startOuter);
                substring += "<img src=\"" + html.substring(tag.startInner, tag.endInner) + "\" style=\"width: 600px;\">";

                html = editableToHtml_ImageTags(substring + html.substring(tag.endOuter), substring.length());
        }

        return html;
    }

    /**
     * An iframe matches only if "></iframe>" directly closes its open tag, and its src becomes
     * "[VIDEO] url ". Without a src, the search resumes after the tag.
     */
    private static String htmlToEditable_VideoTags(String html, int start) {
        Pos tag = findTagOrParam("<iframe", "></iframe>", html, new Pos(start, start, html.length(), html.length()));
        if (tag != null) {
            Pos src = findTagOrParam("src=\"", "\"", html, tag);
            if (src == null) {
                html = htmlToEditable_VideoTags(html, tag.endOuter);
            }
            else {
                String substring = html.substring(0, tag.startOuter);
                substring += "[VIDEO] " + html.substring(src.startInner, src.endInner) + " ";

                html = htmlToEditable_VideoTags(substring + html.substring(tag.endOuter), substring.length());
            }
        }

        return html;
    }

    /**
     * Each marker becomes an iframe with a fixed 640x360 size.
     */
    private static String editableToHtml_VideoTags(String html, int start) {
        Pos tag = findTagOrParam("[VIDEO] ", " ", html, Pos.wholeString(html));
        if (tag != null) {

            String substring = html.substring(0, tag.startOuter) + "<iframe frameborder=\"0\" src=\"" + html.substring(tag.startInner, tag.endInner) + "\" width=\"640\" height=\"360\" class=\"note-video-clip\"></iframe>";

            html = editableToHtml_VideoTags(substring + html.substring(tag.endOuter), substring.length());
        }

        return html;
    }

    private static String htmlToEditable_LinkTags(String html, int start) {
        Pos tag = findTagOrParam("<a", "</a>", html, new Pos(start, start, html.length(), html.length()));
        if (tag != null) {
            Pos ref_pos = findTagOrParam("href=\"", "\"", html, tag);
            if (ref_pos == null) {
                html = htmlToEditable_LinkTags(html, tag.endOuter);
            }
            else {
                String ref = html.substring(ref_pos.startInner, ref_pos.endInner);
                // The link text runs from the first '>' after "<a" to the next '<', so nested
                // markup cuts it short.
                Pos content_pos = findTagOrParam(">", "<", html, tag);
                String content = html.substring(content_pos.startInner, content_pos.endInner);

                if (content.isEmpty() || content.equals(ref)) {
                    content = "";
                }
                else {
                    content = " " + content;
                }

                String substring = html.substring(0, tag.startOuter);
                substring += "[LINK" + content + "] " + ref+" ";

                html = htmlToEditable_LinkTags(substring + html.substring(tag.endOuter), substring.length());
            }
        }

        return html;
    }

    private static String editableToHtml_LinkTags(String html, int start) {
        // The url follows "] " up to the next space, and that space is consumed along with the
        // marker.
        Pos tagPos = findTagOrParam("[LINK", "] ", html, Pos.wholeString(html));
        if (tagPos != null) {
            int endHref = html.indexOf(" ", tagPos.endOuter);
            // A url with no space after it is left as written, like an [IMAGE] or [VIDEO] marker.
            if (endHref == -1)
                return html;

            String url = html.substring(tagPos.endOuter, endHref);

            // Any text sits between "[LINK " and "]" within the marker. "[LINK] " yields none, so
            // the url doubles as the link text.
            Pos linkPos = findTagOrParam("[LINK ", "]", html, tagPos.toOuter());
            String content = null;
            if (linkPos != null) {
                content = html.substring(linkPos.startInner, linkPos.endInner);
            }

            if (content == null || content.isEmpty()) {
                content = url;
            }

            String substring = html.substring(0, tagPos.startOuter) + "<a href=\"" + url +"\">" + content + "</a>";
            html = editableToHtml_LinkTags(substring + html.substring(endHref+1), substring.length());
        }

        return html;
    }

    /**
     * Splits the encoded query on '&' and URL-decodes each key and value, keeping order and
     * collecting repeated keys: "a=1&a=2&b" gives a -> [1, 2] and b -> [""]. A pair with no '='
     * after its first character becomes an undecoded key.
     */
    private static Map<String, List<String>> splitQuery(Uri uri) throws UnsupportedEncodingException {
        final Map<String, List<String>> query_pairs = new LinkedHashMap<>();

        final String query = uri.getEncodedQuery();
        if (query != null) {
            final String[] pairs = query.split("&");

            for (String pair : pairs) {
                final int idx = pair.indexOf("=");
                String key = idx > 0 ? URLDecoder.decode(pair.substring(0, idx), "UTF-8") : pair;
                if (!query_pairs.containsKey(key)) {
                    query_pairs.put(key, new LinkedList<String>());
                }
                String s = idx > 0 && pair.length() > idx + 1 ? URLDecoder.decode(pair.substring(idx + 1), "UTF-8") : "";
                query_pairs.get(key).add(s);
            }
        }
        return query_pairs;
    }

    /**
     * '+' becomes a space, and a malformed % escape makes URLDecoder throw
     * IllegalArgumentException to the caller.
     */
    public static String decodeQuery(String url) {
        try {
            url = URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {}

        return url;
    }

    /**
     * Decodes each query value and encodes it again with URLEncoder's form encoding, so "q=a b"
     * becomes "q=a+b"; keys are written decoded. Scheme, authority, path and fragment go through
     * java.net.URI, which quotes illegal characters. On an encoding or syntax error, the parsed
     * Uri comes back as text.
     */
    public static String encodeUrl(String url) {
        Uri uri = Uri.parse(url);

        try {
            Map<String, List<String>> splitQuery = splitQuery(uri);
            StringBuilder encodedQuery = new StringBuilder();
            for (String key : splitQuery.keySet()) {
                for (String value : splitQuery.get(key)) {
                    if (encodedQuery.length() > 0) {
                        encodedQuery.append("&");
                    }
                    encodedQuery.append(key + "=" + URLEncoder.encode(value, "UTF-8"));
                }
            }

            String encodedQueryStr = "";
            if (encodedQuery != null && encodedQuery.length() > 0) {
                encodedQueryStr = "?" + encodedQuery;
            }

            URI baseUri = new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), null, uri.getFragment());
            return baseUri + encodedQueryStr;
        } catch (UnsupportedEncodingException | URISyntaxException e) {
            return uri.toString();
        }
    }
}
