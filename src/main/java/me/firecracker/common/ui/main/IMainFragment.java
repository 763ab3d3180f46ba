/*
 * Contract for main-screen fragments: refresh content and toggle the mark-topics panel.
 */
package me.firecracker.common.ui.main;

public interface IMainFragment {
  void updateUI();
  void showMarkTopicsPanel(boolean isShow);
}
