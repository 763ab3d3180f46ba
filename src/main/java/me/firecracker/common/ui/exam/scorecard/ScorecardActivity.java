/*
 * Shows the user's mastery scorecard by parsing the scorecard JSON stored on the current user into
 * subjects grouped by category, then handing them to a ScorecardAdapter for the list. Every change
 * that affects the list goes back through setupDataSource, which rebuilds the whole data set: the
 * mastery/progress checkbox, a category's sort toggle, and a scorecard refetch after another
 * activity returns. Tapping a subject looks up its product tag in ProductStore, refreshing
 * products first when the tag is missing. It then opens the cases dialog inside the dialog
 * placeholder, and back presses or taps on the placeholder close that dialog before the screen
 * itself.
 */
package me.firecracker.common.ui.exam.scorecard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import me.firecracker.common.Model.User;
import me.firecracker.common.Model.product.Product;
import me.firecracker.common.Model.product.ProductStore;
import me.firecracker.common.Model.product.ProductTag;
import me.firecracker.common.Model.refresh.CasesProgressValue;
import me.firecracker.common.Network.ServerAPI;
import me.firecracker.common.Network.SignUpDetails;
import me.firecracker.common.Prefs;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.FCActivity;
import me.firecracker.common.ui.MessageDialog;
import me.firecracker.common.ui.TocoboxCheckBox;
import me.firecracker.common.ui.html.HtmlViewerActivity;
import me.firecracker.common.ui.product.ProductsFragment;
import me.firecracker.common.ui.views.ScreenHeader;
import me.firecracker.common.utils.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ScorecardActivity extends FCActivity
{
	/**
	 * Does nothing for a null context; otherwise starts the scorecard screen with the slide-up
	 * enter animation and no exit animation for the caller.
	 */
	public static void show(Activity context)
	{
		if(context != null)
		{
		    Intent intent = new Intent(context, ScorecardActivity.class);
		    context.startActivity(intent);
		    context.overridePendingTransition(R.anim.show_translate_up, 0);
		}
	}

	private ScreenHeader mScreenHeader;
	private ScorecardAdapter mAdapter;
	private View mRootView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scorecard);
		
		mRootView = findViewById(R.id.root);
		
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mNetProgress = findViewById(R.id.net_progress);
		
		dialog_placeholder = (LinearLayout) findViewById(R.id.dialog_placeholder);
		
		// A tap that reaches the placeholder itself dismisses whatever dialog it holds.
		dialog_placeholder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				removeCustomDialog();
			}
		});
		mScreenHeader = (ScreenHeader)findViewById(R.id.screen_header);
		
		mScreenHeader.setColors(TheApp.getColorResId(R.color.mark_1), TheApp.getColorResId(R.color.mark_2), TheApp.getColorResId(R.color.mark_3));
		mScreenHeader.setProgress(10, 10, 0);

		mMasteryProgressCheckbox = (TocoboxCheckBox)findViewById(R.id.mastery_progress_checkbox);
		
		mMasteryProgressCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Reloading is enough because setupDataSource reads isChecked() and passes it to
				// the adapter as the progress flag.
				setupDataSource();
			}
		});
		
		mListView = (ListView)findViewById(R.id.list);
		
		mAdapter = new ScorecardAdapter();
		mAdapter.setListView(mListView);
		
		setupDataSource();

		mMasteryText = (TextView)findViewById(R.id.mastery_text);
		mProgressText = (TextView)findViewById(R.id.progress_text);
		
		mAdapter.setOnMyItemClickListener(new ScorecardAdapter.OnMyItemClickListener() {
			
			@Override
			public void OnSortChanged(ScorecardAdapter.SortOrder sortOrder) {
				// The adapter has already stored the new order in its per-category array, so the
				// argument is not needed; the reload re-sorts from that array.
				setupDataSource();
			}

			@Override
			public void OnExplanationClicked() {
				HtmlViewerActivity.show(ScorecardActivity.this, ServerAPI.URLForScorecardExplanation());
			}
			
			@Override
			public void onItemClick(final ScorecardSubject subj) {
				if(subj != null)
				{
					onSubjectSelected(subj);
				}
			}
		});
		updateNightMode();

		// Requests a product store refresh with no completion callback; getTagAndProduct later
		// reads whatever the store holds at tap time.
		ProductStore.getInstance().updateProducts(null);
	}
	private TextView mMasteryText;
	private TextView mProgressText;
	private void updateNightMode()
	{
		// Only switches text to white for night mode; in day mode the layout's own colours stay.
		boolean isNight = new Prefs().isNightMode();
		if(mRootView != null)
			mRootView.findViewById(R.id.root).setBackgroundResource(isNight ? R.color.night_bg : android.R.color.white);
		if(isNight)
		{
			mMasteryText.setTextColor(TheApp.getColorResId(R.color.textColor_white));
			mProgressText.setTextColor(TheApp.getColorResId(R.color.textColor_white));
		}
	
	}
	@Override
	public void onBackPressed() {
		// While a custom dialog is showing in the placeholder, back closes it instead of leaving
		// the screen.
		if (dialog_placeholder != null
				&& dialog_placeholder.getVisibility() == View.VISIBLE) {
			removeCustomDialog();
		} else
			super.onBackPressed();
	}
	/**
	 * Searches the child tags of each tag of the subject's product for an id equal to the subject
	 * id, and returns the first match with its product. Returns null when the product is unknown
	 * or no child tag matches; top-level tags themselves are never compared.
	 */
	private SubjectAndProductInfo getTagAndProduct(ScorecardSubject s)
	{
		Product product = ProductStore.getInstance().getProductById(s.getProductId());
		if(product != null)
		{
			for(ProductTag t : product.getTags())
			{
				for(ProductTag t2 : t.getTags())
				{
					if(t2.getId() == s.getId())
					{
						return new SubjectAndProductInfo(t2, product);
					}
				}
			}
		}
		return null;
	}
	private void onSubjectSelected(final ScorecardSubject s)
	{
		SubjectAndProductInfo tuple = getTagAndProduct(s);
		if(tuple != null)
		{
			showCases(tuple, s.getName());
		}
		else
		{
			// Subject not found locally: refresh the products and try again
			if (NetworkUtils.checkInternetAndShowMessage(this)) {
				// The spinner stays visible until the refresh callback runs.
				mNetProgress.setVisibility(View.VISIBLE);
				ProductStore.getInstance().updateProducts(new Runnable() {
					@Override
					public void run() {
						// The lookup can still fail after the refresh; showCases then does
						// nothing, and the spinner is hidden either way.
						SubjectAndProductInfo tuple = getTagAndProduct(s);
						showCases(tuple, s.getName());
						mNetProgress.setVisibility(View.GONE);
					}
				});
			}
		}
	}
	/**
	 * A null tuple is ignored. Otherwise it collects the subject's topic ids from ProductStore and
	 * passes a fresh CasesProgressValue to the subject's getCVs; that same object then serves as
	 * the total progress for the dialog.
	 */
	private void showCases(SubjectAndProductInfo tuple, String name)
	{
		if(tuple != null)
		{
			final ProductTag subject = tuple.subject;
			final Product product = tuple.product;
			
			Set<Integer> topicIds = ProductStore.getInstance().topicIdsForSubject(subject);
			CasesProgressValue totalValue =new CasesProgressValue();

			subject.getCVs(totalValue);
			TopicIdsWithCasesProgress topics_info = new TopicIdsWithCasesProgress(totalValue, topicIds);
			
			showCasesOptions(topics_info, name, subject);
		}
	}
	/**
	 * Shows nothing when the subject has no topic ids, and a message when the total case count is
	 * zero. Otherwise it shows the create/solve cases dialog inside the placeholder, and that
	 * dialog's close callback removes it again.
	 */
	private void showCasesOptions(TopicIdsWithCasesProgress tuple, String dailySubject, ProductTag subject)
	{
		Set<Integer> ids = tuple.topicIds;
		if(ids != null && ids.size() != 0)
		{
			CasesProgressValue progress = tuple.totalValue;
			if(progress== null || progress.total == 0)
			{
				MessageDialog.ShowMessage(this,getString(R.string.mastery_scorecard), getString(R.string.no_cases_available), "showCasesOptions: No cases available!");
				return;
			}
			ProductsFragment.ShowSSSCreateSolveCasesDialog(this, dialog_placeholder, ids, progress, null, subject, dailySubject, new ProductsFragment.OnRemoveCustomDialogListener() {
				@Override
				public void onRemoveCustomDialog() {
					removeCustomDialog();
				}
			});
		}
	}
	/**
	 * Pairs the total case progress with the topic ids for showCasesOptions.
	 */
	private static class TopicIdsWithCasesProgress 
	{
		public TopicIdsWithCasesProgress(CasesProgressValue totalValue,
				Set<Integer> topicIds) {
			this.totalValue = totalValue;
			this.topicIds = topicIds;
		}

		public CasesProgressValue totalValue;
		public Set<Integer> topicIds;		
	}
	/**
	 * Result of getTagAndProduct: the matching child tag and the product it was found in.
	 */
	private static class SubjectAndProductInfo 
	{
		public SubjectAndProductInfo(ProductTag subject,
				Product product) {
			this.subject = subject;
			this.product = product;
		}

		public ProductTag subject;
		public Product product;
			
	}
	
 
	/**
	 * Expects a JSON object keyed by product id, where each value is an object keyed by subject id
	 * whose values are subject entries; both kinds of key must parse as integers.
	 */
	private void setupDataSource()
	{
		String sc = ServerAPI.getInstance().getCurrentUser().getScorecardObject();
		
		Date lastUpdatedDate = null;
		
		// Subjects grouped by category
		HashMap<String, ArrayList<ScorecardSubject>> dict = new HashMap<String, ArrayList<ScorecardSubject>>();
		if(sc != null)
		{
			try {
				JSONObject productsJSON = new JSONObject (sc);
				
				Iterator<String> productKeys = productsJSON.keys();
				while(productKeys.hasNext())
				{
					String productKey = productKeys.next();
					JSONObject productValue = productsJSON.getJSONObject(productKey);
					
					Iterator<String> subjectKeys = productValue.keys();
					
					while(subjectKeys.hasNext())
					{
						String subjectKey = subjectKeys.next();
						
						JSONObject subjectValue = productValue.getJSONObject(subjectKey);
						// A bad subject entry or a non-numeric key skips only that subject.
						// ScorecardSubject.create also returns null, and the entry is skipped,
						// when the creation date is missing or unparseable.
						try {
							ScorecardSubject subject = ScorecardSubject.create(Integer.parseInt(subjectKey), Integer.parseInt(productKey), subjectValue);
							if(subject != null)
							{
								String category = subject.getCategory();
								ArrayList<ScorecardSubject> subjects = dict.get(category);
								if(subjects == null)
									subjects = new ArrayList<ScorecardSubject>();
								
								subjects.add(subject);
								
								dict.put(category, subjects);
		
								// lastUpdatedDate ends as the latest creation date among kept
								// subjects; it stays null when no subject was kept.
								Date date = subject.getCreatedAt();
								if(date != null)
								{
									if(lastUpdatedDate == null || lastUpdatedDate.getTime() < date.getTime())
									{
										lastUpdatedDate = date;
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	
		// Copies the groups into a new map holding the same lists; the adapter sorts those lists
		// in place.
		ArrayList<String> keys = new ArrayList<String>(dict.keySet());
		HashMap<String, ArrayList<ScorecardSubject>> data= new HashMap<String, ArrayList<ScorecardSubject>>();
		for(int i = 0; i < keys.size(); i++)
		{
			String key = keys.get(i);
			ArrayList<ScorecardSubject> values = dict.get(key);
			
			data.put(key, values);
		}
		// With a null or empty scorecard the adapter gets an empty map and shows only the
		// explanation row.
		mAdapter.reloadData(data, mMasteryProgressCheckbox.isChecked(), lastUpdatedDate);
	}
	private ListView mListView;
	private View mNetProgress;
	
	private TocoboxCheckBox mMasteryProgressCheckbox;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Whichever activity returns and with any result, refetches the scorecard for the user's
		// test kind. It rebuilds the list when the response arrives, whether or not the request
		// succeeded.
		User user = User.getCurrentUser();
		if(user != null)
		{
			SignUpDetails.TestKind test = user.getTestKind();
			if(test != null)
			{
				ServerAPI.getInstance().getScorecard(SignUpDetails.TestKind.getScorecardIds(test), new ServerAPI.OnResponseListener() {
					
					@Override
					public void OnResponse(boolean isOk, Object someobj) {
						setupDataSource();
					}
				});
			}
		}
	}
}
