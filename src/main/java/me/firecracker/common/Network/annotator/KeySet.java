/*
 * Set of int keys whose equality and hash ignore input order, so it can serve as a map key.
 */
package me.firecracker.common.Network.annotator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class KeySet {

    private int[] mKeys;
    private int hash=-1;

    public KeySet(int[] keys) {
        ArrayList<Integer> ks = new ArrayList<>();
        for(int k:keys) {
            ks.add(k);
        }

        // Sorting makes {3,1} and {1,3} store the same array, so they compare equal and hash
        // alike; duplicates are kept.
        Collections.sort(ks);
        mKeys = new int[keys.length];
        for (int i=0;i<ks.size();i++) {
            mKeys[i] = ks.get(i);
        }
    }

    @Override
    public int hashCode() {
        // Hash built once from the sorted keys, for example "*1*3"; -1 marks it as not yet
        // computed, so a real hash of -1 is rebuilt on each call.
        if (hash==-1) {
            String keys = "";
            for (int k:mKeys) {
                keys += "*"+k;
            }
            hash = keys.hashCode();
        }
        return hash;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof KeySet)) {
            return false;
        }
        return Arrays.equals(mKeys, ((KeySet) o).mKeys);
    }
}
