/*
 * One callback, updateNightMode, that containers implement to refresh their display.
 */
package me.firecracker.common.ui;

public interface INightContainer {
    public void updateNightMode();
}
