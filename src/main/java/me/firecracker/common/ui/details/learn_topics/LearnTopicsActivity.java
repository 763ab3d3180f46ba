/*
 * Detail activity that shows the weekly learn-topics layout. It is started for a result and, when
 * the user asks to browse or search, finishes with a result code that tells the caller which
 * screen to open.
 */
package me.firecracker.common.ui.details.learn_topics;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import me.firecracker.common.R;
import me.firecracker.common.ui.details.ADetailsActivity;
import me.firecracker.common.ui.main.INavigationActivity;

public class LearnTopicsActivity extends ADetailsActivity implements INavigationActivity {

    public static int REQUEST_ID = 9257;

    public static void show (Activity context) {
        Intent intent = new Intent(context, LearnTopicsActivity.class);
        // The caller gets REQUEST_ID back in onActivityResult, together with the code 22 or 23
        // that toProductList or toSearch sets.
        context.startActivityForResult( intent, REQUEST_ID);
        context.overridePendingTransition(R.anim.show_translate_up, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_learn_topics_details);

        inflateViews();
    }

    /**
     * Returns to the calling activity asking it to show the product list
     */
    @Override
    public void toProductList(String category)
    {
        // The category argument is not sent back; only result code 22 reaches the caller.
        setResult( 22);
        finish();
    }


    /**
     * Returns to the calling activity asking it to show the search
     */
    @Override
    public void toSearch()
    {
        // Result code 23 lets the caller tell a search request apart from a product-list request.
        setResult( 23);
        finish();
    }
}
