/*
 * Holds one subject's scorecard entry parsed from JSON, with a mastery value clamped to ±2.5 for
 * display.
 */
package me.firecracker.common.ui.exam.scorecard;

import android.util.Log;

import java.util.Date;

import me.firecracker.common.utils.DateUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ScorecardSubject 
{                                                                                              
	private ScorecardSubject(){}
	
	/**
	 * Bound of the mastery range; the adapter divides by it to place the mastery bar.
	 */
	public static double masteryMax()
	{
		return 2.5;
	}
	private int id; 
	private int productId;                                                                       
	private Date createdAt;                                                                        
	private String category;                                                                     
	private String name; 
	private int questionsCount;
	/**
	 * Half-width of the uncertainty range around mastery that the adapter uses.
	 */
	private double error;                                                  
	private double score;                                                  
	private double percentAnswered;                                                  
	private double percentCorrect;                                                  

	// Returns null when the entry has no parseable creation date
	public static ScorecardSubject create(int id, int productId, JSONObject json) throws JSONException
	{
		ScorecardSubject result = new ScorecardSubject();
		
		result.id = id;
		result.productId = productId;
		

		// getString throws when the key is absent, so the null check only guards a value that is
		// present. Any missing field below also throws, and the caller skips that subject.
		String created_at = json.getString("created_at");
		Log.e("ScorecardSubject", "ScorecardSubject created_at=" + created_at);
		if(created_at != null)
		{
			result.createdAt = DateUtils.dateFromString(created_at);
 		}
		
		// An unparseable date leaves createdAt null, which turns the whole result into null.
		if(result.createdAt == null)
			result = null;
		else
		{
			result.category  = json.getString("category");
			result.name = json.getString("subject");
			result.questionsCount = json.getInt("number_of_questions");
			result.percentAnswered = json.getDouble("percent_answered");
			result.percentCorrect  = json.getDouble("percent_correct");
			
			result.score = json.getDouble("score");
			result.error = json.getDouble("error");
		}
		return result; 
	}
	
	// Score clamped to [-masteryMax, masteryMax]
	public double mastery()
	{
		// Example: a score of 3.1 returns 2.5, -4 returns -2.5, and 1.2 is unchanged.
		double max = masteryMax();
		if(score > max)
		{
			return max;
		}
		if(score < -max)
		{
			return -max;
		}
		return score;
	}
	
	public int getId() {
		return id;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public String getName() {
		return name;
	}

	public int getProductId() {
		return productId;
	}

	public String getCategory() {
		return category;
	}

	public double getError() {
		return error;
	}

	public double getPercentAnswered() {
		return percentAnswered;
	}

	public double getPercentCorrect() {
		return percentCorrect;
	}
}
