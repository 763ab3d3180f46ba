/*
 * Binds an array of IAnswer choices to list rows and handles taps on them. Each getView styles a
 * row by three things: whether the row's id equals mSelectedAnswerId, the current mType, and
 * whether that answer is correct. Each bind also posts a task that stores the row's height and
 * reports the summed total through onHeightChanged. onItemClick records the tapped id, calls the
 * right-answer or incorrect-answer callback, then rebinds all rows. getView and showExplanation
 * share mIsAnimated, so the reveal animations play only until the first selected correct row has
 * been bound.
 */
package me.firecracker.common.ui.questions;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import me.firecracker.common.Model.base.IAnswer;
import me.firecracker.common.Prefs;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.questions.base.PagerActivity;

public class ChoiceAnswerAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    private static final String LOG_TAG = ChoiceAnswerAdapter.class.getSimpleName();

    /**
     * getAnswerLetter indexes this table directly by row position, so a list with more than 26
     * answers throws ArrayIndexOutOfBoundsException there.
     */
    public static String[] answer_letter = new String[]{"A",
            "B",
            "C",
            "D",
            "E",
            "F",
            "G",
            "H",
            "I",
            "J",
            "K",
            "L",
            "M",
            "N",
            "O",
            "P",
            "Q",
            "R",
            "S",
            "T",
            "U",
            "V",
            "W",
            "X",
            "Y",
            "Z",};

    /**
     * FREE and SINGLE_CHOICE accept taps; LOCKED and LOCKED_YELLOW ignore them. A selected row
     * turns blue under SINGLE_CHOICE and yellow under LOCKED_YELLOW; under FREE or LOCKED it turns
     * green or red by correctness. Only LOCKED also turns the correct row green when it is not the
     * one selected.
     */
    public enum AdapterType {
        FREE,
        SINGLE_CHOICE,
        LOCKED,
        LOCKED_YELLOW
    }

    /**
     * onItemClick fires the right or incorrect callback, the more-info link fires
     * onMoreInfoClicked, and every stored row height fires onHeightChanged.
     */
    public interface OnRightAnswerSelectedListener {
        void onRightAnswerSelected(IAnswer answer, int pos);
        void onMoreInfoClicked(IAnswer answer, int pos);
        void onIncorrectAnswerSelected(IAnswer answer, int pos);
        void onHeightChanged(int newHeight);
    }

    /**
     * -1 is the starting no-selection value; getView compares it against each answer's getId().
     */
    private int mSelectedAnswerId = -1;
    protected boolean mIsAnimated = false;
    /**
     * Keyed by row position; positions never measured read as 0 in getHeight.
     */
    private SparseIntArray mItemHeights = new SparseIntArray();
    private OnRightAnswerSelectedListener mOnRightAnswerSelectedListener;
    private Context mContext;
    protected IAnswer[] mPosAnswers;
    protected String mExplanation;
    private String mMoreInfo;
    protected AdapterType mType;
    /**
     * Read once at construction and applied only when a row is freshly inflated.
     */
    private float font_scale;

    public ChoiceAnswerAdapter(Context context, IAnswer[] posAnswers, String explanation, String moreInfo, int selectedAnswerId, AdapterType type, OnRightAnswerSelectedListener listener) {
        mContext = context;
        mPosAnswers = posAnswers;
        mOnRightAnswerSelectedListener = listener;
        mSelectedAnswerId = selectedAnswerId;
        mExplanation = explanation;
        mMoreInfo = moreInfo;
        mType = type;
        font_scale = new Prefs().getFontScale();

    }

    public static String getAnswerLetter(int pos) {
        return answer_letter[pos];
    }

    public void setAdapterType(AdapterType type) {
        mType = type;
    }

    @Override
    public int getCount() {
        // A null answers array yields an empty list rather than a crash.
        return (mPosAnswers == null) ? 0 : mPosAnswers.length;
    }

    @Override
    public Object getItem(int i) {
        return mPosAnswers[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // Locked types return before touching the selection, so neither the stored id nor the
        // callbacks change.
        if (mType == AdapterType.LOCKED || mType == AdapterType.LOCKED_YELLOW) {
            return;
        }

        // The id is stored before the callback, and notifyDataSetChanged comes after it. A
        // listener can therefore change mType (QuestionFragment switches it to LOCKED) and the
        // redraw already uses the new type. The listener is called without a null check, so it
        // must be set.
        mSelectedAnswerId = mPosAnswers[pos].getId();
        if (mPosAnswers[pos].isCorrectAnswer()) {
            mOnRightAnswerSelectedListener.onRightAnswerSelected(mPosAnswers[pos], pos);
        } else {
            mOnRightAnswerSelectedListener.onIncorrectAnswerSelected(mPosAnswers[pos], pos);
        }

        notifyDataSetChanged();
    }

    /**
     * Sums the stored heights for positions 0 to getCount()-1; rows measured at 120 and 80 plus
     * one never measured give 200.
     */
    public int getHeight() {
        int result = 0;
        for (int i = 0; i < getCount(); i++) {
            result += mItemHeights.get(i);
        }
        return result;
    }

    /**
     * Posting defers the read until after getView returns, when the row may have been laid out; a
     * row not yet laid out reports 0. The weak reference lets a discarded row be collected, in
     * which case nothing is stored or reported.
     */
    private void updateHeight(final int position, final WeakReference<View> view) {
        TheApp.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (view.get() != null) {
                    mItemHeights.put(position, view.get().getHeight());
                    mOnRightAnswerSelectedListener.onHeightChanged(getHeight());
                }
            }
        });
    }

    /**
     * An override must supply a layout containing the four ids looked up in getView.
     */
    protected int getRowLayoutRes() {
        return R.layout.row_pos_answer;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater systemService = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        boolean nightMode = new Prefs().isNightMode();
        View rootView;
        ViewHolder holder;
        // A convertView without a tag was not built by this adapter, so a fresh row is inflated
        // instead.
        if (convertView == null || convertView.getTag() == null) {
            rootView = LayoutInflater.from(mContext).inflate(getRowLayoutRes(), parent, false);
            holder = new ViewHolder();
            holder.root = rootView;
            rootView.setTag(holder);
            holder.pos_answer_text = (TextView) holder.root.findViewById(R.id.pos_answer_text);
            holder.explanation = (TextView) holder.root.findViewById(R.id.explanation);
            holder.icon = (TextView) holder.root.findViewById(R.id.icon);
            holder.show_more_info = (TextView) holder.root.findViewById(R.id.show_more_info);

            // Scales the inflated pixel size, e.g. 40px at 1.25 becomes 50px; doing it only at
            // inflation keeps recycled rows from being scaled again.
            if (font_scale != 1) {
                holder.pos_answer_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.pos_answer_text.getTextSize() * font_scale);
                holder.explanation.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.explanation.getTextSize() * font_scale);
                holder.show_more_info.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.show_more_info.getTextSize() * font_scale);
            }

            if (nightMode) {
                holder.pos_answer_text.setTextColor(TheApp.getColorResId(R.color.textColor_white));
                holder.explanation.setTextColor(TheApp.getColorResId(R.color.textColor_gray));
            }
        } else {
            rootView = convertView;
            holder = (ViewHolder) rootView.getTag();
        }
        final WeakReference<View> rootViewRef = new WeakReference<>(rootView);

        // The overload taking flags exists from API 24; older devices use the single-argument
        // form.
        if (Build.VERSION.SDK_INT >= 24) {
            holder.pos_answer_text.setText(Html.fromHtml(mPosAnswers[position].getBody(), Html.FROM_HTML_MODE_COMPACT));
        } else {
            holder.pos_answer_text.setText(Html.fromHtml(mPosAnswers[position].getBody()));
        }

        // Every branch below resets visibility, background and icon, because a recycled row still
        // carries the styling of the position it showed before.
        if (mSelectedAnswerId == mPosAnswers[position].getId()) {
            if (mType == AdapterType.SINGLE_CHOICE) {
                holder.explanation.setVisibility(View.GONE);
                holder.show_more_info.setVisibility(View.GONE);
                holder.root.setBackgroundColor(TheApp.getColorResId(nightMode ? R.color.selected_background_blue_night : R.color.selected_background_blue));
                holder.icon.setText(getAnswerLetter(position));
                holder.icon.setTextColor(Color.WHITE);
                holder.icon.setBackgroundResource(R.drawable.posible_answer_circle_blue);
            } else if (mType == AdapterType.LOCKED_YELLOW) {
                holder.explanation.setVisibility(View.GONE);
                holder.root.setBackgroundColor(TheApp.getColorResId(nightMode ? R.color.selected_background_yellow_night : R.color.selected_background_yellow));
                holder.show_more_info.setVisibility(View.GONE);
                holder.icon.setText(getAnswerLetter(position));
                holder.icon.setTextColor(Color.WHITE);
                holder.icon.setBackgroundResource(R.drawable.posible_answer_circle_yellow);
            } else if (mPosAnswers[position].isCorrectAnswer()) {

                holder.root.setBackgroundColor(TheApp.getColorResId(nightMode ? R.color.selected_background_green_night : R.color.selected_background_green));
                holder.icon.setText(getAnswerLetter(position));
                holder.icon.setTextColor(Color.WHITE);
                holder.icon.setBackgroundResource(R.drawable.posible_answer_circle_green);

                showExplanation(holder, position);
                // The more-info link appears only when mMoreInfo is non-null and non-empty.
                holder.show_more_info.setVisibility((mMoreInfo != null && !(mMoreInfo.length() == 0)) ? View.VISIBLE : View.GONE);
                // Set to true right after, so the show animation plays once per adapter rather
                // than on every rebind.
                if (!mIsAnimated) {
                    holder.show_more_info.startAnimation(PagerActivity.mAnimationShow);
                }
                mIsAnimated = true;

                holder.show_more_info.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChoiceAnswerAdapter.this.mOnRightAnswerSelectedListener
                                .onMoreInfoClicked(ChoiceAnswerAdapter.this.mPosAnswers[position], position);
                        // The listener may change what the row shows, so the row's height is
                        // measured and reported again.
                        updateHeight(position, rootViewRef);
                    }
                });

            } else {
                holder.explanation.setVisibility(View.GONE);
                holder.show_more_info.setVisibility(View.GONE);
                holder.root.setBackgroundColor(TheApp.getColorResId(nightMode ? R.color.selected_background_red_night : R.color.selected_background_red));
                holder.icon.setText(getAnswerLetter(position));
                holder.icon.setTextColor(Color.WHITE);
                holder.icon.setBackgroundResource(R.drawable.posible_answer_circle_red);
            }
        } else {
            // Unselected rows: under LOCKED the correct answer is revealed in green; every other
            // unselected row gets the neutral style.
            if (mType == AdapterType.LOCKED && mPosAnswers[position].isCorrectAnswer()) {
                holder.explanation.setVisibility(View.GONE);
                holder.root.setBackgroundColor(TheApp.getColorResId(nightMode ? R.color.selected_background_green_night : R.color.selected_background_green));
                holder.show_more_info.setVisibility(View.GONE);
                holder.icon.setText(getAnswerLetter(position));
                holder.icon.setTextColor(Color.WHITE);
                holder.icon.setBackgroundResource(R.drawable.posible_answer_circle_green);
            } else {
                holder.explanation.setVisibility(View.GONE);
                holder.root.setBackgroundColor(nightMode ? TheApp.getColorResId(R.color.night_bg) : Color.WHITE);
                holder.show_more_info.setVisibility(View.GONE);
                holder.icon.setText(getAnswerLetter(position));
                holder.icon.setTextColor(TheApp.getColorResId(R.color.colorAccent));
                holder.icon.setBackgroundResource(R.drawable.posible_answer_circle);
            }
        }

        // Every bind re-measures the row, so the total height follows recycling and restyling.
        updateHeight(position, rootViewRef);
        return rootView;
    }

    public static class ViewHolder {
        public View root;
        public TextView icon;
        public TextView pos_answer_text;
        public TextView show_more_info;
        public TextView explanation;

        protected ViewHolder() {
        }
    }

    /**
     * Uses the answer's own explanation first, then the question-wide mExplanation. Null, empty
     * and the literal string "null" all count as absent, and when both are absent the view is
     * hidden. Joining the prefix string to the Html.fromHtml result with + converts the result to
     * plain text, so only the text is shown and no HTML styling.
     */
    protected void showExplanation(ViewHolder holder, int position) {
        holder.explanation.setVisibility(View.VISIBLE);
        // The animation starts before the text is chosen, and it still runs even if the
        // explanation is hidden below.
        if (!mIsAnimated) {
            holder.explanation.startAnimation(PagerActivity.mAnimationScaleDown);
        }

        String posExplanation = mPosAnswers[position].getExplanation();
        if (posExplanation == null || posExplanation.length() == 0 || posExplanation.equals("null")) {
            if (mExplanation == null || mExplanation.length() == 0 || mExplanation.equals("null")) {
                holder.explanation.setText("");
                holder.explanation.setVisibility(View.GONE);
            } else {
                holder.explanation.setVisibility(View.VISIBLE);
                holder.explanation.setText(holder.explanation.getContext().getString(R.string.answer_explanation_n) + Html.fromHtml(mExplanation));
            }
        } else {
            holder.explanation.setVisibility(View.VISIBLE);
            holder.explanation.setText(holder.explanation.getContext().getString(R.string.answer_explanation_n) + Html.fromHtml(posExplanation));
        }
    }
}
