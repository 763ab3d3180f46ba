/*
 * Base for exam objects that serialize to JSON and later resolve stored id references through an
 * ExamStore.
 */
package me.firecracker.common.Model.exam;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseExamObject {
    protected static final String CLASS_NAME = "class";

    abstract protected void unflat(ExamStore store);
    abstract protected JSONObject toJSONObject() throws JSONException;
}
