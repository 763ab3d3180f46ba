/*
 * Runs the topic search screen. A query typed into the search field and sent with the keyboard's
 * search action goes to TopicSearchAdapter, and two callbacks handed to the adapter drive the
 * spinner, the result counts and the list. A topic tapped in the results opens in an inline
 * TopicViewFragment when the layout has a detail frame and TheApp reports tablet landscape;
 * otherwise it opens in TopicViewActivity, and an entry with only a path switches MainActivity to
 * the product list. Back presses are consumed step by step: first the detail pane, then the query,
 * then the navigation pane. Day and night colours are applied to every view the fragment holds,
 * and to the child detail fragment as well.
 */
package me.firecracker.common.ui.topic_search;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SlidingPaneLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import me.firecracker.common.Model.product.TopicsMarksStore;
import me.firecracker.common.Model.topic.Topic;
import me.firecracker.common.Network.ServerAPI;
import me.firecracker.common.Prefs;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.IBackPressed;
import me.firecracker.common.ui.INightContainer;
import me.firecracker.common.ui.main.MainActivity;
import me.firecracker.common.ui.topic.TopicViewActivity;
import me.firecracker.common.ui.topic.TopicViewFragment;

public class TopicSearchFragment extends Fragment implements INightContainer, IBackPressed {

    private ListView mTopicList;
    private TopicSearchAdapter mAdapter;
    private EditText mSearchText;
    private TextView mSearchResult;
    private TextView mSearchClear;
    private View mSearchClearLayout;
    private View mSearchBg;
    private TextView mSearchBgText;
    private View mProgress;
    private View mIcon;
    private View rootView;
    /**
     * The detail frame exists only in layouts that contain fragment_topic_view, so every use of it
     * is null-checked.
     */
    private View mTopicViewFragmentFrame;

    public TopicSearchFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_topic_search, container, false);
        // This screen's progress bar becomes the app-wide network progress indicator, using the
        // view id supplied by TheApp.RM().
        TheApp.getInstance().setNetProgress(
                (ProgressBar) rootView.findViewById(TheApp.RM().get_net_progress()));

        rootView.findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNavigationPane();
            }
        });

        mProgress = rootView.findViewById(R.id.search_progress);
        mIcon = rootView.findViewById(R.id.icon);
        mSearchBg = rootView.findViewById(R.id.search_bg);
        mSearchBgText = (TextView) rootView.findViewById(R.id.search_bg_text);
        mSearchClearLayout = rootView.findViewById(R.id.search_clear_layout);
        mSearchResult = (TextView) rootView.findViewById(R.id.search_result);
        mSearchClear = (TextView) rootView.findViewById(R.id.search_clear);
        mSearchClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSearch();
            }
        });
        mTopicList = (ListView) rootView.findViewById(R.id.topic_list);
        // The first callback shows the spinner. The second hides it, collapses any open detail
        // pane, redraws the rows, updates the counts and attaches the click listener to the list
        // again.
        mAdapter = new TopicSearchAdapter(
                new Runnable() {
                    @Override
                    public void run() {
                        showSearchProgress(true);
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        showSearchProgress(false);
                        if (mTopicViewFragmentFrame != null) {
                            mTopicViewFragmentFrame.setVisibility(View.GONE);
                        }
                        mAdapter.notifyDataSetChanged();
                        showSearchStatistics();
                        mAdapter.setOnTagItemClickListener(mTopicList, mOnTopicItemClickListener);
                    }
                },
                true
        );
        mTopicList.setAdapter(mAdapter);
        mSearchText = (EditText) rootView.findViewById(R.id.search_text);
        // This field is assigned after the callbacks are built, but the callbacks read it only
        // when they run, so they see the assigned value.
        mTopicViewFragmentFrame = rootView.findViewById(R.id.fragment_topic_view);
        //noinspection ConstantConditions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Activity activity = getActivity();
            if (activity != null) {
                Window window = activity.getWindow();
                if (window != null) {
                    int color = TheApp.getColorResId(R.color.colorPrimary);
                    window.setNavigationBarColor(color);
                    window.setStatusBarColor(color);
                }
            }
        }
        // Runs only after every view field is assigned, because updateNightMode touches all of
        // them.
        updateNightMode();

        mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action starts a search. Returning false lets the editor's
                // default action handling run as well.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    onSearch(mSearchText.getText().toString());
                }
                return false;
            }
        });

        return rootView;
    }

    /**
     * A non-null topic opens its detail view. With no topic, a non-null path moves the host to the
     * product list. If both are null, nothing happens.
     */
    private TopicSearchAdapter.OnTopicItemClickListener mOnTopicItemClickListener =
            new TopicSearchAdapter.OnTopicItemClickListener() {

                @Override
                public void onTopicItemClick(Topic topic, String path) {
                    if (topic != null) {
                        // Without the frame, or outside tablet landscape, the topic opens by id in
                        // its own activity instead.
                        if (mTopicViewFragmentFrame != null && TheApp.isTabletLandscape(getActivity())) {
                            mTopicViewFragmentFrame.setVisibility(View.VISIBLE);
                            Fragment fragment = getChildFragmentManager().findFragmentById(R.id.fragment_topic_view);
                            // An existing child TopicViewFragment is reused, so repeated taps
                            // replace the topic in place rather than stacking fragments.
                            if (fragment != null && fragment instanceof TopicViewFragment) {
                                ((TopicViewFragment)fragment).show(topic, TopicViewFragment.ReviewType.NORMAL, true);
                            } else {
                                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                                TopicViewFragment topic_view_fragment = new TopicViewFragment();
                                transaction.replace(R.id.fragment_topic_view, topic_view_fragment);
                                transaction.commit();
                                // commit is asynchronous, so the topic is handed to the new
                                // fragment before the transaction has run.
                                topic_view_fragment.show(topic, TopicViewFragment.ReviewType.NORMAL, true);
                            }
                        } else {
                            TopicViewActivity.show(getActivity(), topic.getId(), TopicViewFragment.ReviewType.NORMAL);
                        }
                    } else if (path != null) {
                        ((MainActivity)getActivity()).toProductList(path);
                    }
                }
            };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Once TheApp no longer reports landscape, the inline pane is hidden; taps then open
        // TopicViewActivity because the tablet-landscape check fails.
        if (mTopicViewFragmentFrame != null && !TheApp.isLandscapeOrientation()) {
            mTopicViewFragmentFrame.setVisibility(View.GONE);
        }
    }

    private void onSearch(String search_text) {
        // clearSearch passes null here when the query is cleared.
        mAdapter.search(search_text);
    }

    /**
     * The spinner and the search icon swap, so exactly one of them is visible.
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

    private void showSearchStatistics() {
        // An empty adapter shows the background hint in place of the list and result bar.
        // Otherwise the bar shows the total and loaded counts when isNeedShowMore is true (for
        // example total 120 with 20 loaded), or just the loaded count. getString throws
        // IllegalStateException when the fragment is not attached; in that case the exception is
        // swallowed and the views may be left partly updated.
        try {
            if (mAdapter.getCount() == 0) {
                mTopicList.setVisibility(View.GONE);
                mSearchClearLayout.setVisibility(View.GONE);
                mSearchBg.setVisibility(View.VISIBLE);
                mSearchBgText.setVisibility(View.VISIBLE);
            } else {
                mTopicList.setVisibility(View.VISIBLE);
                mSearchClearLayout.setVisibility(View.VISIBLE);
                if (mAdapter.isNeedShowMore()) {
                    mSearchResult.setText(getString(R.string.search_result_page, mAdapter.getTotal(), mAdapter.getItemCount()));
                } else {
                    mSearchResult.setText(getString(R.string.search_result, mAdapter.getItemCount()));
                }
                mSearchBg.setVisibility(View.GONE);
                mSearchBgText.setVisibility(View.GONE);
            }
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Does nothing until onCreateView has set rootView. Both branches style the same eight
     * targets, so a view added to one branch must be added to the other.
     */
    @Override
    public void updateNightMode() {

        if (rootView != null) {
            if (new Prefs().isNightMode()) {
                rootView.findViewById(R.id.list_scroll).setBackgroundResource(R.color.topic_search_bg_night);
                rootView.findViewById(R.id.search_edit_layout).setBackgroundResource(R.color.night_bg);
                mSearchText.setTextColor(TheApp.getColorResId(R.color.textColor_white));
                mSearchText.setHintTextColor(TheApp.getColorResId(R.color.textColor_gray));
                mSearchClearLayout.setBackgroundResource(R.color.topic_search_bg_night);
                mSearchResult.setTextColor(TheApp.getColorResId(R.color.textColor_gray));
                mSearchBgText.setTextColor(TheApp.getColorResId(R.color.textColor_gray));
                mTopicList.setBackgroundResource(R.color.night_bg);
            } else {
                rootView.findViewById(R.id.list_scroll).setBackgroundResource(R.color.topic_search_bg);
                rootView.findViewById(R.id.search_edit_layout).setBackgroundResource(android.R.color.white);
                mSearchText.setTextColor(TheApp.getColorResId(R.color.textColor_normal));
                mSearchText.setHintTextColor(TheApp.getColorResId(R.color.textColor_blind));
                mSearchClearLayout.setBackgroundResource(R.color.topic_search_bg);
                mSearchResult.setTextColor(TheApp.getColorResId(R.color.textColor_normal));
                mSearchBgText.setTextColor(TheApp.getColorResId(R.color.textColor_normal));
                mTopicList.setBackgroundResource(android.R.color.white);
            }
            if (mAdapter != null) {
                // Setting the same adapter again makes the list rebuild its rows, so they pick up
                // the new colours.
                mTopicList.setAdapter(mAdapter);
            }
            // The inline detail fragment, if present, switches mode too.
            Fragment fragment = getChildFragmentManager().findFragmentById(R.id.fragment_topic_view);
            if (fragment != null && fragment instanceof TopicViewFragment) {
                ((TopicViewFragment)fragment).updateNightMode();
            }
        }
    }

    private void clearSearch() {
        // Emptying the field first means the next back press no longer sees a query.
        mSearchText.setText(null);
        onSearch(null);
    }

    /**
     * Returns true only when the host's sliding pane exists, was closed and has just been opened.
     * A false result lets onBackPressed fall through.
     */
    private boolean openNavigationPane() {
        //noinspection ConstantConditions
        if (getActivity() != null) {
            SlidingPaneLayout sideSlideLayout = ((MainActivity) getActivity()).mSideSlideLayout;
            if (sideSlideLayout != null && !sideSlideLayout.isOpen()) {
                sideSlideLayout.openPane();
                return true;
            }
        }
        return false;
    }

    /**
     * Returning false leaves the back press to the host, which happens only when the detail pane,
     * the query and the navigation pane all decline it.
     */
    @Override
    public boolean onBackPressed() {
        if (mTopicViewFragmentFrame != null && mTopicViewFragmentFrame.getVisibility() == View.VISIBLE) {
            Fragment fragment = getChildFragmentManager().findFragmentById(R.id.fragment_topic_view);
            if (fragment != null && fragment instanceof TopicViewFragment) {
                // If the detail fragment does not consume back itself, the pane is hidden. In both
                // cases the press counts as handled.
                if (!((TopicViewFragment)fragment).onBackPressed()) {
                    mTopicViewFragmentFrame.setVisibility(View.GONE);
                }
                return true;
            }
        }

        // A non-empty query is cleared before the navigation pane is tried.
        if (mSearchText != null && mSearchText.getText() != null && mSearchText.getText().length() != 0) {
            clearSearch();
            return true;
        }
        if (openNavigationPane()) {
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume refreshes the topic marks from the server, and on success redraws the rows
        // if the adapter exists.
        TopicsMarksStore.getInstance().updateFromServer(new ServerAPI.OnResponseListener() {
            @Override
            public void OnResponse(boolean isOk, Object someobj) {
                if (isOk && mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }
}
