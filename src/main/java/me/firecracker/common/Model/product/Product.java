/*
 * Turns one JSON item from the product listing into up to four Product objects, one per tree it
 * carries, each wrapping a root ProductTag that holds the nested tags and topics. A main tree and
 * a high-yield tree from the same item are linked to each other through mOwnedProductId, which
 * getDefaultProductTree and ProductStore.getDefaultProduct use to move between the two. The
 * counting methods and the topic lookups delegate to the root tag and do nothing when it is
 * absent.
 */
package me.firecracker.common.Model.product;

import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import java.util.ArrayList;
import java.util.Set;

import me.firecracker.common.Model.refresh.CasesProgressValue;
import me.firecracker.common.Model.topic.Topic;
import me.firecracker.common.Network.DefaultProductTree;
import me.firecracker.common.Network.SignUpDetails;

import org.json.JSONException;
import org.json.JSONObject;

public class Product {

    /**
     * Taken from the tree's "id"; the root tag parsed from the same tree carries this same id.
     */
    private int id;
    /**
     * Shared by every product built from one JSON item; isItMe compares it against fixed keys.
     */
    private String key;
    private String name;
    /**
     * From "position" when present, otherwise 0.
     */
    private int order;
    /**
     * Root tag built from the whole tree object.
     */
    private ProductTag productTag;
    /**
     * None for the main tree, HighYield for the high-yield tree, Course for both course trees.
     */
    private ProductType mProductType;
    // id of the paired main / high-yield product, -1 if none
    private int mOwnedProductId = -1;

    public enum ProductType {None, HighYield, Course};

    /**
     * Returns an empty array when "attributes" is missing; if a later tree throws JSONException,
     * the products added before it are still returned, because the array is built after the catch.
     */
    public static Product[] parse(JSONObject json) {
        ArrayList<Product> result = new ArrayList<Product>();
        try {
            JSONObject attributes = json.getJSONObject("attributes");
            int mainProduct = -1;
            int hyProduct = -1;
            String key = null;
            if (attributes.has("key")) {
                key = attributes.getString("key");
            }
            if (attributes.has("product-tree")) {
                String product_tree_string = attributes.getString("product-tree");
                // getString yields the text "null" for a JSON null value, so this skips trees sent
                // as null before getJSONObject would throw on them.
                if (!"null".equals(product_tree_string)) {
                    Product product = updateWithJSON(attributes.getJSONObject("product-tree"), Product.ProductType.None, key);
                    result.add(product);
                    mainProduct = product.id;
                }
            }
            if (attributes.has("product-tree-high-yield")) {
                String product_tree_string = attributes.getString("product-tree-high-yield");
                if (!"null".equals(product_tree_string)) {
                    Product product = updateWithJSON(attributes.getJSONObject("product-tree-high-yield"), Product.ProductType.HighYield, key);
                    result.add(product);
                    hyProduct = product.id;
                }
            }
            if (attributes.has("course-tree")) {
                String product_tree_string = attributes.getString("course-tree");
                if (!"null".equals(product_tree_string)) {
                    Product product = updateWithJSON(attributes.getJSONObject("course-tree"), Product.ProductType.Course, key);
                    result.add(product);
                }
            }
            if (attributes.has("course-tree-high-yield")) {
                String product_tree_string = attributes.getString("course-tree-high-yield");
                if (!"null".equals(product_tree_string)) {
                    // The high-yield course tree is typed Course, not HighYield, so it takes no
                    // part in the pairing below.
                    Product product = updateWithJSON(attributes.getJSONObject("course-tree-high-yield"), Product.ProductType.Course, key);
                    result.add(product);
                }
            }

            // Pairing happens only when both the main and high-yield trees exist; e.g. main id 10
            // and high-yield id 20 give the main product owned id 20 and the high-yield product
            // owned id 10, while course products keep -1.
            if(mainProduct != -1 && hyProduct != -1) {
                for (Product pr: result) {
                    if(pr.mProductType == Product.ProductType.None) {
                        pr.mOwnedProductId = hyProduct;
                    } else if(pr.mProductType == Product.ProductType.HighYield) {
                        pr.mOwnedProductId = mainProduct;
                    }
                }
            }
            Log.d("Product", "Product created " + result.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result.toArray(new Product[result.size()]);
    }

    private static Product updateWithJSON(JSONObject product_tree, Product.ProductType productType, String key) throws JSONException {
        Product product = new Product();
        product.id = product_tree.getInt("id");
        product.name = product_tree.getString("name");
        // The product tree itself becomes the root tag at level 0 with parent -1 and no parent
        // path, so every path below it starts with the product name.
        product.productTag = ProductTag.parse(product_tree, product.id, -1, 0, null);
        product.mProductType = productType;
        product.key = key;
        if (product_tree.has("position"))
            product.order = product_tree.getInt("position");
        return product;
    }

    public int getId() {
        return id;
    }

    /**
     * Returns the root tag's direct children, or null when the root has none or no tree was
     * parsed.
     */
    public ProductTag[] getTags() {
        return productTag != null ? productTag.getTags() : null;
    }

    /**
     * Searches only one level below the root; deeper tags are not found here.
     */
    public ProductTag findTagById(int tag_id) {
        if(productTag != null) {
            ProductTag[] tags = productTag.getTags();
            if(tags != null) {
                for(ProductTag tag: tags) {
                    if(tag.getId() == tag_id)
                        return tag;
                }
            }
        }
        return null;
    }

    public void getAllTopicIds(Set<Integer> topic_ids) {
        if(productTag != null) {
            productTag.getAllTopicIds(topic_ids);
        }
    }

    public ArrayList<Topic> getTopicsRecursively() {
        return productTag != null ? productTag.getTopicsRecursively() : new ArrayList<Topic>();
    }

    public Spanned getName() {
        // name holds HTML markup; this renders it, while getNameAsStringHtml returns the raw
        // markup.
        return name == null ? null : Html.fromHtml(name);
    }

    public String getNameAsStringHtml() {
        return name == null ? null : name;
    }

    /**
     * Adds into the caller's array rather than returning a new one, so counts accumulate across
     * calls on several products.
     */
    public void getMarks(int[] marks) {
        if(productTag != null) {
            productTag.getMarks(marks);
        }
    }

    public void getReviews(int[] reviews) {
        if(productTag != null) {
            productTag.getReviews(reviews);
        }
    }

    public void getCVs(CasesProgressValue cvs) {
        if(productTag != null) {
            productTag.getCVs(cvs);
        }
    }

    // true if this product matches the user's test kind and high-yield choice
    public boolean isItMe(SignUpDetails.TestKind kind, boolean isHighYield) {
        // Both parts must hold: the high-yield flag must match exactly (Course products count as
        // not high-yield) and the key must be the one paired with the test kind; a null key or any
        // other kind never matches.
        return (mProductType == ProductType.HighYield) == isHighYield && (
                ((kind == SignUpDetails.TestKind.medical_step1 && "usmle_step_1".equals(key)) ||
                (kind == SignUpDetails.TestKind.medical_step2 && "usmle_step_2".equals(key)) ||
                (kind == SignUpDetails.TestKind.pance && "pance".equals(key)) ||
                (kind == SignUpDetails.TestKind.comlex && "omm".equals(key))));
    }

    public ProductTag findTagByPath(Spanned[] path) {
        return productTag.findTagByPath(path);
    }

    /**
     * For a high-yield product the tree records the paired main product's id with type HighYield,
     * e.g. (10, HighYield) for product 20, and ProductStore.getDefaultProduct reverses this.
     * Returns null for an unpaired high-yield product or when the main product is not in the
     * store.
     */
    public DefaultProductTree getDefaultProductTree() {
        DefaultProductTree tree = null;
        if(mProductType == ProductType.None) {
            tree = new DefaultProductTree(getId(), mProductType);;
        } else if(mProductType == ProductType.HighYield && mOwnedProductId != -1) {
            Product mainProduct = ProductStore.getInstance().getProductById(mOwnedProductId);
            if(mainProduct != null) {
                tree = new DefaultProductTree(mainProduct.getId(), mProductType);
            }
        } else if (mProductType == ProductType.Course) {
            tree = new DefaultProductTree(getId(), mProductType);
        }
        return tree;
    }

    public ProductType getProductType() { return mProductType; }

    public int getOwnedProductId() { return mOwnedProductId;}
}
