/*
 * Groups the concepts of one block and refreshes them from JSON by id, so existing Concept objects
 * are updated in place and unseen ids create new concepts carrying this block's id as their block
 * tag id. getConcepts sorts the internal list by position in place before returning it. An
 * attachment list is held alongside the concepts.
 */
package me.firecracker.common.Model.topic;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import me.firecracker.common.Model.Attachment;

import org.json.JSONException;
import org.json.JSONObject;

public class ConceptBlock {

    private static final String LOG_TAG = "ConceptBlock";

    private int id;
    private int tagId;
    private int order;

    private ArrayList<Concept> mConcepts = new ArrayList<>();
    private ArrayList<Attachment> mAttachments = new ArrayList<>();

    public ConceptBlock(int id) {
        this.id = id;
    }

    /**
     * Block attributes are optional. Each concept is handled on its own: a parse error skips it,
     * but a concept that was already added before its update failed stays in the list partly
     * filled.
     */
    public void updateWithJSON(JSONObject data,
                               ArrayList<JSONObject> concepts) throws JSONException {
        // The id lookup is built once from the concepts present before this update.
        SparseArray<Concept> conceptById = this.getConceptsDict();

        if (data.has("attributes")) {
            JSONObject attributes = data.getJSONObject("attributes");
            this.order = attributes.getInt("position");
            this.tagId = attributes.getInt("taggable-id");
        }

        if (concepts.size() > 0) {
            for (JSONObject c : concepts) {
                try {
                    int id = Integer.parseInt(c.getString("id"));
                    Concept concept = conceptById.get(id, null);
                    if (concept == null) {
                        concept = new Concept(id, this.id);
                        this.addToConcepts(concept);
                    }
                    concept.updateWithJSON(c);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void addToConcepts(Concept concept) {
        this.mConcepts.add(concept);
    }

    public int getId() {
        return this.id;
    }

    /**
     * Sorts the internal list in place and returns it directly, so caller changes affect this
     * block.
     */
    public ArrayList<Concept> getConcepts() {
        Collections.sort(this.mConcepts, new Comparator<Concept>() {
            @Override
            public int compare(Concept lhs, Concept rhs) {
                return new Integer(lhs.getPosition()).compareTo(rhs.getPosition());
            }
        });

        return this.mConcepts;
    }

    /**
     * A fresh map on each call; if two concepts share an id, the later one wins.
     */
    public SparseArray<Concept> getConceptsDict() {
        SparseArray<Concept> result = new SparseArray<>();

        for (Concept c : this.mConcepts) {
            result.put(c.getId(), c);
        }
        return result;
    }

    public ArrayList<Attachment> getAttachments() {
        return this.mAttachments;
    }
}
