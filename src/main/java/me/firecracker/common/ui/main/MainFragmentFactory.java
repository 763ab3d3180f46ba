/*
 * Picks the main-screen fragment: MainFragmentTablets when TheApp reports tablet landscape for the
 * activity, MainFragment otherwise.
 */
package me.firecracker.common.ui.main;

import android.app.Activity;
import android.support.v4.app.Fragment;

import me.firecracker.common.TheApp;

public class MainFragmentFactory {
  public static Fragment createFragment(Activity activity) {
    return TheApp.isTabletLandscape(activity) ? new MainFragmentTablets() : new MainFragment();
  }
}
