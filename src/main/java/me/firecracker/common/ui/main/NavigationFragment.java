/*
 * Builds the side navigation pane. It inflates a layout through TheApp.RM(), shows the app version
 * and wires each entry to one of three kinds of action: swapping the fragment in R.id.main_pane,
 * opening a dialog or activity, or flipping a stored setting. The four section switches
 * (toMainScreen, toProductList, toSearch and the exam listener) share one pattern. Each replaces
 * the main pane, sets the chosen label to gray and the other three to white, closes the slide
 * pane, and passes MainActivity the new fragment's simple name (null for the main screen) for
 * orientation. Many handlers cast getActivity() to MainActivity, so the pane expects that host,
 * and updateUI fills the login label.
 */
package me.firecracker.common.ui.main;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import me.firecracker.common.Network.ServerAPI;
import me.firecracker.common.Prefs;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.PreSignUpActivity;
import me.firecracker.common.ui.exam.ExamFragment;
import me.firecracker.common.ui.product.ProductsFragment;
import me.firecracker.common.ui.topic_search.TopicSearchFragment;
import me.firecracker.common.utils.DebugLog;
import me.firecracker.common.utils.TTS;

public class NavigationFragment extends Fragment {
    /**
     * The four text labels mark the selected section: each navigation method sets the active one
     * to textColor_gray and the rest to textColor_white.
     */
    private View mTodosButton;
    private TextView mTodosText;
    private View mProductListButton;
    private TextView mProductListText;
    private View mTopicSearchButton;
    private TextView mTopicSearchText;
    private View mExamButton;
    private TextView mExamText;
    /**
     * Shows the current user's login; updateUI checks it for null, so the layout may omit it.
     */
    private TextView mLogin;
    /**
     * Kept as a field so the checkbox listeners can look their boxes up again at click time.
     */
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout and view ids come from TheApp.RM() getters, while the fragment transactions
        // below use R.id.main_pane directly.
        rootView = inflater.inflate(TheApp.RM().get_layout_fragment_navigation(), container, false);

        try {
            // Reads this app's own package info; a NameNotFoundException is only printed, leaving
            // the version label without text or a click listener.
            PackageInfo packageInfo = TheApp.getStaticApplicationContext().getPackageManager()
                    .getPackageInfo(TheApp.getStaticApplicationContext().getPackageName(), 0);
            final String cur_ver = packageInfo.versionName;
            final int versionCode = packageInfo.versionCode;

            TextView app_ver = (TextView) rootView.findViewById(TheApp.RM().get_id_app_ver());
            // When ServerAPI reports BTS, the text " BTS" is appended after the formatted version
            // string.
            if (ServerAPI.getInstance().isBTS()) {
                if (app_ver != null)
                    app_ver.setText(getString(R.string.version, cur_ver) + " BTS");
            } else {
                if (app_ver != null)
                    app_ver.setText(getString(R.string.version, cur_ver));
            }

            // Tapping the version label shows the numeric versionCode in a short toast; the label
            // itself shows only versionName.
            if(app_ver != null)
                app_ver.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(NavigationFragment.this.getActivity(),
                                ""+versionCode, Toast.LENGTH_SHORT).show();
                    }
                });

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        mLogin = (TextView) rootView.findViewById(TheApp.RM().get_id_login());

        mTodosText = (TextView) rootView.findViewById(TheApp.RM().get_id_nav_todo_tasks_text());
        mTodosButton = rootView.findViewById(TheApp.RM().get_id_nav_todo_tasks_button());
        // Switches to the main screen, then posts updateUIAndAnimate to the UI thread; the
        // getActivity() check covers the fragment being detached before the Runnable runs.
        mTodosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toMainScreen();
                TheApp.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null)
                            ((MainActivity)getActivity()).updateUIAndAnimate();
                    }
                });
            }
        });

        mProductListText = (TextView) rootView.findViewById(TheApp.RM().get_id_nav_product_list_text());
        mProductListButton = rootView.findViewById(TheApp.RM().get_id_nav_product_list_button());
        // Passing null gives the new ProductsFragment no starting path.
        mProductListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toProductList(null);
            }
        });

        mTopicSearchText = (TextView) rootView.findViewById(TheApp.RM().get_id_nav_topic_search_text());
        mTopicSearchButton = rootView.findViewById(TheApp.RM().get_id_nav_topic_search_button());
        mTopicSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toSearch();
            }
        });

        mExamText = (TextView) rootView.findViewById(TheApp.RM().get_id_nav_exam_text());
        mExamButton = rootView.findViewById(TheApp.RM().get_id_nav_exam_button());
        // Same switch as toSearch, written inline; any RuntimeException, such as a
        // ClassCastException when the host is not MainActivity, is printed and the remaining steps
        // are skipped.
        mExamButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExamFragment examFragment = null;
                try {
                    final FragmentManager man = getFragmentManager();
                    final FragmentTransaction fragmentTransaction = man.beginTransaction();
                    examFragment = new ExamFragment();
                    fragmentTransaction.replace(R.id.main_pane, examFragment);
                    fragmentTransaction.commit();

                    mTodosText.setTextColor(TheApp.getColorResId(R.color.textColor_white));
                    mProductListText.setTextColor(TheApp.getColorResId(R.color.textColor_white));
                    mTopicSearchText.setTextColor(TheApp.getColorResId(R.color.textColor_white));
                    mExamText.setTextColor(TheApp.getColorResId(R.color.textColor_gray));

                    ((MainActivity) getActivity()).mSideSlideLayout.closePane();
                    ((MainActivity) getActivity()).updateRequestedOrientation(ExamFragment.class.getSimpleName());
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        });

        // Hands off to TheApp to open the Intercom messenger.
        rootView.findViewById(TheApp.RM().get_id_nav_intercome_messaging()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TheApp.getInstance().Intercom_displayMessenger();
            }
        });

        CheckBox nightModeCheckBox = (CheckBox) rootView.findViewById(TheApp.RM().get_id_nav_nightmode_checkbox());
        // Seeds the checkbox from the stored night-mode preference.
        final Prefs prefs = new Prefs();
        nightModeCheckBox.setChecked(prefs.isNightMode());

        // One listener serves both the title and the checkbox. A checkbox click has already
        // toggled the box, and a title click toggles it here; the new state is then passed on.
        View.OnClickListener nightMode = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the fragment is detached, a click leaves the box as it is and
                // changeNightMode is not called.
                if (getActivity() != null) {
                    CheckBox checkBox = (CheckBox) rootView.findViewById(TheApp.RM().get_id_nav_nightmode_checkbox());
                    if (v != checkBox)
                        checkBox.toggle();
                    ((MainActivity) getActivity()).changeNightMode(checkBox.isChecked());
                }
            }
        };
        rootView.findViewById(TheApp.RM().get_id_nav_nightmode_title()).setOnClickListener(nightMode);
        nightModeCheckBox.setOnClickListener(nightMode);

        // The initial TTS state is read from TTS.isON(), not directly from Prefs.
        CheckBox ttsCheckBox = (CheckBox) rootView.findViewById(TheApp.RM().get_id_nav_tts_checkbox());
        ttsCheckBox.setChecked(TTS.isON());

        // Uses the same title/checkbox toggle as night mode: the new state is stored through Prefs
        // before TTS.getInstance() is called, and unlike night mode there is no getActivity()
        // check.
        View.OnClickListener tts = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Prefs prefs = new Prefs();
                CheckBox checkBox = (CheckBox) rootView.findViewById(TheApp.RM().get_id_nav_tts_checkbox());
                if (v != checkBox)
                    checkBox.toggle();
                prefs.setTextToSpeechOn(checkBox.isChecked());
                TTS.getInstance();
            }
        };
        rootView.findViewById(TheApp.RM().get_id_nav_tts_title()).setOnClickListener(tts);
        ttsCheckBox.setOnClickListener(tts);

        // Logout asks ServerAPI to delete the current user; its callback opens the login activity
        // and then resets the pane to the main screen on the UI thread.
        rootView.findViewById(TheApp.RM().get_id_nav_logout()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServerAPI.getInstance().deleteCurrentUser(new Runnable() {
                    @Override
                    public void run() {
                        TheApp.getInstance().showLoginActivity(getActivity());
                        TheApp.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                toMainScreen();
                            }
                        });
                    }
                });
            }
        });

        // The rate, font scale and study mode entries only forward to dialogs on MainActivity.
        rootView.findViewById(TheApp.RM().get_id_nav_rate()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).ShowRateDialog();
            }
        });

        rootView.findViewById(TheApp.RM().get_id_nav_font_scale()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).ShowFontScaleDialog();
            }
        });

        rootView.findViewById(TheApp.RM().get_id_nav_study_mode()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).ShowStudyModeDialog();
            }
        });

        rootView.findViewById(TheApp.RM().get_id_nav_account_details()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreSignUpActivity.showEdit(NavigationFragment.this.getActivity());
            }
        });

        // The acknowledgements entry is optional in the layout; the share-log entry below is used
        // without a null check.
        View nav_acknowledgements = rootView.findViewById(TheApp.RM().get_id_nav_acknowledgements());
        if (nav_acknowledgements != null) {
            nav_acknowledgements.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AcknowledgementsActivity.show(getActivity());
                }
            });
        }

        View nav_share_log = rootView.findViewById(TheApp.RM().get_id_nav_share_log());
        // DebugLog.getInstance() is called once at view creation, before any click on the share
        // entry.
        DebugLog.getInstance();
        nav_share_log.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugLog.getInstance().share(getActivity());
            }
        });

        // Lets the RM() implementation attach further buttons to this root view.
        TheApp.RM().NavigationFragment_additionalButtons(rootView);

        // Fills the login label once when the view is created.
        updateUI();

        return rootView;
    }

    /**
     * Puts whatever MainFragmentFactory builds for the activity into the main pane, highlights the
     * to-do label and passes null to updateRequestedOrientation.
     */
    private void toMainScreen() {
        try {
            final FragmentManager man = getFragmentManager();
            final FragmentTransaction fragmentTransaction = man.beginTransaction();
            fragmentTransaction.replace(R.id.main_pane, MainFragmentFactory.createFragment(getActivity()));
            fragmentTransaction.commit();

            mTodosText.setTextColor(TheApp.getColorResId(R.color.textColor_gray));
            mProductListText.setTextColor(TheApp.getColorResId(R.color.textColor_white));
            mTopicSearchText.setTextColor(TheApp.getColorResId(R.color.textColor_white));
            mExamText.setTextColor(TheApp.getColorResId(R.color.textColor_white));

            ((MainActivity) getActivity()).mSideSlideLayout.closePane();
            ((MainActivity) getActivity()).updateRequestedOrientation(null);
        }
        catch(RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * The path is handed to the new ProductsFragment; null is accepted, since the menu button
     * passes it.
     */
    public void toProductList(String path) {
        try {
            ProductsFragment fr;
            final FragmentManager man = getFragmentManager();
            final FragmentTransaction fragmentTransaction = man.beginTransaction();
            fr = new ProductsFragment();
            fragmentTransaction.replace(R.id.main_pane, fr);
            fragmentTransaction.commit();
            // commit() only schedules the transaction, so the fragment receives its path before it
            // is attached.
            fr.setStartingPath(path);

            mTodosText.setTextColor(TheApp.getColorResId(R.color.textColor_white));
            mProductListText.setTextColor(TheApp.getColorResId(R.color.textColor_gray));
            mTopicSearchText.setTextColor(TheApp.getColorResId(R.color.textColor_white));
            mExamText.setTextColor(TheApp.getColorResId(R.color.textColor_white));

            ((MainActivity)getActivity()).mSideSlideLayout.closePane();
            ((MainActivity)getActivity()).updateRequestedOrientation(ProductsFragment.class.getSimpleName());
        }
        catch(RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Swaps in a new TopicSearchFragment and highlights the topic search label.
     */
    public void toSearch() {
        try {
            final FragmentManager man = getFragmentManager();
            final FragmentTransaction fragmentTransaction = man.beginTransaction();
            TopicSearchFragment topicSearchFragment = new TopicSearchFragment();
            fragmentTransaction.replace(R.id.main_pane, topicSearchFragment);
            fragmentTransaction.commit();

            mTodosText.setTextColor(TheApp.getColorResId(R.color.textColor_white));
            mProductListText.setTextColor(TheApp.getColorResId(R.color.textColor_white));
            mTopicSearchText.setTextColor(TheApp.getColorResId(R.color.textColor_gray));
            mExamText.setTextColor(TheApp.getColorResId(R.color.textColor_white));

            ((MainActivity)getActivity()).mSideSlideLayout.closePane();
            ((MainActivity)getActivity()).updateRequestedOrientation(TopicSearchFragment.class.getSimpleName());
        }
        catch(RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the current user's login, or an empty string when no user is signed in.
     */
    protected void updateUI() {
        if (mLogin != null) {
            if(ServerAPI.getInstance().getCurrentUser() != null) {
                mLogin.setText(ServerAPI.getInstance().getCurrentUser().getLogin());
            } else {
                mLogin.setText("");
            }
        }
    }
}
