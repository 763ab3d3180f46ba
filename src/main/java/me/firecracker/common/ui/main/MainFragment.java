/*
 * Builds the main screen from layout and view ids supplied by TheApp.RM(), hosting a child
 * DashboardFragment beside a progress ring, a header with progress, today's date and an
 * add-subject button. updateUI runs on resume and whenever weekly topics change; it asks the
 * server for the recalls streak and fills both progress displays from the current user's values
 * when the reply arrives, sets the date, refreshes the dashboard and sets the add-subject button's
 * visibility. The menu view, back presses and touches in the top-left corner of the scroll view
 * all lead to the sliding pane held by the MainActivity host. Night mode swaps the drag view's
 * background and is passed on to the dashboard.
 */
package me.firecracker.common.ui.main;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SlidingPaneLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import me.firecracker.common.Model.Assignment;
import me.firecracker.common.Model.User;
import me.firecracker.common.Model.UserDate;
import me.firecracker.common.Model.refresh.AssignmentProgressValue;
import me.firecracker.common.Network.IFirebaseStorage;
import me.firecracker.common.Network.ServerAPI;
import me.firecracker.common.Network.SignUpDetails;
import me.firecracker.common.Prefs;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.IBackPressed;
import me.firecracker.common.ui.INightContainer;
import me.firecracker.common.ui.RoundProgressBar;
import me.firecracker.common.ui.exam.scorecard.ScorecardActivity;
import me.firecracker.common.ui.views.ScreenHeader;
import me.firecracker.common.utils.NetworkUtils;

public class MainFragment extends Fragment implements INightContainer, IMainFragment, IBackPressed, IFirebaseStorage.OnWeeklyTopicsUpdatedListener {
  /**
   * Found by id through the child fragment manager, so it is present only if the inflated layout
   * declares that fragment.
   */
  private DashboardFragment mDashboardFragment;
  private View rootView;

  private RoundProgressBar mRoundProgressBar;
  private View mMainProgressLayout;
  private TextView mCurrentTaskDate;
  private ScreenHeader mScreenHeader;
  private View mAddSubjectButton;

  private ScrollView mMainScroll;
  private View mMenu;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(TheApp.RM().get_layout_content_main(), container, false);

    // The app-wide network progress bar is pointed at this screen's bar; updateUI repeats this so
    // the reference follows whichever screen last refreshed.
    TheApp.getInstance().setNetProgress((ProgressBar) rootView.findViewById(TheApp.RM().get_net_progress()));

    mDashboardFragment= (DashboardFragment) getChildFragmentManager().findFragmentById(TheApp.RM().get_id_fragment_dashboard());
    mMainProgressLayout = rootView.findViewById(TheApp.RM().get_id_main_progress_layout());
    mRoundProgressBar = (RoundProgressBar) rootView.findViewById(TheApp.RM().get_id_round_progress());
    mScreenHeader = (ScreenHeader) rootView.findViewById(R.id.screen_header);
    mMainScroll = (ScrollView) rootView.findViewById(TheApp.RM().get_id_main_scroll());
    mMenu = rootView.findViewById(R.id.menu);

    // A touch inside a square of side panel_height at the top-left is sent to the menu view and
    // consumed; with panel_height 56px, a touch at (20, 30) goes to the menu, while one at (20,
    // 80) returns false and is left to the scroll view.
    mMainScroll.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        boolean result = false;
        int size_in_pixels = (int) getResources().getDimension(R.dimen.panel_height);
        if (event.getX() < size_in_pixels && event.getY() < size_in_pixels) {
          mMenu.dispatchTouchEvent(event);
          result = true;
        }

        return result;
      }
    });

    mAddSubjectButton = rootView.findViewById(TheApp.RM().get_id_add_subject_button());
    mAddSubjectButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        User currentUser = User.getCurrentUser();
        if (currentUser == null) return;

        final SignUpDetails.TestKind testKind = currentUser.getTestKind();
        String scorecardObject = currentUser.getScorecardObject();
        // Because of short-circuiting, the connectivity check, which may show a message, runs only
        // when no scorecard object is stored on the user.
        if (scorecardObject != null || NetworkUtils.checkInternetAndShowMessage(getContext())) {
          final int[] scorecardIds = SignUpDetails.TestKind.getScorecardIds(testKind);
          ServerAPI.getInstance().getScorecard(scorecardIds, new ServerAPI.OnResponseListener() {
            @Override
            public void OnResponse(boolean isSucceed, Object obj) {
              // The scorecard screen opens whether or not the request succeeded.
              ScorecardActivity.show(getActivity());
            }
          });

        }
      }
    });

    mCurrentTaskDate = (TextView) rootView.findViewById(TheApp.RM().get_id_current_task_date());

    // make logo smaller than screen width
    View logo = rootView.findViewById(TheApp.RM().get_id_logo());
    ViewGroup.LayoutParams layoutParams = logo.getLayoutParams();
    // The logo width is half the display's smaller dimension, e.g. 540px on a display whose
    // smaller side is 1080px.
    layoutParams.width = TheApp.getDisplayMinWidth() / 2;
    logo.setLayoutParams(layoutParams);

    mRoundProgressBar.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (getActivity() != null) {
          MainActivity mainActivity = ((MainActivity) getActivity());
          // Tapping the ring reloads assignments from the server, with no listener for the result.
          mainActivity.updateAssignmentsFromServer(null);
        }
      }
    });

    // Registering here makes OnWeeklyTopicsUpdated, and so updateUI, run whenever the weekly
    // topics change.
    TheApp.getInstance().getFirebaseStorage().setOnWeeklyTopicsUpdatedListener(this);

    mMenu.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        openNavigationPane();
      }
    });

    // These Window bar-color setters exist only from API 21, so older devices keep their default
    // bar colors.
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

    setHasOptionsMenu(true);
    // Applies the night or day background once the views exist.
    updateNightMode();
    return rootView;
  }

  @Override
  public void OnWeeklyTopicsUpdated() {
    updateUI();
  }

  private void setupAddSubjectButton() {
    // Returns early, keeping the current visibility, when the button is not yet bound or no user
    // is set; otherwise the button shows only in DTP mode.
    if (mAddSubjectButton == null || User.getCurrentUser() == null) return;
    mAddSubjectButton.setVisibility(User.getCurrentUser().isDTPMode() ? View.VISIBLE : View.GONE);
  }

  @Override
  public void showMarkTopicsPanel(boolean isShow) {
    if (mDashboardFragment != null) {
      mDashboardFragment.showMarkTopicsPanel(isShow);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // The animation object is a static field shared through MainActivity.
    mMainProgressLayout.startAnimation(MainActivity.mAnimationMainProgress);
    updateUI();
  }

  @Override
  public void updateUI() {
    if (getActivity() != null) {
      TheApp.getInstance().setNetProgress((ProgressBar) rootView.findViewById(TheApp.RM().get_net_progress()));
      // The progress values are filled in asynchronously; on failure or with no current user, both
      // displays are reset to 0, 0, 0.
      ServerAPI.getInstance().getRecallsStreak(new ServerAPI.OnResponseListener() {
        @Override
        public void OnResponse(boolean isSucceed, Object obj) {
          User currentUser = User.getCurrentUser();
          if (isSucceed && currentUser != null) {
            AssignmentProgressValue assignmentProgressValue = currentUser.getTodayProgressValue();
            mRoundProgressBar.setProgress(assignmentProgressValue.score1_2, assignmentProgressValue.score3, assignmentProgressValue.score4_5);
            mScreenHeader.setProgress(assignmentProgressValue.score1_2, assignmentProgressValue.score3, assignmentProgressValue.score4_5);
          } else {
            mRoundProgressBar.setProgress(0, 0, 0);
            mScreenHeader.setProgress(0, 0, 0);
          }
        }
      });

      User currentUser = ServerAPI.getInstance().getCurrentUser();

      // Without a current user, the date view is left as it was.
      if (currentUser != null) {
        String dateString = Assignment.getDateString(new UserDate().getDateForComparison());
        mCurrentTaskDate.setText(dateString);
        mCurrentTaskDate.setVisibility(View.VISIBLE);
      }

      mDashboardFragment.updateUI();

      setupAddSubjectButton();
    }
  }

  @Override
  public void updateNightMode() {
    // The preference is read on every call, so a change is picked up at the next refresh.
    boolean isNight = new Prefs().isNightMode();
    if (rootView != null) {
      rootView.findViewById(TheApp.RM().get_id_dragView()).setBackgroundResource(isNight ? R.color.night_bg : R.color.bg_white);
    }

    if (mDashboardFragment != null) {
      mDashboardFragment.updateNightMode();
    }
  }

  /**
   * Returns true only when it actually opens the pane; if there is no host, no pane, or the pane
   * is already open, it returns false. The host is cast to MainActivity.
   */
  private boolean openNavigationPane() {
    if (getActivity() != null) {
      SlidingPaneLayout slidingPaneLayout = ((MainActivity) getActivity()).mSideSlideLayout;
      if (slidingPaneLayout != null && !slidingPaneLayout.isOpen()) {
        slidingPaneLayout.openPane();
        return true;
      }
    }

    return false;
  }

  @Override
  public boolean onBackPressed() {
    // A back press is consumed only by opening a closed pane; when the pane is already open, false
    // leaves the press to the caller.
    return openNavigationPane();
  }

}
