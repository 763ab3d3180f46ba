/*
 * Read-only view of an assignment's index and snoozed arrays, whatever backs them.
 */
package me.firecracker.common.Network;

abstract public class SnoozeState {
  public SnoozeState() { }

  abstract public int[] getIndex();

  abstract public int[] getSnoozed();

  public abstract int getAssignmentId();
}
