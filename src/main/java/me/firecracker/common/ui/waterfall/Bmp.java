/*
 * Pairs a bitmap with its index in the input list, its pixel height read once at construction, and
 * a display height that stays zero until Preparer sets it.
 */
package me.firecracker.common.ui.waterfall;

import android.graphics.Bitmap;

public class Bmp {
    public Bitmap bitmap = null;
    public int height = 0;
    public int tag =0;
    public int scr_height = 0;

    public Bmp(Bitmap bmp, int tag)
    {
        this.bitmap = bmp;
        this.height = bitmap.getHeight();
        this.tag = tag;
    }
}
