/*
 * Rewrites an HTML body so that each table becomes a thumbnail image wrapped in a link that
 * carries the table's HTML. analiseHtml stores the body and queues the item in HtmlQueue only when
 * it holds a table or an existing table link. Each analiseAsync pass then does one of three
 * things. It swaps a finished thumbnail into the marked placeholder. Or it replaces the next table
 * with a placeholder image and asks HtmlUtils to render the table to a bitmap. Or, with no tables
 * left, it hands the final body to the subclass, refreshes the view and starts the next queued
 * item. OnImageReady turns the rendered bitmap into mTableThumb and starts another pass, so passes
 * and rendering alternate until no table remains.
 */
package me.firecracker.common.Model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;

import me.firecracker.common.Prefs;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.html.HtmlQueue;
import me.firecracker.common.ui.html.IViewUpdater;
import me.firecracker.common.utils.AsyncParralelTask;
import me.firecracker.common.utils.HtmlUtils;
import me.firecracker.common.utils.ImageUtils;

public abstract class HTMLData extends DBItem implements HtmlUtils.OnImageReadyListener {
    private static final String LOG_TAG = "HTMLData";

    public static final String HTML_TABLE_VIEW_URL_BEGIN = "http://html.table/";

    /**
     * Data URI of the latest rendered table, written by OnImageReady and consumed and cleared by
     * the next pass.
     */
    private String mTableThumb;
    /**
     * Held weakly so this item does not keep the view alive.
     */
    private WeakReference<IViewUpdater> mViewUpdater;
    public abstract String getBody();			//subclass must override this method
    protected abstract void OnAnaliseFinished(String result); //subclass must override this method

    /**
     * Working copy of the body, rewritten one table per pass.
     */
    private String  bodyWithImages = null;
    /**
     * Set once any table has been replaced; only then does the final pass report the result and
     * update the view.
     */
    private boolean mIsTableWasFound = false;

    protected void onAnaliseFinished(){
        OnAnaliseFinished(bodyWithImages);
    }

    /**
     * PNG is lossless, so the quality argument has no effect; the result can be used directly as
     * an img src.
     */
    private String makeWebImage(Bitmap bmp){
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        return "data:image/png;base64,"+Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    protected void analiseHtml(String body){
        bodyWithImages = body;
        if(bodyWithImages.contains("<table") ||
           bodyWithImages.contains(HTML_TABLE_VIEW_URL_BEGIN)){
            // Bodies without tables are never queued, so OnAnaliseFinished is not called for them
            // through this path.
            HtmlQueue.addToQueue(this);
        }
    }

    public void analiseAsync(){
        new AsyncParralelTask<Void, Void, Runnable>(){

            @Override
            protected Runnable doInBackground(Void... params) {

                Runnable result = null; 	//postExecute runnable

                String startString = "<table";
                String endString = "</table>";

                // These marks tag the placeholder img so a later pass can find it and swap in the
                // real thumbnail.
                String mark_begin = " temporary_mark_begin1234567890 ";
                String mark_end = " temporary_mark_end0987654321 ";

                if(bodyWithImages.contains(mark_begin) && mTableThumb != null){
                    //create webImage
                    String thumb_str = mTableThumb;
                    // Cleared so each thumbnail is inserted only once.
                    mTableThumb = null;

                    // The span runs from the marked img start to the end of its closing "/>"
                    // searched from there; the replacement keeps the enclosing link and drops the
                    // marks.
                    int begin = bodyWithImages.indexOf("<img "+mark_begin+" src='");
                    String t = "' width='100%'"+mark_end+"/>";
                    int end = bodyWithImages.indexOf(t,begin)+t.length();
                    bodyWithImages =  bodyWithImages.substring(0,begin)+
                            "<img src='"+thumb_str+"' width='100%'/>" +
                            bodyWithImages.substring(end);

                    // Scheduled after the background work so the next pass looks for further
                    // tables.
                    result = new Runnable() {

                        @Override
                        public void run() {
                            analiseAsync();
                        }
                    };

                }else if(bodyWithImages.contains(startString) &&
                        bodyWithImages.contains(endString)){
                    mIsTableWasFound = true;

                    Resources res = TheApp.getStaticApplicationContext().getResources();
                    // Placeholder thumbnail from a bundled drawable, sized with ImageUtils to the
                    // display width and the table_thump_height dimension.
                    Bitmap thumb = BitmapFactory.decodeResource(res, R.drawable.table_thumb);

                    int table_thump_height = (int) res.getDimension(R.dimen.table_thump_height);
                    int display_w = TheApp.getCurrentDisplayWidth();

                    Bitmap thumb_scaled = ImageUtils.appendToWidth(
                            ImageUtils.scaleBitmapToFitNotIncrease(thumb, display_w, table_thump_height),display_w, Bitmap.Config.RGB_565);
                    // The original is recycled only when scaling produced a new bitmap, because
                    // the returned one is still needed for encoding.
                    if(thumb_scaled != thumb)
                        thumb.recycle();

                    String thumb_str = makeWebImage(thumb_scaled);
                    thumb_scaled.recycle();

                    // Takes the first table through its first closing tag. For
                    // "a<table>x</table>b", begin is 1, end is 9+8=17 and table is
                    // "<table>x</table>".
                    final int begin = bodyWithImages.indexOf(startString);
                    int end = bodyWithImages.indexOf(endString, begin)+endString.length();
                    final String table = bodyWithImages.substring(begin, end);
                    // Rendering is started from onPostExecute, after this pass has finished
                    // rewriting the body.
                    result = new Runnable() {

                        @Override
                        public void run() {

                            HtmlUtils.htmlToBitmap(table,new Prefs().getFontScalePercent(), HTMLData.this);		//result will be callback in HTMLData
                        }
                    };


                    // The table is replaced by a link whose href is the table-view prefix plus the
                    // Base64 of the table's bytes, wrapping the marked placeholder image.
                    bodyWithImages =
                            bodyWithImages.substring(0, begin) +
                                    "<br/>" +
                                    "<a href='"+ HTML_TABLE_VIEW_URL_BEGIN +Base64.encodeToString(table.getBytes(), Base64.DEFAULT)+"'>"+
                                        "<img "+mark_begin+" src='"+thumb_str+"' width='100%'"+mark_end+"/>"+
                                    "</a>"+
                                    "</br>" +
                                    bodyWithImages.substring(end);



                }else{
                    // No tables remain. Without a prior replacement the subclass is not notified
                    // and the view is not refreshed.
                    if(mIsTableWasFound){
                        onAnaliseFinished();
                        result = new Runnable() {

                            @Override
                            public void run() {
                                updateView();
                            }
                        };
                    }

                    // The queue advances only from this final pass, so one item's tables are all
                    // handled before the next item starts.
                    HtmlQueue.runNext();
                }
                return result;
            }
            @Override
            protected void onPostExecute(Runnable result) {
                // Runs on the task's post-execute step with whatever follow-up the background pass
                // chose; null means nothing more for this item.
                if(result!=null)
                    result.run();
            }
        }.FileworkLongExecute();

    }

    public void setViewUpdater(IViewUpdater viewUpdater){
        mViewUpdater = new WeakReference<IViewUpdater>(viewUpdater);
    }

    /**
     * A null bitmap starts no further pass, so the item then never reaches its final pass or
     * advances the queue.
     */
    @Override
    public void OnImageReady(Bitmap bmp) {
        if(bmp!=null){
            Resources res = TheApp.getStaticApplicationContext().getResources();

            Rect rect = ImageUtils.getCropRect(bmp,0);

            Bitmap croped = Bitmap.createBitmap(bmp, rect.left, rect.top,
                    rect.width(),rect.height());
            // The source is recycled only when a separate cropped bitmap was returned.
            if(croped != bmp)
                bmp.recycle();

            int table_thump_height = (int) res.getDimension(R.dimen.table_thump_height);
            int display_w = TheApp.getCurrentDisplayWidth();

            Bitmap thumb_scaled = ImageUtils.appendToWidth(
                    ImageUtils.scaleBitmapToFitNotIncrease(croped, display_w, table_thump_height),display_w, null);
            // Same rule as above: the cropped bitmap is recycled only if scaling replaced it.
            if(thumb_scaled != croped)
                croped.recycle();

            mTableThumb = makeWebImage(thumb_scaled);
            thumb_scaled.recycle();

            //again check bodyWithImages for tables
            analiseAsync();
        }

    }

    /**
     * Skipped if no updater was set or it has already been collected.
     */
    private void updateView(){
        if(mViewUpdater != null && mViewUpdater.get() != null){
            mViewUpdater.get().update(this);
        }
    }
}
