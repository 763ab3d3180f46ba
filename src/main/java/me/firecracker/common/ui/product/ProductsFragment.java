/*
 * Shows one product's tag tree as a list the user can drill into, with a product picker, a topic
 * search box, a header fragment for progress figures, and overlay dialogs built inside
 * dialog_placeholder. updateListBySelectedProduct builds the root rows from ProductStore, tag
 * clicks push the current tag onto mBackStack before updateListByTag shows the child level, and
 * onBackPressed pops it again. Progress figures come from the current tag, or from the selected
 * product at root, and go to ProductHeaderFragment through updateProgress. Every field is bound in
 * onCreateView, so the other members expect that method to have run first.
 */
package me.firecracker.common.ui.product;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SlidingPaneLayout;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

import me.firecracker.common.Model.Assignment;
import me.firecracker.common.Model.exam.ExamBlockSession;
import me.firecracker.common.Model.exam.ExamSession;
import me.firecracker.common.Model.product.Product;
import me.firecracker.common.Model.product.ProductStore;
import me.firecracker.common.Model.product.ProductTag;
import me.firecracker.common.Model.product.TopicsMarksStore;
import me.firecracker.common.Model.refresh.CasesProgressValue;
import me.firecracker.common.Model.topic.Mark;
import me.firecracker.common.Model.topic.Topic;
import me.firecracker.common.Network.ServerAPI;
import me.firecracker.common.Prefs;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.FontBoldTextView;
import me.firecracker.common.ui.IBackPressed;
import me.firecracker.common.ui.INightContainer;
import me.firecracker.common.ui.MessageDialog;
import me.firecracker.common.ui.StaticListView;
import me.firecracker.common.ui.TocoboxCheckBox;
import me.firecracker.common.ui.TocoboxSmallCheckBox;
import me.firecracker.common.ui.exam.ExamResultsActivity;
import me.firecracker.common.ui.exam.pager.ExamPagerActivity;
import me.firecracker.common.ui.main.MainActivity;
import me.firecracker.common.ui.questions.QuestionsActivity;
import me.firecracker.common.ui.topic.TopicViewActivity;
import me.firecracker.common.ui.topic.TopicViewFragment;
import me.firecracker.common.ui.topic_search.TopicSearchAdapter;

/**
 * Hosts use updateNightMode and onBackPressed as the entry points for theme changes and back
 * navigation; everything else is driven by listeners wired in onCreateView and openHeaderFragment.
 */
public class ProductsFragment extends Fragment implements INightContainer, IBackPressed {
    private View rootView;
    private View mProductSpinner;
    private LinearLayout mProductSpinnerListLayout;
    private LinearLayout mProductSpinnerList;
    private TextView mProductSpinnerTitle;
    private TextView mProductTitle;
    private View mProductBack;
    private StaticListView mTagsList;
    private TagsAdapter mAdapter;
    private View mProgressLayout;
    private TextView mProductBackTitle;
    private View mProgress;
    private View mIcon;
    private EditText mSearchText;
    private View mSearchClearLayout;
    private TextView mSearchResult;
    private TextView mSearchClear;
    private TopicSearchAdapter mSearchAdapter;
    /**
     * Overlay container for the custom dialogs. Each Show method clears it before inflating, so it
     * holds at most one dialog. Tapping its background calls removeCustomDialog.
     */
    private LinearLayout dialog_placeholder;
    /**
     * When non-empty, the next updateListBySelectedProduct opens the product and tag named by this
     * path instead of the selected product. Opening the spinner, opening a topic, clicking a tag
     * and pressing back all reset it to null, so it is consumed by one navigation at most.
     */
    private String mStartingPath;

    /**
     * Takes effect at the next updateListBySelectedProduct, which runs from onCreateView through
     * update(), on product selection and when the product refresh completes; setting it after
     * those calls changes nothing until one of them runs again.
     */
    public void setStartingPath(String startingPath) {
        this.mStartingPath = startingPath;
    }

    /**
     * X scale stays at 1 and Y scale grows from 0 to 1, pivoting at the left edge and vertical
     * centre, so the product list unfolds from its middle; the hide animation below runs the same
     * scale in reverse.
     */
    protected Animation mAnimationSpinnerShow = new ScaleAnimation(1f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0.5f);
    protected Animation mAnimationSpinnerHide = new ScaleAnimation(1f, 1f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0.5f);
    /**
     * Product whose tags form the root list. It can become null when ProductStore has no product
     * at index 0, and several methods check for that.
     */
    private Product mSelectedProduct;
    /**
     * Tags above the currently shown level. The root level corresponds to an empty stack;
     * updateListBySelectedProduct clears it every time the root is rebuilt.
     */
    private Stack<ProductTag> mBackStack = new Stack<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_products, container, false);
        // The topic view container is only shown on a tablet in landscape; in portrait topics open
        // in TopicViewActivity instead.
        rootView.findViewById(R.id.fragment_topic_view).setVisibility(isHorizontal()? View.VISIBLE: View.GONE);
        dialog_placeholder = (LinearLayout) rootView.findViewById(R.id.dialog_placeholder);
        dialog_placeholder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeCustomDialog();
            }
        });
        // Starting value only; update() and the products refresh callback can replace it.
        mSelectedProduct = ProductStore.getInstance().getDefaultProduct();
        mAnimationSpinnerShow.setDuration(300);
        mAnimationSpinnerHide.setDuration(300);
        // The show animation makes the layout visible as it starts, and the hide animation empties
        // the list when it ends, so fillProducts must rebuild the rows at every opening.
        mAnimationSpinnerShow.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mProductSpinnerListLayout.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) { }
        });
        mAnimationSpinnerHide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                mProductSpinnerList.removeAllViews();
            }
        });

        mProductTitle = (TextView) rootView.findViewById(R.id.product_title);
        mProductSpinnerTitle = (TextView) rootView.findViewById(R.id.product_spinner_title);
        mProductSpinner = rootView.findViewById(R.id.product_spinner);
        mProductSpinnerListLayout = (LinearLayout) rootView.findViewById(R.id.product_spinner_list_layout);
        mProductSpinnerList = (LinearLayout) rootView.findViewById(R.id.product_spinner_list);

        View.OnClickListener onSpinnerOpen = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the path here keeps a later list rebuild from jumping back to the
                // starting path after the user has chosen to browse products manually.
                mStartingPath = null;
                if (mProductSpinnerListLayout.getVisibility() == View.VISIBLE) {
                    hideSpinnerList();
                } else {
                    showSpinnerList();
                }
            }
        };

        mProductSpinner.setOnClickListener(onSpinnerOpen);
        // The layout surrounding the product list acts as a backdrop, so a tap outside the rows
        // closes the picker.
        mProductSpinnerListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSpinnerList();
            }
        });

        rootView.findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNavigationPane();
            }
        });
        mProgressLayout = rootView.findViewById(R.id.progress_layout);
        mTagsList = (StaticListView) rootView.findViewById(R.id.tags_list);
        mTagsList.setScroll((ScrollView) rootView.findViewById(R.id.list_scroll));
        mProductBack = rootView.findViewById(R.id.product_back);
        mProductBackTitle = (TextView) rootView.findViewById(R.id.back_title);
        mProductBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mProgress = rootView.findViewById(R.id.search_progress);
        mIcon = rootView.findViewById(R.id.icon);
        mSearchText = (EditText) rootView.findViewById(R.id.search_text);
        mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a search; returning false leaves the
                // editor's own handling of the action in place.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    onSearch(mSearchText.getText().toString());
                }
                return false;
            }
        });
        mSearchClearLayout = rootView.findViewById(R.id.search_clear_layout);
        mSearchResult = (TextView) rootView.findViewById(R.id.search_result);
        mSearchClear = (TextView) rootView.findViewById(R.id.search_clear);
        mSearchClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSearch();
            }
        });
        // The first Runnable runs as a search starts and shows the spinner icon; the second runs
        // when results arrive, reopens the header, swaps the tag list over to the search adapter
        // and wires topic clicks. The list keeps showing search results until clearSearch puts
        // mAdapter back.
        mSearchAdapter = new TopicSearchAdapter(new Runnable() {
            @Override
            public void run() {
                showSearchProgress(true);
            }
        }, new Runnable() {
            @Override
            public void run() {
                showSearchProgress(false);
                openHeaderFragment();
                mTagsList.setAdapter(mSearchAdapter);
                mSearchAdapter.notifyDataSetChanged();
                showSearchStatistics();
                mSearchAdapter.setOnTagItemClickListener(mTagsList, mOnTopicItemClickListener);
            }
        }, false);
        mSearchAdapter.setLimit(10);
        // The header is added before update() so that the progress pushed by the list rebuild has
        // a ProductHeaderFragment to land in; updateNightMode needs rootView and the search views
        // already bound.
        openHeaderFragment();
        updateNightMode();
        update();
        return rootView;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        TheApp.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Landscape: a header left in the portrait slot is dropped, because
                    // getHeaderFragmentId now points at the topic container and openHeaderFragment
                    // below places a new header there.
                    if(isHorizontal()) {
                        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.fragment_header);
                        if(fragment != null && fragment instanceof ProductHeaderFragment) {
                            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                            transaction.remove(fragment);
                            transaction.commit();
                        }
                        rootView.findViewById(R.id.fragment_topic_view).setVisibility(View.VISIBLE);
                    } else {
                        // Portrait: a topic open in the side container is handed to
                        // TopicViewActivity with the same id and tag id before the fragment is
                        // removed, so the user keeps the open topic across the rotation.
                        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.fragment_topic_view);
                        if(fragment != null) {
                            if(fragment instanceof TopicViewFragment) {
                                Topic topic = ((TopicViewFragment)fragment).getTopic();
                                if(topic != null) {
                                    TopicViewActivity.show(getActivity(), topic.getId(), topic.getTagId(), TopicViewFragment.ReviewType.NORMAL);
                                }
                            }
                            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                            transaction.remove(fragment);
                            transaction.commit();
                        }
                        rootView.findViewById(R.id.fragment_topic_view).setVisibility(View.GONE);
                    }
                    // Re-adds the header into whichever slot matches the new orientation.
                    openHeaderFragment();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fades the backdrop in, unfolds the list, then fills it; the rows are added after the
     * animation starts because the hide listener emptied the list.
     */
    private void showSpinnerList() {
        Animation anim1 = AnimationUtils.loadAnimation(getContext(), R.anim.show_alpha);
        mProductSpinnerListLayout.setVisibility(View.VISIBLE);
        mProductSpinnerListLayout.startAnimation(anim1);
        mProductSpinnerList.startAnimation(mAnimationSpinnerShow);

        fillProducts(mProductSpinnerList);
    }

    /**
     * Does nothing if the picker is already gone. The backdrop becomes GONE only when its fade
     * ends, and the list is emptied by the hide animation's listener from onCreateView.
     */
    private void hideSpinnerList() {
        if (mProductSpinnerListLayout.getVisibility() == View.VISIBLE) {
            Animation anim1 = AnimationUtils.loadAnimation(getContext(), R.anim.hide_alpha);
            anim1.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mProductSpinnerListLayout.setVisibility(View.GONE);
                }
            });
            mProductSpinnerListLayout.startAnimation(anim1);
            mProductSpinnerList.startAnimation(mAnimationSpinnerHide);
        }
    }

    /**
     * One row per product from ProductStore, in index order; with zero products the list stays
     * empty. A click resolves the product by the id stored in the row's tag, rebuilds the root
     * list, clears the search field and its result bar, and stores the product's default tree
     * through the app's Firebase storage helper; the picker closes even when the id no longer
     * resolves.
     */
    private void fillProducts(LinearLayout list) {
        list.removeAllViews();
        int productCount = ProductStore.getInstance().getProductsCount();
        if (productCount != 0) {
            for (int i = 0; i < productCount; i++) {
                final Product product = ProductStore.getInstance().getProductByIndex(i);

                final View itemView = addProductInList(list, product);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The value under this key is the product id set in addProductInList, not
                        // a list position, so it goes to getProductById.
                        Object tag = v.getTag(R.id.PRODUCT_ITEM_POSITION_TAG_ID);
                        if (tag != null && tag instanceof Integer) {
                            int product_id = (Integer) tag;
                            mSelectedProduct = ProductStore.getInstance().getProductById(product_id);
                            if (mSelectedProduct != null) {
                                updateListBySelectedProduct();
                                mSearchText.setText(null);
                                mSearchClearLayout.setVisibility(View.GONE);
                                TheApp.getInstance().getFirebaseStorage().writeDefaultProductTree(mSelectedProduct.getDefaultProductTree());
                            }
                        }
                        hideSpinnerList();
                    }
                });
            }
        }
    }

    /**
     * Builds a centred bold text row with equal margins on all four sides. getDimension returns
     * pixels, which is why the text size is set with COMPLEX_UNIT_PX. The text colour follows
     * night mode at creation time only.
     */
    private View addProductInList(LinearLayout list, Product product) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        final int i = (int) getActivity().getResources().getDimension(R.dimen.border_margin_half);
        lp.topMargin = i;
        lp.bottomMargin = i;
        lp.rightMargin = i;
        lp.leftMargin = i;

        TextView rowView = new FontBoldTextView(getActivity());
        rowView.setGravity(Gravity.CENTER);
        rowView.setTextColor(TheApp.getColorResId((new Prefs().isNightMode())? R.color.textColor_white : R.color.colorPrimaryDark));
        rowView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TheApp.getStaticApplicationContext().getResources().getDimension(R.dimen.medium_textsize));
        rowView.setText(product.getName());
        rowView.setClickable(true);
        rowView.setLayoutParams(lp);
        // The click handler in fillProducts reads this id back; changing the stored value breaks
        // product selection.
        rowView.setTag(R.id.PRODUCT_ITEM_POSITION_TAG_ID, product.getId());
        list.addView(rowView);
        return rowView;
    }

    @Override
    public void onResume() {
        // Rows are redrawn on return because marks may have changed in another screen, and the
        // progress figures are refreshed for the same reason.
        super.onResume();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        updateProgress();
    }

    /**
     * Pushes locally known figures at once, then asks TopicsMarksStore for fresh marks. Only a
     * successful response redraws the list, recomputes figures and calls the header's updateUI; on
     * failure the local figures stay. The header lookup is wrapped because the response can arrive
     * after the fragment has been detached.
     */
    private void updateProgress() {
        if (mAdapter != null && mAdapter.getCurrentTag() != null) {
            updateProgress(mAdapter.getCurrentTag());
        } else {
            updateProgress(mSelectedProduct);
        }

        TopicsMarksStore.getInstance().updateFromServer(new ServerAPI.OnResponseListener() {
            @Override
            public void OnResponse(boolean isOk, Object someobj) {
                if (isOk) {
                    if (mAdapter != null && mAdapter.getCurrentTag() != null) {
                        updateProgress(mAdapter.getCurrentTag());
                        mAdapter.notifyDataSetChanged();
                    } else {
                        updateProgress(mSelectedProduct);
                    }
                    try {
                        Fragment fragment = getChildFragmentManager().findFragmentById(getHeaderFragmentId());
                        if (fragment != null && fragment instanceof ProductHeaderFragment)
                            ((ProductHeaderFragment) fragment).updateUI();
                    } catch(IllegalStateException e) {}
                }
            }
        });
    }

    /**
     * Builds the list from the data already in ProductStore so the screen is not empty, then
     * requests a product refresh. When it completes, the default product is selected again and the
     * list rebuilt; a pending mStartingPath still wins, since updateListBySelectedProduct applies
     * it over that default.
     */
    private void update() {
        updateListBySelectedProduct();
        ProductStore.getInstance().updateProducts(new Runnable() {
                    @Override
                    public void run() {
                        mSelectedProduct = ProductStore.getInstance().getDefaultProduct();
                        updateListBySelectedProduct();
                        // The loading overlay is hidden once and the field nulled, so later
                        // refreshes started from the header never touch it again.
                        if (mProgressLayout != null)
                        {
                            mProgressLayout.setVisibility(View.GONE);
                            mProgressLayout = null;
                        }
                    }
                });

        // Preferences are requested with a null listener, so this screen ignores the result.
        ServerAPI.getInstance().getPreferences(null);
    }

    /**
     * On a landscape tablet an existing TopicViewFragment is reused; otherwise a new one replaces
     * whatever occupies the topic slot, which is also the header's slot in landscape. commit only
     * schedules the transaction, so show is called on the new fragment before it is attached. In
     * portrait the topic opens in TopicViewActivity.
     */
    private void openTopic(final Topic topic) {
        mStartingPath = null;
        if (isHorizontal()) {
            Fragment fragment = getChildFragmentManager().findFragmentById(getTopicFragmentId());
            if (fragment != null && fragment instanceof TopicViewFragment) {
                ((TopicViewFragment)fragment).show(topic, TopicViewFragment.ReviewType.NORMAL, true);
            } else {
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                TopicViewFragment topic_view_fragment = new TopicViewFragment();
                transaction.replace(getTopicFragmentId(), topic_view_fragment);
                transaction.commit();
                topic_view_fragment.show(topic, TopicViewFragment.ReviewType.NORMAL, true);
            }
        } else {
            TopicViewActivity.show(getActivity(), topic.getId(), topic.getTagId(), TopicViewFragment.ReviewType.NORMAL);
        }
    }

    /**
     * Fills four-slot arrays of mark and review counts plus the case figures from the tag, then
     * forwards them; a null tag leaves the header unchanged. In the mark dialogs, slot 0 counts
     * unmarked topics and slots 1 to 3 count the three mark kinds.
     */
    private void updateProgress(ProductTag tag) {
        if (tag != null) {
            int[] marks = new int[4];
            tag.getMarks(marks);
            int[] reviews = new int[4];
            tag.getReviews(reviews);
            CasesProgressValue cvs = new CasesProgressValue();
            tag.getCVs(cvs);
            updateProgress(marks, reviews, cvs);
        }
    }

    /**
     * Same as the ProductTag overload but reads the product's totals; it is the one used at root
     * level and when no tag is current.
     */
    private void updateProgress(Product tag) {
        if (tag != null) {
            int[] marks = new int[4];
            tag.getMarks(marks);
            int[] reviews = new int[4];
            tag.getReviews(reviews);
            CasesProgressValue cvs = new CasesProgressValue();
            tag.getCVs(cvs);
            updateProgress(marks, reviews, cvs);
        }
    }

    /**
     * The last flag is true at root level, where there is no adapter or it has no current tag. The
     * root view's background also takes the header's product colour. A detached fragment makes the
     * lookup throw, and the update is then skipped.
     */
    private void updateProgress(int[] marks, int[] reviews, CasesProgressValue cv)
    {
        try {
            Fragment fragment = getChildFragmentManager().findFragmentById(getHeaderFragmentId());
            if (fragment != null && fragment instanceof ProductHeaderFragment) {
                ((ProductHeaderFragment) fragment).updateProgress(marks, reviews, cv, mAdapter == null || mAdapter.getCurrentTag() == null);
                rootView.setBackgroundColor(((ProductHeaderFragment) fragment).getProductColor());
            }
        } catch(IllegalStateException e) {}
    }

    /**
     * Rebuilds the product root list. A non-empty mStartingPath overrides the selected product and
     * opens the tag at that path. If no product resolves, the first product is used. With no
     * products at all, the list is left as it was.
     */
    private void updateListBySelectedProduct() {
        // Puts the chrome back into root state: picker visible, tag title and back button hidden,
        // back stack emptied.
        mProductSpinner.setVisibility(View.VISIBLE);
        mProductTitle.setVisibility(View.GONE);
        mProductBack.setVisibility(View.GONE);
        mBackStack.clear();

        Spanned[] startingPath = null;
        Product startingProduct = null;
        if (mStartingPath != null && mStartingPath.length() > 0) {
            // separatePath splits the path into segments. If no product matches, mSelectedProduct
            // becomes null and the fallback below picks the first product.
            startingPath = Topic.separatePath(mStartingPath);
            startingProduct = ProductStore.getInstance().findProductByPath(startingPath);
            mSelectedProduct = startingProduct;
        }
        if (mSelectedProduct == null) {
            mSelectedProduct = ProductStore.getInstance().getProductByIndex(0);
        }
        if (mSelectedProduct != null) {
            mProductSpinnerTitle.setText(mSelectedProduct.getName());
            // Root rows are flattened: each root tag becomes a title row followed by its child
            // tags, which cannot be marked, and then its topics, which can. Example: A with
            // children a1, a2 and topic t1, then B with topic t2, gives A(title), a1, a2, t1,
            // B(title), t2. When getTags returns null nothing is rebuilt and the previous mAdapter
            // stays.
            ProductTag[] tags = mSelectedProduct.getTags();
            if (tags != null) {
                // Ends up as the level of the last root tag, which is the level the adapter
                // receives.
                int starting_level = -1;
                ArrayList<TagsAdapter.Item> items = new ArrayList<>();
                for (int i = 0; i < tags.length; i++) {
                    ProductTag tag = tags[i];
                    starting_level = tag.getLevel();
                    items.add(new TagsAdapter.Item(tag, TagsAdapter.ItemMode.Title));
                    if (tag.getTags() != null) {
                        for (int j = 0; j < tag.getTags().length; j++) {
                            items.add(new TagsAdapter.Item(tag.getTags()[j], TagsAdapter.ItemMode.ItemUnmarkable));
                        }
                    }
                    if (tag.getTopics() != null) {
                        for (int j = 0; j < tag.getTopics().length; j++) {
                            items.add(new TagsAdapter.Item(tag.getTopics()[j], TagsAdapter.ItemMode.ItemMarkable));
                        }
                    }
                }
                // A null current tag marks the root adapter; other methods test getCurrentTag()
                // for null to tell root level from a drilled level.
                mAdapter = new TagsAdapter(items.toArray(new TagsAdapter.Item[items.size()]), starting_level, null);
                ProductTag tag = null;
                // With a starting path, the tag is looked up inside the starting product and
                // updateListByTag replaces the root adapter, scrolling to the row named by the
                // last path segment. A tag that is not found leaves the root list in place.
                if(startingPath != null) {
                    tag = ProductStore.getInstance().findProductTagByPath(startingProduct, startingPath);
                }
                updateListByTag(tag, startingPath != null && startingPath.length > 0? startingPath[startingPath.length-1]: null);
                mTagsList.setAdapter(mAdapter);
                mAdapter.setOnTagItemClickListener(mTagsList, mOnTagItemClickListener);
                updateProgress(mSelectedProduct);
            }
        }
    }

    /**
     * Returns the name for the back button: the tag on top of mBackStack, or the product name at
     * root or when the top entry is null. Example: with the stack [A, B], the button shows "B".
     */
    private Spanned getPreviousLevelName() {
        // get parent tag name
        Spanned back_title;
        if (mBackStack.size() - 1 >= 0 && mBackStack.size() != 0) {
            ProductTag parent_tag = mBackStack.get(mBackStack.size() - 1);
            if (parent_tag != null) {
                back_title = parent_tag.getName();
            } else {
                back_title = mSelectedProduct.getName();
            }
        } else {
            back_title = mSelectedProduct.getName();
        }
        return back_title;
    }

    /**
     * Switches to a drilled level: the tag name replaces the picker and the back button shows the
     * previous level. Rows are the tag's child tags followed by its topics, all markable, and the
     * adapter keeps mainTag as its current tag. A null tag changes nothing.
     */
    private void updateListByTag(ProductTag mainTag, Spanned topic_for_scroll) {
        if (mainTag != null) {
            mProductSpinner.setVisibility(View.GONE);
            mProductTitle.setVisibility(View.VISIBLE);
            mProductTitle.setText(mainTag.getName());
            mProductBack.setVisibility(View.VISIBLE);
            mProductBackTitle.setText(getPreviousLevelName());
            ArrayList<TagsAdapter.Item> items = new ArrayList<>();
            ProductTag[] tags = mainTag.getTags();
            int topic_index_for_scroll = 0;
            if (tags != null) {
                for (int i = 0; i < tags.length; i++) {
                    ProductTag tag = tags[i];
                    items.add(new TagsAdapter.Item(tag, TagsAdapter.ItemMode.ItemMarkable));
                }
            }
            if (mainTag.getTopics() != null) {
                for (int j = 0; j < mainTag.getTopics().length; j++) {
                    items.add(new TagsAdapter.Item(mainTag.getTopics()[j], TagsAdapter.ItemMode.ItemMarkable));
                }
            }
            mAdapter = new TagsAdapter(items.toArray(new TagsAdapter.Item[items.size()]), mainTag.getLevel(), mainTag);
            mTagsList.setAdapter(mAdapter);
            mAdapter.setOnTagItemClickListener(mTagsList, mOnTagItemClickListener);
            // A result of 0 skips scrolling, as the first row is already in view.
            topic_index_for_scroll = mAdapter.findItemIndexByText(topic_for_scroll);
            if (topic_index_for_scroll != 0) {
                mTagsList.smoothScrollToPosition(topic_index_for_scroll);
            }
            updateProgress(mainTag);
        }
    }

    /**
     * Shows mark counts for the current tag, or for the whole product at root, with one button per
     * mark kind; a button whose count is 0 is disabled and greyed. Each button opens
     * showMarkOptionsDialog for its kind. At root mSelectedProduct must be non-null.
     */
    public void ShowSSSCreateManageMarksDialog() {
        dialog_placeholder.removeAllViews();
        dialog_placeholder.setVisibility(View.VISIBLE);
        final View dialog = getActivity().getLayoutInflater().inflate(R.layout.dialog_sss_manage_marks, null);
        dialog_placeholder.addView(dialog);
        dialog.setVisibility(View.VISIBLE);
        final TextView sss_topics_u = (TextView) dialog.findViewById(R.id.sss_topics_u);
        final TextView sss_topics_c = (TextView) dialog.findViewById(R.id.sss_topics_c);
        final TextView sss_topics_p = (TextView) dialog.findViewById(R.id.sss_topics_p);
        final TextView sss_topics_none = (TextView) dialog.findViewById(R.id.sss_topics_none);
        final TextView sss_topics_u_btn = (TextView) dialog.findViewById(R.id.sss_topics_u_btn);
        final TextView sss_topics_c_btn = (TextView) dialog.findViewById(R.id.sss_topics_c_btn);
        final TextView sss_topics_p_btn = (TextView) dialog.findViewById(R.id.sss_topics_p_btn);
        final TextView sss_topics_none_btn = (TextView) dialog.findViewById(R.id.sss_topics_none_btn);

        sss_topics_u_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMarkOptionsDialog(1);
            }
        });
        sss_topics_c_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMarkOptionsDialog(2);
            }
        });
        sss_topics_p_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMarkOptionsDialog(3);
            }
        });
        sss_topics_none_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMarkOptionsDialog(0);
            }
        });

        // Slot mapping used here and in the option dialog: index 0 is unmarked, 1 is shown as u, 2
        // as c, 3 as p.
        int[] marks = new int[4];
        if(mAdapter != null && mAdapter.getCurrentTag() != null) {
            ProductTag tag = mAdapter.getCurrentTag();
            tag.getMarks(marks);
        } else {
            mSelectedProduct.getMarks(marks);
        }
        int u_count = marks[1];
        int c_count = marks[2];
        int p_count = marks[3];
        int none_count = marks[0];

        if (u_count == 0) {
            sss_topics_u_btn.setEnabled(false);
            sss_topics_u_btn.setTextColor(TheApp.getColorResId(R.color.textColor_link_disabled));
        }
        if (c_count == 0) {
            sss_topics_c_btn.setEnabled(false);
            sss_topics_c_btn.setTextColor(TheApp.getColorResId(R.color.textColor_link_disabled));
        }
        if (p_count == 0) {
            sss_topics_p_btn.setEnabled(false);
            sss_topics_p_btn.setTextColor(TheApp.getColorResId(R.color.textColor_link_disabled));
        }
        if (none_count == 0) {
            sss_topics_none_btn.setEnabled(false);
            sss_topics_none_btn.setTextColor(TheApp.getColorResId(R.color.textColor_link_disabled));
        }

        // The singular string is used only for exactly one topic; zero and every other count take
        // the plural form.
        if(u_count == 1) {
            sss_topics_u.setText(getString(R.string.n_topic, u_count));
        } else {
            sss_topics_u.setText(getString(R.string.n_topics, u_count));
        }
        if(c_count == 1) {
            sss_topics_c.setText(getString(R.string.n_topic, c_count));
        } else {
            sss_topics_c.setText(getString(R.string.n_topics, c_count));
        }
        if(p_count == 1) {
            sss_topics_p.setText(getString(R.string.n_topic, p_count));
        } else {
            sss_topics_p.setText(getString(R.string.n_topics, p_count));
        }
        if(none_count == 1) {
            sss_topics_none.setText(getString(R.string.n_topic, none_count));
        } else {
            sss_topics_none.setText(getString(R.string.n_topics, none_count));
        }

        if(new Prefs().isNightMode()) {
            dialog.findViewById(R.id.sss_dialog_panel).setBackgroundResource(R.drawable.shadow_background_night);
            ((TextView)dialog.findViewById(R.id.sss_dialog_title)).setTextColor(TheApp.getColorResId(R.color.textColor_white));
            sss_topics_u.setTextColor(TheApp.getColorResId(R.color.textColor_white));
            sss_topics_c.setTextColor(TheApp.getColorResId(R.color.textColor_white));
            sss_topics_p.setTextColor(TheApp.getColorResId(R.color.textColor_white));
            sss_topics_none.setTextColor(TheApp.getColorResId(R.color.textColor_white));
        } else {
            dialog.findViewById(R.id.sss_dialog_panel).setBackgroundResource(R.drawable.shadow_background);
            ((TextView)dialog.findViewById(R.id.sss_dialog_title)).setTextColor(TheApp.getColorResId(R.color.textColor_normal));
            sss_topics_u.setTextColor(TheApp.getColorResId(R.color.textColor_normal));
            sss_topics_c.setTextColor(TheApp.getColorResId(R.color.textColor_normal));
            sss_topics_p.setTextColor(TheApp.getColorResId(R.color.textColor_normal));
            sss_topics_none.setTextColor(TheApp.getColorResId(R.color.textColor_normal));
        }

        // The text slots are passed as null, so only the four mark icons are filled in.
        TopicsMarksStore.initMenu(null, null, null, null, (ImageView)dialog.findViewById(R.id.sss_dialog_mark_u), (ImageView)dialog.findViewById(R.id.sss_dialog_mark_c),
                (ImageView)dialog.findViewById(R.id.sss_dialog_mark_p), (ImageView)dialog.findViewById(R.id.sss_dialog_mark_none));

        final TextView button_cancel = (TextView) dialog.findViewById(R.id.sss_dialog_button_cancel);
        button_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeCustomDialog();
            }
        });
    }

    /**
     * Replaces the manage dialog with a list of topics whose mark kind equals mark, gathered
     * recursively from the current tag or the product. The list is fixed when the dialog opens:
     * after a change the rows stay, and only the counter is recomputed from their new marks.
     * Example: 5 topics shown for kind 1, all changed to 3, so the counter shows 0 while 5 rows
     * remain.
     */
    private void showMarkOptionsDialog(final int mark) {
        dialog_placeholder.removeAllViews();
        dialog_placeholder.setVisibility(View.VISIBLE);
        final View dialog = getActivity().getLayoutInflater().inflate(R.layout.dialog_sss_mark_options, null);
        dialog_placeholder.addView(dialog);
        dialog.setVisibility(View.VISIBLE);

        final TextView sss_dialog_title = (TextView) dialog.findViewById(R.id.sss_dialog_title);
        final TextView sss_topics_count = (TextView) dialog.findViewById(R.id.sss_topics_count);
        final TextView sss_topics_count_text = (TextView) dialog.findViewById(R.id.sss_topics_count_text);
        final TextView sss_change_all_btn = (TextView) dialog.findViewById(R.id.sss_change_all_btn);
        final ListView sss_dialog_topic_list = (ListView) dialog.findViewById(R.id.sss_dialog_topic_list);
        ArrayList<Topic> all_topics;
        if(mAdapter != null && mAdapter.getCurrentTag() != null) {
            ProductTag tag = mAdapter.getCurrentTag();
            all_topics = tag.getTopicsRecursively();
        } else {
            all_topics = mSelectedProduct.getTopicsRecursively();
        }
        final ArrayList<Topic> topics = new ArrayList<>();
        for (Topic t: all_topics) {
            if (t.getMark().kind == mark) {
                topics.add(t);
            }
        }
        final BaseAdapter adapter = new SimpleTopicAdapter(mark, topics, sss_topics_count);
        sss_dialog_topic_list.setAdapter(adapter);

        final View marks_layout = dialog.findViewById(R.id.dialog_marks_layout);
        final View mark_urgent_layout = dialog.findViewById(R.id.dialog_mark_urgent_layout);
        final View mark_current_layout = dialog.findViewById(R.id.dialog_mark_current_layout);
        final View mark_past_layout = dialog.findViewById(R.id.dialog_mark_past_layout);
        final View mark_unmark_layout = dialog.findViewById(R.id.dialog_mark_unmark_layout);
        final View indicator_cancel = dialog.findViewById(R.id.dialog_indicator_cancel);

        ImageView mark_urgent = (ImageView) dialog.findViewById(R.id.dialog_mark_urgent);
        ImageView mark_current = (ImageView) dialog.findViewById(R.id.dialog_mark_current);
        ImageView mark_past = (ImageView) dialog.findViewById(R.id.dialog_mark_past);
        ImageView mark_unmark = (ImageView) dialog.findViewById(R.id.dialog_mark_unmark);

        // The counter starts at the size of the filtered list; later changes recount it through
        // updateTopicCount.
        int count = sss_dialog_topic_list.getAdapter().getCount();
        sss_topics_count.setText(""+count);
        // Kind 1 uses the urgent title, 2 current, 3 past and 0 unflagged; any other value leaves
        // the layout's text.
        if (mark == 1) {
            sss_dialog_title.setText(R.string.sss_mark_options_urgent_dialog_title);
            sss_topics_count_text.setText(getString(R.string.sss_urgent_topics_count));
        }
        else if (mark == 2) {
            sss_dialog_title.setText(R.string.sss_mark_options_current_dialog_title);
            sss_topics_count_text.setText(getString(R.string.sss_current_topics_count));
        }
        else if (mark == 3) {
            sss_dialog_title.setText(R.string.sss_mark_options_past_dialog_title);
            sss_topics_count_text.setText(getString(R.string.sss_past_topics_count));
        }
        else if (mark == 0) {
            sss_dialog_title.setText(R.string.sss_mark_options_unflagged_dialog_title);
            sss_topics_count_text.setText(getString(R.string.sss_unflagged_topics_count));
        }

        // Toggles the bulk mark menu. checkMenuWidth is routed through TheApp.runOnUiThread before
        // the show animation starts.
        sss_change_all_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (marks_layout.getVisibility() == View.VISIBLE) {
                    TopicsMarksStore.animationMarkMenuHide(marks_layout);
                }
                else {
                    TheApp.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TopicsMarksStore.checkMenuWidth(mark_urgent_layout, mark_current_layout, mark_past_layout, mark_unmark_layout);
                        }
                    });
                    TopicsMarksStore.animationMarkMenuShow(marks_layout);
                }
            }
        });

        // Each option closes the menu and moves every listed topic from mark to the chosen kind;
        // the four handlers differ only in the target kind.
        mark_urgent_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TopicsMarksStore.animationMarkMenuHide(marks_layout);
                postMarks(topics, mark, 1, adapter, sss_topics_count);
            }
        });

        mark_current_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TopicsMarksStore.animationMarkMenuHide(marks_layout);
                postMarks(topics, mark, 2, adapter, sss_topics_count);
            }
        });

        mark_past_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TopicsMarksStore.animationMarkMenuHide(marks_layout);
                postMarks(topics, mark, 3, adapter, sss_topics_count);
            }
        });

        mark_unmark_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TopicsMarksStore.animationMarkMenuHide(marks_layout);
                postMarks(topics, mark, 0, adapter, sss_topics_count);
            }
        });

        indicator_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TopicsMarksStore.animationMarkMenuHide(marks_layout);
            }
        });

        if(new Prefs().isNightMode()) {
            dialog.findViewById(R.id.sss_dialog_panel).setBackgroundResource(R.drawable.shadow_background_night);
            sss_dialog_title.setTextColor(TheApp.getColorResId(R.color.textColor_white));
            sss_topics_count.setTextColor(TheApp.getColorResId(R.color.textColor_white));
            sss_topics_count_text.setTextColor(TheApp.getColorResId(R.color.textColor_white));
        } else {
            dialog.findViewById(R.id.sss_dialog_panel).setBackgroundResource(R.drawable.shadow_background);
            sss_dialog_title.setTextColor(TheApp.getColorResId(R.color.textColor_normal));
            sss_topics_count.setTextColor(TheApp.getColorResId(R.color.textColor_normal));
            sss_topics_count_text.setTextColor(TheApp.getColorResId(R.color.textColor_normal));
        }

        View marks_root = dialog.findViewById(R.id.dialog_marks_layout);
        TopicsMarksStore.initMenu(
                (TextView)marks_root.findViewById(R.id.dialog_mark_urgent_text),
                (TextView)marks_root.findViewById(R.id.dialog_mark_current_text),
                (TextView)marks_root.findViewById(R.id.dialog_mark_past_text),
                (TextView)marks_root.findViewById(R.id.dialog_mark_unmark_text),
                mark_urgent, mark_current, mark_past, mark_unmark);

        // Back rebuilds the manage dialog from scratch, so its counts reflect the changes made
        // here.
        dialog.findViewById(R.id.sss_dialog_button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeCustomDialog();
            }
        });
        dialog.findViewById(R.id.sss_dialog_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeCustomDialog();
                ShowSSSCreateManageMarksDialog();
            }
        });
    }

    /**
     * Ids go into a set, so duplicates are sent once; an empty list changes nothing and makes no
     * server call. The local store changes first so the list and counter redraw at once; the
     * server call passes a null listener, so its outcome is not reported here.
     */
    private void postMarks(final ArrayList<Topic> topics, final int mark_from, int mark_to, BaseAdapter adapterForUpdate, TextView textViewForUpdate) {
        Set<Integer> topic_ids = new HashSet<>();
        for (Topic t: topics) {
            topic_ids.add(t.getId());
        }
        if (topic_ids.size() > 0) {
            TopicsMarksStore.getInstance().postMark(topic_ids, mark_to);
            adapterForUpdate.notifyDataSetChanged();
            updateTopicCount(textViewForUpdate, topics, mark_from);
            ServerAPI.getInstance().postTopicMarks(topic_ids, new Mark(mark_to), null);
        }
    }

    /**
     * Counts topics still carrying mark and writes the number. It is static so SimpleTopicAdapter
     * can call it; a null view, such as a cleared weak reference, is skipped.
     */
    private static void updateTopicCount(TextView textview, ArrayList<Topic> topics, int mark) {
        if (textview != null) {
            int count = 0;
            for (Topic t: topics) {
                if (t.getMark().kind == mark) {
                    ++count;
                }
            }
            textview.setText(""+count);
        }
    }

    /**
     * Seven checkboxes in two groups, four in the first and three in the second, all starting
     * unchecked. Each group's title button reads "select none" only while every box in that group
     * is checked, and the OK button shows while at least one of the seven is checked. Example:
     * checking only box 22 shows OK and leaves both titles on "select all".
     */
    public void ShowSSSCreateReviewDialog() {
        dialog_placeholder.removeAllViews();
        dialog_placeholder.setVisibility(View.VISIBLE);
        final View dialog = getActivity().getLayoutInflater().inflate(R.layout.dialog_sss_create_review, null);
        dialog_placeholder.addView(dialog);
        dialog.setVisibility(View.VISIBLE);
        final TextView sss_dialog_title = (TextView) dialog.findViewById(R.id.sss_create_review_dialog_title);
        final TextView sss_ok_ready = (TextView) dialog.findViewById(R.id.sss_create_review_dialog_button_ok_ready);
        final View sss_progress = dialog.findViewById(R.id.sss_create_review_dialog_progress);
        final TextView sss_ok_notready = (TextView) dialog.findViewById(R.id.sss_create_review_dialog_button_ok_notready);
        final TextView sss_title1_btn = (TextView) dialog.findViewById(R.id.sss_create_review_dialog_title1_btn);
        final TextView sss_title2_btn = (TextView) dialog.findViewById(R.id.sss_create_review_dialog_title2_btn);
        final TocoboxSmallCheckBox sss_checkbox11 = (TocoboxSmallCheckBox) dialog.findViewById(R.id.sss_create_review_dialog_item11_checkbox);
        final TocoboxSmallCheckBox sss_checkbox12 = (TocoboxSmallCheckBox) dialog.findViewById(R.id.sss_create_review_dialog_item12_checkbox);
        final TocoboxSmallCheckBox sss_checkbox13 = (TocoboxSmallCheckBox) dialog.findViewById(R.id.sss_create_review_dialog_item13_checkbox);
        final TocoboxSmallCheckBox sss_checkbox14 = (TocoboxSmallCheckBox) dialog.findViewById(R.id.sss_create_review_dialog_item14_checkbox);
        final TocoboxSmallCheckBox sss_checkbox21 = (TocoboxSmallCheckBox) dialog.findViewById(R.id.sss_create_review_dialog_item21_checkbox);
        final TocoboxSmallCheckBox sss_checkbox22 = (TocoboxSmallCheckBox) dialog.findViewById(R.id.sss_create_review_dialog_item22_checkbox);
        final TocoboxSmallCheckBox sss_checkbox23 = (TocoboxSmallCheckBox) dialog.findViewById(R.id.sss_create_review_dialog_item23_checkbox);

        sss_checkbox11.setChecked(false);
        sss_checkbox12.setChecked(false);
        sss_checkbox13.setChecked(false);
        sss_checkbox14.setChecked(false);
        sss_checkbox21.setChecked(false);
        sss_checkbox22.setChecked(false);
        sss_checkbox23.setChecked(false);
        sss_ok_ready.setVisibility(View.GONE);
        sss_progress.setVisibility(View.GONE);
        sss_ok_notready.setVisibility(View.VISIBLE);

        sss_title1_btn.setText(R.string.select_all);
        sss_title2_btn.setText(R.string.select_all);
        // Runs after the click has toggled the box, so isChecked already reflects the new state.
        final View.OnClickListener checkbox_click1 = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sss_checkbox11.isChecked() && sss_checkbox12.isChecked() && sss_checkbox13.isChecked() && sss_checkbox14.isChecked()) {
                    sss_title1_btn.setText(R.string.select_none);
                } else {
                    sss_title1_btn.setText(R.string.select_all);
                }
                boolean isReady = sss_checkbox11.isChecked() || sss_checkbox12.isChecked() || sss_checkbox13.isChecked() || sss_checkbox14.isChecked() ||
                            sss_checkbox21.isChecked() || sss_checkbox22.isChecked() || sss_checkbox23.isChecked();
                sss_ok_ready.setVisibility(isReady? View.VISIBLE: View.GONE);
                sss_ok_notready.setVisibility(isReady? View.GONE: View.VISIBLE);
            }
        };

        sss_checkbox11.setOnClickListener(checkbox_click1);
        sss_checkbox12.setOnClickListener(checkbox_click1);
        sss_checkbox13.setOnClickListener(checkbox_click1);
        sss_checkbox14.setOnClickListener(checkbox_click1);

        // With all four checked this clears them all; with any unchecked it checks all four.
        sss_title1_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sss_checkbox11.isChecked() && sss_checkbox12.isChecked() && sss_checkbox13.isChecked() && sss_checkbox14.isChecked()) {
                    sss_checkbox11.setChecked(false);
                    sss_checkbox12.setChecked(false);
                    sss_checkbox13.setChecked(false);
                    sss_checkbox14.setChecked(false);
                    sss_title1_btn.setText(R.string.select_all);
                } else {
                    sss_checkbox11.setChecked(true);
                    sss_checkbox12.setChecked(true);
                    sss_checkbox13.setChecked(true);
                    sss_checkbox14.setChecked(true);
                    sss_title1_btn.setText(R.string.select_none);
                }
                boolean isReady = sss_checkbox11.isChecked() || sss_checkbox12.isChecked() || sss_checkbox13.isChecked() || sss_checkbox14.isChecked() ||
                        sss_checkbox21.isChecked() || sss_checkbox22.isChecked() || sss_checkbox23.isChecked();
                sss_ok_ready.setVisibility(isReady? View.VISIBLE: View.GONE);
                sss_ok_notready.setVisibility(isReady? View.GONE: View.VISIBLE);
            }
        });

        final View.OnClickListener checkbox_click2 = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sss_checkbox21.isChecked() && sss_checkbox22.isChecked() && sss_checkbox23.isChecked()) {
                    sss_title2_btn.setText(R.string.select_none);
                } else {
                    sss_title2_btn.setText(R.string.select_all);
                }
                boolean isReady = sss_checkbox11.isChecked() || sss_checkbox12.isChecked() || sss_checkbox13.isChecked() || sss_checkbox14.isChecked() ||
                        sss_checkbox21.isChecked() || sss_checkbox22.isChecked() || sss_checkbox23.isChecked();
                sss_ok_ready.setVisibility(isReady? View.VISIBLE: View.GONE);
                sss_ok_notready.setVisibility(isReady? View.GONE: View.VISIBLE);
            }
        };

        sss_checkbox21.setOnClickListener(checkbox_click2);
        sss_checkbox22.setOnClickListener(checkbox_click2);
        sss_checkbox23.setOnClickListener(checkbox_click2);

        sss_title2_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sss_checkbox21.isChecked() && sss_checkbox22.isChecked() && sss_checkbox23.isChecked()) {
                    sss_checkbox21.setChecked(false);
                    sss_checkbox22.setChecked(false);
                    sss_checkbox23.setChecked(false);
                    sss_title2_btn.setText(R.string.select_all);
                } else {
                    sss_checkbox21.setChecked(true);
                    sss_checkbox22.setChecked(true);
                    sss_checkbox23.setChecked(true);
                    sss_title2_btn.setText(R.string.select_none);
                }
                boolean isReady = sss_checkbox11.isChecked() || sss_checkbox12.isChecked() || sss_checkbox13.isChecked() || sss_checkbox14.isChecked() ||
                        sss_checkbox21.isChecked() || sss_checkbox22.isChecked() || sss_checkbox23.isChecked();
                sss_ok_ready.setVisibility(isReady? View.VISIBLE: View.GONE);
                sss_ok_notready.setVisibility(isReady? View.GONE: View.VISIBLE);
            }
        });

        if(new Prefs().isNightMode()) {
            dialog.findViewById(R.id.sss_create_review_dialog_panel).setBackgroundResource(R.drawable.shadow_background_night);
            sss_dialog_title.setTextColor(TheApp.getColorResId(R.color.textColor_white));
            dialog.findViewById(R.id.sss_gray_panel1).setBackgroundColor(TheApp.getColorResId(R.color.borderline_color_light_night));
            dialog.findViewById(R.id.sss_gray_panel2).setBackgroundColor(TheApp.getColorResId(R.color.borderline_color_light_night));
            dialog.findViewById(R.id.sss_white_panel1).setBackgroundColor(Color.BLACK);
            dialog.findViewById(R.id.sss_white_panel2).setBackgroundColor(Color.BLACK);
            dialog.findViewById(R.id.sss_white_panel3).setBackgroundColor(Color.BLACK);
            dialog.findViewById(R.id.sss_white_panel4).setBackgroundColor(Color.BLACK);
            dialog.findViewById(R.id.sss_white_panel5).setBackgroundColor(Color.BLACK);
            dialog.findViewById(R.id.sss_white_panel6).setBackgroundColor(Color.BLACK);
            dialog.findViewById(R.id.sss_white_panel7).setBackgroundColor(Color.BLACK);
            ((TextView)dialog.findViewById(R.id.sss_create_review_dialog_title1)).setTextColor(TheApp.getColorResId(R.color.textColor_white));
            ((TextView)dialog.findViewById(R.id.sss_create_review_dialog_title2)).setTextColor(TheApp.getColorResId(R.color.textColor_white));
        } else {
            dialog.findViewById(R.id.sss_create_review_dialog_panel).setBackgroundResource(R.drawable.shadow_background);
            sss_dialog_title.setTextColor(TheApp.getColorResId(R.color.textColor_normal));
            dialog.findViewById(R.id.sss_gray_panel1).setBackgroundColor(TheApp.getColorResId(R.color.borderline_color_light));
            dialog.findViewById(R.id.sss_gray_panel2).setBackgroundColor(TheApp.getColorResId(R.color.borderline_color_light));
            dialog.findViewById(R.id.sss_white_panel1).setBackgroundColor(Color.WHITE);
            dialog.findViewById(R.id.sss_white_panel2).setBackgroundColor(Color.WHITE);
            dialog.findViewById(R.id.sss_white_panel3).setBackgroundColor(Color.WHITE);
            dialog.findViewById(R.id.sss_white_panel4).setBackgroundColor(Color.WHITE);
            dialog.findViewById(R.id.sss_white_panel5).setBackgroundColor(Color.WHITE);
            dialog.findViewById(R.id.sss_white_panel6).setBackgroundColor(Color.WHITE);
            dialog.findViewById(R.id.sss_white_panel7).setBackgroundColor(Color.WHITE);
            ((TextView)dialog.findViewById(R.id.sss_create_review_dialog_title1)).setTextColor(TheApp.getColorResId(R.color.textColor_normal));
            ((TextView)dialog.findViewById(R.id.sss_create_review_dialog_title2)).setTextColor(TheApp.getColorResId(R.color.textColor_normal));
        }

        // Fills only the icons beside the second group's three boxes; the text slots and fourth
        // icon are null.
        TopicsMarksStore.initMenu(null,null,null,null,
                (ImageView) dialog.findViewById(R.id.sss_create_review_dialog_mark21),
                (ImageView) dialog.findViewById(R.id.sss_create_review_dialog_mark22),
                (ImageView) dialog.findViewById(R.id.sss_create_review_dialog_mark23), null);

        // The button is hidden and the progress shown until createSSSReviewTask's response
        // restores them.
        sss_ok_ready.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sss_ok_ready.setVisibility(View.INVISIBLE);
                sss_progress.setVisibility(View.VISIBLE);
                createSSSReviewTask();
            }
        });
        final TextView button_cancel = (TextView) dialog.findViewById(R.id.sss_create_review_dialog_button_cancel);
        button_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeCustomDialog();
            }
        });
    }

    /**
     * Collects the topic ids of the current tag, or of the whole product at root, and returns
     * early with no product. On success the first block opens in ExamPagerActivity when its
     * session hides results, otherwise in ExamResultsActivity; a response that is not an
     * ExamSession or has no blocks does nothing. Any failure shows the no-cases message.
     */
    private void reviewSpecificExamSession() {
        HashSet<Integer> topicIds = new HashSet<>();
        ProductTag tag = mAdapter != null ? mAdapter.getCurrentTag() : null;
        if (tag == null) {
            if (mSelectedProduct == null) {
                return;
            }

            mSelectedProduct.getAllTopicIds(topicIds);
        } else {
            tag.getAllTopicIds(topicIds);
        }
        ServerAPI.getInstance().reviewSpecificExamSession(topicIds, topicIds.size(), new ServerAPI.OnResponseListener() {
            @Override
            public void OnResponse(boolean isOk, Object examSession) {
                if (isOk) {
                    if (examSession != null && examSession instanceof ExamSession) {
                        ExamSession session = (ExamSession) examSession;
                        ArrayList<ExamBlockSession> blocks = session.getExamBlockSessions();
                        if (blocks != null && blocks.size() > 0) {
                            ExamBlockSession block = blocks.get(0);
                            boolean hideResult = block.getExamSession().isHideResult();
                            if (hideResult) {
                                ExamPagerActivity.show(getActivity(),  block, 0, 0, (blocks.size() == 1));
                            } else {
                                ExamResultsActivity.show(getActivity(), block, null);
                            }
                        }
                    }
                } else {
                    handleCode422(getContext());
                }
            }
        });
    }

    /**
     * Targets the current tag level when there is one, else the whole selected product. With
     * neither, nothing is shown.
     */
    public void ShowSSSCreateSolveCasesDialog(String dailySubject) {
        Product product = null;
        final ProductTag tag = mAdapter != null ? mAdapter.getCurrentTag() : null;
        if (tag == null) {
            product = mSelectedProduct;
            if (product == null) {
                return;
            }
        }
        // Case figures and topic ids come from the same source, so the counts shown in the dialog
        // match the topics sent to the server.
        CasesProgressValue cvs = new CasesProgressValue();
        HashSet<Integer> topicIds = new HashSet<>();
        if (tag == null) {
            product.getCVs(cvs);
            product.getAllTopicIds(topicIds);
        } else {
            tag.getCVs(cvs);
            tag.getAllTopicIds(topicIds);
        }
        // product is null whenever tag is set, so the static method titles the dialog from the
        // tag.
        ShowSSSCreateSolveCasesDialog(getActivity(), dialog_placeholder, topicIds, cvs, product, tag, dailySubject, new OnRemoveCustomDialogListener() {
            @Override
            public void onRemoveCustomDialog() {
                removeCustomDialog();
            }
        });
    }

    public interface OnRemoveCustomDialogListener {
        void onRemoveCustomDialog();
    }

    /**
     * Static, with the Activity, placeholder and dismiss listener passed in, so it uses no field
     * of this fragment. Nothing is shown when both product and tag are null. The dialog is only
     * dismissed through onRemoveCustomDialog, which may be null.
     */
    public static void ShowSSSCreateSolveCasesDialog(final Activity activity, final LinearLayout dialog_placeholder, final Set<Integer> topicIds, final CasesProgressValue cvs, final Product product, final ProductTag tag, final String dailySubject, final OnRemoveCustomDialogListener onRemoveCustomDialog) {
        if ((product != null) || (tag != null)) {
            dialog_placeholder.removeAllViews();
            dialog_placeholder.setVisibility(View.VISIBLE);
            final View dialog = activity.getLayoutInflater().inflate(R.layout.dialog_sss_solve_cases, null);
            dialog_placeholder.addView(dialog);
            dialog.setVisibility(View.VISIBLE);

            final TextView sss_dialog_title = (TextView) dialog.findViewById(R.id.sss_dialog_title);
            final TextView sss_dialog_subtitle = (TextView) dialog.findViewById(R.id.sss_dialog_subtitle);
            if (tag != null) {
                sss_dialog_title.setText(activity.getString(R.string.sss_solve_cases_dialog_title, tag.getName().toString()));
            } else {
                sss_dialog_title.setText(activity.getString(R.string.sss_solve_cases_dialog_title, product.getName().toString()));
            }
            final EditText sss_dialog_edit_count = (EditText) dialog.findViewById(R.id.sss_dialog_edit_count);
            final TextView sss_dialog_unseen_text = (TextView) dialog.findViewById(R.id.sss_dialog_unseen_text);
            final TextView sss_dialog_incorrectly_text = (TextView) dialog.findViewById(R.id.sss_dialog_incorrectly_text);
            final TextView sss_dialog_correctly_text = (TextView) dialog.findViewById(R.id.sss_dialog_correctly_text);
            final TextView sss_dialog_unseen = (TextView) dialog.findViewById(R.id.sss_dialog_unseen);
            final TextView sss_dialog_incorrectly = (TextView) dialog.findViewById(R.id.sss_dialog_incorrectly);
            final TextView sss_dialog_correctly = (TextView) dialog.findViewById(R.id.sss_dialog_correctly);
            final TextView sss_dialog_unseen_count = (TextView) dialog.findViewById(R.id.sss_dialog_unseen_count);
            final TextView sss_dialog_incorrectly_count = (TextView) dialog.findViewById(R.id.sss_dialog_incorrectly_count);
            final TextView sss_dialog_correctly_count = (TextView) dialog.findViewById(R.id.sss_dialog_correctly_count);
            final TextView sss_dialog_max = (TextView) dialog.findViewById(R.id.sss_dialog_max);
            final TocoboxCheckBox sss_dialog_unseen_checkbox = (TocoboxCheckBox) dialog.findViewById(R.id.sss_dialog_unseen_checkbox);
            final TocoboxCheckBox sss_dialog_incorrectly_checkbox = (TocoboxCheckBox) dialog.findViewById(R.id.sss_dialog_incorrectly_checkbox);
            final TocoboxCheckBox sss_dialog_correctly_checkbox = (TocoboxCheckBox) dialog.findViewById(R.id.sss_dialog_correctly_checkbox);
            final TextView sss_ok_ready = (TextView) dialog.findViewById(R.id.sss_solve_cases_dialog_button_ok_ready);
            final View sss_progress = dialog.findViewById(R.id.sss_solve_cases_dialog_progress);
            final TextView sss_ok_notready = (TextView) dialog.findViewById(R.id.sss_solve_cases_dialog_button_ok_notready);

            // Set default values
            int default_max_value = 50;
            updateSolveCasesDialog(activity, cvs, default_max_value, sss_dialog_edit_count, sss_dialog_unseen, sss_dialog_incorrectly, sss_dialog_correctly, sss_ok_ready, sss_ok_notready, sss_dialog_unseen_checkbox, sss_dialog_incorrectly_checkbox, sss_dialog_correctly_checkbox);
            int u_count = cvs.unanswered;
            int i_count = cvs.incorrect;
            int c_count = cvs.correct;
            // These labels show the full number available in each category, unlike the allocated
            // numbers set by updateSolveCasesDialog.
            sss_dialog_unseen_count.setText(activity.getString(R.string.of_count, u_count));
            sss_dialog_incorrectly_count.setText(activity.getString(R.string.of_count, i_count));
            sss_dialog_correctly_count.setText(activity.getString(R.string.of_count, c_count));

            sss_progress.setVisibility(View.GONE);

            final View.OnClickListener checkbox_click1 = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A checkbox change recomputes the allocation with 50 as the requested count
                    // and writes the result into the count field.
                    updateSolveCasesDialog(activity, cvs, 50, sss_dialog_edit_count, sss_dialog_unseen, sss_dialog_incorrectly, sss_dialog_correctly, sss_ok_ready, sss_ok_notready, sss_dialog_unseen_checkbox, sss_dialog_incorrectly_checkbox, sss_dialog_correctly_checkbox);
                }
            };

            sss_dialog_unseen_checkbox.setOnClickListener(checkbox_click1);
            sss_dialog_incorrectly_checkbox.setOnClickListener(checkbox_click1);
            sss_dialog_correctly_checkbox.setOnClickListener(checkbox_click1);

            sss_dialog_edit_count.addTextChangedListener(new TextWatcher() {

                // Blocks re-entry while updateSolveCasesDialog rewrites the field it is listening
                // to.
                private boolean updating = false;
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // An emptied field is left as it is, so the user can clear it before typing a
                    // new number.
                    if (s.length() != 0) {
                        // The nested call caused by updateSolveCasesDialog rewriting the field
                        // itself is skipped.
                        if (!updating) {
                            updating = true;
                            final int max = getSolveCasesMax(sss_dialog_edit_count);
                            // Shows the typed number at once; updateSolveCasesDialog then replaces
                            // it with the number actually allocated.
                            sss_ok_ready.setText(activity.getString(R.string.sss_solve_cases_dialog_btn_ok_ready, max));
                            updateSolveCasesDialog(activity, cvs, max, sss_dialog_edit_count, sss_dialog_unseen, sss_dialog_incorrectly, sss_dialog_correctly, sss_ok_ready, sss_ok_notready, sss_dialog_unseen_checkbox, sss_dialog_incorrectly_checkbox, sss_dialog_correctly_checkbox);
                            updating = false;
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {}
            });

            if(new Prefs().isNightMode()) {
                dialog.findViewById(R.id.sss_dialog_panel).setBackgroundResource(R.drawable.shadow_background_night);
                sss_dialog_title.setTextColor(TheApp.getColorResId(R.color.textColor_white));
                sss_dialog_subtitle.setTextColor(TheApp.getColorResId(R.color.textColor_white));
                sss_dialog_max.setTextColor(TheApp.getColorResId(R.color.separator_light_color));
                ((TextView) dialog.findViewById(R.id.sss_dialog_text1)).setTextColor(TheApp.getColorResId(R.color.textColor_white));
                ((TextView) dialog.findViewById(R.id.sss_dialog_text2)).setTextColor(TheApp.getColorResId(R.color.textColor_white));
                sss_dialog_unseen_text.setTextColor(TheApp.getColorResId(R.color.textColor_white));
                sss_dialog_incorrectly_text.setTextColor(TheApp.getColorResId(R.color.textColor_white));
                sss_dialog_correctly_text.setTextColor(TheApp.getColorResId(R.color.textColor_white));
                sss_dialog_unseen_count.setTextColor(TheApp.getColorResId(R.color.textColor_white));
                sss_dialog_incorrectly_count.setTextColor(TheApp.getColorResId(R.color.textColor_white));
                sss_dialog_correctly_count.setTextColor(TheApp.getColorResId(R.color.textColor_white));
            } else {
                dialog.findViewById(R.id.sss_dialog_panel).setBackgroundResource(R.drawable.shadow_background);
                sss_dialog_title.setTextColor(TheApp.getColorResId(R.color.colorPrimary));
                sss_dialog_subtitle.setTextColor(TheApp.getColorResId(R.color.textColor_normal));
                sss_dialog_max.setTextColor(TheApp.getColorResId(R.color.separator_color));
                ((TextView) dialog.findViewById(R.id.sss_dialog_text1)).setTextColor(TheApp.getColorResId(R.color.textColor_normal));
                ((TextView) dialog.findViewById(R.id.sss_dialog_text2)).setTextColor(TheApp.getColorResId(R.color.textColor_normal));
                sss_dialog_unseen_text.setTextColor(TheApp.getColorResId(R.color.textColor_normal));
                sss_dialog_incorrectly_text.setTextColor(TheApp.getColorResId(R.color.textColor_normal));
                sss_dialog_correctly_text.setTextColor(TheApp.getColorResId(R.color.textColor_normal));
                sss_dialog_unseen_count.setTextColor(TheApp.getColorResId(R.color.textColor_normal));
                sss_dialog_incorrectly_count.setTextColor(TheApp.getColorResId(R.color.textColor_normal));
                sss_dialog_correctly_count.setTextColor(TheApp.getColorResId(R.color.textColor_normal));
            }

            sss_ok_ready.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the field, which updateSolveCasesDialog has already set to the
                    // allocated total, so max is what the button displays. A value of 0 or below
                    // sends nothing.
                    final int max = getSolveCasesMax(sss_dialog_edit_count);
                    if (max > 0)
                    {
                        sss_ok_ready.setVisibility(View.INVISIBLE);
                        sss_progress.setVisibility(View.VISIBLE);
                        // The three checkboxes tell the server which categories to draw from,
                        // together with the count and dailySubject, which may be null.
                        ServerAPI.getInstance().newSpecificExamSession(topicIds, sss_dialog_unseen_checkbox.isChecked(),
                                sss_dialog_incorrectly_checkbox.isChecked(), sss_dialog_correctly_checkbox.isChecked(),
                                max, dailySubject, new ServerAPI.OnResponseListener() {
                                    @Override
                                    public void OnResponse(boolean isOk, Object createdSession) {
                                        if (isOk) {
                                            if (createdSession != null && createdSession instanceof ExamSession) {
                                                ExamSession session = (ExamSession) createdSession;
                                                ArrayList<ExamBlockSession> blocks = session.getExamBlockSessions();
                                                if (blocks != null && blocks.size() > 0) {
                                                    ExamPagerActivity.show(activity,  blocks.get(0), 0, 0, (blocks.size() == 1));
                                                }
                                            }
                                        } else {
                                            handleCode422(activity);
                                        }
                                        // The dialog is removed 2000 ms after any response,
                                        // success or failure, giving the new activity or message
                                        // time to appear over it.
                                        TheApp.getInstance().runOnUiThreadDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (onRemoveCustomDialog != null) {
                                                    onRemoveCustomDialog.onRemoveCustomDialog();
                                                }
                                            }
                                        }, 2000L);
                                    }
                        });
                    }
                }
            });

            final TextView button_cancel = (TextView) dialog.findViewById(R.id.sss_dialog_button_cancel);
            button_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onRemoveCustomDialog != null) {
                        onRemoveCustomDialog.onRemoveCustomDialog();
                    }
                }
            });
        }
    }

    /**
     * Shows the same "sorry, no cases available" message for every failed response; the last
     * argument is the key MessageDialog receives.
     */
    private static void handleCode422(Context context) {
        MessageDialog.ShowMessage(context, context.getString(R.string.sorry), context.getString(R.string.no_cases_available_for_selected_options), null, "no_cases_available_for_selected_options");
    }

    /**
     * Empty or unparsable text gives 0. Example: "12" gives 12, "abc" gives 0 and prints the stack
     * trace.
     */
    private static int getSolveCasesMax(EditText sss_dialog_edit_count) {
        int max = 0;
        String max_str = sss_dialog_edit_count.getText().toString();
        if (max_str.length() != 0) {
            try {
                max = Integer.parseInt(max_str);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return max;
    }

    /**
     * Splits the request greedily. The cap is the smallest of the total cases, 50 and max; unseen
     * cases are taken first, then incorrect, then correct, each taking all it has if that fits
     * below what remains, otherwise the remainder. Unchecked categories show 0. Example: total 80,
     * 30 unseen, 25 incorrect, 25 correct, max 50, all checked: cap 50, unseen 30, incorrect 20,
     * correct 0, field 50.
     */
    private static void updateSolveCasesDialog(Context context, CasesProgressValue cvs, int max, EditText sss_dialog_edit_count, TextView sss_dialog_unseen, TextView sss_dialog_incorrectly, TextView sss_dialog_correctly, TextView sss_ok_ready, TextView sss_ok_notready, TocoboxCheckBox sss_dialog_unseen_checkbox, TocoboxCheckBox sss_dialog_incorrectly_checkbox, TocoboxCheckBox sss_dialog_correctly_checkbox) {
        int taked = 0;
        int max_available = Math.min(cvs.total, 50);
        max_available = Math.min(max_available, max);

        if (sss_dialog_unseen_checkbox.isChecked()) {
            // taked is still 0 in the first branch, so assigning matches adding. A count equal to
            // the remaining room takes the else branch and yields the same number.
            if (cvs.unanswered < max_available - taked) {
                taked = cvs.unanswered;
                sss_dialog_unseen.setText(""+cvs.unanswered);
            } else {
                sss_dialog_unseen.setText(""+(max_available - taked));
                taked = max_available;
            }
        } else {
            sss_dialog_unseen.setText("0");
        }
        if (sss_dialog_incorrectly_checkbox.isChecked()) {
            if (cvs.incorrect < max_available - taked) {
                taked += cvs.incorrect;
                sss_dialog_incorrectly.setText(""+cvs.incorrect);
            } else {
                sss_dialog_incorrectly.setText(""+(max_available - taked));
                taked = max_available;
            }
        } else {
            sss_dialog_incorrectly.setText("0");
        }
        if (sss_dialog_correctly_checkbox.isChecked()) {
            if (cvs.correct < max_available - taked) {
                taked += cvs.correct;
                sss_dialog_correctly.setText(""+cvs.correct);
            } else {
                sss_dialog_correctly.setText(""+(max_available - taked));
                taked = max_available;
            }
        } else {
            sss_dialog_correctly.setText("0");
        }
        // Example: typing "120" puts the cursor at 3; the field becomes "50" of length 2,
        // setSelection throws, the catch swallows it and the cursor stays where setText left it.
        int pos = sss_dialog_edit_count.getSelectionStart();
        // setText here fires this field's TextWatcher again from within the same change. The guard
        // flag in onTextChanged turns that nested call into a no-op instead of endless
        // recursion.
        sss_dialog_edit_count.setText(""+taked);
        try {
            sss_dialog_edit_count.setSelection(pos, pos);
        } catch (IndexOutOfBoundsException e) {}
        // The OK label carries the allocated total, which is what the OK handler later sends.
        if (taked > 0) {
            sss_ok_ready.setVisibility(View.VISIBLE);
            sss_ok_ready.setText(context.getString(R.string.sss_solve_cases_dialog_btn_ok_ready, taked));
            sss_ok_notready.setVisibility(View.GONE);
        } else {
            sss_ok_ready.setVisibility(View.GONE);
            sss_ok_notready.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends the topic ids of the current tag, or of the product at root, along with the dialog's
     * choices. The checkboxes are found through the activity's view tree, which works because the
     * dialog is attached under dialog_placeholder inside this fragment's view. On success the
     * Assignment opens in QuestionsActivity with this fragment as caller; a failure restores the
     * button and shows a message.
     */
    private void createSSSReviewTask() {
        if (getActivity() != null) {
            HashSet<Integer> topic_ids = new HashSet<>();
            ProductTag tag = mAdapter.getCurrentTag();
            if (tag == null) {
                if (mSelectedProduct != null) {
                    mSelectedProduct.getAllTopicIds(topic_ids);
                }
            } else {
                tag.getAllTopicIds(topic_ids);
            }
            final TocoboxSmallCheckBox sss_checkbox11 = (TocoboxSmallCheckBox) getActivity().findViewById(R.id.sss_create_review_dialog_item11_checkbox);
            final TocoboxSmallCheckBox sss_checkbox12 = (TocoboxSmallCheckBox) getActivity().findViewById(R.id.sss_create_review_dialog_item12_checkbox);
            final TocoboxSmallCheckBox sss_checkbox13 = (TocoboxSmallCheckBox) getActivity().findViewById(R.id.sss_create_review_dialog_item13_checkbox);
            final TocoboxSmallCheckBox sss_checkbox14 = (TocoboxSmallCheckBox) getActivity().findViewById(R.id.sss_create_review_dialog_item14_checkbox);
            final TocoboxSmallCheckBox sss_checkbox21 = (TocoboxSmallCheckBox) getActivity().findViewById(R.id.sss_create_review_dialog_item21_checkbox);
            final TocoboxSmallCheckBox sss_checkbox22 = (TocoboxSmallCheckBox) getActivity().findViewById(R.id.sss_create_review_dialog_item22_checkbox);
            final TocoboxSmallCheckBox sss_checkbox23 = (TocoboxSmallCheckBox) getActivity().findViewById(R.id.sss_create_review_dialog_item23_checkbox);
            ArrayList<Integer> playlist_types = new ArrayList<>();
            // The second group's boxes become type numbers 1, 2 and 3, and the first group goes as
            // four booleans. Example: boxes 21 and 23 checked give [1, 3].
            if (sss_checkbox21.isChecked()) {
                playlist_types.add(1);
            }
            if (sss_checkbox22.isChecked()) {
                playlist_types.add(2);
            }
            if (sss_checkbox23.isChecked()) {
                playlist_types.add(3);
            }
            int[] playlist_types_ = new int[playlist_types.size()];
            for (int i = 0; i < playlist_types.size(); ++i) {
                playlist_types_[i] = playlist_types.get(i);
            }

            ServerAPI.getInstance().createSSSTask(topic_ids, playlist_types_, sss_checkbox11.isChecked(), sss_checkbox12.isChecked(), sss_checkbox13.isChecked(), sss_checkbox14.isChecked(), new ServerAPI.OnResponseListener() {
                @Override
                public void OnResponse(boolean isOk, Object someobj) {
                    // The response may arrive after the fragment has left its activity; then
                    // nothing is touched.
                    if (getActivity() != null) {
                        if (isOk) {
                            Assignment created = (Assignment) someobj;
                            if (created != null) {
                                TextView sss_ok_ready = (TextView) getActivity().findViewById(R.id.sss_create_review_dialog_button_ok_ready);
                                if (sss_ok_ready != null) sss_ok_ready.setVisibility(View.VISIBLE);
                                View sss_progress = getActivity().findViewById(R.id.sss_create_review_dialog_progress);
                                if (sss_progress != null) sss_progress.setVisibility(View.GONE);
                                QuestionsActivity.show(ProductsFragment.this, created.getId());
                            }
                        } else {
                            TextView sss_ok_ready = (TextView) getActivity().findViewById(R.id.sss_create_review_dialog_button_ok_ready);
                            View sss_progress = getActivity().findViewById(R.id.sss_create_review_dialog_progress);
                            if (sss_ok_ready != null) sss_ok_ready.setVisibility(View.VISIBLE);
                            if (sss_progress != null) sss_progress.setVisibility(View.GONE);
                            MessageDialog.ShowMessage(getActivity(), getString(R.string.sorry), getString(R.string.no_questions_available_for_selected_options), null, "no_questions_available_for_selected_options");
                        }
                    }
                }
            });
        }
    }

    @Override
    public void updateNightMode() {
        // Panel colours are only set once the view exists, but the posted child and list updates
        // below run either way.
        if (rootView != null) {
            if (new Prefs().isNightMode()) {
                rootView.findViewById(R.id.panel_layout).setBackgroundResource(R.color.night_bg);
                rootView.findViewById(R.id.white_panel1).setBackgroundResource(R.color.night_bg);
                rootView.findViewById(R.id.product_spinner_list).setBackgroundResource(R.drawable.shadow_background_night);
                rootView.findViewById(R.id.search_edit_layout).setBackgroundResource(R.color.night_bg);
                mSearchText.setTextColor(TheApp.getColorResId(R.color.textColor_white));
                mSearchText.setHintTextColor(TheApp.getColorResId(R.color.textColor_gray));
                mSearchClearLayout.setBackgroundResource(R.color.topic_search_bg_night);
                mSearchResult.setTextColor(TheApp.getColorResId(R.color.textColor_gray));
            } else {
                rootView.findViewById(R.id.panel_layout).setBackgroundResource(android.R.color.white);
                rootView.findViewById(R.id.white_panel1).setBackgroundResource(android.R.color.white);
                rootView.findViewById(R.id.product_spinner_list).setBackgroundResource(R.drawable.shadow_background);
                rootView.findViewById(R.id.search_edit_layout).setBackgroundResource(android.R.color.white);
                mSearchText.setTextColor(TheApp.getColorResId(R.color.textColor_normal));
                mSearchText.setHintTextColor(TheApp.getColorResId(R.color.textColor_blind));
                mSearchClearLayout.setBackgroundResource(R.color.topic_search_bg);
                mSearchResult.setTextColor(TheApp.getColorResId(R.color.textColor_normal));
            }
        }
        // Each child lookup has its own catch so a failure on the topic view still lets the header
        // and the list refresh.
        TheApp.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Fragment fragment = getChildFragmentManager().findFragmentById(getTopicFragmentId());
                    if (fragment != null && fragment instanceof TopicViewFragment)
                        ((TopicViewFragment)fragment).updateNightMode();
                }
                catch (IllegalStateException e) {}

                try {
                    Fragment fragment = getChildFragmentManager().findFragmentById(getHeaderFragmentId());
                    if (fragment != null && fragment instanceof ProductHeaderFragment)
                        ((ProductHeaderFragment)fragment).updateNightMode();
                }
                catch (IllegalStateException e) {}

                if (mAdapter != null)
                    mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Returns true only when it opened a closed pane. No activity, a missing pane or one already
     * open gives false, which onBackPressed uses to hand the back press to the host. The activity
     * is cast to MainActivity.
     */
    private boolean openNavigationPane() {
        if (getActivity() != null)
        {
            SlidingPaneLayout sideslide = ((MainActivity) getActivity()).mSideSlideLayout;
            if (sideslide != null && !sideslide.isOpen()) {
                sideslide.openPane();
                return true;
            }
        }
        return false;
    }

    private boolean isHorizontal() {
        return TheApp.isTabletLandscape(getActivity());
    }

    /**
     * In landscape the header and topic view share the fragment_topic_view slot and replace each
     * other; in portrait the header has its own slot.
     */
    private int getHeaderFragmentId() {
        return isHorizontal()? R.id.fragment_topic_view: R.id.fragment_header;
    }

    private int getTopicFragmentId() {
        return R.id.fragment_topic_view;
    }

    /**
     * Builds a new header each time. The listeners are, in order: manage marks,
     * ShowSSSCreateReviewDialog, solve cases with no daily subject, reviewSpecificExamSession and
     * update(). replace removes whatever held the slot, including an open topic view in landscape.
     * commit throws after the state has been saved, and that case is only logged.
     */
    private void openHeaderFragment() {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        final ProductHeaderFragment header_fragment = new ProductHeaderFragment();
        header_fragment.setListeners(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowSSSCreateManageMarksDialog();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowSSSCreateReviewDialog();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowSSSCreateSolveCasesDialog(null);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reviewSpecificExamSession();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                update();
            }
        });
        transaction.replace(getHeaderFragmentId(), header_fragment);
        try {
            transaction.commit();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        // Night mode and progress for the new header are deferred through TheApp.runOnUiThread
        // instead of being applied right after commit.
        TheApp.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                header_fragment.updateNightMode();
                updateProgress();
            }
        });
    }

    /**
     * Progress is refreshed on close because the dialogs can change marks or start sessions.
     */
    private void removeCustomDialog() {
        dialog_placeholder.removeAllViews();
        dialog_placeholder.setVisibility(View.GONE);
        updateProgress();
    }

    @Override
    public boolean onBackPressed() {
        boolean handled = true;
        if (dialog_placeholder != null && dialog_placeholder.getVisibility() == View.VISIBLE) {
            removeCustomDialog();
        } else {
            mStartingPath = null;
            if (mAdapter == null || mProductSpinnerListLayout == null || mBackStack == null) {
                handled = false;
            } else  {
                if (mProductSpinnerListLayout.getVisibility() == View.VISIBLE) {
                    hideSpinnerList();
                } else {
                    Fragment fragment = getChildFragmentManager().findFragmentById(getTopicFragmentId());
                    if(fragment != null && fragment instanceof TopicViewFragment) {
                        // The topic view gets the press first; if it does not use it, the header
                        // takes the slot back, which in landscape closes the topic.
                        if(!((TopicViewFragment) fragment).onBackPressed()) {
                            openHeaderFragment();
                        }
                    } else if (mSearchText.getText()!= null && mSearchText.getText().length() != 0) {
                        clearSearch();
                    } else if (mBackStack.empty()) {
                        // A drilled level with an empty stack, as after opening through a starting
                        // path, goes back to the product root.
                        if(mAdapter.getCurrentTag() != null) {
                            updateListBySelectedProduct();
                        } else if (!openNavigationPane()) {
                            handled = false;
                        }
                    } else {
                        ProductTag tag = mBackStack.pop();
                        updateListByTag(tag, null);
                    }
                }
            }
        }
        return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request code 2143, every result code other than 44 closes the dialog and refreshes
        // progress; other requests only reach the superclass.
        if (requestCode == 2143) {
            if (resultCode != 44) {
                removeCustomDialog();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The progress spinner and the search icon occupy the same place; exactly one is visible.
     */
    private void showSearchProgress(boolean show) {
        if (show) {
            mProgress.setVisibility(View.VISIBLE);
            mIcon.setVisibility(View.GONE);
        } else {
            mProgress.setVisibility(View.GONE);
            mIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Empties the field, runs a search with null text and puts the tag adapter and its click
     * listener back on the list.
     */
    private void clearSearch() {
        mSearchText.setText(null);
        onSearch(null);
        mTagsList.setAdapter(mAdapter);
        mAdapter.setOnTagItemClickListener(mTagsList, mOnTagItemClickListener);
    }

    /**
     * No results hide the result bar. When the adapter reports more results than it shows, the
     * page text uses the total and the shown count, otherwise only the count. getString throws
     * IllegalStateException once the fragment is detached, and the update is then dropped.
     */
    private void showSearchStatistics() {
        try {
            if (mSearchAdapter.getCount() == 0) {
                mSearchClearLayout.setVisibility(View.GONE);
            } else {
                mSearchClearLayout.setVisibility(View.VISIBLE);
                if (mSearchAdapter.isNeedShowMore()) {
                    mSearchResult.setText(getString(R.string.search_result_page, mSearchAdapter.getTotal(), mSearchAdapter.getItemCount()));
                } else {
                    mSearchResult.setText(getString(R.string.search_result, mSearchAdapter.getItemCount()));
                }
            }
        } catch (IllegalStateException e) {}
    }

    /**
     * Searches only within the selected product; without one nothing happens.
     */
    private void onSearch(String search_text) {
        if (mSearchAdapter != null) {
            if (mSelectedProduct != null) {
                mSearchAdapter.search(search_text, mSelectedProduct.getId());
            }
        }
    }
    /**
     * A topic result opens the topic; a result with only a path asks MainActivity to open the
     * product list at that path.
     */
    private TopicSearchAdapter.OnTopicItemClickListener mOnTopicItemClickListener = new TopicSearchAdapter.OnTopicItemClickListener() {
        @Override
        public void onTopicItemClick(Topic topic, String path) {
            if (topic != null) {
                openTopic(topic);
            } else if (path != null) {
                ((MainActivity)getActivity()).toProductList(path);
            }
        }
    };

    /**
     * Pushes the level being left, when there is one, so back can return to it; the root level
     * passes null and pushes nothing. updateProgress lets the adapter forward a tag to this
     * fragment's header update.
     */
    private TagsAdapter.OnTagItemClickListener mOnTagItemClickListener = new TagsAdapter.OnTagItemClickListener() {
        @Override
        public void onTagItemClick(ProductTag currentTag, ProductTag tag) {
            mStartingPath = null;
            if(currentTag != null) {
                mBackStack.push(currentTag);
            }
            updateListByTag(tag, null);
        }

        @Override
        public void onTopicClick(Topic topic) {
            openTopic(topic);
        }

        @Override
        public void updateProgress(ProductTag tag) {
            ProductsFragment.this.updateProgress(tag);
        }
    };

    /**
     * Rows for the fixed topic list in showMarkOptionsDialog, each with its own mark menu. The
     * counter is held through a WeakReference, and mMark is the kind the dialog filters on, so
     * every single-row change recounts against it.
     */
    private static class SimpleTopicAdapter extends BaseAdapter {
        private ArrayList<Topic> mTopics;
        private WeakReference<TextView> mTextViewCount;
        private int mMark;

        @Override
        public int getCount() {
            return mTopics.size();
        }

        @Override
        public Object getItem(int position) {
            return mTopics.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public SimpleTopicAdapter(int mark, ArrayList<Topic> topics, TextView sss_topics_count) {
            mMark = mark;
            mTopics = topics;
            mTextViewCount = new WeakReference<>(sss_topics_count);
        }

        private static class ViewHolder {
            View root;
            public TextView name;
            View topic_panel;
            View marks_layout;
            public ImageView mark_pointer;
            public ImageView mark_urgent;
            public ImageView mark_current;
            public ImageView mark_past;
            public ImageView mark_unmark;
            View mark_urgent_layout;
            View mark_current_layout;
            View mark_past_layout;
            View mark_unmark_layout;
            View indicator_cancel;
            View vertical_line;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewHolder holder;
            final ViewHolder holder1;
            View rowView;
            // A reused row resets its text colour to dark, which night mode overrides just below;
            // freshly inflated rows also hide the path and progress views.
            if (convertView != null && convertView.getTag() != null) {
                rowView = convertView;
                holder = (ViewHolder)rowView.getTag();
                holder.name.setTextColor(TheApp.getColorResId(R.color.textColor_dark));
            } else {
                rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_topic, parent, false);
                holder = new ViewHolder();
                holder.root = rowView;
                rowView.setTag(holder);
                holder.name = (TextView) holder.root.findViewById(R.id.name);
                holder.mark_pointer = (ImageView) holder.root.findViewById(R.id.mark_pointer);
                holder.marks_layout = holder.root.findViewById(R.id.marks_layout);
                holder.topic_panel = holder.root.findViewById(R.id.topic_panel);
                holder.mark_urgent_layout = holder.root.findViewById(R.id.mark_urgent_layout);
                holder.mark_current_layout = holder.root.findViewById(R.id.mark_current_layout);
                holder.mark_past_layout = holder.root.findViewById(R.id.mark_past_layout);
                holder.mark_unmark_layout = holder.root.findViewById(R.id.mark_unmark_layout);
                holder.mark_urgent = (ImageView) holder.root.findViewById(R.id.mark_urgent);
                holder.mark_current = (ImageView) holder.root.findViewById(R.id.mark_current);
                holder.mark_past = (ImageView) holder.root.findViewById(R.id.mark_past);
                holder.mark_unmark = (ImageView) holder.root.findViewById(R.id.mark_unmark);
                holder.indicator_cancel = holder.root.findViewById(R.id.indicator_cancel);
                holder.vertical_line = holder.root.findViewById(R.id.vertical_line);
                holder.root.findViewById(R.id.path).setVisibility(View.GONE);
                holder.root.findViewById(R.id.topic_progress).setVisibility(View.GONE);
            }

            if (new Prefs().isNightMode ()) {
                holder.name.setTextColor(TheApp.getColorResId(R.color.textColor_white));
            }
            if (new Prefs().isNightMode()) {
                holder.root.setBackgroundResource(R.color.night_bg);
            } else {
                holder.root.setBackgroundResource(android.R.color.white);
            }

            holder.mark_pointer.setVisibility(View.VISIBLE);
            holder.topic_panel.setVisibility(View.VISIBLE);

            // Builds a one-hot four-slot array from the store's current mark for the icon.
            // Example: kind 2 gives [0, 0, 1, 0]; a kind outside 0 to 3 leaves all zeros.
            int[] marks = new int[4];
            Mark mark = TopicsMarksStore.getInstance().getMark(mTopics.get(position).getId());
            if (mark.kind >= 0 && mark.kind < marks.length) {
                ++marks[mark.kind];
            }

            holder.name.setText(mTopics.get(position).getName());
            holder.vertical_line.setVisibility(View.INVISIBLE);
            holder.mark_pointer.setVisibility(View.VISIBLE);
            holder.mark_pointer.setImageBitmap(TopicsMarksStore.getMarkImage(marks));
            View marks_root = holder.root.findViewById(R.id.marks_layout);
            TopicsMarksStore.initMenu(
                    (TextView)marks_root.findViewById(R.id.mark_urgent_text),
                    (TextView)marks_root.findViewById(R.id.mark_current_text),
                    (TextView)marks_root.findViewById(R.id.mark_past_text),
                    (TextView)marks_root.findViewById(R.id.mark_unmark_text),
                    holder.mark_urgent, holder.mark_current, holder.mark_past, holder.mark_unmark);
            // Copied into a final local for the listeners; they are rebound on every call with the
            // current position, so a recycled row acts on its new topic.
            holder1 = holder;
            // Opening shows the menu and the vertical line, queues a width check and animates;
            // closing animates the menu out and hides the line.
            holder.mark_pointer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder1.marks_layout.getVisibility() == View.VISIBLE) {
                        TopicsMarksStore.animationMarkMenuHide(holder1.marks_layout);
                        holder1.vertical_line.setVisibility(View.INVISIBLE);
                    } else {
                        holder1.marks_layout.setVisibility(View.VISIBLE);
                        holder1.vertical_line.setVisibility(View.VISIBLE);
                        TheApp.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TopicsMarksStore.checkMenuWidth(holder1.mark_urgent_layout, holder1.mark_current_layout, holder1.mark_past_layout, holder1.mark_unmark_layout);
                            }
                        });
                        TopicsMarksStore.animationMarkMenuShow(holder1.marks_layout);
                    }
                }
            });
            // The four mark handlers differ only in the target kind; each changes this topic,
            // closes the menu and hides the line.
            holder.mark_urgent_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    postMark(mTopics.get(position), 1);
                    TopicsMarksStore.animationMarkMenuHide(holder1.marks_layout);
                    holder1.vertical_line.setVisibility(View.INVISIBLE);
                }
            });
            holder.mark_current_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    postMark(mTopics.get(position), 2);
                    TopicsMarksStore.animationMarkMenuHide(holder1.marks_layout);
                    holder1.vertical_line.setVisibility(View.INVISIBLE);
                }
            });
            holder.mark_past_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    postMark(mTopics.get(position), 3);
                    TopicsMarksStore.animationMarkMenuHide(holder1.marks_layout);
                    holder1.vertical_line.setVisibility(View.INVISIBLE);
                }
            });
            holder.mark_unmark_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    postMark(mTopics.get(position), 0);
                    TopicsMarksStore.animationMarkMenuHide(holder1.marks_layout);
                    holder1.vertical_line.setVisibility(View.INVISIBLE);
                }
            });
            holder.indicator_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TopicsMarksStore.animationMarkMenuHide(holder1.marks_layout);
                    holder1.vertical_line.setVisibility(View.INVISIBLE);
                }
            });

            return rowView;
        }

        /**
         * Writes the mark to TopicsMarksStore, redraws the rows and recounts topics still carrying
         * mMark in the dialog's counter.
         */
        private void postMark(Topic topic, int mark) {
            TopicsMarksStore.getInstance().postMark(topic, mark);
            notifyDataSetChanged();
            updateTopicCount(mTextViewCount.get(), mTopics, mMark);
        }
    }
}
