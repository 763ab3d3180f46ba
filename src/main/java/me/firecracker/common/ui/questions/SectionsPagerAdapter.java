/*
 * Supplies the base pager's pages, building a QuestionFragment for each position from the id of
 * the set returned by the abstract getQuestionSet.
 */
package me.firecracker.common.ui.questions;

import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import me.firecracker.common.ui.questions.base.PagerAdapter;
import me.firecracker.common.ui.questions.base.PagerFragment;

public abstract class SectionsPagerAdapter extends PagerAdapter {

    public SectionsPagerAdapter(FragmentManager fm, ViewPager viewPager, int startQuestion) {
		super(fm, viewPager, startQuestion);
	}

    @Override
    protected PagerFragment newFragmentInstance(int position) {
        return QuestionFragment.newInstance(getQuestionSet().getId(), position);
    }

}
