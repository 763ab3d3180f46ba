/*
 * Builds a tree of tags from nested JSON, each tag holding sorted child tags and sorted topics,
 * and walks that tree to gather topic ids, topics and path matches. parse recurses through "tags",
 * passing down the product id, its own id as parent, level+1 and a ">"-joined path of names that
 * each Topic receives. The mark, review and case-value methods first gather the distinct topic ids
 * of the whole subtree, then hand each id with the caller's counter to the instance from
 * TopicsMarksStore.getInstance().
 */
package me.firecracker.common.Model.product;

import android.text.Html;
import android.text.Spanned;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import me.firecracker.common.Model.refresh.CasesProgressValue;
import me.firecracker.common.Model.topic.Mark;
import me.firecracker.common.Model.topic.Topic;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductTag {

    private int id;
    private int productId;
    private int parentTagId;
    /**
     * 0 for a product's root tag, one more per step down.
     */
    private int level;
    private String name;
    private int order;
    private String updatedAt;
    private ProductTag[] children;
    private Topic[] topics;

    /**
     * On JSONException the stack trace is printed and the partly filled tag is still returned; an
     * error while reading a child's own fields is caught inside that child's parse, so its
     * siblings still load.
     */
    public static ProductTag parse(JSONObject json, int productId, int parentTagId, int level, String parentPath) {
        ProductTag result = new ProductTag();
        result.productId = productId;
        result.parentTagId = parentTagId;
        result.level = level;
        try {
            result.id = json.getInt("id");
            result.name = json.getString("name");
            if(json.has("position")) {
                result.order = json.getInt("position");
            }

            // For a root named A with child B, B's path is "A>B", and B's topics receive "A>B".
            String path = "";
            if(parentPath != null) {
                path = parentPath + ">";
            }
            path += result.name;

            if(json.has("tags")) {
                JSONArray tags = json.getJSONArray("tags");
                ArrayList<ProductTag> items = new ArrayList<>();
                for(int i=0; i<tags.length(); i++) {
                    ProductTag tag = ProductTag.parse(tags.getJSONObject(i), productId, result.id, level+1, path);
                    items.add(tag);
                }
                // Children are ordered by position ascending; a missing position counts as 0.
                Collections.sort(items, new Comparator<ProductTag>() {
                    @Override
                    public int compare(ProductTag o1, ProductTag o2) {
                        return Integer.valueOf(o1.getOrder()).compareTo(Integer.valueOf(o2.getOrder()));
                    }
                });
                result.children = items.toArray(new ProductTag[items.size()]);
            }

            if(json.has("topics")) {
                JSONArray topics = json.getJSONArray("topics");
                ArrayList<Topic> items = new ArrayList<>();
                for(int i=0; i<topics.length(); i++) {
                    items.add(new Topic(topics.getJSONObject(i), path));
                }
                // Topics are ordered by the text of their rendered names.
                Collections.sort(items, new Comparator<Topic>() {
                    @Override
                    public int compare(Topic o1, Topic o2) {
                        return o1.getName().toString().compareTo(o2.getName().toString());
                    }
                });
                result.topics = items.toArray(new Topic[items.size()]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public Spanned getName() {
        return name == null ? null : Html.fromHtml(name);
    }

    public int getLevel() {
        return level;
    }

    public int getId() {
        return id;
    }

    public int getOrder() {
        return order;
    }

    public ProductTag[] getTags() {
        return children;
    }

    public ProductTag findTagById(int tag_id) {
        if(children != null) {
            for(ProductTag tag: children) {
                if(tag.getId() == tag_id)
                    return tag;
            }
        }
        return null;
    }

    public Topic[] getTopics() {
        return topics;
    }

    /**
     * A tag with its own topics returns only those and does not descend; only a tag without topics
     * gathers from its children, in child order.
     */
    public ArrayList<Topic> getTopicsRecursively() {
        if(topics != null) {
            ArrayList<Topic> list = new ArrayList<>();
            for(Topic t : topics) {
                list.add(t);
            }
            return list;
        } else if(children != null) {
            ArrayList<Topic> list = new ArrayList<>();
            for(ProductTag c : children) {
                list.addAll(c.getTopicsRecursively());
            }
            return list;
        }
        return new ArrayList<>();
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof ProductTag) {
            ProductTag tag = (ProductTag)obj;
            // Tags are equal when their ids match, whatever their other fields.
            return id == tag.id;
        }
        return false;
    }

    public void getMarks(int[] marks) {
        Set<Integer> topic_ids = new HashSet<>();
        getAllTopicIds(topic_ids);
        if(topic_ids != null) {
            TopicsMarksStore store = TopicsMarksStore.getInstance();
            for(Integer i: topic_ids) {
                Mark mark = store.getMark(i);
                // Each distinct topic adds one to the slot for its mark kind; kinds outside the
                // array are ignored, e.g. with a 3-slot array a kind of 3 is not counted.
                if (mark.kind >= 0 && mark.kind < marks.length) {
                    marks[mark.kind]++;
                }
            }
        }
    }

    public void getReviews(int[] reviews) {
        Set<Integer> topic_ids = new HashSet<>();
        getAllTopicIds(topic_ids);
        if(topic_ids != null) {
            TopicsMarksStore store = TopicsMarksStore.getInstance();
            for(Integer i: topic_ids) {
                store.incReview(i, reviews);
            }
        }
    }

    public void getCVs(CasesProgressValue cvs) {
        Set<Integer> topic_ids = new HashSet<>();
        getAllTopicIds(topic_ids);
        if(topic_ids != null) {
            TopicsMarksStore store = TopicsMarksStore.getInstance();
            for(Integer i: topic_ids) {
                store.incCVs(i, cvs);
            }
        }
    }

    /**
     * Children are visited before this tag's own topics; the set merges ids reached through more
     * than one branch.
     */
    public void getAllTopicIds(Set<Integer> topic_ids) {
        if(children != null) {
            for(int i=0; i<children.length; i++)
                children[i].getAllTopicIds(topic_ids);
        }
        if(topics != null) {
            for(int i=0; i<topics.length; i++) {
                Integer id = topics[i].getId();
                topic_ids.add(id);
            }
        }
    }

    public ProductTag findTagByPath(Spanned[] path) {
        if(children != null && children.length > 0) {
            for (ProductTag tag : children) {
                // path[0] is the product name and path[level + 1] names a child of this tag.
                // Descent needs path.length - 1 > level + 1: for a three-name path the root (level
                // 0) matches path[1] among its children and descends, and that child (level 1)
                // returns itself since 2 > 2 fails. When no child matches, this tag is returned.
                if(path.length - 1 > level + 1 && tag.getName().equals(path[level + 1]))
                    return tag.findTagByPath(path);
            }
        }
        return this;
    }
}
