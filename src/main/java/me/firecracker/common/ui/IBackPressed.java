/*
 * A component that handles a back press itself and returns a boolean.
 */
package me.firecracker.common.ui;

public interface IBackPressed {
    public boolean onBackPressed();
}
