/*
 * Base for annotation items, keeping the raw JSON row that subclass getters read.
 */
package me.firecracker.common.Network.annotator;

import org.json.JSONObject;

public class IAnnotatorItem {

    protected JSONObject mJson;

    public IAnnotatorItem(JSONObject json) {
        mJson = json;
    }
}
