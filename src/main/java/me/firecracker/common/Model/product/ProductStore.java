/*
 * Holds the app-wide list of products, sorted by display name, and answers lookups by index, id,
 * path and the user's default choice. parseAndSave replaces the whole list under mProductsMutex;
 * updateProducts calls ServerAPI.getProductsAndCourses and folds overlapping requests into one,
 * running every waiting callback when the response arrives. Two side maps record, per topic, the
 * tags it was saved under and, per tag, a path string; saveTopicInfo fills them and the lookups
 * read them.
 */
package me.firecracker.common.Model.product;

import android.text.Spanned;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import me.firecracker.common.Model.User;
import me.firecracker.common.Network.DefaultProductTree;
import me.firecracker.common.Network.ServerAPI;
import me.firecracker.common.Network.SignUpDetails;
import me.firecracker.common.TheApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductStore {

    /**
     * Null until the first successful parseAndSave; readers treat null as an empty store.
     */
    private Product[] mProducts;
    private Object mProductsMutex = new Object();
    /**
     * Topic id to every tag id saved for it, in save order.
     */
    private SparseArray<ArrayList<Integer>> mTopicId2TagId = new SparseArray<>();
    /**
     * Path string per tag id; a later save for the same tag replaces the earlier path.
     */
    private SparseArray<String> mTopicPathByTagId = new SparseArray<>();
    private static ProductStore mInstance = null;

    public static ProductStore getInstance() {
        if(mInstance == null) {
            mInstance = new ProductStore();
        }
        return mInstance;
    }

    public void parseAndSave(String jsonStr) {
        Log.e("ProductStore", "parseAndSave 1");
        try {
            JSONObject json_root = new JSONObject(jsonStr);
            // Each element of "included" may yield several products; a missing array or bad
            // element throws before mProducts is assigned, so the previous list stays in place.
            JSONArray jarr = json_root.getJSONArray("included");
            Log.e("ProductStore", "parseAndSave jarr.length()=" + jarr.length());
            synchronized (mProductsMutex) {
                ArrayList<Product> products = new ArrayList<>();
                for (int i = 0; i < jarr.length(); i++) {
                    Product[] new_products = Product.parse(jarr.getJSONObject(i));
                    if(new_products != null) {
                        for(Product p: new_products) {
                            products.add(p);
                        }
                    }
                }
                // Sorted by rendered name text, so index 0 is the alphabetically first product,
                // which getDefaultProduct falls back to.
                Collections.sort(products, new Comparator<Product>() {
                    @Override
                    public int compare(Product o1, Product o2) {
                        return o1.getName().toString().compareTo(o2.getName().toString());
                    }
                });
                mProducts = products.toArray(new Product[products.size()]);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    public int convertTopicIdToTagId(int topic_id) {
        ArrayList<Integer> tags = mTopicId2TagId.get(topic_id);
        // Returns the first tag saved for the topic, or -1 when the topic was never saved.
        return (tags != null && tags.size() > 0) ? tags.get(0) : -1;
    }

    public void saveTopicInfo(int topic_id, int tag_id, String path) {
        ArrayList<Integer> tags = mTopicId2TagId.get(topic_id);
        if(tags == null) {
            tags = new ArrayList<>();
        }
        // Duplicates are not checked: saving the same pair twice adds the tag id twice.
        tags.add(tag_id);
        mTopicId2TagId.put(topic_id, tags);
        mTopicPathByTagId.put(tag_id, path);
    }

    public String getTopicPath(int tag_id) {
        return mTopicPathByTagId.get(tag_id);
    }

    public int getProductsCount() {
        return mProducts == null ? 0 : mProducts.length;
    }

    public Product getProductByIndex(int index) {
        synchronized (mProductsMutex) {
            // Null for a negative or too-large index and before any list is loaded.
            return mProducts != null && index >= 0 && index < mProducts.length ? mProducts[index] : null;
        }
    }

    public Product getProductById(int product_id) {
        synchronized (mProductsMutex) {
            if (mProducts != null) {
                for (int i = 0; i < mProducts.length; i++) {
                    if (mProducts[i] != null && mProducts[i].getId() == product_id)
                        return mProducts[i];
                }
            }
            return null;
        }
    }

    public Product findProductByPath(Spanned[] path) {
        // An empty path gives null; only path[0] is used, compared with equals against each
        // product's rendered name.
        if(path.length > 0 && mProducts != null) {
            for (Product product : mProducts) {
                if (product.getName().equals(path[0]))
                    return product;
            }
        }
        return null;
    }

    public ProductTag findProductTagByPath(Product product, Spanned[] path) {
        return product != null ? product.findTagByPath(path) : null;
    }

    public Product getDefaultProduct() {
        // Order of choice: a stored default tree, else the product matching the current user's
        // test kind and high-yield flag, else the first product. If a stored tree exists but its
        // product is not found, null is returned without the later fallbacks.
        if(mProducts != null) {
            DefaultProductTree defPr = TheApp.getInstance().getFirebaseStorage().getDefaultProductTree();
            if(defPr != null) {
                Product pr = getProductById(defPr.getId());
                if(pr != null) {
                    // A stored high-yield tree holds the main product's id, e.g. (10, HighYield);
                    // finding product 10 of type None, this switches to its paired product 20.
                    if(defPr.getProductType() == Product.ProductType.HighYield &&
                       pr.getProductType() != Product.ProductType.HighYield) {
                        pr = getProductById(pr.getOwnedProductId());
                    }
                }
                return pr;
            } else {
                User user = ServerAPI.getInstance().getCurrentUser();
                if(user != null) {
                    SignUpDetails.TestKind kind = user.getTestKind();
                    boolean isHighYield = user.isHighYield();
                    // The first match in name order wins.
                    for(Product pr: mProducts) {
                        if(pr.isItMe(kind, isHighYield)) {
                            return pr;
                        }
                    }
                }
            }
        }
        return getProductByIndex(0);
    }

    private static Object mUpdateSynchronizer = new Object();
    private ArrayList<Runnable> mOnUpdateProductsFinished = null;

    /**
     * Only a call made while no request is pending sends one; later calls just queue their
     * callback, and null callbacks are skipped.
     */
    public void updateProducts(final Runnable onFinish) {
        synchronized (mUpdateSynchronizer) {
            if(mOnUpdateProductsFinished == null) {
                mOnUpdateProductsFinished = new ArrayList<>();
                if(onFinish != null)
                    mOnUpdateProductsFinished.add(onFinish);

                ServerAPI.getInstance().getProductsAndCourses(new ServerAPI.OnResponseListener() {
                    @Override
                    public void OnResponse(boolean isOk, Object someobj) {
                        // Callbacks run whether or not isOk is true and while this lock is held;
                        // clearing the list afterwards lets the next updateProducts call start a
                        // new request.
                        synchronized (mUpdateSynchronizer) {
                            if (mOnUpdateProductsFinished != null) {
                                for (Runnable r : mOnUpdateProductsFinished) {
                                    if (r != null) {
                                        r.run();
                                    }
                                }
                                mOnUpdateProductsFinished = null;
                            }
                        }
                    }
                });
            } else {
                if(onFinish != null)
                    mOnUpdateProductsFinished.add(onFinish);
            }
        }
    }

    /**
     * Collects the distinct topic ids of the whole subtree under the given tag.
     */
    public Set<Integer> topicIdsForSubject(ProductTag productTag) {
        Set<Integer> topic_ids = new HashSet<>();
        productTag.getAllTopicIds(topic_ids);
        return topic_ids;
    }
}
