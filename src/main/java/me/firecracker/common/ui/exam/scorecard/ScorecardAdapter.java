/*
 * Flattens a category-to-subjects map into list rows: for each category in alphabetical order, a
 * header row followed by its subjects, then one final explanation row. Each category keeps its own
 * sort order, by name or by ascending percent correct, in an array indexed by the category's
 * sorted position. A header's sort toggle flips that entry and asks the listener to reload, and
 * the next reloadData applies it. Taps on subject rows and the explanation row go to the listener,
 * while header taps are ignored. Subject rows show answered/correct percentages in progress mode,
 * otherwise a mastery bar with its error range.
 */
package me.firecracker.common.ui.exam.scorecard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import me.firecracker.common.Prefs;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.views.ScorecardProgress;
import me.firecracker.common.utils.DateUtils;

public class ScorecardAdapter extends BaseAdapter
{
	private final static SortOrder DEFAULT_SORT_ORDER = SortOrder.name;
	public enum SortOrder{ name,correct }
	
	/**
	 * Holds one entry per category position, not per category name, so if the set of categories
	 * changes a stored order stays with its index. The array only grows, and earlier entries are
	 * kept.
	 */
	private SortOrder [] mSortInfo;
	private ArrayList<String> mKeys = new ArrayList<String>();
	private HashMap<String, ArrayList<ScorecardSubject>> mData= new HashMap<String, ArrayList<ScorecardSubject>>();
	private boolean mIsProgress;
	private Date mLastUpdatedDate;
	
	// A row is a category header (name set), a subject (subject set) or the trailing explanation row (neither set)
	public class Item
	{
		String name;
		ScorecardSubject subject;
		/**
		 * Set only for header rows: the category's index into mSortInfo.
		 */
		int group_index;
	}
	private ArrayList<Item> mItems = new ArrayList<ScorecardAdapter.Item>();
	
	/**
	 * Makes this the list's adapter and routes row taps: header rows are ignored, subject rows go
	 * to onItemClick and the trailing row to OnExplanationClicked. Nothing happens until a
	 * listener is set.
	 */
	public void setListView(ListView listview)
	{
		listview.setAdapter(this);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(mOnMyItemClickListener != null)
				{
					Item item = (Item)getItem(position);
					if(item.name == null)
					{

						if(item.subject != null)
						{
							mOnMyItemClickListener.onItemClick(item.subject);
						}
						else
						{
							mOnMyItemClickListener.OnExplanationClicked();
						}
					}
				}
			}
		});
	}
	
	/**
	 * A null map is ignored and the previous rows stay. The subject lists are sorted in place, so
	 * the caller's lists change order too.
	 */
	public void reloadData(HashMap<String, ArrayList<ScorecardSubject>> data, boolean isProgress, Date lastUpdatedDate)
	{
		if(data != null)
		{
			this.mIsProgress = isProgress;
			this.mLastUpdatedDate = lastUpdatedDate;
			
			mData = data;
			mKeys = new ArrayList<String>(mData.keySet());
	
	        // Plain String ordering, so uppercase sorts before lowercase, e.g. "Zoo" before
	        // "apple".
	        Collections.sort(mKeys, new Comparator<String>() {
				@Override
				public int compare(String s1, String s2) {
					return s1.compareTo(s2);
				}
	        });
	        
	        // Example: with 2 stored orders and 3 categories, the new array copies both and sets
	        // the third to name.
	        if(mSortInfo == null || mSortInfo.length < mKeys.size())
	        {
	        	SortOrder [] sortInfo = new SortOrder[mKeys.size()];
	        	for(int i = 0; i < mKeys.size(); i ++)
	        		sortInfo[i] = (mSortInfo != null && i < mSortInfo.length) ? mSortInfo[i] : DEFAULT_SORT_ORDER;
	        	mSortInfo = sortInfo;
	        }
			mItems = new ArrayList<ScorecardAdapter.Item>();
	    
			for(int i = 0; i < mKeys.size(); i++)
			{
				String key = mKeys.get(i);
				
				ArrayList<ScorecardSubject>  values = mData.get(key);
	
				if(values != null)
				{
					if(mSortInfo[i] == SortOrder.name)
					{
				        Collections.sort(values, new Comparator<ScorecardSubject>() {
							@Override
							public int compare(ScorecardSubject s1, ScorecardSubject s2) {
								return s1.getName().compareTo(s2.getName());
							}
				        });
					}
					else
					{
						// Ascending, so the lowest percent correct comes first; ties keep their
						// order because Collections.sort is stable.
						Collections.sort(values, new Comparator<ScorecardSubject>() {
							@Override
							public int compare(ScorecardSubject s1, ScorecardSubject s2) {
								return new Double(s1.getPercentCorrect()).compareTo(s2.getPercentCorrect());
							}
				        });
					}
					// Header row for the category; a null list skips both the header and its
					// subjects.
					Item item = new Item();
					item.name = key;
					item.group_index = i;
					mItems.add(item);
					
					for(ScorecardSubject obj : values)
					{
						if(obj != null)
						{
							item = new Item();
							item.subject = obj;
							mItems.add(item);
						}
					}
				}
			}
			// Trailing row with neither name nor subject; it is added even when there is no data.
			mItems.add(new Item());
			
			this.notifyDataSetChanged();
		}
	}
    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever rows move.
        return position;
    }

    private OnMyItemClickListener mOnMyItemClickListener;
    public void setOnMyItemClickListener(OnMyItemClickListener listener)
    {
    	mOnMyItemClickListener = listener;
    }
    
    /**
     * onItemClick only receives non-null subjects; OnSortChanged fires after the new order is
     * stored in mSortInfo.
     */
    public interface OnMyItemClickListener 
    {
    	public void OnSortChanged(SortOrder sortOrder);
    	public void onItemClick(ScorecardSubject subj); 
    	public void OnExplanationClicked(); 
    }
	private static class ViewHolder
	{
		View root;
		TextView category_name;
		TextView subject_name;
		View indicator;
		View answered_panel;
		View correct_panel;
		TextView answered_percent;
		TextView correct_percent;
		TextView answered_percent_text;
		TextView correct_percent_text;
		ScorecardProgress scorecard_progress;
		TextView sort_order;
		TextView last_updated;
	}
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

    	LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    	View rowView = null;
    	ViewHolder holder = null;
    	
    	// Rows are reused only when they carry a ViewHolder tag. Each row kind below sets the
    	// visibility of the views it uses, since a recycled row may have shown another kind.
    	if(convertView != null && convertView.getTag() != null)
    	{
    		rowView = convertView;
    		holder = (ViewHolder)rowView.getTag();
    	}
    	else
    	{
    		rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_exam_scorecard, parent, false);
    		holder = new ViewHolder();
    		holder.root = rowView;
    		
	    	rowView.setTag(holder);

    		holder.category_name = (TextView)holder.root.findViewById(R.id.category_name);
    		holder.subject_name = (TextView)holder.root.findViewById(R.id.subject_name);
    		holder.indicator = (View)holder.root.findViewById(R.id.indicator);
			holder. answered_panel = (View)holder.root.findViewById(R.id.answered_panel);
			holder.correct_panel = (View)holder.root.findViewById(R.id.correct_panel);
			
			holder.answered_percent = (TextView)holder.root.findViewById(R.id.answered_percent);
			holder.correct_percent = (TextView)holder.root.findViewById(R.id.correct_percent);
			
			holder.answered_percent_text = (TextView)holder.root.findViewById(R.id.answered_percent_text);
			holder.correct_percent_text = (TextView)holder.root.findViewById(R.id.correct_percent_text);
			
			holder.scorecard_progress = (ScorecardProgress)holder.root.findViewById(R.id.scorecard_progress);
			
			holder.sort_order = (TextView)holder.root.findViewById(R.id.sort_order);
			holder.last_updated = (TextView)holder.root.findViewById(R.id.last_updated);
    	}
    	final Item item = mItems.get(position);
    	if(item.name != null)
    	{
    		holder.category_name.setText(item.name);
    		holder.category_name.setVisibility(View.VISIBLE);
    		
    		holder.subject_name.setVisibility(View.GONE);
    		holder.indicator.setBackgroundColor(TheApp.getColorResId(android.R.color.transparent));
    		
			holder.answered_panel.setVisibility(View.GONE);
			holder.correct_panel.setVisibility(View.GONE);
			
			holder.scorecard_progress.setVisibility(View.GONE);
			
			holder.sort_order.setVisibility(View.VISIBLE);
			holder.last_updated.setVisibility(View.GONE);
			
			// The label names the order a tap will switch to, e.g. a name-sorted category shows
			// the percent-correct label.
			if(mSortInfo[item.group_index] == SortOrder.correct)
 				holder.sort_order.setText(R.string.sort_by_name);
			else
				holder.sort_order.setText(R.string.sort_by_correct_percent);
    		
			// The listener is replaced on every bind, so it always toggles the index of the
			// category this row now shows.
			holder.sort_order.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(mOnMyItemClickListener != null)
					{
						SortOrder sortOrder = mSortInfo[item.group_index];
						sortOrder = (sortOrder == SortOrder.correct) ?  SortOrder.name : SortOrder.correct;

						mSortInfo[item.group_index] = sortOrder;

						mOnMyItemClickListener.OnSortChanged(sortOrder);
					}
				}
			});
			
    	}
    	else if(item.subject != null)
    	{
    		holder.subject_name.setText(item.subject.getName());
    		holder.subject_name.setVisibility(View.VISIBLE);
    		
    		holder.category_name.setVisibility(View.GONE);
			holder.sort_order.setVisibility(View.GONE);
			holder.last_updated.setVisibility(View.GONE);
    		
    		double mastery = item.subject.mastery();
    		double error = item.subject.getError();
    		
    		// Example: mastery 1.0 and error 0.4 give a range of 0.6 to 1.4, so green; mastery 0.2
    		// with error 0.5 spans -0.3 to 0.7, so yellow.
    		double left = mastery - error; 
    		double right = mastery + error; 
    		
    		// Green if the whole error range is above zero, red if below, yellow otherwise
    		if(left > 0)
    			holder.indicator.setBackgroundColor(TheApp.getColorResId(R.color.rateGreen));
    		else if(right < 0)
    			holder.indicator.setBackgroundColor(TheApp.getColorResId(R.color.rateRed));
    		else
    			holder.indicator.setBackgroundColor(TheApp.getColorResId(R.color.rateYellow));
    		
    		if(mIsProgress)
    		{
    			holder.answered_panel.setVisibility(View.VISIBLE);
    			holder.correct_panel.setVisibility(View.VISIBLE);
    			
    			// Percent values are treated as fractions: 0.876 shows as 88%.
    			int percentCorrect = (int)Math.round(item.subject.getPercentCorrect() * 100);
    			int percentAnswered = (int)Math.round(item.subject.getPercentAnswered() * 100);
 
    			holder.answered_percent.setText(""+percentAnswered + "%");
    			 
    			holder.correct_percent.setText(""+percentCorrect +"%");

    			holder.scorecard_progress.setVisibility(View.GONE);
    		}
    		else
    		{
    			holder.answered_panel.setVisibility(View.GONE);
    			holder.correct_panel.setVisibility(View.GONE);
    			
    			// Both values are fractions of masteryMax (2.5): mastery 1.25 gives a centre of
    			// 0.5, error 0.5 a width of 0.4, and negative mastery a negative centre. The label
    			// has one decimal place in the default locale.
    			double centerXPoint = mastery/ScorecardSubject.masteryMax();
    			double widthError = Math.abs(2.0 * error)/ScorecardSubject.masteryMax();
    			String labelScore = String.format("%.1f", mastery);
    			holder.scorecard_progress.setVisibility(View.VISIBLE);
    			holder.scorecard_progress.setProgress(centerXPoint, widthError, labelScore);
    		}
    	}
    	else
    	{
    		holder.subject_name.setText(R.string.explanation);
    		holder.subject_name.setVisibility(View.VISIBLE);
    		
    		holder.category_name.setVisibility(View.GONE);
    		holder.indicator.setBackgroundColor(TheApp.getColorResId(android.R.color.transparent));
    		
			holder.answered_panel.setVisibility(View.GONE);
			holder.correct_panel.setVisibility(View.GONE);
			
			holder.scorecard_progress.setVisibility(View.GONE);
			
			holder.sort_order.setVisibility(View.GONE);
			
			holder.last_updated.setVisibility(View.VISIBLE);
			// mLastUpdatedDate is the latest subject creation date from the last reload, and may
			// be null when no subjects were kept.
			holder.last_updated.setText(holder.root.getContext().getString(R.string.last_updated_on, DateUtils.dateToReadableString(mLastUpdatedDate)));
    	}
    	
		// Night-mode text colours are applied on every bind.
		if (new Prefs().isNightMode()) {
			holder.category_name.setTextColor(TheApp.getColorResId(R.color.textColor_white));
			holder.answered_percent.setTextColor(TheApp.getColorResId(R.color.textColor_white));
			holder.correct_percent.setTextColor(TheApp.getColorResId(R.color.textColor_white));
			holder.answered_percent_text.setTextColor(TheApp.getColorResId(R.color.textColor_white));
			holder.correct_percent_text.setTextColor(TheApp.getColorResId(R.color.textColor_white));
		}
		
        return rowView;
    }
}
