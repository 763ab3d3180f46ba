/*
 * Encodes a product reference as one string, a type prefix followed by a numeric id, and parses it
 * back. The string constructor reverses the value that toFirebaseJson writes. A HighYield tree
 * with id 12 becomes "hy12" under the key defaultProductTree, and "hy12" parses back to HighYield
 * and 12.
 */
package me.firecracker.common.Network;

import me.firecracker.common.Model.product.Product;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultProductTree {
    private int id;
    private Product.ProductType type;

    /**
     * Type None, or a null type, gets no prefix. Its id is then written as bare digits, which the
     * string constructor reads back as None.
     */
    private String getTypeAsString() {
        return this.type == Product.ProductType.HighYield ? IFirebaseStorage.highYieldProductPrefix
            : this.type == Product.ProductType.Course ? IFirebaseStorage.courseProductPrefix : "";
    }

    public DefaultProductTree(int id, Product.ProductType productType) {
        this.id = id;
        type = productType;
    }

    /**
     * Null or empty input leaves type null and id 0. Any other text after the matched prefix that
     * isn't a whole integer throws NumberFormatException.
     */
    public DefaultProductTree(String defaultProductTreeString) throws NumberFormatException {
        if (defaultProductTreeString != null && defaultProductTreeString.length() > 0) {
            if (defaultProductTreeString.startsWith(IFirebaseStorage.highYieldProductPrefix)) {
                this.type = Product.ProductType.HighYield;
                int len = IFirebaseStorage.highYieldProductPrefix.length();
                this.id = Integer.parseInt(defaultProductTreeString.substring(len));
            } else if (defaultProductTreeString.startsWith(IFirebaseStorage.courseProductPrefix)) {
                this.type = Product.ProductType.Course;
                int len = IFirebaseStorage.courseProductPrefix.length();
                this.id = Integer.parseInt(defaultProductTreeString.substring(len));
            } else {
                this.type = Product.ProductType.None;
                this.id = Integer.parseInt(defaultProductTreeString);
            }
        }
    }

    public JSONObject toFirebaseJson() throws JSONException {
        JSONObject firebaseJson = new JSONObject();
        firebaseJson.put("defaultProductTree", this.getTypeAsString() + this.id);
        return firebaseJson;
    }

    public int getId() {
        return id;
    }

    public Product.ProductType getProductType() {
        return type;
    }
}
