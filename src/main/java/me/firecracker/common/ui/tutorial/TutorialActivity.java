/*
 * Shows a swipeable tutorial as a ViewPager of layout pages chosen by TutorialType, with one dot
 * for every page except the last. show starts the activity for a result. Reaching the final page,
 * by selecting it or by a long left fling from the page before it, finishes with RESULT_OK. Each
 * page fragment wires up whichever buttons its layout contains, sizes an optional panel from a
 * reference view, and sets up mark icons. A result returned here with request code 2341 and an
 * accepted result code is forwarded to the caller; any other result also finishes the activity.
 */
package me.firecracker.common.ui.tutorial;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import me.firecracker.common.Model.product.TopicsMarksStore;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.FCActivity;
import me.firecracker.common.ui.PreSignUpActivity;

public class TutorialActivity extends FCActivity {

    /**
     * show uses this as the request code, and onActivityResult also accepts it as a result code.
     */
    public static final int REQUEST_ID = 2106;

    private ViewPager mViewPager;
    private TutorialPagerAdapter mTutorialPagerAdapter;
    private ImageView[] mDots;
    private LinearLayout mDotsLayout;
    private GestureDetector mGestureDetector;
    /**
     * Intent extra key that carries the TutorialType name.
     */
    private static String TUTORIAL_TYPE = "tutorial_type";

    /**
     * The ordinal selects a row of TUTORIALS, so the constant order must match the row order.
     */
    public enum TutorialType {
        FIRST_START,
        AFTER_CREATE_ACCOUNT
    }

    /**
     * The type is sent as its name string, and the caller receives the outcome in onActivityResult
     * under REQUEST_ID.
     */
    public static void show(Activity context, TutorialType type) {
        Intent intent = new Intent(context, TutorialActivity.class);
        intent.putExtra(TUTORIAL_TYPE, type.name());
        context.startActivityForResult(intent, REQUEST_ID);
        context.overridePendingTransition(R.anim.show_translate_up, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        Intent intent = getIntent();
        // valueOf throws if the extra is missing or is not a constant name, so the activity has to
        // be started through show.
        TutorialType tutorialType = TutorialType.valueOf(intent.getStringExtra(TUTORIAL_TYPE));
        mTutorialPagerAdapter = new TutorialPagerAdapter(getSupportFragmentManager(), tutorialType);
        mDotsLayout = (LinearLayout) findViewById(R.id.dots_layout);
        // One dot per page except the last. FIRST_START has 4 layouts and gets 3 dots;
        // AFTER_CREATE_ACCOUNT has 5 and gets 4.
        mDots = new ImageView[mTutorialPagerAdapter.getCount() - 1];
        for (int i = 0; i < mDots.length; i++) {
            mDots[i] = new ImageView(this);
            mDots[i].setImageResource(R.drawable.round_unselected);
            mDotsLayout.addView(mDots[i]);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            float d = TheApp.getDisplayDensity();
            // Margins of 5 dp converted to pixels, for example 15 px at density 3.
            lp.setMargins((int) (5 * d), (int) (5 * d), (int) (5 * d), (int) (5 * d));
            mDots[i].setLayoutParams(lp);
        }
        // Marks the first page as current. This requires at least one dot, which means at least
        // two layouts per type.
        mDots[0].setImageResource(R.drawable.round_selected);

        mViewPager = (ViewPager) findViewById(R.id.help_pager);
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.setAdapter(mTutorialPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The last page closes the tutorial as soon as it is selected. It has no dot, so
                // every dot shows as unselected at that moment.
                if (mViewPager.getCurrentItem() == mTutorialPagerAdapter.getCount() - 1) {
                    onClose(null);
                }
                for(int i = 0; i < mDots.length; i++) {
                    if (i == position) {
                        mDots[i].setImageResource(R.drawable.round_selected);
                    } else {
                        mDots[i].setImageResource(R.drawable.round_unselected);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        // The detector sees touches first. onFling returns false and the other callbacks keep
        // their SimpleOnGestureListener defaults, so the pager still scrolls. The null check
        // covers touches that arrive before the detector is assigned.
        mViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetector != null && mGestureDetector.onTouchEvent(event);
            }
        });

        // Swiping left on the last real page closes the tutorial
        mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 != null && e2 != null) {
                    int dx = (int) (e2.getX() - e1.getX());
                    // Closes on a fling from the last dotted page (count minus 2) that moves left
                    // by more than a fifth of the display's minimum width. A minimum width of 1080
                    // gives a 216-pixel threshold, so a dx of -300 closes.
                    if (mViewPager.getCurrentItem() == mTutorialPagerAdapter.getCount() - 2 &&
                            dx < -TheApp.getDisplayMinWidth() / 5) {
                        onClose(null);
                    }
                }
                return false;
            }
        });
    }

    /**
     * The View parameter matches the onClick signature; the argument itself is not read.
     */
    public void onClose(View v) {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("TutorialActivity", "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
        // Only results with request code 2341 and either RESULT_OK or REQUEST_ID are passed on to
        // the caller. Every other result also finishes the activity, but without setting a result
        // here.
        if (requestCode == 2341 && (resultCode == RESULT_OK || resultCode == REQUEST_ID)) {
            Log.e("TutorialActivity", "onActivityResult OK requestCode=" + requestCode + " resultCode=" + resultCode);
            setResult(resultCode, data);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            finish();
        }
    }

    public static class TutorialPagerAdapter extends FragmentPagerAdapter {
        /**
         * One row per TutorialType ordinal. The last entry of each row is the page that finishes
         * the activity when it is selected. The second row reads its layout ids from TheApp.RM()
         * when the adapter is constructed.
         */
        private int[][] TUTORIALS = {
                {R.layout.tutorial_1_1, R.layout.tutorial_1_2, R.layout.tutorial_1_3, R.layout.tutorial_0},
                {
                    TheApp.RM().get_layout_tutorial_2_1(),
                    TheApp.RM().get_layout_tutorial_2_2(),
                    TheApp.RM().get_layout_tutorial_2_3(),
                    TheApp.RM().get_layout_tutorial_2_4(),
                    TheApp.RM().get_layout_tutorial_0()
                }
        };
        private TutorialType mTutorialType;

        public TutorialPagerAdapter(FragmentManager fm, TutorialType tutorialType) {
            super(fm);
            mTutorialType = tutorialType;
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            // The position indexes the type's row directly, so it must be below getCount.
            return TutorialPageFragment.newInstance(TUTORIALS[mTutorialType.ordinal()][position]);
        }

        @Override
        public int getCount() {
            return TUTORIALS[mTutorialType.ordinal()].length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }
    }

    public static class TutorialPageFragment extends Fragment {

        private static final String LAYOUT = "layout";
        private int mLayout;
        private View rootView;

        /**
         * The layout id is stored in the arguments bundle, so a recreated fragment inflates the
         * same page.
         */
        public static TutorialPageFragment newInstance(int layout) {
            TutorialPageFragment fragment = new TutorialPageFragment();
            Bundle args = new Bundle();
            args.putInt(LAYOUT, layout);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            mLayout = getArguments().getInt(LAYOUT);
            rootView = inflater.inflate(mLayout, container, false);

            // Buttons are optional; only those found in the inflated layout get listeners. The
            // login button finishes without setting a result, so the caller receives the default
            // RESULT_CANCELED.
            View login_button = rootView.findViewById(R.id.login_button);
            if (login_button != null) {
                login_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.finish();
                        }
                    }
                });
            }

            View signup_button = rootView.findViewById(R.id.signup_button);
            if (signup_button != null) {
                signup_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PreSignUpActivity.show(getActivity());
                    }
                });
            }

            // The get-started button finishes with RESULT_OK, the same result as reaching the last
            // page.
            View getstarted_button = rootView.findViewById(TheApp.RM().get_id_getstarted_button());
            if (getstarted_button != null) {
                getstarted_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.setResult(RESULT_OK);
                            activity.finish();
                        }
                    }
                });
            }

            // Match the panel height to the reference view once it has been laid out
            final View panel_for_resize = rootView.findViewById(TheApp.RM().get_id_panel_for_resize());
            if (panel_for_resize != null) {
                // The work is posted to the UI thread so it runs after the current pass. If the
                // reference view has no height yet, one more attempt runs a second later, and 30
                // pixels is used if the height is still zero.
                TheApp.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        View view_by_resize = rootView.findViewById(TheApp.RM().get_id_view_by_resize());
                        int h = view_by_resize.getHeight();
                        if (h == 0) {
                            TheApp.getInstance().runOnUiThreadDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    View view_by_resize = rootView.findViewById(TheApp.RM().get_id_view_by_resize());
                                    int h = view_by_resize.getHeight();
                                    if (h == 0) {
                                        h = 30;
                                    }

                                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT,
                                            h);

                                    // The panel takes the full parent width and the reference
                                    // view's height, in FrameLayout parameters.
                                    panel_for_resize.setLayoutParams(lp);
                                }
                            }, 1000L);
                        } else {
                            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    h);

                            panel_for_resize.setLayoutParams(lp);
                        }
                    }
                });
            }

            View mark_urgent = rootView.findViewById(R.id.mark_urgent);
            // mark_urgent alone decides whether the mark icons are set up; the current and past
            // views are cast and passed along with it, and the remaining initMenu arguments are
            // null.
            if (mark_urgent != null) {
                View mark_current = rootView.findViewById(R.id.mark_current);
                View mark_past = rootView.findViewById(R.id.mark_past);
                TopicsMarksStore.initMenu(null, null, null, null,
                        (ImageView)mark_urgent, (ImageView)mark_current, (ImageView)mark_past, null);
            }



            return rootView;
        }
    }
}
