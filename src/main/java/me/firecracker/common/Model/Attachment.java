/*
 * Represents one image attached to a record and tagged with one of three Type values. It is built
 * from server JSON or a database row, and it is saved to and deleted from the ATTACHMENTS table.
 * Its image is fetched only when needed: getThumbBitmap(listener) calls downloadBitmap, which has
 * HTTPQuery write the full-size file and then runs createThumb. createThumb shrinks that file into
 * a thumbnail file on a background task and passes the decoded thumbnail to the view and the
 * listener. Both files are named from the url's hash, and all instances share decoded thumbnails
 * through a static ten-entry cache.
 */
package me.firecracker.common.Model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.ParseException;

import me.firecracker.common.Model.DBHelper.AttachmentContract;
import me.firecracker.common.Network.HTTPQuery;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.utils.AsyncParralelTask;
import me.firecracker.common.utils.ImageUtils;
import me.firecracker.common.utils.StoreUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Attachment extends DBItem{
    private static final String LOG_TAG = "Attachment";
    public static int ATTACHMENT_THUMB_WIDTH;
    public static int ATTACHMENT_THUMB_HEIGHT;
    static{
        // Usable width is the smallest display side minus both margins on each side; the two float
        // dimensions are summed and truncated before doubling. With a minimum width of 1080 and
        // margins of 16 and 8, it is 1080 - 24*2 = 1032.
        int widthWithBorders = (TheApp.getDisplayMinWidth() - (int)(TheApp.getStaticApplicationContext().getResources().getDimension(R.dimen.border_margin_half) + TheApp.getStaticApplicationContext().getResources().getDimension(R.dimen.border_margin_quarter))*2);
        ATTACHMENT_THUMB_WIDTH = widthWithBorders/2;
        // Halves wider than 400 px switch to thirds: 1032/2 = 516 > 400, so the width becomes
        // 1032/3 = 344 and the height 344*3 = 1032.
        if (ATTACHMENT_THUMB_WIDTH>400)
            ATTACHMENT_THUMB_WIDTH = widthWithBorders/3;
        ATTACHMENT_THUMB_HEIGHT = ATTACHMENT_THUMB_WIDTH*3;
    }
    private int id;
    private String url;
    private String caption;
    private String citation;
    private Attachment.Type type;
    /**
     * Held weakly so a pending thumbnail task does not keep a discarded view alive; a view that
     * has been cleared is skipped in onPostExecute.
     */
    private WeakReference<ImageView> mImageView = null;
    /**
     * Selects the quick or the long background queue for both the download and the thumbnail step.
     */
    private boolean mIsHighPriority = false;

    public Type getAttachmentType() {
        return type;
    }

    public enum Type{
        QUESTION_ATTACHMENT,
        MORE_INFO_ATTACHMENT,
        TOPIC_ATTACHMENT
    }

    public Attachment(){
        super();
    }

    public Attachment(String url){
        super();
        this.url = url;
    }

    /**
     * Id and url are required, and a missing one throws JSONException; caption and citation are
     * optional and stay null when absent.
     */
    public Attachment(JSONObject json, Attachment.Type type) throws JSONException, ParseException {
        super();
        if (json == null)
            throw new JSONException("json is null");
        this.id = json.getInt(AttachmentContract.ID);
        this.url= json.getString(AttachmentContract.url);
        if (json.has(AttachmentContract.caption))
            this.caption = json.getString(AttachmentContract.caption);
        if (json.has(AttachmentContract.citation))
            this.citation = json.getString(AttachmentContract.citation);
        this.type = type;
        Log.e(LOG_TAG, "Attachment Created id=" + this.id + " url=" + this.url);
    }

    public void setImageView(ImageView imageView){
        mImageView = new WeakReference<>(imageView);
    }

    public void setHighPriority() {
        mIsHighPriority = true;
    }

    public int getId(){
        return id;
    }

    /**
     * Decimal text of the url's String hash, which can be negative; the full image and the
     * thumbnail share this name in separate directories.
     */
    private String getFilenameHash() {
        return "" + url.hashCode();
    }

    public File getBitmapFile(){
        return new File(StoreUtils.getAttachmentDir(), getFilenameHash() + ".png");
    }

    private File getThumbFile(){
        return new File(StoreUtils.getAttachmentThumbDir(), getFilenameHash() + ".png");
    }

    /**
     * Removes the cached full-size and thumbnail files of every attachment; the in-memory
     * thumbnail cache is left as it is.
     */
    public static void clearImages() {
        StoreUtils.DeleteRecursively(new File(StoreUtils.getAttachmentDir()));
        StoreUtils.DeleteRecursively(new File(StoreUtils.getAttachmentThumbDir()));
    }

    /**
     * Runs once the full-size file exists. It decodes that file within thumb width by three times
     * thumb width, scales it down further if it is still wider, and writes the PNG thumbnail file.
     * If decoding fails, nothing is written and the view receives null.
     */
    private void createThumb(final OnBitmapReadyListener onFinish) {
        AsyncParralelTask<Void, Void, Bitmap> task = new AsyncParralelTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap thumb = ImageUtils.decodeSampledBitmapFromFile(getBitmapFile().getAbsolutePath(), ATTACHMENT_THUMB_WIDTH, ATTACHMENT_THUMB_WIDTH * 3);
                if (thumb != null) {
                    if (thumb.getWidth() > ATTACHMENT_THUMB_WIDTH)
                        thumb = ImageUtils.scaleBitmapFitWidth(thumb, ATTACHMENT_THUMB_WIDTH);
                    ImageUtils.BitmapToFile(thumb, getThumbFile());
                }
                return thumb;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                if (mImageView != null && mImageView.get() != null)
                    mImageView.get().setImageBitmap(result);
                if (onFinish != null)
                    onFinish.OnBitmapReady(getThumbBitmap());
            }
        };
        if (mIsHighPriority)
            task.BackgroundQuickExecute();
        else
            task.BackgroundLongExecute();
    }

    /**
     * Listener for the download in progress; a non-null value means a request is already pending,
     * and it is cleared once the thumbnail step starts.
     */
    private OnBitmapReadyListener mOnFinish;
    public void downloadBitmap(OnBitmapReadyListener onFinish){
        // Does nothing during UI testing or when both files already exist.
        if (!TheApp.isUITestingNow() && (!getBitmapFile().exists() || !getThumbFile().exists())) {
            // Only the first caller starts a download. Later callers during that download just
            // replace the listener, so only the most recent one is notified. A null listener
            // leaves mOnFinish null, so the next call starts another download.
            if (mOnFinish==null) {
                HTTPQuery.downloadBitmap(url, getBitmapFile(), new HTTPQuery.OnBitmapDownloadedListener() {
                    @Override
                    public void OnBitmapDownloaded() {
                        // Reads mOnFinish when the download finishes, not the listener that was
                        // passed when it began.
                        createThumb(mOnFinish);
                        mOnFinish = null;
                    }
                },mIsHighPriority);
            }
            mOnFinish = onFinish;
        }
    }

    /**
     * Selects all listed columns for one question's rows; loadFromDB later picks out id, url,
     * caption, citation and type by name.
     */
    public static Cursor getCursor(MyDatabase sqLiteDatabase, int question_id){
        return sqLiteDatabase.query(AttachmentContract.TABLE_NAME, new String[]{AttachmentContract.ID, AttachmentContract.QUESTION_ID, AttachmentContract.state, AttachmentContract.image_dimensions,
                AttachmentContract.extension, AttachmentContract.url, AttachmentContract.file, AttachmentContract.type, AttachmentContract.caption, AttachmentContract.citation},
                AttachmentContract.QUESTION_ID +"=" + question_id, null, null, null, null);
    }

    @Override
    protected void saveToDB(MyDatabase sqLiteDatabase, int question_id){
        ContentValues cv = getContentValues();
        cv.put(AttachmentContract.QUESTION_ID, question_id);
        sqLiteDatabase.insert(AttachmentContract.TABLE_NAME, null, cv);
    }

    @Override
    protected boolean loadFromDB(MyDatabase sqLiteDatabase, Cursor cursor){
        this.id = cursor.getInt(cursor.getColumnIndex(AttachmentContract.ID));
        this.url= cursor.getString(cursor.getColumnIndex(AttachmentContract.url));
        this.caption = cursor.getString(cursor.getColumnIndex(AttachmentContract.caption));
        this.citation = cursor.getString(cursor.getColumnIndex(AttachmentContract.citation));
        // valueOf throws if the stored text is not the name of a current Type constant.
        this.type = Attachment.Type.valueOf(cursor.getString(cursor.getColumnIndex(AttachmentContract.type)));
        return true;
    }

    @Override
    public void deleteFromDB(MyDatabase sqLiteDatabase, int question_id){
        try{
            // Deletes only the row matching both this id and the owning question; SQLite errors
            // are printed and swallowed.
            sqLiteDatabase.delete(AttachmentContract.TABLE_NAME, AttachmentContract.ID + "=" +this.id+" AND "+AttachmentContract.QUESTION_ID+"="+question_id, null);
        } catch(SQLiteException e){
            e.printStackTrace();
        }
    }

    @Override
    protected ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put(AttachmentContract.ID, this.id);
        cv.put(AttachmentContract.url, this.url);
        cv.put(AttachmentContract.caption, this.caption);
        cv.put(AttachmentContract.citation, this.citation);
        // type must be set before saving: the no-argument and url constructors leave it null, and
        // name() then throws.
        cv.put(AttachmentContract.type, this.type.name());

        return cv;
    }

    @Override
    public String toString() {
        return "Attachment " + "id=" + this.id + " url=" + url + "\n";
    }
    /**
     * Equality covers id, url, caption and citation but not type, and null fields turn into the
     * text null. hashCode uses the same string, so equal objects hash alike.
     */
    private String getStringForEquals(){
        return this.id + url + this.caption + this.citation;
    }
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Attachment){
            Attachment att = ((Attachment)obj);
            return att.getStringForEquals().equals(this.getStringForEquals());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return getStringForEquals().hashCode();
    }

    public interface OnBitmapReadyListener{
        public void OnBitmapReady(Bitmap bitmap);
    }

    /**
     * Shared by all attachments. With the default size rule it holds ten bitmaps, keyed by the
     * hash of the thumbnail path.
     */
    protected static LruCache<Integer, Bitmap> sThumbCache = new LruCache<>(10);
    private Bitmap getThumbBitmap() {
        // Checks memory first, then the thumbnail file; returns null when neither has the image.
        Bitmap thumbBitmap = sThumbCache.get(getThumbFile().getAbsolutePath().hashCode());
        if (thumbBitmap==null && getThumbFile().exists()){
            thumbBitmap = ImageUtils.decodeSampledBitmapFromFile(getThumbFile().getAbsolutePath(), ATTACHMENT_THUMB_WIDTH, ATTACHMENT_THUMB_HEIGHT);
            if (thumbBitmap != null)
                sThumbCache.put(getThumbFile().getAbsolutePath().hashCode(), thumbBitmap);
        }
        return thumbBitmap;
    }

    /**
     * Returns the thumbnail at once when it is available; otherwise returns null and starts a
     * download whose listener receives the image later.
     */
    public Bitmap getThumbBitmap(OnBitmapReadyListener onFinish) {
        Bitmap thumbBitmap = getThumbBitmap();
        if (thumbBitmap == null)
            downloadBitmap(onFinish);

        return thumbBitmap;
    }

    public String getWebUrl(){
        return url;
    }

    public String getCaption() {
        return caption;
    }

    public String getCitation() {
        return citation;
    }

    public void DebugDeleteFiles() {
        // Deletes both image files only while the app reports that it is testing.
        if (TheApp.isTesting()){
            getThumbFile().delete();
            getBitmapFile().delete();
        }
    }
}
