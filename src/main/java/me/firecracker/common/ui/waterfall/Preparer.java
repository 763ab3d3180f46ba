/*
 * Spreads bitmaps over a fixed number of columns and works out display heights so that every
 * column ends at the same height. Each bitmap goes into whichever column is currently shortest.
 * Each column is then scaled to the height of the shortest column. Columns are filled by prepare
 * and read back through getCountForColumn and getBmp. The column lists are never cleared, so a
 * second prepare call appends to the first layout instead of replacing it.
 */
package me.firecracker.common.ui.waterfall;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class Preparer {
    private int hor_count = 0;
    private ArrayList<Bmp> col_bitmaps[];

    public Preparer(int hor_count)
    {
        this.hor_count = hor_count;
        col_bitmaps = new ArrayList[hor_count];
        for (int i=0; i<hor_count; i++)
            col_bitmaps[i] = new ArrayList<Bmp>();
    }

    public void prepare(ArrayList<Bitmap> bitmaps)
    {
        for (int i=0; i<bitmaps.size(); i++) {
            Bitmap bmp = bitmaps.get(i);
            if (bmp!=null) {
                // The tag is the position in the input list, and it still counts null entries that
                // are skipped.
                getMinCol().add(new Bmp(bmp, i));
            }
        }

        // к какой высоте приводим все колонки
        int min_height = getColRealHeight(0);
        for (int i=0; i<hor_count; i++)
        {
            int h = getColRealHeight(i);
            if (min_height>h)
                min_height=h;
        }

        for (int i=0; i<hor_count; i++)
        {
            // к какой высоте привести все изображения в данной колонке
            int h = getColRealHeight(i);

            int cur_h=0;
            int screen_height = 0;
            for (int u=0; u<col_bitmaps[i].size(); u++) {

                Bmp bmp = col_bitmaps[i].get(u);

                cur_h+=bmp.height;
                // Cumulative rounding keeps the column total exact. For example, with real heights
                // 100 and 300 (h=400) and min_height 200: the first image gets (int)(200*0.25)=50,
                // and the second gets 200-50=150. The sum is exactly 200, so rounding errors never
                // pile up down the column.
                float coef = (float)cur_h/h;
                int cur_scr_height = (int)(min_height * coef);
                bmp.scr_height = cur_scr_height - screen_height;
                screen_height+=bmp.scr_height;
            }
        }
    }

    /**
     * Ties go to the lowest index because the test is strict. Starting from empty columns, the
     * first images therefore go to columns 0, 1, 2 and so on, one each.
     */
    private ArrayList<Bmp> getMinCol() {
        int result_index = 0;
        int h = getColRealHeight(0);
        for (int i=0; i<hor_count; i++)
        {
            int h_cur = getColRealHeight(i);
            if (h_cur<h) {
                h = h_cur;
                result_index = i;
            }
        }

        return col_bitmaps[result_index];
    }

    /**
     * The heights are summed again on every call, with nothing cached, so adding n images costs
     * about n squared additions.
     */
    private int getColRealHeight(int index) {
        int result = 0;
        for (Bmp bmp : col_bitmaps[index]) {
            result += bmp.height;
        }
        return result;
    }

    public Bmp getBmp(int col, int index)
    {
        return col_bitmaps[col].get(index);
    }

    public int getCountForColumn(int col)
    {
        return col_bitmaps[col].size();
    }
}
