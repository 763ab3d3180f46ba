// Local stand-in for the outside library class com.jkcarino.rtexteditorview.RTextEditorView.
// There is no script editor page: the HTML is kept in a field, shown read-only in the web view,
// and changed only through setHtml, insertLink and the insertTag command.
package com.jkcarino.rtexteditorview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.webkit.WebView;

public class RTextEditorView extends WebView {
    private static final String INSERT_TAG_PREFIX = "javascript:insertTag('";
    private static final String INSERT_TAG_SUFFIX = "');";

    private String mHtml = "";
    private int mTextColor = Color.BLACK;

    public RTextEditorView(Context context) {
        super(context);
        init();
    }

    public RTextEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RTextEditorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setBackgroundColor(Color.TRANSPARENT);
        render();
    }

    /**
     * Records the command. An insertTag('...') command appends its unescaped argument to the
     * kept HTML; other commands change nothing.
     */
    protected void exec(String command) {
        if (command != null && command.startsWith(INSERT_TAG_PREFIX) && command.endsWith(INSERT_TAG_SUFFIX)) {
            String arg = command.substring(INSERT_TAG_PREFIX.length(), command.length() - INSERT_TAG_SUFFIX.length());
            StringBuilder tag = new StringBuilder();
            for (int i = 0; i < arg.length(); i++) {
                char c = arg.charAt(i);
                if (c == '\\' && i + 1 < arg.length()) {
                    i++;
                    c = arg.charAt(i);
                }
                tag.append(c);
            }
            mHtml = mHtml + tag;
            render();
        }
    }

    public void insertLink(String title, String url) {
        String text = title == null || title.isEmpty() ? url : title;
        mHtml = mHtml + "<a href=\"" + url + "\">" + text + "</a>";
        render();
    }

    public void setHtml(String contents) {
        mHtml = contents == null ? "" : contents;
        render();
    }

    public String getHtml() {
        return mHtml;
    }

    public void setTextColor(int color) {
        mTextColor = color;
        render();
    }

    private void render() {
        String color = String.format("#%06X", 0xFFFFFF & mTextColor);
        loadDataWithBaseURL(null, "<html><body style=\"color:" + color + "\">" + mHtml + "</body></html>",
                "text/html", "utf-8", null);
    }
}
