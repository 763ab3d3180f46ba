// Local stand-in for the outside library class io.branch.referral.Branch.
// No link service is contacted: the link data is read from the query parameters of the Uri.
package io.branch.referral;

import android.app.Activity;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class Branch {
    private static Branch sInstance;
    private final List<Uri> mLinks = new ArrayList<>();

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    public static synchronized Branch getInstance() {
        if (sInstance == null) {
            sInstance = new Branch();
        }
        return sInstance;
    }

    /**
     * Calls the listener at once with every query parameter of data as a key (integer values as
     * int), plus "+clicked_branch_link": true when there is at least one parameter.
     */
    public boolean initSession(BranchReferralInitListener callback, Uri data, Activity activity) {
        JSONObject params = new JSONObject();
        try {
            if (data != null && data.isHierarchical()) {
                Set<String> names = data.getQueryParameterNames();
                for (String name : names) {
                    String value = data.getQueryParameter(name);
                    try {
                        params.put(name, Integer.parseInt(value));
                    } catch (NumberFormatException e) {
                        params.put(name, value);
                    }
                }
                if (!names.isEmpty()) {
                    params.put("+clicked_branch_link", true);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (callback != null) {
            callback.onInitFinished(params, null);
        }
        return true;
    }

    /**
     * Registers content for sharing: keeps a link whose data holds key=id (what initSession reads
     * back) and returns it.
     */
    public Uri addContent(String key, int id, String title) {
        Uri link = new Uri.Builder().scheme("https").authority("dailyreview.app.link")
                .appendQueryParameter(key, String.valueOf(id)).appendQueryParameter("title", title).build();
        mLinks.add(link);
        return link;
    }

    public List<Uri> getLinks() {
        return mLinks;
    }
}
