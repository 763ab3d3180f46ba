/*
 * Callback contract for views that redraw from an HTMLData, optionally with a text prefix.
 */
package me.firecracker.common.ui.html;

import me.firecracker.common.Model.HTMLData;

public interface IViewUpdater {
    public void update(HTMLData data);

    public void update(String prefix, HTMLData data);
}
