/*
 * Builds the list-row view for a linked concept resource: a padded vertical layout with the title
 * in the link colour and, when there is text, up to four lines of it ending in an ellipsis. A tap
 * anywhere on the layout sends an ACTION_VIEW intent for url. Subclasses can take the view from
 * getView and replace its click listener, as the YouTube resource does.
 */
package me.firecracker.common.Model.concept;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.FontBoldTextView;
import me.firecracker.common.ui.FontTextView;

/**
 * A web page for a concept, such as a Wikipedia page (also used for PubMed articles). Its view
 * shows the title and the start of the text, and a tap opens url in the browser.
 */
public class WikipediaConceptResource extends ConceptResource {

    /**
     * The id, title, text and url go to ConceptResource, whose title, text and url fields getView
     * reads.
     */
    public WikipediaConceptResource(String id, String title, String text, String url) {
        super(id, title, text, url);
    }

    @Override
    public View getView(final Context context) {
        // getDimension returns pixels as a float, cut to int because setPadding takes whole
        // pixels; one value pads all four sides.
        int border = (int) context.getResources().getDimension(R.dimen.border_margin);

        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        view.setPadding(border, border, border, border);

        TextView titleView = new FontBoldTextView(context);
        // COMPLEX_UNIT_PX is used because getDimension has already turned the dimension into
        // pixels; the default sp unit would scale it a second time.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.medium_textsize));
        titleView.setTextColor(TheApp.getColorResId(R.color.textColor_link));
        titleView.setText(title);
        view.addView(titleView);

        // Null or empty text adds no second view, so the row then holds just the title.
        if (!TextUtils.isEmpty(text)) {
            TextView textView = new FontTextView(context);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.small_medium_textsize));
            textView.setTextColor(TheApp.getColorResId(R.color.textColor_dark));
            textView.setMaxLines(4);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setText(text);
            view.addView(textView);
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Uri is built from url at tap time, and the intent is started through the
                // same context that built the view.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(browserIntent);
            }
        });
        return view;
    }
}
