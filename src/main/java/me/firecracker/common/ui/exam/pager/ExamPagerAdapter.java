/*
 * Pager adapter for exam pages that hands back the same fragment for a position while that
 * fragment is still reachable. It creates a new page only after the old one has been
 * garbage-collected. New pages take the question set id from getQuestionSet.
 */
package me.firecracker.common.ui.exam.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;

import java.lang.ref.WeakReference;

import me.firecracker.common.ui.questions.base.PagerAdapter;
import me.firecracker.common.ui.questions.base.PagerFragment;

public abstract class ExamPagerAdapter extends  PagerAdapter {
    /**
     * Keyed by page position. The weak values let the pager's own fragment handling free pages
     * that are no longer needed.
     */
    private SparseArray<WeakReference<ExamPagerFragment>> mFragmentCash = new SparseArray<>();

    public ExamPagerAdapter(FragmentManager fm, ViewPager viewPager, int startQuestion) {
        super(fm, viewPager, startQuestion);
    }

    @Override
    protected PagerFragment newFragmentInstance(final int position) {
        ExamPagerFragment result;

        WeakReference<ExamPagerFragment> w_page = mFragmentCash.get(position);
        if (w_page != null) {
            result = w_page.get();
            if (result != null) {
                return result;
            }
        }

        // A newly built page receives the question set id and its position, then is cached for
        // later calls.
        result = (ExamPagerFragment) ExamPagerFragment.newInstance(getQuestionSet().getId(), position);
        mFragmentCash.put(position, new WeakReference<>(result));
        return result;
    }

    @Override
    public Fragment getItem(int position) {
        return super.getItem(position);
    }
}
