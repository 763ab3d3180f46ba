/*
 * Builds a scrollable-style vertical list of assignment rows, grouped under section headers,
 * inside one inner LinearLayout that is wiped and rebuilt on every updateUI call. updateUI places
 * each related assignment right after its parent, buckets rows by list group, sorts two of the
 * groups, then emits headers, product and exam sub-headers and task rows in that order. Per-group
 * "hide complete" flags and per-product open/closed flags live in fields and survive rebuilds;
 * toggling either one calls updateUI again with the stored assignment list. Some rows start
 * network or store loads whose callbacks either rebuild the whole list or patch a single view in
 * place.
 */
package me.firecracker.common.ui.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import me.firecracker.common.Model.Assignment;
import me.firecracker.common.Model.Lecture;
import me.firecracker.common.Model.RecallStatus;
import me.firecracker.common.Model.User;
import me.firecracker.common.Model.UserDate;
import me.firecracker.common.Model.base.IQuestionSet;
import me.firecracker.common.Model.exam.Exam;
import me.firecracker.common.Model.exam.ExamBlockSession;
import me.firecracker.common.Model.exam.ExamSession;
import me.firecracker.common.Model.exam.ExamStore;
import me.firecracker.common.Model.product.Product;
import me.firecracker.common.Model.product.TopicsMarksStore;
import me.firecracker.common.Model.refresh.AssignmentProgressValue;
import me.firecracker.common.Model.topic.Mark;
import me.firecracker.common.Model.topic.Topic;
import me.firecracker.common.Network.ServerAPI;
import me.firecracker.common.Prefs;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.FontSemiBoldTextView;
import me.firecracker.common.ui.FontTextView;
import me.firecracker.common.ui.QuadrupleProgressBar;
import me.firecracker.common.ui.TopicQuadrupleProgressBar;
import me.firecracker.common.ui.exam.ExamDetailsActivity;
import me.firecracker.common.ui.exam.ExamResultsActivity;

/**
 * Vertical container whose only direct child is mLayoutList, added in init(); every header and row
 * goes into that inner layout, never into this view itself.
 */
public class TaskList extends LinearLayout {

    private static final String LOG_TAG = "TaskList";

    /**
     * Holds every generated header, separator and row; cleared at the start of each updateUI so a
     * rebuild never duplicates views.
     */
    private LinearLayout mLayoutList;
    /**
     * Keyed by ListGroup ordinal; a missing key reads as false, so every group shows completed
     * rows until its toggle is pressed.
     */
    private SparseArray<Boolean> mIsHideComplete = new SparseArray<>();
    /**
     * Last list passed to updateUI, kept so the hide-complete toggle, product header clicks and
     * the exam session callback can rebuild with the same data.
     */
    private ArrayList<Assignment> mAllAssignments;
    /**
     * Maps exam session id to exam id for sessions whose header has been drawn in this rebuild.
     */
    private HashMap<Integer, Integer> mSessionidsforUpdate = new HashMap<>();
    /**
     * Optional receiver for row taps; when it is null, taps on rows do nothing.
     */
    private OnTaskClicked mOnTaskClicked = null;
    /**
     * Keyed by product id; a missing key counts as open (see isOpenedProduct), so products start
     * expanded and only flip once their header is tapped.
     */
    private HashMap<Integer, Boolean> isOpenedProduct = new HashMap<>();

    /**
     * Both constructors end in init(), so mLayoutList exists before any other method can run.
     */
    public TaskList(Context context) {
        super(context);
        init();
    }

    public TaskList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Creates the inner vertical list at full width and content height; it uses FrameLayout params
     * even though this view is a LinearLayout.
     */
    private void init() {
        mLayoutList = new LinearLayout(getContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        mLayoutList.setLayoutParams(lp);
        mLayoutList.setOrientation(VERTICAL);
        addView(mLayoutList);
    }

    /**
     * Replaces any earlier listener; passing null turns row taps off.
     */
    public void setOnTaskClicked(OnTaskClicked listener) {
        mOnTaskClicked = listener;
    }

    /**
     * Rebuilds the whole list from the given assignments. Null or empty input leaves an empty list
     * with no headers, and the learn-topics row is not added in that case either. Calling this
     * from a click or a callback is safe because it rebuilds from scratch and recomputes every
     * grouping.
     */
    public void updateUI(final ArrayList<Assignment> all_assignments0) {
        this.mAllAssignments = all_assignments0;
        // Views and the session map are cleared before the empty check, so an empty call also
        // removes what an earlier call drew.
        mLayoutList.removeAllViews();
        mSessionidsforUpdate.clear();
        if (all_assignments0 == null || all_assignments0.size() <= 0) {
            return;
        }

        // Ids of every assignment in this batch; a related id counts as a parent only when that
        // parent is in the same batch, otherwise the child is treated as a root.
        HashSet<Integer> ids = new HashSet<>();
        for (Assignment a : all_assignments0) {
            ids.add(a.getId());
        }
        ArrayList<Assignment> as = new ArrayList<>();
        HashSet<Integer> related_ids = new HashSet<>();
        HashMap<Integer, ArrayList<Assignment>> related = new HashMap<>();
        HashMap<Integer, Assignment> root_ass = new HashMap<>();

        // First pass: children go into related under their parent's id and into related_ids; roots
        // go into root_ass. For example A(id 5, related -1) and B(id 8, related 5) give related
        // {5: [B]}, related_ids {8} and root_ass {5: A}.
        for (Assignment a : all_assignments0) {
            int parent_assignment_id = a.getRelatedAssignmentId();
            if (parent_assignment_id != -1 && ids.contains(parent_assignment_id)) {
                ArrayList<Assignment> ra = related.get(parent_assignment_id);
                if (ra == null) {
                    ra = new ArrayList<>();
                }
                ra.add(a);
                related_ids.add(a.getId());
                related.put(parent_assignment_id, ra);
            } else {
                root_ass.put(a.getId(), a);
            }
        }

        // Second pass builds the display order: each root in input order, followed at once by its
        // children in input order. With the example above, as becomes [A, B].
        for (Assignment a : all_assignments0) {
            int parent_assignment_id = a.getRelatedAssignmentId();
            if (parent_assignment_id == -1 || !ids.contains(parent_assignment_id)) {
                as.add(a);
                ArrayList<Assignment> related_a = related.get(a.getId());
                if (related_a != null) {
                    for (Assignment aa : related_a) {
                        as.add(aa);
                    }
                }
            }
        }

        // One bucket per ListGroup value, indexed by ordinal, so the groups are drawn in the
        // enum's declaration order.
        int group_count = IQuestionSet.ListGroup.values().length;
        ArrayList<Assignment> as_grouped[] = new ArrayList[group_count];
        for (int i = 0; i < group_count; i++) {
            as_grouped[i] = new ArrayList<>();
        }
        // A child whose parent is a root takes the parent's list group, keeping it next to the
        // parent even when its own group differs; otherwise it uses its own group.
        for (int i = 0; i < as.size(); i++) {
            Assignment assignment = as.get(i);
            IQuestionSet.ListGroup listGroup = null;
            int related_id = assignment.getRelatedAssignmentId();
            if (related_id != -1) {
                Assignment parrent = root_ass.get(related_id);
                if (parrent != null) {
                    listGroup = parrent.getListGroup();
                }
            }
            if (listGroup == null) {
                listGroup = assignment.getListGroup();
            }
            as_grouped[listGroup.ordinal()].add(assignment);
        }

        boolean isNight = new Prefs().isNightMode();
        // The synthetic learn-topics task is appended to today's tasks only when the current user
        // is not in DTP mode; it also goes through the hide-complete test below.
        boolean isNeedLearn = !User.getCurrentUser().isDTPMode();
        if (isNeedLearn) {
            as_grouped[IQuestionSet.ListGroup.TodaysTasks.ordinal()].add(Assignment.createLearnTopicsAssignment());
        }

        // Orders assigned-this-week rows by product name, then by parent tag id, with rows without
        // a product last. Collections.sort is stable, so a parent and its children with equal keys
        // keep the order set above.
        Collections.sort(as_grouped[IQuestionSet.ListGroup.AssignedThisWeek.ordinal()], new Comparator<Assignment>() {
            @Override
            public int compare(Assignment a0, Assignment a1) {
                int result = compareProducts(a0.getProduct(), a1.getProduct());
                if (result == 0) {
                    result = Integer.valueOf(a0.getParentTagId()).compareTo(a1.getParentTagId());
                }
                return result;
            }
        });

        // Orders saved refresh rows by exam session id, then by exam id, so rows from one session
        // sit together and get one exam header in the loop below.
        Collections.sort(as_grouped[IQuestionSet.ListGroup.SavedRefreshTasks.ordinal()], new Comparator<Assignment>() {
            @Override
            public int compare(Assignment a0, Assignment a1) {
                int result = Integer.valueOf(a0.getExamSessionId()).compareTo(a1.getExamSessionId());
                if (result == 0) {
                    result = Integer.valueOf(a0.getC4ExamId()).compareTo(a1.getC4ExamId());
                }
                return result;
            }
        });

        // Empty groups are skipped entirely, with no title or separator.
        for (int g = 0; g < group_count; g++) {
            if (as_grouped[g].size() > 0) {
                IQuestionSet.ListGroup listGroup = IQuestionSet.ListGroup.values()[g];

                addTitle(listGroup, isNight);
                // Read once per group; the flag changes only through onHideComplete, which
                // triggers a full rebuild.
                boolean isHideCompete = isHideComplete(g);
                Product currentProduct = null;
                for (int i = 0; i < as_grouped[g].size(); i++) {
                    Assignment assignment = as_grouped[g].get(i);
                    // A product header is drawn each time the product changes from the previous
                    // row, compared by reference, which is why the sort groups products together.
                    // Rows of a closed product are skipped while the header stays visible so it
                    // can be reopened; rows with a null product have no header and are always
                    // shown.
                    if (listGroup == IQuestionSet.ListGroup.AssignedThisWeek) {
                        Product product = assignment.getProduct();
                        if (product != currentProduct) {
                            addProductSpoiler(product, isNight);
                            currentProduct = product;
                        }
                        if (product != null) {
                            if (!isOpenedProduct(product.getId())) {
                                continue;
                            }
                        }
                    }
                    // The first row of each new exam session draws an exam header and records the
                    // session; later rows of the same session skip it because the key is already
                    // in the map.
                    if (!mSessionidsforUpdate.containsKey(assignment.getExamSessionId()) && listGroup == IQuestionSet.ListGroup.SavedRefreshTasks) {
                        int exam_session_id = assignment.getExamSessionId();
                        int exam_id = assignment.getC4ExamId();
                        mSessionidsforUpdate.put(exam_session_id, exam_id);

                        addExamSpoiler(assignment, exam_session_id, exam_id, isNight);
                    }
                    // isRelated marks a child row; isRelatedNext says the following row in this
                    // group is a child. For parent P followed by children C1 and C2 the pairs are
                    // P (false, true), C1 (true, true), C2 (true, false).
                    boolean isRelated = related_ids.contains(assignment.getId());
                    Assignment next;
                    boolean isRelatedNext;
                    if (i < as_grouped[g].size() - 1) {
                        next = as_grouped[g].get(i + 1);
                        isRelatedNext = related_ids.contains(next.getId());
                    } else {
                        next = null;
                        isRelatedNext = false;
                    }

                    // A completed row is still drawn while hiding completed rows when the next row
                    // is an unfinished child, so that child keeps its parent above it. For
                    // example, answered P followed by unanswered C1 still shows P.
                    if (!isHideCompete || !assignment.isAnswered() || (isRelatedNext && next != null && !next.isAnswered())) {
                        // Rows built here are never marked current, and isRelated is passed for
                        // both the upper line and the horizontal branch, while isRelatedNext
                        // controls the lower line.
                        addMoreTask(assignment, false,
                                isRelated,
                                isRelatedNext,
                                isRelated,
                                isNight
                        );
                    }
                }
            }
        }
    }

    /**
     * Null-safe ordering by product name string; a null product sorts after any non-null one, and
     * two nulls compare equal.
     */
    private int compareProducts(Product product0, Product product1) {
        int result = 0;
        if (product0 == null) {
            if (product1 == null) {
                result = 0;
            } else {
                return 1;
            }
        } else {
            if (product1 == null) {
                result = -1;
            } else {
                result = product0.getName().toString().compareTo(product1.getName().toString());
            }
        }
        return result;
    }

    /**
     * Sizes this view to the inner list's measured height, capped at tasklist_max_height. Returns
     * false and changes nothing while the list has not been laid out (height 0), so callers can
     * call again after layout. For example, a measured 900 px list with a 600 px cap gets 600 px.
     */
    public boolean updateHeight() {
        int height = mLayoutList.getHeight();
        boolean result = false;
        if (height != 0) {
            int max_height = (int) TheApp.getStaticApplicationContext().getResources().getDimension(R.dimen.tasklist_max_height);
            result = true;
            if (height > max_height) {
                height = max_height;
            }
            // This replaces any layout params set from XML with fresh full-width params of the
            // computed height.
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, height);
            setLayoutParams(lp);
        }
        return result;
    }

    /**
     * English ordinal suffix for a day of month: 11, 12 and 13 give "th" even though they end in 1
     * to 3; otherwise the last digit decides, so 1 gives "st", 22 gives "nd", 23 gives "rd", and 4
     * or 30 gives "th".
     */
    private String getDayOfMonthSuffix(final int n) {
        String suffix;
        if (n >= 11 && n <= 13) {
            suffix = "th";
        } else {
            switch (n % 10) {
                case 1:
                    suffix = "st";
                    break;
                case 2:
                    suffix = "nd";
                    break;
                case 3:
                    suffix = "rd";
                    break;
                default:
                    suffix = "th";
                    break;
            }
        }
        return suffix;
    }

    /**
     * Adds a thin separator and then a header block for one group. Today's tasks add the current
     * user date, weekly tasks add a "complete by" Saturday date, and the assigned-this-week and
     * saved-refresh groups get a right-aligned show/hide-complete toggle.
     */
    private void addTitle(final IQuestionSet.ListGroup listGroup, boolean isNight) {
        int border_margin_half = (int) (getContext().getResources().getDimension(R.dimen.border_margin_half));
        LayoutParams lp_h_match_parent = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp_h_match_parent.gravity = Gravity.CENTER_VERTICAL;

        LayoutParams lp_margin = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp_margin.bottomMargin = border_margin_half;
        lp_margin.topMargin = border_margin_half;
        lp_margin.rightMargin = border_margin_half;

        LinearLayout l = new LinearLayout(getContext());
        l.setOrientation(VERTICAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        l.setLayoutParams(lp_h_match_parent);
        l.setPadding((int) (getContext().getResources().getDimension(R.dimen.border_margin)), border_margin_half, border_margin_half, border_margin_half);
        l.setBackgroundResource(isNight ?
                R.color.tasklist_unselected_background_night : R.color.tasklist_unselected_background);

        TextView title = new FontSemiBoldTextView(getContext());
        title.setLayoutParams(lp_margin);
        title.setTextColor(TheApp.getColorResId(isNight ? R.color.textColor_white : R.color.textColor_normal));
        title.setText(Assignment.getListGroupName(listGroup));

        l.addView(title);

        if (listGroup == IQuestionSet.ListGroup.TodaysTasks) {
            // The date line for today's tasks appears only when a current user exists; otherwise
            // the header shows the group name alone.
            User user = ServerAPI.getInstance().getCurrentUser();
            if (user != null) {
                LayoutParams lp_margin_desc = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                TextView desc = new FontTextView(getContext());
                desc.setLayoutParams(lp_margin_desc);
                desc.setTextColor(TheApp.getColorResId(isNight ? R.color.textColor_white : R.color.textColor_normal));
                desc.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.tiny_textsize));

                Calendar c = Calendar.getInstance();
                // Uses the user date instead of the device clock, so the shown day follows what
                // UserDate returns. Day 2 prints like "Monday, March 2nd".
                c.setTime(new UserDate().getDateForComparison());
                SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMMM d", Locale.US);
                desc.setText(sdf.format(c.getTime()) + getDayOfMonthSuffix(c.get(Calendar.DAY_OF_MONTH)));

                l.addView(desc);
            }
        } else if (listGroup == IQuestionSet.ListGroup.WeeklyTasks) {
            LayoutParams lp_margin_desc = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            TextView desc = new FontTextView(getContext());
            desc.setLayoutParams(lp_margin_desc);
            desc.setTextColor(TheApp.getColorResId(isNight ? R.color.textColor_white : R.color.textColor_normal));
            desc.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.tiny_textsize));

            Calendar c = Calendar.getInstance();
            // Moves to Saturday within the calendar's current week, so which Saturday is shown
            // depends on the first day of the week in the default locale.
            c.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMMM d", Locale.US);
            desc.setText(getContext().getString(R.string.complete_by,
                    sdf.format(c.getTime()) + getDayOfMonthSuffix(c.get(Calendar.DAY_OF_MONTH))
            ));
            l.addView(desc);
        } else if (listGroup == IQuestionSet.ListGroup.AssignedThisWeek || listGroup == IQuestionSet.ListGroup.SavedRefreshTasks) {
            // Switched to horizontal so the title and the weighted toggle sit on one line, with
            // the toggle taking the leftover width and its text right-aligned.
            l.setOrientation(HORIZONTAL);

            LayoutParams lp_hide = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
            lp_hide.weight = 1.0f;

            TextView hide = new FontTextView(getContext());
            hide.setGravity(Gravity.RIGHT);
            hide.setLayoutParams(lp_hide);
            hide.setTextColor(TheApp.getColorResId(R.color.textColor_link));
            hide.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.tiny_textsize));
            // The label shows the action the tap will perform: "show complete" while hiding and
            // "hide complete" otherwise.
            hide.setText(isHideComplete(listGroup.ordinal()) ? R.string.show_complete : R.string.hide_complete);
            hide.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    onHideComplete(listGroup);
                }
            });
            l.addView(hide);
        }

        View separator = new View(getContext());

        LayoutParams lp_separator = new LayoutParams(LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.separator_width));
        separator.setLayoutParams(lp_separator);
        separator.setBackgroundColor(TheApp.getColorResId(R.color.separator_light_color));

        // The separator goes in before the header block, so each group begins with a line above
        // its title.
        mLayoutList.addView(separator);
        mLayoutList.addView(l);
    }

    /**
     * Products with no stored state count as open.
     */
    private boolean isOpenedProduct(int product_id) {
        Boolean result = isOpenedProduct.get(product_id);
        return result == null ? true : result;
    }

    /**
     * Draws a tappable header for a product with its name and an open/closed arrow; a null product
     * adds nothing. A tap flips that product's open state and rebuilds the whole list, so its rows
     * appear or disappear.
     */
    private void addProductSpoiler(final Product product, boolean isNight) {
        if (product != null) {
            // Captured once when the header is built; the click handler reads the current state
            // again rather than using this value.
            final Boolean isOpen = isOpenedProduct(product.getId());
            int border_margin_half = (int) (getContext().getResources().getDimension(R.dimen.border_margin_half));
            LayoutParams lp_h_match_parent = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            lp_h_match_parent.gravity = Gravity.CENTER_VERTICAL;

            LayoutParams lp_margin = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp_margin.bottomMargin = border_margin_half;
            lp_margin.topMargin = border_margin_half;
            lp_margin.rightMargin = border_margin_half;

            LinearLayout l = new LinearLayout(getContext());
            l.setOrientation(HORIZONTAL);
            l.setGravity(Gravity.CENTER_VERTICAL);
            l.setLayoutParams(lp_h_match_parent);
            l.setPadding((int) (getContext().getResources().getDimension(R.dimen.border_margin)), border_margin_half, border_margin_half, border_margin_half);
            l.setBackgroundResource(isNight ?
                    R.color.tasklist_unselected_background_night : R.color.tasklist_unselected_background);

            TextView title = new FontTextView(getContext());
            title.setLayoutParams(lp_margin);
            title.setTextColor(TheApp.getColorResId(R.color.textColor_link));
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.tiny_small_textsize));
            title.setText(product == null ? "None" : product.getName());

            l.addView(title);

            int image_size = (int) (getResources().getDimension(R.dimen.mark_icon_width_half));

            LayoutParams lp_arrow = new LayoutParams(image_size, image_size);
            lp_arrow.bottomMargin = border_margin_half;
            lp_arrow.topMargin = border_margin_half;
            lp_arrow.rightMargin = border_margin_half;
            lp_arrow.leftMargin = border_margin_half;

            ImageView arrow = new ImageView(getContext());
            arrow.setLayoutParams(lp_arrow);
            // The triangle image depends on whether the product is open when the header is drawn.
            arrow.setImageResource(isOpen ? R.drawable.spinner_triangle_link : R.drawable.spinner_triangle_link_up);

            l.addView(arrow);

            l.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    isOpenedProduct.put(product.getId(), !isOpenedProduct(product.getId()));
                    updateUI(mAllAssignments);
                }
            });
            mLayoutList.addView(l);
        }
    }

    /**
     * Draws the header for one saved exam session: a "made on" date taken from the first row's
     * assignment, and, when the exam can be found, its name as a link. The exam is looked up from
     * the session first, then from ExamStore by exam id.
     */
    private void addExamSpoiler(Assignment assignment, int exam_session_id, int exam_id, boolean isNight) {
        int border_margin_half = (int) (getContext().getResources().getDimension(R.dimen.border_margin_half));
        LayoutParams lp_h_match_parent = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp_h_match_parent.gravity = Gravity.CENTER_VERTICAL;
        Exam exam = null;
        // Session ids of zero or below are not looked up. When the session has no exam loaded yet,
        // a fetch starts and a successful response rebuilds the list, which draws this header
        // again with the exam name.
        if (exam_session_id > 0) {
            ExamSession es = ExamSession.tryCreateSessionWithId(exam_session_id, null);
            exam = es.getExam();
            if (exam == null) {
                ServerAPI.getInstance().getExamSession(es, new ServerAPI.OnResponseListener() {
                    @Override
                    public void OnResponse(boolean isOk, Object someobj) {
                        if (isOk) {
                            updateUI(mAllAssignments);
                        }
                    }
                });
            }
        }

        // Fallback while the session fetch is pending or when there is no session: the exam is
        // looked up by its own id in ExamStore.
        if (exam == null && exam_id > 0) {
            exam = ExamStore.getInstance().findExamById(exam_id);
        }

        LinearLayout l = new LinearLayout(getContext());
        l.setOrientation(HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        l.setLayoutParams(lp_h_match_parent);
        l.setPadding((int) (getContext().getResources().getDimension(R.dimen.border_margin)), border_margin_half, border_margin_half, border_margin_half);
        l.setBackgroundResource(isNight ?
                R.color.tasklist_unselected_background_night : R.color.tasklist_unselected_background);

        TextView date = new FontTextView(getContext());
        date.setTextColor(TheApp.getColorResId(R.color.textColor_gray));
        date.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.tiny_small_textsize));
        date.setText(getContext().getString(R.string.made_date, assignment.getDateString()));
        l.addView(date);

        // Without an exam only the date is shown and the header is not clickable.
        if (exam != null) {
            TextView from = new FontTextView(getContext());
            from.setTextColor(TheApp.getColorResId(R.color.textColor_gray));
            from.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.tiny_small_textsize));
            from.setText(R.string.from);
            l.addView(from);

            TextView title = new FontTextView(getContext());
            title.setTextColor(TheApp.getColorResId(R.color.textColor_link));
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.tiny_small_textsize));
            title.setText(exam == null ? "None" : exam.getName());
            title.setSingleLine();
            title.setEllipsize(TextUtils.TruncateAt.END);

            l.addView(title);

            final Exam exam_ = exam;
            // A completed exam opens its results and an unfinished one opens its details. Both
            // casts need this view's context to be an Activity.
            l.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (exam_.isCompleted()) {
                        ExamResultsActivity.show((Activity) getContext(), exam_);
                    } else {
                        ExamDetailsActivity.show((Activity) getContext(), exam_.getId(), null);
                    }
                }
            });
        }
        mLayoutList.addView(l);
    }

    /**
     * Builds one task row: a left column with the status icon and the connector lines, and a right
     * column with the title, subtitle and progress bar chosen by the assignment's kind. upLine and
     * downLine show the vertical connector above and below the icon, and isRelated adds a
     * horizontal branch and shifts the icon right.
     */
    private void addMoreTask(final Assignment assignment, boolean isCurrentTask, boolean upLine, boolean downLine, boolean isRelated, boolean isNight) {
        LayoutParams lp_frame = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        lp_frame.gravity = Gravity.CENTER;
        int borderMarginLeft;
        int borderMargin;
        borderMargin = borderMarginLeft = (int) (getContext().getResources().getDimension(R.dimen.border_margin));
        lp_frame.leftMargin = borderMarginLeft;
        lp_frame.rightMargin = borderMargin;
        LayoutParams lp_lineLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp_lineLayout.width = (int) (getContext().getResources().getDimension(R.dimen.border_margin_double));
        lp_lineLayout.gravity = Gravity.CENTER;

        LayoutParams lp_image = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp_image.height = (int) (getContext().getResources().getDimension(R.dimen.priv_task_item_height));
        lp_image.width = (int) (getContext().getResources().getDimension(R.dimen.border_margin_double));
        lp_image.gravity = Gravity.CENTER;

        LayoutParams lp_main = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp_main.height = (int) (getContext().getResources().getDimension(R.dimen.priv_task_item_height));
        lp_main.gravity = Gravity.CENTER;

        // Lines one density unit thick, which is about one dp whatever the screen density.
        LayoutParams lp_border = new LayoutParams(LayoutParams.WRAP_CONTENT, (int) TheApp.getDisplayDensity());
        lp_border.height = (int) TheApp.getDisplayDensity();

        // Zero height with weight 1 lets the upper and lower vertical lines split the column
        // height evenly, one above and one below the icon.
        LayoutParams lp_line = new LayoutParams((int) TheApp.getDisplayDensity(), 0);
        lp_line.weight = 1;
        lp_line.width = (int) TheApp.getDisplayDensity();
        lp_line.gravity = Gravity.CENTER;

        LayoutParams lp_weight = new LayoutParams(LayoutParams.WRAP_CONTENT, 0);
        lp_weight.weight = 1.0f;

        LayoutParams lp_h_match_parent = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        lp_h_match_parent.gravity = Gravity.CENTER_VERTICAL;
        LayoutParams lp_margin = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        int borderMarginHalf = (int) (getContext().getResources().getDimension(R.dimen.border_margin_half));
        lp_margin.bottomMargin = borderMarginHalf;
        lp_margin.topMargin = borderMarginHalf;
        lp_margin.rightMargin = borderMarginHalf;

        LayoutParams lp_margin_WOtop = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int bottomMarginWOtop;
        int rightMarginWOtop;
        rightMarginWOtop = bottomMarginWOtop = (int) (getContext().getResources().getDimension(R.dimen.border_margin_half));
        lp_margin_WOtop.bottomMargin = bottomMarginWOtop;
        lp_margin_WOtop.rightMargin = rightMarginWOtop;
        LinearLayout l = new LinearLayout(getContext());
        l.setOrientation(VERTICAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        l.setLayoutParams(lp_h_match_parent);

        // Read once and shared by the subtitle text and the progress bars below; async callbacks
        // later update only image and count.
        final AssignmentProgressValue progress = assignment.progress();

        LinearLayout ll = new LinearLayout(getContext());
        ll.setOrientation(HORIZONTAL);
        ll.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

        final ImageView image = new ImageView(getContext());

        final TextView count = new FontTextView(getContext());
        count.setLayoutParams(lp_margin);
        count.setTextColor(TheApp.getColorResId(isNight ? R.color.textColor_white : R.color.textColor_normal));
        count.setSingleLine();
        count.setEllipsize(TextUtils.TruncateAt.END);

        // Kinds are checked in this order and the first match sets the title and icon. Unmatched
        // kinds add no text unless the app runs in testing mode, but still get a row.
        if (assignment.isKind(IQuestionSet.Kind.refresh)) {
            final Topic topic = assignment.getSingleTopic();

            // A single-topic refresh shows "..." until the topic's name is known, then fetches the
            // topic details and sets the text on this same view; no rebuild happens.
            if (assignment.isSingleTopicRefresh()) {
                if (topic != null && topic.getName() != null) {
                    count.setText(getContext().getString(R.string.topic_refresh_title, topic.getName()));
                } else {
                    count.setText(getContext().getString(R.string.topic_refresh_title, "..."));

                    if (topic != null) {
                        ServerAPI.getInstance().getTopicDetails(topic,new ServerAPI.OnResponseListener() {
                            @Override
                            public void OnResponse(boolean isOk, Object someobj) {
                                if (isOk && topic.getName() != null) {
                                    count.setText(getContext().getString(R.string.topic_refresh_title, topic.getName()));
                                }
                            }
                        });
                    }
                }
            } else {
                // Shows how many questions are left: for total 10 and ready 4 the text gets 6.
                count.setText(getContext().getString(R.string.refresh_more_questions, progress.total - progress.ready));
            }

            l.addView(count);

        } else if (assignment.isKind(IQuestionSet.Kind.daily_review, IQuestionSet.Kind.get_ahead)) {
            count.setText(getContext().getString(R.string.review_more_questions, progress.total - progress.ready));
            l.addView(count);
        } else if (assignment.isDedicatedPrepTask()) {
            count.setText(progress.getDedicatedPrepTaskSubTitle(getContext(), assignment));
            l.addView(count);

            // Unboxed only after the null check, so a null answer is treated as not answered.
            Boolean answered = assignment.isAnswered();
            if (answered != null && answered) {
                image.setImageResource(isCurrentTask ? R.drawable.task_exam_ready_selected : R.drawable.task_exam_ready);
            } else {
                image.setImageResource(isCurrentTask ? R.drawable.task_regular_selected : R.drawable.task_regular);
            }
        } else if (assignment.isKind(IQuestionSet.Kind.get_ahead_cv)) {
            RecallStatus cv_status = assignment.getCVQuestionStatus();
            // Get-ahead case questions count as solved whether the answer was correct or
            // incorrect; daily cases below tell the two apart.
            if (cv_status == RecallStatus.correct || cv_status == RecallStatus.incorrect) {
                count.setText(getContext().getString(R.string.task_list_getahead_cv_solved));
                image.setImageResource(R.drawable.task_correct);
            } else {
                count.setText(getContext().getString(R.string.task_list_getahead_cv_not_solved));
                image.setImageResource(R.drawable.task_cv_unanswered);
            }
            l.addView(count);
        } else if (assignment.isKind(IQuestionSet.Kind.daily_cv)) {
            RecallStatus cv_status = assignment.getCVQuestionStatus();
            if (cv_status == RecallStatus.correct) {
                count.setText(getContext().getString(R.string.diagnose_solve_todays_patient_case_correct));
                image.setImageResource(R.drawable.task_correct);
            } else if (cv_status == RecallStatus.incorrect) {
                count.setText(getContext().getString(R.string.diagnose_solve_todays_patient_case_incorrect));
                image.setImageResource(R.drawable.task_incorrect);
            } else {
                count.setText(getContext().getString(R.string.diagnose_solve_todays_patient_case_initial));
                image.setImageResource(isCurrentTask ? R.drawable.task_cv_selected : R.drawable.task_unanswered);
            }
            l.addView(count);
        } else if (assignment.isKind(IQuestionSet.Kind.learn_topic)) {
            // The target of ten weekly topics decides the text: with 7 marked topics it reads
            // "learn 3 more", and with 10 or more it reports the marked count.
            final int WEEKLY_TOPICS_MAX = 10;
            ArrayList<Integer> topic_ids = TheApp.getInstance().getFirebaseStorage().getWeeklyTopics();
            if (topic_ids.size() < WEEKLY_TOPICS_MAX) {
                count.setText(getContext().getString(R.string.learn_n_more_topics, WEEKLY_TOPICS_MAX - topic_ids.size()));
            } else {
                count.setText(getContext().getString(R.string.learn_n_topics_marked, topic_ids.size()));
            }
            l.addView(count);
            image.setImageResource(R.drawable.task_learn);

            View weight = new View(getContext());
            weight.setLayoutParams(lp_weight);
            l.addView(weight);

            TopicQuadrupleProgressBar pr = new TopicQuadrupleProgressBar(getContext());
            int past = 0;
            int current = 0;
            int urgent = 0;
            // Counts the weekly topics by mark kind: kind 3 goes to past, 2 to current and 1 to
            // urgent, and any other kind is not counted. The bar is scaled against the target of
            // ten, not against the number of topics.
            for (Integer topic_id : topic_ids) {
                Mark mark = TopicsMarksStore.getInstance().getMark(topic_id);
                if (mark.kind == 3) {
                    past++;
                } else if (mark.kind == 2) {
                    current++;
                } else if (mark.kind == 1) {
                    urgent++;
                }
            }
            pr.setProgress(WEEKLY_TOPICS_MAX, past, current, urgent);
            pr.setLayoutParams(lp_margin);

            l.addView(pr);
        } else if (assignment.isKind(IQuestionSet.Kind.weekly_lecture)) {
            Lecture lecture = assignment.getLecture();
            // A weekly lecture with no lecture object returns early, so no row is added for it.
            if (lecture == null) {
                return;
            }
            count.setText(lecture.getName());

            final TextView week = new FontTextView(getContext());
            week.setLayoutParams(lp_margin_WOtop);
            week.setTextColor(TheApp.getColorResId(isNight ? R.color.textColor_white : R.color.textColor_gray));
            week.setSingleLine();
            week.setEllipsize(TextUtils.TruncateAt.END);
            // The week label goes above the lecture name, using the margin set without a top
            // margin.
            week.setText(lecture.getWeek());
            l.addView(week);
            l.addView(count);

            image.setImageResource(R.drawable.task_learn);
        } else if (assignment.isKind(IQuestionSet.Kind.weekly_diagnostic,
                IQuestionSet.Kind.daily_subject,
                IQuestionSet.Kind.weekly_quiz)) {
            count.setText(progress.getDedicatedPrepTaskSubTitle(getContext(), assignment));
            final TextView week = new FontTextView(getContext());
            week.setLayoutParams(lp_margin_WOtop);
            week.setTextColor(TheApp.getColorResId(isNight ? R.color.textColor_white : R.color.textColor_gray));
            week.setSingleLine();
            week.setEllipsize(TextUtils.TruncateAt.END);
            week.setText(assignment.getQuizWeek());
            l.addView(week);
            l.addView(count);

            Boolean answered = assignment.isAnswered();
            if (answered != null && answered) {
                image.setImageResource(isCurrentTask ? R.drawable.task_exam_ready_selected : R.drawable.task_exam_ready);
            } else {
                image.setImageResource(isCurrentTask ? R.drawable.task_regular_selected : R.drawable.task_exam);
            }

            // The icon is set from the current answered state first, then set again when the exam
            // or block loads, because loading may change isAnswered. The exam callback forwards to
            // the block callback with no block, so both follow the same rule.
            ExamStore.getInstance().loadExamForAssignment(assignment, new ExamStore.OnQuizCallback() {
                @Override
                public void onQuizExam(final Exam exam, final Assignment assignment, boolean isOk) {
                    onQuizBlock(null, assignment, isOk);
                }

                @Override
                public void onQuizBlock(ExamBlockSession blockSession, Assignment assignment, boolean isOk) {
                    if (isOk) {
                        Boolean answered = assignment.isAnswered();
                        if (answered != null && answered) {
                            image.setImageResource(isCurrentTask ? R.drawable.task_exam_ready_selected : R.drawable.task_exam_ready);
                        } else {
                            image.setImageResource(isCurrentTask ? R.drawable.task_regular_selected : R.drawable.task_exam);
                        }
                    }
                }
            });
        } else if (TheApp.isTesting()) {
            count.setText("Unknown type: " + assignment.getKind().name());
            l.addView(count);
        }

        // Question-set kinds get a four-part progress bar pushed to the right by the weighted
        // spacer, and their icon is chosen here, replacing any icon set above.
        if (assignment.isKind(
                IQuestionSet.Kind.daily_review,
                IQuestionSet.Kind.get_ahead,
                IQuestionSet.Kind.refresh
        )) {
            View weight = new View(getContext());
            weight.setLayoutParams(lp_weight);
            l.addView(weight);

            QuadrupleProgressBar pr = new QuadrupleProgressBar(getContext());
            pr.setProgress(progress.total, progress.score1_2, progress.score3, progress.score4_5);
            pr.setLayoutParams(lp_margin);
            l.addView(pr);

            // The correct icon shows only when every question is ready and there is at least one:
            // total 5 with ready 5 shows it, while total 0 keeps the regular icon.
            if (progress.total <= progress.ready && progress.total != 0) {
                image.setImageResource(R.drawable.task_correct);
            } else {
                image.setImageResource(isCurrentTask ? R.drawable.task_regular_selected : R.drawable.task_regular);
            }
        } else if (assignment.isKind(IQuestionSet.Kind.get_ahead_cv)) {
            View weight = new View(getContext());
            weight.setLayoutParams(lp_weight);
            l.addView(weight);

            QuadrupleProgressBar pr = new QuadrupleProgressBar(getContext());
            pr.setProgress(progress.total, progress.score1_2, progress.score3, progress.score4_5);
            pr.setLayoutParams(lp_margin);
            l.addView(pr);
        }

        // Selected rows use a background resource; unselected rows set a resolved color. From
        // updateUI every row is unselected.
        if (isCurrentTask) {
            ll.setBackgroundResource(isNight ?
                    R.color.tasklist_selected_background_night : R.color.tasklist_selected_background);
        } else {
            ll.setBackgroundColor(TheApp.getColorResId(isNight ?
                    R.color.tasklist_unselected_background_night : R.color.tasklist_unselected_background));
        }

        ll.setLayoutParams(lp_main);

        FrameLayout fl = new FrameLayout(getContext());
        fl.setLayoutParams(lp_frame);

        LinearLayout lineLayout = new LinearLayout(getContext());
        lineLayout.setOrientation(VERTICAL);
        lineLayout.setLayoutParams(lp_lineLayout);

        View line1 = new View(getContext());
        line1.setBackgroundColor(TheApp.getColorResId(R.color.borderline_color));
        line1.setLayoutParams(lp_line);
        line1.setVisibility(upLine ? View.VISIBLE : View.INVISIBLE);

        View line2 = new View(getContext());
        line2.setBackgroundColor(TheApp.getColorResId(R.color.borderline_color));
        line2.setLayoutParams(lp_line);
        line2.setVisibility(downLine ? View.VISIBLE : View.INVISIBLE);

        // Redundant with the two visibility lines above, but keeps both lines hidden for a row
        // with no neighbours.
        if (!upLine && !downLine) {
            line1.setVisibility(INVISIBLE);
            line2.setVisibility(INVISIBLE);
        }

        // Order matters: upper line, then the optional branch, then lower line, so the branch sits
        // at the vertical middle between the two weighted lines.
        lineLayout.addView(line1);

        // The branch is a horizontal strip of two equal halves, transparent on the left and
        // colored on the right, so the stub starts at the vertical line and runs right toward the
        // shifted icon.
        if (isRelated) {
            LayoutParams lp_line_hor = new LayoutParams(0, (int) TheApp.getDisplayDensity());
            lp_line_hor.weight = 1.0f;
            lp_line_hor.height = (int) TheApp.getDisplayDensity();
            lp_line_hor.gravity = Gravity.CENTER;

            LayoutParams lp_llh = new LayoutParams(LayoutParams.MATCH_PARENT, (int) TheApp.getDisplayDensity());
            lp_llh.height = (int) TheApp.getDisplayDensity();
            LinearLayout llh = new LinearLayout(getContext());
            llh.setOrientation(HORIZONTAL);
            llh.setLayoutParams(lp_llh);

            View line3 = new View(getContext());
            line3.setBackgroundColor(Color.TRANSPARENT);
            line3.setLayoutParams(lp_line_hor);
            View line4 = new View(getContext());
            line4.setBackgroundColor(TheApp.getColorResId(R.color.borderline_color));
            line4.setLayoutParams(lp_line_hor);

            llh.addView(line3);
            llh.addView(line4);
            lineLayout.addView(llh);

            // Related rows widen the icon slot by this padding and indent the icon, so the child
            // icon sits to the right of the connector and the branch leads into it.
            int image_padding = (int) (getContext().getResources().getDimension(R.dimen.border_margin_double));

            LayoutParams lp_image_margin = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp_image_margin.height = (int) (getContext().getResources().getDimension(R.dimen.priv_task_item_height));
            lp_image_margin.width = (int) (getContext().getResources().getDimension(R.dimen.border_margin_double)) + image_padding;
            lp_image_margin.leftMargin = image_padding;
            lp_image_margin.gravity = Gravity.CENTER;
            image.setPadding(image_padding, 0, 0, 0);
            image.setLayoutParams(lp_image_margin);
        } else {
            image.setLayoutParams(lp_image);
        }

        lineLayout.addView(line2);

        // The line column and the icon share one FrameLayout, so the icon is drawn over the lines.
        fl.addView(lineLayout);
        fl.addView(image);

        ll.addView(fl);
        ll.addView(l);

        // Passes the assignment captured when the row was built; that instance is replaced on the
        // next rebuild.
        ll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnTaskClicked != null) {
                    mOnTaskClicked.onTaskClicked(assignment);
                }
            }
        });

        mLayoutList.addView(ll);
    }

    /**
     * Missing entries read as false, meaning completed rows are shown.
     */
    private boolean isHideComplete(int listGroup) {
        if (mIsHideComplete == null) {
            mIsHideComplete = new SparseArray<>();
        }
        Boolean isHide = mIsHideComplete.get(listGroup);
        return isHide == null ? false : isHide;
    }

    /**
     * Flips the group's flag and rebuilds, so the toggle label and the visible rows change
     * together.
     */
    private void onHideComplete(IQuestionSet.ListGroup listGroup) {
        mIsHideComplete.put(listGroup.ordinal(), !isHideComplete(listGroup.ordinal()));
        updateUI(mAllAssignments);
    }

    /**
     * Implemented by the host to handle a tap on a task row; it is called with that row's
     * assignment.
     */
    public interface OnTaskClicked {
        void onTaskClicked(Assignment assignment);
    }
}
