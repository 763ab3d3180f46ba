/*
 * Holds one start and end offset pair from a quote's ranges.
 */
package me.firecracker.common.Network.annotator;

public class Range {
    public int startOffset;
    public int endOffset;
    public Range (int st, int end) {
        startOffset = st;
        endOffset = end;
    }
}
