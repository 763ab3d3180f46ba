/*
 * Draws a five-week grid of 35 day circles with today in the last cell of the fifth row, next to a
 * "today" label. Below the grid is a row of weekday initials, shifted so that its last column is
 * today's weekday. setProgress reads a JSON object that maps date strings to "correct" or
 * "incorrect" and turns each date into a count of days before today. It stores the states in a
 * sparse array keyed by that count, and updateUI paints each cell from it. init builds the grid
 * and the labels once, from every constructor, so the weekday row is fixed when the view is
 * created.
 */
package me.firecracker.common.ui.details.daily_cv.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import me.firecracker.common.Model.UserDate;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.FontBoldTextView;
import me.firecracker.common.ui.FontTextView;
import me.firecracker.common.utils.DateUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom view that shows progress of daily CV
 */
public class MonthProgressView extends LinearLayout {

    /**
     * The constant names double as the JSON values, because setProgress maps strings to states
     * with valueOf.
     */
    private enum DayState { correct, incorrect }

    /**
     * Weekday initials starting from Monday, rotated so that the last column is today
     */
    private static final String[] weekdays = { "M","T","W","T","F","S","S"};

    /**
     * Holds 35 cells in row-major order, so row y, column x is index y*7+x, and index 34 is
     * today's cell.
     */
    private ArrayList<MonthProgressView.Item> mGrid = new ArrayList<>();
    /**
     * Maps the number of days before today (0 = today) to that day's state; days without an entry
     * draw as empty.
     */
    private SparseArray<DayState> mStates = new SparseArray<>();

    public MonthProgressView(Context context) {
        super(context);
        init();
    }

    public MonthProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MonthProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);

        // Add grid of items
        for ( int i=0; i<5*7;i++) {
            // Cells are created first so that each row loop below can fetch them by index.
            mGrid.add( new MonthProgressView.Item( getContext()));
        }

        // Get index of today's day of week
        java.util.Calendar now = java.util.Calendar.getInstance();
        now.setTime( new Date());
        // Calendar numbers the days Sunday = 1 through Saturday = 7, and the weekday title index
        // below relies on that.
        int dayOfWeek = now.get(java.util.Calendar.DAY_OF_WEEK);
        float weekTextSize = getResources().getDimension( R.dimen.medium_textsize);
        int border = (int)getContext().getResources().getDimension(R.dimen.border_margin_half);

        // Add 5 rows with items, the last one with title left and right
        for (int y = 0; y < 5; y ++ ) {
            LinearLayout l = new LinearLayout( getContext());
            l.setOrientation(HORIZONTAL);
            l.setGravity(Gravity.CENTER);

            // The left label is invisible but still takes up space, so the seven cells stay
            // centred against the visible label on the right.
            if (y == 4) {
                FontTextView today = new FontTextView(getContext());
                today.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) getContext().getResources().getDimension(R.dimen.tiny_textsize));
                today.setText(R.string.today);
                today.setGravity(Gravity.CENTER);
                today.setVisibility(INVISIBLE);
                today.setPadding(0,0,border,0);
                l.addView(today);
            }

            for ( int x = 0; x < 7; x ++ ) {
                l.addView(mGrid.get(y * 7 + x));
            }

            if (y == 4) {
                FontTextView today = new FontTextView(getContext());
                today.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) getContext().getResources().getDimension(R.dimen.tiny_textsize));
                today.setText(R.string.today);
                today.setGravity(Gravity.CENTER);
                today.setTextColor(TheApp.getColorResId(R.color.colorPrimaryDark));
                today.setPadding(border,0,0,0);
                l.addView(today);
            }

            addView(l);
        }

        // Add row of weekdays title
        LinearLayout.LayoutParams lp = new LayoutParams( (int)getContext().getResources().getDimension(R.dimen.mark_icon_height), (int)getContext().getResources().getDimension(R.dimen.mark_icon_height));
        LinearLayout l = new LinearLayout( getContext());
        l.setOrientation(HORIZONTAL);
        l.setGravity(Gravity.CENTER);
        for ( int x = 0; x < 7; x ++ ) {
            FontBoldTextView weekday = new FontBoldTextView(getContext());
            weekday.setLayoutParams( lp );
            weekday.setTextSize(TypedValue.COMPLEX_UNIT_PX, weekTextSize );
            // Column x shows weekdays[(x+dayOfWeek-1)%7], so the last column shows today; on a
            // Monday (2) column 6 gives (6+1)%7 = 0, "M", and on a Sunday (1) it gives 6, "S".
            weekday.setText(weekdays[(x+dayOfWeek-1) % 7]);
            weekday.setGravity(Gravity.CENTER);
            weekday.setTextColor(TheApp.getColorResId(R.color.textColor_darkgray));
            l.addView( weekday );
        }
        addView( l );
    }

    public void setProgress(JSONObject days) {
        // Clearing first makes days absent from the new JSON, or every day when days is null, go
        // back to the empty drawable.
        mStates.clear();
        if (days != null) {
            Iterator<String> keys = days.keys();

            // Parse the set of dates from json to state array
            Date now = UserDate.getNowDayDate();
            while( keys.hasNext() )
            {
                String key = keys.next();
                Date date = DateUtils.dateFromString(key);
                if (date != null) {
                    int diffday = DateUtils.getDayDiff(date, now);
                    // Only 35 cells exist, so days 35 or more before today are dropped.
                    if (diffday < 5 * 7) { // Histogram will contain 5 weeks
                        try {
                            String state = days.getString(key);
                            // valueOf needs an exact constant name; any other string throws
                            // IllegalArgumentException, which the second catch swallows, so that
                            // day stays empty. When two keys fall on the same day, the later one
                            // overwrites the earlier.
                            mStates.put(diffday, DayState.valueOf(state));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        updateUI();
    }

    private void updateUI() {
        for (int  dayDiff = 0; dayDiff < mGrid.size(); dayDiff++ ) {
            // Day counts run backwards from the last cell: dayDiff 0 maps to index 34, and dayDiff
            // 8 maps to index 26, which is row 3, column 5.
            int i = mGrid.size() - 1 - dayDiff;
            if (i >= 0) {
                // SparseArray.get returns null for a missing key, and setState draws a null state
                // as day_none.
                mGrid.get(i).setState(mStates.get(dayDiff), dayDiff == 0);
            }
        }
    }

    /**
     * One day cell - circle
     */
    private static class Item extends android.support.v7.widget.AppCompatImageView {
        public Item(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Ignores the parent's measure specs and always reports a square of mark_icon_height,
            // which keeps every cell the same size.
            setMeasuredDimension( (int)getContext().getResources().getDimension(R.dimen.mark_icon_height), (int)getContext().getResources().getDimension(R.dimen.mark_icon_height) );
        }

        /**
         * Any value other than the two states, including null, shows the empty drawable.
         */
        public void setState( DayState val, boolean isToday ) {
            if (val == DayState.correct)
                setBackgroundResource( R.drawable.day_correct);
            else if (val == DayState.incorrect) {
                setBackgroundResource(R.drawable.day_incorrect);
            }
            else {
                setBackgroundResource(R.drawable.day_none);
            }
        }
    };
}
