/*
 * A LinearLayout that shows attachment thumbnails as a staggered grid of vertical columns. Callers
 * add attachments and then call prepare with the available width. update then rebuilds every child
 * view from the thumbnails that are ready, hands them to Preparer for column placement and
 * heights, and wraps each tile's click so the listener receives the attachment's index in the
 * added list. A thumbnail that is not ready yet is left out, and its ready callback runs update
 * again, so the grid fills in as images arrive. clear only empties the list; the existing views
 * stay until the next update.
 */
package me.firecracker.common.ui.waterfall;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import me.firecracker.common.Model.Attachment;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;

public class WaterFallLayout extends LinearLayout {
    private ArrayList<Attachment> mAttachments = new ArrayList<>();
    private int img_width = -1;
    private int hor_count = -1;
    /**
     * Holds the last nonzero width passed to prepare. It is 0 if a thumbnail callback triggers
     * update before prepare has ever run.
     */
    private int mWidth;
    private OnItemClickListener mOnItemClickListener;

    public WaterFallLayout(Context context) {
        super(context);
        init();
    }

    public WaterFallLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WaterFallLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
        setGravity(Gravity.CENTER);
    }

    public void clear()
    {
        mAttachments.clear();
    }

    public void addAttachment(Attachment att)
    {
        mAttachments.add(att);
    }

    public void prepare(int width)
    {
        // A zero width, as reported before the view has been measured, is ignored and the previous
        // width is kept.
        if (width==0) return;
        mWidth = width;
        update();
    }

    private void update()
    {
        // Every update rebuilds the whole grid from scratch, so repeated callbacks never stack
        // duplicate tiles.
        removeAllViews();

        ArrayList<Bitmap> bitmaps = new ArrayList<>();
        final ArrayList<Integer> positions = new ArrayList<>();
        int attIndex = 0;
        for (Attachment att : mAttachments) {
            // Each attachment without a ready bitmap registers a callback. When that callback
            // fires, the whole layout is rebuilt again.
            Bitmap bmp = att.getThumbBitmap(new Attachment.OnBitmapReadyListener() {
                @Override
                public void OnBitmapReady(Bitmap bmp) {
                    WaterFallLayout.this.update();
                }
            });
            if (bmp!=null) {
                bitmaps.add(bmp);
                // Maps indices in bitmaps back to indices in mAttachments. For example, with three
                // attachments where the second has no thumbnail, bitmaps holds two entries and
                // positions is [0,2].
                positions.add(attIndex);
            }
            attIndex++;
        }

        // The column count comes from the first thumbnail's width. For example, mWidth 1000 and
        // width 300 give 3 columns. With only 2 bitmaps, that becomes 2 columns with img_width
        // 500.
        if (bitmaps.size()>0 && bitmaps.get(0)!=null) {
            img_width = bitmaps.get(0).getWidth();
            hor_count = (int) (mWidth / img_width);
            if (hor_count > bitmaps.size()) {
                hor_count = bitmaps.size();
                img_width = (int) (mWidth / hor_count);
            }

            // This covers a width narrower than the first thumbnail. For example, 200/300 gives 0
            // columns, which is raised to a single column.
            if (hor_count == 0) hor_count = 1;

            // A fresh Preparer is needed on every update because Preparer only ever appends to its
            // columns.
            Preparer preparer = new Preparer(hor_count);

            preparer.prepare(bitmaps);

            LinearLayout[] columns = new LinearLayout[hor_count];
            for (int col=0; col<hor_count; col++) {

                columns[col] = new LinearLayout(getContext());
                columns[col].setOrientation(VERTICAL);
                addView(columns[col]);

                for (int row=0; row<preparer.getCountForColumn(col); row++) {

                    Bmp bmp = preparer.getBmp(col, row);

                    ImageView imageView = new ImageView(getContext());
                    if (bmp.bitmap!=null)
                        imageView.setImageBitmap(bmp.bitmap);
                    else
                        imageView.setImageBitmap(BitmapFactory.decodeResource(TheApp.getStaticApplicationContext().getResources(), R.drawable.no_image));
                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    // Every tile has the same fixed width. The heights come from Preparer, so all
                    // columns end at the same height.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Attachment.ATTACHMENT_THUMB_WIDTH, bmp.scr_height);
                    imageView.setLayoutParams(lp);

                    columns[col].addView(imageView);

                    // The index into the loaded bitmaps, not into mAttachments. It is mapped back
                    // through positions when clicked.
                    imageView.setTag(bmp.tag);
                    imageView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mOnItemClickListener!=null) {
                                Object tag = v.getTag();

                                // The tag is the bitmap index set above. Tiles whose tag is not an
                                // Integer are ignored.
                                if (tag!=null && tag instanceof Integer) {
                                    int index = (Integer) tag;
                                    mOnItemClickListener.OnItemClick(positions.get(index));
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * The position passed is the index in the order attachments were added, and it counts the
     * attachments that had no thumbnail.
     */
    public interface OnItemClickListener {
        public void OnItemClick(int position);
    }
}
