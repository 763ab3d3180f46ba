/*
 * Pages a question set for a ViewPager through FragmentStatePagerAdapter, which creates and
 * discards page fragments as needed. The page count grows by one through newQuestion and is capped
 * at the data count plus one. Subclasses supply the set and the fragments. Queries about the
 * current question go through a weak reference to the pager and return false or null once it has
 * been cleared.
 */
package me.firecracker.common.ui.questions.base;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import java.lang.ref.WeakReference;

import me.firecracker.common.Model.base.IQuestion;
import me.firecracker.common.Model.base.IQuestionSet;

public abstract class PagerAdapter extends FragmentStatePagerAdapter {

    /**
     * A weak reference, so the adapter does not keep the pager reachable.
     */
    private WeakReference<ViewPager> mViewPager;
    private int mCount = 1;

    public PagerAdapter(FragmentManager fm, ViewPager viewPager, int startQuestion) {
        super(fm);
        mViewPager = new WeakReference<>(viewPager);

        // A start of 3 gives 4 pages (0 to 3). A start of -1, with 10 questions, gives 11.
        if (startQuestion != -1) {
            mCount = startQuestion + 1;
        } else {
            // Calls the abstract getQuestionSet during construction, before any field initialisers
            // of the subclass have run. A null set gives one page.
            mCount = getDataCount() + 1;
        }
    }

    protected int getDataCount() {
        IQuestionSet set = getQuestionSet();
        return set == null ? 0 : set.getQuestionsCount();
    }
    protected IQuestion getQuestionByIndex(int position){
        return getQuestionSet() == null ? null : getQuestionSet().getQuestionByIndex(position);
    }
    /**
     * Adds one page. It never goes past the data count plus one. For example,
     * with 10 questions, 11 becomes 12 and is then held at 11.
     */
    public void newQuestion() {
    	++mCount;
        if(mCount > getDataCount()+ 1)
        	mCount = getDataCount() + 1;
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return newFragmentInstance(position);
    }

	@Override
    public int getCount() {
        return mCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
    	return null;
    }

    @Override
    public int getItemPosition(Object object){
        // Assumes every page is a PagerFragment. Snoozed fragments return POSITION_NONE, so after
        // notifyDataSetChanged they are removed and recreated; all other pages are kept.
        PagerFragment fragment = (PagerFragment) object;
        return fragment.justSnoozed() ? POSITION_NONE : POSITION_UNCHANGED;
    }
    
    public boolean isCurrentQuestionAnswered() {
    	boolean result = false;
    	
    	ViewPager vp = mViewPager.get();
    	if (vp != null) {
    		IQuestion question = getQuestionByIndex(vp.getCurrentItem());
    		if (question != null)
    			result = question.isAnswered();
    	}
    	
    	return result;
    }

    public IQuestion getCurrentQuestion() {
        ViewPager vp = mViewPager.get();
        return vp != null ? getQuestionByIndex(vp.getCurrentItem()) : null;
    }

    public void speak() {
    	ViewPager vp = mViewPager.get();
    	if (vp != null) {
    		IQuestion question = getQuestionByIndex(vp.getCurrentItem());
    		if (question != null)
    			question.speak();
    	}
    }

    protected abstract IQuestionSet getQuestionSet();
    protected abstract PagerFragment newFragmentInstance(int number);
    
}
