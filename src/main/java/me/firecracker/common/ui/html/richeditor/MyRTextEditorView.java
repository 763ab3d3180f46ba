/*
 * Rich text editor view that adds raw tag insertion, image and video embedding, and a default
 * scheme for links. setHtml prepends a script that defines insertTag, which insertTag later calls
 * through the editor's JavaScript bridge. getHtml cuts that script off again so callers see only
 * their own content.
 */
package me.firecracker.common.ui.html.richeditor;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.jkcarino.rtexteditorview.RTextEditorView;

import me.firecracker.common.utils.HtmlUtils;

public class MyRTextEditorView extends RTextEditorView {

    public MyRTextEditorView(Context context) {
        super(context);
    }

    public MyRTextEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyRTextEditorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void insertTag(@NonNull String tag) {
        // escape the tag so it stays inside the single-quoted JS string literal
        String escaped = tag.replace("\\", "\\\\").replace("'", "\\'");
        exec("javascript:insertTag('"  + escaped + "');");
    }

    @Override
    public void insertLink(@Nullable String title, @NonNull String url) {
        super.insertLink(title, !url.startsWith("http") ? "http://" + url : url);
    }

    public void insertImage(@NonNull String url) {
        insertTag("<img src=\"" + (!url.startsWith("http") ? "http://" + url : url) + "\"  style=\"width: 200px;\"/>");
    }

    public void insertVideo(@NonNull String url) {
        url = !url.startsWith("http") ? "https://" + url : url;

        if(url.contains("youtube.com/watch?v=")) {
            url = url.replace("youtube.com/watch?v=", "youtube.com/embed/");
        }

        url = url.contains("youtube.com") && !url.contains("www.youtube.com") ? url.replace("youtube.com", "www.youtube.com") : url;

        insertTag("<iframe frameborder=\"0\" src=\"" + url + "\" width=\"200\" height=\"112.5\" class=\"note-video-clip\"></iframe>");
    }

    @Override
    public void setHtml(String contents) {
        super.setHtml("<script type=\"text/javascript\">var insertTag = function(text) {var $node = $(text);$(\"#summernote\").summernote(\"insertNode\", $node[0]);}</script>" + contents);
    }

    @Override
    public String getHtml() {
        String result = super.getHtml();

        // Drops everything up to the end of the first script block, which is the helper that
        // setHtml added. Content with no script block comes back unchanged.
        HtmlUtils.Pos scriptPos = HtmlUtils.findTagOrParam("<script", "</script>", result, HtmlUtils.Pos.wholeString(result));

        if(scriptPos != null) {
            result = result.substring(scriptPos.endOuter);
        }

        return result;
    }
}
