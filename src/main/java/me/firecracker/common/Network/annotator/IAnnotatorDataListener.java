/*
 * Callback AnnotatorStore invokes whenever its annotation data may have changed.
 */
package me.firecracker.common.Network.annotator;

public interface IAnnotatorDataListener {
    public void onAnnotatorDataChanged();
}
