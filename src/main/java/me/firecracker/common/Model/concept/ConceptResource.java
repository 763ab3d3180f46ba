/*
 * Base for a concept resource: an id, title, text and URL in public mutable fields. Each subclass
 * builds its own Android View for a given Context. toString prints all four fields.
 */
package me.firecracker.common.Model.concept;

import android.content.Context;
import android.view.View;

public abstract class ConceptResource {
    public String id;
    public String title;
    public String text;
    public String url;

    public abstract View getView(Context context);

    public ConceptResource(String id, String title, String text, String url) {
        this.id = id;
        this.title = title;
        this.text = text;
        this.url = url;
    }

    @Override
    public String toString() {
        return "ConceptResource{"
                + "id=" + id + ","
                + "title=" + title + ","
                + "text=" + text + ","
                + "url=" + url + "}";
    }
}
