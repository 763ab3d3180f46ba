/*
 * Starts a Branch session for an activity and routes the user once the session reports its
 * referring parameters. The launch Uri is only logged here, then passed to Branch together with
 * the activity. Routing happens later, asynchronously, in the listener, which reuses the same
 * activity to open the topic screen.
 */
package me.firecracker.common;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import me.firecracker.common.ui.topic.TopicViewActivity;
import me.firecracker.common.ui.topic.TopicViewFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class DeepLinkingHelper {
    public static void initSession(final Activity context, Uri launchOptions) {
        if(launchOptions!=null) {
            Log.e("DeepLinkingHelper", "DeepLinkingHelperinitSession launchOptions=" + launchOptions.toString());
        } else {
            Log.e("DeepLinkingHelper", "DeepLinkingHelperinitSession launchOptions=NULL");
        }

        Branch branch = Branch.getInstance();

        // Branch init
        branch.initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                // A null parameter object or any Branch error skips routing entirely, and nothing
                // is shown to the user.
                if (referringParams != null && error == null) {
                    Log.i("DeepLinkingHelper", "deeplinkdata: " + referringParams.toString());
                    // Read deep link json and handle routing

                    try {

                        // Parameters without a "topic" key are ignored. A value that cannot be
                        // read as an int makes getInt throw JSONException, which is caught below,
                        // so no screen opens.
                        if(referringParams.has("topic")) {
                            int topic_id = referringParams.getInt("topic");

                            // Deep-linked topics always open in the NORMAL review type.
                            TopicViewActivity.show(context, topic_id, TopicViewFragment.ReviewType.NORMAL);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, launchOptions, context);
    }
}
