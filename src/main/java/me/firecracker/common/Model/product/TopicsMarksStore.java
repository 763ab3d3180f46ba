/*
 * Keeps per-topic marks, review-bucket counts and case-question counts keyed by topic id, and
 * supplies the shared mark icons and mark-menu helpers for views. The single instance is filled by
 * the update methods from JSON sent by the server, and read back through getMark, incReview and
 * incCVs. postMark changes the local mark first and then sends it to the server. The static part
 * draws each mark icon from one drawable filled with color stripes, caches the results, and sizes,
 * shows and hides the mark menu.
 */
package me.firecracker.common.Model.product;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import me.firecracker.common.Model.refresh.CasesProgressValue;
import me.firecracker.common.Model.topic.Mark;
import me.firecracker.common.Model.topic.Topic;
import me.firecracker.common.Network.ServerAPI;
import me.firecracker.common.Prefs;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.utils.StoreUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicsMarksStore {

    /**
     * Mark ids: MARK_KEYS below is indexed by these values, so MARK_KEYS[Urgent] is Urgent_key.
     */
    public static final int Unflagged = 0;
    public static final int Urgent = 1;
    public static final int Current = 2;
    public static final int Past = 3;

    /**
     * Unflagged_key is a word while the other keys are the decimal mark ids as strings.
     */
    public static final String Unflagged_key = "unflagged";
    public static final String Urgent_key = "1";
    public static final String Current_key = "2";
    public static final String Past_key = "3";
    public static String[] MARK_KEYS = {Unflagged_key, Urgent_key, Current_key, Past_key};

    private static TopicsMarksStore mInstance = null;
    /**
     * Static icon cache keyed by the four mark flags plus the enabled flag, so it is shared by all
     * callers and only grows.
     */
    private static HashMap<String, Bitmap> mMarkBitmapCache = new HashMap<String, Bitmap>();

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static TopicsMarksStore getInstance() {
        if (mInstance == null) {
            mInstance = new TopicsMarksStore();
        }
        return mInstance;
    }

    /**
     * Grows a view's height from 0 to full with the pivot at its top edge; one instance is reused
     * for every view shown.
     */
    protected static Animation mAnimationScaleShow = new ScaleAnimation(1.0f, 1.0f, 0f, 1.0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);

    static {
        mAnimationScaleShow.setDuration(300L);
    }

    /**
     * All maps below are keyed by topic id; SparseIntArray.get returns 0 for an absent topic, so
     * unknown topics count as zero.
     */
    private SparseArray<Mark> mMarks = new SparseArray<Mark>();
    private SparseIntArray mReviews0 = new SparseIntArray();
    private SparseIntArray mReviews12 = new SparseIntArray();
    private SparseIntArray mReviews3 = new SparseIntArray();
    private SparseIntArray mReviews45 = new SparseIntArray();

    private SparseIntArray mCV_correct = new SparseIntArray();
    private SparseIntArray mCV_incorrect = new SparseIntArray();
    private SparseIntArray mCV_unanswered = new SparseIntArray();

    private TopicsMarksStore() {
    }

    /**
     * An absent topic gets a fresh default Mark that is not stored, so changing it does not affect
     * the store.
     */
    public Mark getMark(int topic_id) {
        Mark mark = mMarks.get(topic_id);
        if (mark == null) {
            mark = new Mark();
        }
        return mark;
    }

    /**
     * Adds this topic's four bucket counts onto the caller's running totals, so reviews needs at
     * least four slots and can sum many topics; slot 0 is unanswered, 1 low, 2 med, 3 high.
     */
    public void incReview(int topic_id, int[] reviews) {
        reviews[0] += mReviews0.get(topic_id);
        reviews[1] += mReviews12.get(topic_id);
        reviews[2] += mReviews3.get(topic_id);
        reviews[3] += mReviews45.get(topic_id);
    }

    /**
     * Builds one progress value from the stored correct, incorrect and unanswered counts (zeros
     * for an unknown topic) and adds it to cvs.
     */
    public void incCVs(int topic_id, CasesProgressValue cvs) {
        cvs.addValue(CasesProgressValue.createCorrectIncorrectUnanswered(
                mCV_correct.get(topic_id),
                mCV_incorrect.get(topic_id),
                mCV_unanswered.get(topic_id)));
    }

    /**
     * Sends the three requests one after another and passes the same listener to each.
     */
    public void updateFromServer(ServerAPI.OnResponseListener onFinish) {
        ServerAPI.getInstance().getTopicsMarks(onFinish);
        ServerAPI.getInstance().topicRecallQuestionStats(onFinish);
        ServerAPI.getInstance().topicCvQuestionStats(onFinish);
    }

    /**
     * Each playlist gives a mark id in "kind" and the topics with that mark. Topics not in the
     * response keep whatever mark they had, and a topic listed twice ends with the mark of the
     * later playlist.
     */
    public void updateMarks(JSONArray playlists) {
        for (int i = 0; i < playlists.length(); ++i) {
            try {
                JSONObject item = playlists.getJSONObject(i);
                // Items without both keys are skipped quietly.
                if (item != null && item.has("kind") && item.has("topic_ids")) {
                    String idStr = item.getString("kind");
                    if (idStr != null) {
                        try {
                            // A non-numeric kind, such as "unflagged", throws here and the whole
                            // item is skipped.
                            int mark_id = Integer.parseInt(idStr);
                            JSONArray topic_ids = item.getJSONArray("topic_ids");
                            for (int j = 0; j < topic_ids.length(); ++j) {
                                int topic_id = topic_ids.getInt(j);
                                // A bad topic id throws JSONException partway through, leaving the
                                // earlier topics of this item already set.
                                mMarks.put(topic_id, new Mark(mark_id));
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keys are topic ids as strings; each value holds four counts, and a key that is not a number
     * or whose value is not an object is skipped.
     */
    public void updateReviews(JSONObject reviewlists) {
        Iterator<?> iter = reviewlists.keys();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            try {
                int topic_id = Integer.parseInt(key);
                if (reviewlists.get(key) instanceof JSONObject) {
                    JSONObject item = reviewlists.getJSONObject(key);
                    // The puts run in order, so if a later field such as "med" is missing, the
                    // earlier buckets of this topic are already replaced.
                    mReviews0.put(topic_id, item.getInt("unanswered"));
                    mReviews12.put(topic_id, item.getInt("low"));
                    mReviews3.put(topic_id, item.getInt("med"));
                    mReviews45.put(topic_id, item.getInt("high"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same shape as updateReviews, for the correct, incorrect and unanswered counts; a missing
     * field leaves the earlier ones of that topic already written.
     */
    public void updateCVs(JSONObject reviewlists) {
        Iterator<?> iter = reviewlists.keys();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            try {
                int topic_id = Integer.parseInt(key);
                if (reviewlists.get(key) instanceof JSONObject) {
                    JSONObject item = reviewlists.getJSONObject(key);
                    mCV_correct.put(topic_id, item.getInt("correct"));
                    mCV_incorrect.put(topic_id, item.getInt("incorrect"));
                    mCV_unanswered.put(topic_id, item.getInt("unanswered"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }

    private void setMark(int topic_id, Mark mark) {
        mMarks.put(topic_id, mark);
    }

    /**
     * Every topic in the set gets the same Mark instance.
     */
    private void setMark(Set<Integer> topic_ids, Mark mark) {
        for (int topic_id : topic_ids) {
            mMarks.put(topic_id, mark);
        }
    }

    /**
     * The local mark is set before the request is sent and no listener is passed, so the store
     * shows the new mark whatever the server replies.
     */
    public void postMark(Topic topic, int mark_id) {
        Mark mark = new Mark(mark_id);
        setMark(topic.getId(), mark);
        ServerAPI.getInstance().postTopicMarks(StoreUtils.makeSet(topic.getId()), mark, null);
    }

    /**
     * Collects every topic id under the tag into a set and marks them all in one request.
     */
    public void postMark(ProductTag tag, int mark) {
        HashSet<Integer> topic_ids = new HashSet<Integer>();
        tag.getAllTopicIds(topic_ids);
        postMark(topic_ids, mark);
    }

    public void postMark(Set<Integer> topic_ids, int mark_id) {
        Mark mark = new Mark(mark_id);
        // An empty set changes nothing locally and sends no request.
        if (topic_ids.size() > 0) {
            setMark(topic_ids, mark);
            ServerAPI.getInstance().postTopicMarks(topic_ids, mark, null);
        }
    }

    public static Bitmap getMarkImage(int[] marks) {
        return getMarkImage(marks, true);
    }

    /**
     * The result depends only on ind: 1 gives mark_1, 2 gives mark_2, any other value gives
     * mark_3.
     */
    private static int getColor(int ind, boolean isEnabled) {
        return ind == 1 ? TheApp.getColorResId(R.color.mark_1)
                : ind == 2 ? TheApp.getColorResId(R.color.mark_2) : TheApp.getColorResId(R.color.mark_3);
    }

    // Builds the mark icon: the mark shape is filled with rotated color stripes
    // for the set marks (indices 1..3), with a letter for a single mark.
    public static Bitmap getMarkImage(int[] marks, boolean isEnabled) {
        // marks must hold at least four entries; for example {0, 1, 0, 1} with isEnabled true
        // gives the key "0,1,0,1,true".
        String key = marks[0] + "," + marks[1] + "," + marks[2] + "," + marks[3] + "," + isEnabled;
        Bitmap result = mMarkBitmapCache.get(key);

        if (result == null) {
            // With none of the three marks set, the plain drawable is returned; this path does not
            // store it in the cache, so it is decoded again on each call.
            if (marks[1] == 0 && marks[2] == 0 && marks[3] == 0) {
                result = BitmapFactory.decodeResource(TheApp.getStaticApplicationContext().getResources(), R.drawable.mark);
            } else {
                Bitmap shape = BitmapFactory.decodeResource(TheApp.getStaticApplicationContext().getResources(), R.drawable.mark);
                // replace is the finished icon; sbmp is a same-sized texture of stripes.
                Bitmap replace = Bitmap.createBitmap(shape.getWidth(), shape.getHeight(), Bitmap.Config.ARGB_8888);
                Bitmap sbmp = Bitmap.createBitmap(shape.getWidth(), shape.getHeight(), Bitmap.Config.ARGB_8888);

                Canvas cnv_texture = new Canvas(sbmp);
                // Rotating the texture canvas by -30 degrees about the center turns the horizontal
                // bands below into slanted stripes.
                cnv_texture.rotate(-30.0f, shape.getWidth() / 2, shape.getHeight() / 2);

                // One mark set fills the whole texture with its color.
                if (marks[1] != 0 && marks[2] == 0 && marks[3] == 0) {
                    cnv_texture.drawColor(getColor(1, isEnabled));
                } else if (marks[1] == 0 && marks[2] != 0 && marks[3] == 0) {
                    cnv_texture.drawColor(getColor(2, isEnabled));
                } else if (marks[1] == 0 && marks[2] == 0 && marks[3] != 0) {
                    cnv_texture.drawColor(getColor(3, isEnabled));
                } else if (marks[1] != 0 && marks[2] != 0 && marks[3] == 0) {
                    cnv_texture.save();
                    // Two marks split at half height. The clip rects reach 100 pixels past each
                    // edge so that the rotated bands still cover the corners of the bitmap.
                    cnv_texture.clipRect(-100, -100, shape.getWidth() + 100, shape.getHeight() * 0.5f);
                    cnv_texture.drawColor(getColor(1, isEnabled));
                    cnv_texture.restore();
                    cnv_texture.save();
                    cnv_texture.clipRect(-100, shape.getHeight() * 0.5f, shape.getWidth() + 100, shape.getHeight() + 100);
                    cnv_texture.drawColor(getColor(2, isEnabled));
                    cnv_texture.restore();
                } else if (marks[1] != 0 && marks[2] == 0 && marks[3] != 0) {
                    cnv_texture.save();
                    cnv_texture.clipRect(-100, -100, shape.getWidth() + 100, shape.getHeight() * 0.5f);
                    cnv_texture.drawColor(getColor(1, isEnabled));
                    cnv_texture.restore();
                    cnv_texture.save();
                    cnv_texture.clipRect(-100, shape.getHeight() * 0.5f, shape.getWidth() + 100, shape.getHeight() + 100);
                    cnv_texture.drawColor(getColor(3, isEnabled));
                    cnv_texture.restore();
                } else if (marks[1] == 0 && marks[2] != 0 && marks[3] != 0) {
                    cnv_texture.save();
                    cnv_texture.clipRect(-100, -100, shape.getWidth() + 100, shape.getHeight() * 0.5f);
                    cnv_texture.drawColor(getColor(2, isEnabled));
                    cnv_texture.restore();
                    cnv_texture.save();
                    cnv_texture.clipRect(-100, shape.getHeight() * 0.5f, shape.getWidth() + 100, shape.getHeight() + 100);
                    cnv_texture.drawColor(getColor(3, isEnabled));
                    cnv_texture.restore();
                } else {
                    // All three marks set: bands end at 35% and 65% of the height; for a 100 pixel
                    // tall shape the splits fall at 35 and 65.
                    cnv_texture.save();
                    cnv_texture.clipRect(-100, -100, shape.getWidth() + 100, shape.getHeight() * 0.35f);
                    cnv_texture.drawColor(getColor(1, isEnabled));
                    cnv_texture.restore();
                    cnv_texture.save();
                    cnv_texture.clipRect(-100, shape.getHeight() * 0.35f, shape.getWidth() + 100, shape.getHeight() * 0.65f);
                    cnv_texture.drawColor(getColor(2, isEnabled));
                    cnv_texture.restore();
                    cnv_texture.save();
                    cnv_texture.clipRect(-100, shape.getHeight() * 0.65f, shape.getWidth() + 100, shape.getHeight() + 100);
                    cnv_texture.drawColor(getColor(3, isEnabled));
                    cnv_texture.restore();
                }

                Canvas canvas = new Canvas(replace);
                Paint paint = new Paint();
                Rect rect = new Rect(0, 0, sbmp.getWidth(), sbmp.getHeight());
                paint.setAntiAlias(true);
                paint.setFilterBitmap(true);
                paint.setDither(true);
                canvas.drawARGB(0, 0, 0, 0);
                paint.setColor(Color.parseColor("#BAB399"));
                // The shape is drawn first, so its alpha becomes the destination for the stripes.
                canvas.drawBitmap(shape, 0, 0, paint);
                shape.recycle();
                // SRC_IN keeps the stripe colors only where the shape is opaque, which gives the
                // icon the outline of the mark drawable.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(sbmp, rect, rect, paint);
                sbmp.recycle();

                Paint textPaint = new Paint();
                textPaint.setColor(0xffffffff);
                textPaint.setTextAlign(Paint.Align.CENTER);
                // The letter is half the icon width tall, and its baseline and center sit at the
                // icon's center point.
                textPaint.setTextSize(shape.getWidth() / 2);
                textPaint.setFakeBoldText(true);

                // A letter is drawn only when exactly one of the three marks is set and marks[0]
                // is zero; U, C and P match Urgent, Current and Past.
                if (marks[0] == 0 && marks[1] != 0 && marks[2] == 0 && marks[3] == 0) {
                    canvas.drawText("U", shape.getWidth() / 2, shape.getHeight() / 2, textPaint);
                } else if (marks[0] == 0 && marks[1] == 0 && marks[2] != 0 && marks[3] == 0) {
                    canvas.drawText("C", shape.getWidth() / 2, shape.getHeight() / 2, textPaint);
                } else if (marks[0] == 0 && marks[1] == 0 && marks[2] == 0 && marks[3] != 0) {
                    canvas.drawText("P", shape.getWidth() / 2, shape.getHeight() / 2, textPaint);
                }

                // Only the striped icons are cached; the plain case returned above is not.
                mMarkBitmapCache.put(key, replace);
                result = replace;
            }
        }

        return result;
    }

    /**
     * Same as the full overload with isEnabled set to true.
     */
    public static void initMenu(
            final TextView mark_urgent_text,
            final TextView mark_current_text,
            final TextView mark_past_text,
            final TextView mark_unmark_text,
            final ImageView mark_urgent,
            final ImageView mark_current,
            final ImageView mark_past,
            final ImageView mark_unmark) {

        initMenu(mark_urgent_text, mark_current_text, mark_past_text, mark_unmark_text,
                mark_urgent, mark_current, mark_past, mark_unmark, true);
    }

    public static void initMenu(
            final TextView mark_urgent_text,
            final TextView mark_current_text,
            final TextView mark_past_text,
            final TextView mark_unmark_text,
            final ImageView mark_urgent,
            final ImageView mark_current,
            final ImageView mark_past,
            final ImageView mark_unmark,
            boolean isEnabled) {

        Prefs prefs = new Prefs();
        // Text colors are changed only in night mode; otherwise the views keep the color they
        // already have.
        if (prefs.isNightMode()) {
            if (mark_urgent_text != null) {
                mark_urgent_text.setTextColor(TheApp.getColorResId(R.color.textColor_white));
            }
            if (mark_current_text != null) {
                mark_current_text.setTextColor(TheApp.getColorResId(R.color.textColor_white));
            }
            if (mark_past_text != null) {
                mark_past_text.setTextColor(TheApp.getColorResId(R.color.textColor_white));
            }
            if (mark_unmark_text != null) {
                mark_unmark_text.setTextColor(TheApp.getColorResId(R.color.textColor_white));
            }
        }

        if (mark_urgent != null) {
            // Each menu icon is drawn from a one-hot array; the urgent one, {0, 1, 0, 0}, gives
            // the solid mark_1 icon with a "U".
            mark_urgent.setImageBitmap(getMarkImage(new int[]{0, 1, 0, 0}, isEnabled));
        }

        if (mark_current != null) {
            mark_current.setImageBitmap(getMarkImage(new int[]{0, 0, 1, 0}, isEnabled));
        }

        if (mark_past != null) {
            mark_past.setImageBitmap(getMarkImage(new int[]{0, 0, 0, 1}, isEnabled));
        }

        if (mark_unmark != null) {
            // {1, 0, 0, 0} has no mark among slots 1 to 3, so the unmark item shows the plain
            // drawable with no letter.
            mark_unmark.setImageBitmap(getMarkImage(new int[]{1, 0, 0, 0}, isEnabled));
        }
    }

    /**
     * Gives all four menu items the width of the widest one, so the items line up in a column.
     */
    public static void checkMenuWidth(View mark_urgent, View mark_current, View mark_past, View mark_unmark) {
        int max_width = mark_urgent.getWidth();
        if (mark_current.getWidth() > max_width) {
            max_width = mark_current.getWidth();
        }
        if (mark_past.getWidth() > max_width) {
            max_width = mark_past.getWidth();
        }
        if (mark_unmark.getWidth() > max_width) {
            max_width = mark_unmark.getWidth();
        }

        // All widths are zero before the first layout pass, so the width falls back to twice the
        // mark_icon_width dimension, in pixels.
        if (max_width == 0) {
            max_width = (int) (mark_urgent.getContext().getResources().getDimension(R.dimen.mark_icon_width) * 2);
        }

        // One LayoutParams object is shared by the four views.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(max_width, LinearLayout.LayoutParams.WRAP_CONTENT);
        mark_urgent.setLayoutParams(lp);
        mark_current.setLayoutParams(lp);
        mark_past.setLayoutParams(lp);
        mark_unmark.setLayoutParams(lp);
    }

    /**
     * The view is made visible before the animation starts, so the grow animation is seen.
     */
    public static void animationMarkMenuShow(View view) {
        view.setVisibility(View.VISIBLE);
        view.startAnimation(mAnimationScaleShow);
    }

    /**
     * A new animation is built on each call because its listener holds the view it must hide.
     */
    public static void animationMarkMenuHide(final View view) {
        // Shrinks the height from full to 0 toward the top edge, over 300 ms like the show
        // animation.
        Animation animationScaleHide = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        animationScaleHide.setDuration(300L);
        animationScaleHide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The view is hidden only after the shrink ends; hiding it earlier would cut the
                // animation off.
                view.setVisibility(View.GONE);
            }
        });
        view.startAnimation(animationScaleHide);
    }
}
