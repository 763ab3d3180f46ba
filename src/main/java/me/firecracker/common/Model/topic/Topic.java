/*
 * Models a study topic that is built from server JSON or read from the TOPICS table, and is kept
 * in a process-wide cache keyed by topic id. Lookups go through findTopicById, which checks the
 * cache first and then the database; both the JSON constructor and the static loadFromDB add to
 * the cache. ProductStore supplies the tag id and the ">"-separated path when these are not known
 * locally. updateWithJSON fills the concept blocks, which later feed attachment lookup and the
 * combined body text with a selection range.
 */
package me.firecracker.common.Model.topic;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;

import me.firecracker.common.Model.Attachment;
import me.firecracker.common.Model.DBHelper;
import me.firecracker.common.Model.DBItem;
import me.firecracker.common.Model.MyDatabase;
import me.firecracker.common.Model.product.ProductStore;
import me.firecracker.common.Model.product.TopicsMarksStore;
import me.firecracker.common.Model.refresh.CasesProgressValue;
import me.firecracker.common.Network.ServerAPI;
import me.firecracker.common.TheApp;
import me.firecracker.common.utils.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Topic extends DBItem {
    /**
     * Prefix for getTopicLink.
     */
    private static final String baseURL = "http://links.flashcards.example";
    /**
     * Static cache with no eviction, keyed by topic id; a topic built again for the same id
     * replaces the earlier entry.
     */
    private static SparseArray<Topic> mCachedTopics = new SparseArray<>();
    private static final String LOG_TAG = "Topic";

    private int id;
    private int product_id;
    /**
     * A value of -1 or less means not yet resolved; getTagId resolves it lazily through
     * ProductStore.
     */
    private int tag_id = -1;
    private String name;
    private String path;
	private String category;
	private String subject;
	private String sub_subject;
	private String state;

    private ArrayList<ConceptBlock> mConceptBlocks = new ArrayList<>();
    /**
     * Set from server attributes by setPathsObject; not written to the database.
     */
    private JSONArray paths; //paths array as sent by the server

	public Topic() {
	}

	/**
	 * Both the tag id and the path come from ProductStore, so path may stay null if the store has
	 * no entry for that tag.
	 */
	public Topic(int topic_id) {
		this.id = topic_id;
		tag_id = ProductStore.getInstance().convertTopicIdToTagId(topic_id);
		path = ProductStore.getInstance().getTopicPath(tag_id);
	}

	public Topic(JSONObject json) throws JSONException {
		this(json, null);
	}

	/**
	 * The id falls back to "id" when "topic_id" is absent, and the tag id falls back to the same
	 * "id", so both can be equal. The path argument is used only when the JSON has no "path" key.
	 */
	public Topic(JSONObject json, String path) throws JSONException {
		if (json == null)
			throw new JSONException("json is null");

		if(json.has("topic_id"))
			this.id = json.getInt("topic_id");
		else
			this.id = json.getInt("id");

		if(json.has("tag_id"))
			this.tag_id = json.getInt("tag_id");
		else if(json.has("id"))
			this.tag_id = json.getInt("id");

		if(json.has("product_id"))
			this.product_id = json.getInt("product_id");
		if(json.has("name"))
			this.name = json.getString("name");
		// A JSON array is joined with ">", so ["Math","Algebra"] becomes "Math>Algebra"; if "path"
		// is not an array, its string value is used as is.
		if(json.has("path")) {
			try {
				JSONArray a = json.getJSONArray("path");
				path = "";
				for (int j = 0; j < a.length(); j++) {
					if (j > 0)
						path += ">";
					path += a.getString(j);
				}
			}
			catch (JSONException e)
			{
				path = json.getString("path");
			}
		}

		this.path = path;
		// The id, tag id and path are registered with ProductStore before caching, so later
		// Topic(int) or getTagId calls for this id can resolve them.
		ProductStore.getInstance().saveTopicInfo(id, tag_id, path);

		putToCash(this);
	}

	public void updateAttributesWithJSON(JSONObject json)
	{
		try
		{
			// The name is assigned before paths are read, so a missing "paths" array leaves the
			// new name in place while paths stays unchanged.
			if(json.has("attributes"))
			{
				JSONObject attr = json.getJSONObject("attributes");
				this.name = attr.getString("name");
				setPathsObject(attr.getJSONArray("paths"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public void updateWithJSON(JSONObject json, MyDatabase sqLiteDatabase) throws JSONException {
		if (json == null)
			throw new JSONException("json is null");

		if(json.has("data"))
		{
			JSONObject data = json.getJSONObject("data");
			if (data.has("attributes"))
				this.name = data.getJSONObject("attributes").getString("name");

			try
			{
				// The paths sit under data.meta.taggable.data.attributes; if any level is missing,
				// the catch leaves paths untouched.
				JSONObject t_data = data.getJSONObject("meta").getJSONObject("taggable").getJSONObject("data");
				setPathsObject(t_data.getJSONObject("attributes").getJSONArray("paths"));
			}
			catch (JSONException e)
			{
				// paths are optional
			}
		}

		if(json.has("included")) {
			JSONArray includes = json.getJSONArray("included");
			//Parse - part 1
			ArrayList<JSONObject> conceptBlocks = new ArrayList<>();
			ArrayList<JSONObject> concepts = new ArrayList<>();
			for (int i = 0; i < includes.length(); i++) {
				JSONObject cb = includes.getJSONObject(i);
				try {
					// Included items are sorted by attributes.taggable-type into blocks and
					// concepts, and any other type is ignored.
					String type = cb.getJSONObject("attributes").getString("taggable-type");
					if ("ConceptBlock".equals(type))
						conceptBlocks.add(cb);
					if ("Concept".equals(type))
						concepts.add(cb);

				} catch (JSONException e) {
					// items without taggable-type are skipped
				}
			}

			updateConceptBlocks(conceptBlocks, concepts);
		}
	}

	private void setPathsObject(JSONArray object)
	{
		this.paths = object;
	}

	public int searchTagId()
	{
		return getTagId();
	}

	/**
	 * Rebuilds mConceptBlocks in the order the blocks appear in the JSON. For each block, every
	 * concept is scanned and kept when relationships.parent.data.id equals the block id, so the
	 * cost grows with blocks times concepts. A block whose id is not numeric is skipped.
	 */
	private void updateConceptBlocks(ArrayList<JSONObject> conceptBlocks, ArrayList<JSONObject> concepts) {
		mConceptBlocks.clear();
		SparseArray<ConceptBlock> currentConceptBlocks = getConceptBlocksDict();
		if(conceptBlocks.size() > 0) {
			for (JSONObject v_cb : conceptBlocks) {
				try {
					int id = Integer.parseInt(v_cb.getString("id"));
					ConceptBlock cb = currentConceptBlocks.get(id);
					if (cb == null) {
						cb = new ConceptBlock(id);
						addToConceptBlocks(cb);
					}

					ArrayList<JSONObject> concepts1 = new ArrayList<>();
					for(JSONObject c : concepts)
					{
						try
						{
							int parent_id = Integer.parseInt(
									c.getJSONObject("relationships")
											.getJSONObject("parent")
											.getJSONObject("data")
											.getString("id")
							);
							if(parent_id == id)
								concepts1.add(c);
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
					// The block receives only its own concepts, already filtered by parent id.
					cb.updateWithJSON(v_cb, concepts1);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void addToConceptBlocks(ConceptBlock cb) {
		mConceptBlocks.add(cb);
	}

	/**
	 * Starts from Topic(topic_id) so the tag id and path from ProductStore are set, then
	 * overwrites the fields from the row if one exists. A null cursor returns the uncached fresh
	 * topic.
	 */
	public static Topic loadFromDB(MyDatabase sqLiteDatabase, int topic_id) {
        Topic result = new Topic(topic_id);
		Cursor cursor = getCursor(sqLiteDatabase, topic_id);

		if(cursor != null) {
			if (cursor.getCount() == 0) {
                result = new Topic(topic_id);
			} else if (cursor.moveToFirst()) {
                result.loadFromDB(sqLiteDatabase, cursor);
			}
			cursor.close();

            if(result != null)
            {
                putToCash(result);
            }

		}
        return result;
	}

	public static Cursor getCursor(MyDatabase sqLiteDatabase, int topic_id)
	{
		// The id is an int, so building the selection by concatenation yields a plain numeric
		// comparison.
		Cursor cursor = sqLiteDatabase.query("TOPICS",
                new String[]{"id", "name", "product_id", "path", "category", "subject", "sub_subject", "state"},
				"id=" + topic_id, null, null, null, null);

		return cursor;
	}

	@Override
	public void saveToDB(MyDatabase sqLiteDatabase, int assignment_id_not_used) {

        // Nothing is written when no user is signed in. An update that changes zero rows falls
        // through to an insert, so one call both creates and refreshes the row.
        if(sqLiteDatabase != null && ServerAPI.getInstance().getCurrentUser() != null)
        {
            int result = 0;
            ContentValues cv = getContentValues();

            result = (int) sqLiteDatabase.update("TOPICS", cv, "id=" + this.id, null);
            if (result == 0) {
                //try to insert
                sqLiteDatabase.insert("TOPICS", null, cv);
            }
        }
	}

	@Override
	protected boolean loadFromDB(MyDatabase sqLiteDatabase, Cursor cursor) {
		if (cursor.getCount() == 1) {
            this.id = cursor.getInt(cursor.getColumnIndex("id"));
            this.product_id = cursor.getInt(cursor.getColumnIndex("product_id"));
            this.name = cursor.getString(cursor.getColumnIndex("name"));
            this.path = cursor.getString(cursor.getColumnIndex("path"));
            this.category = cursor.getString(cursor.getColumnIndex("category"));
            this.subject = cursor.getString(cursor.getColumnIndex("subject"));
            this.sub_subject = cursor.getString(cursor.getColumnIndex("sub_subject"));
            this.state = cursor.getString(cursor.getColumnIndex("state"));
		}

        return true;
	}

	@Override
	public void deleteFromDB(MyDatabase sqLiteDatabase, int question_id) {
		try {
			sqLiteDatabase.delete("TOPICS", "id=" + this.id, null);

		} catch (SQLiteException e) {
			e.printStackTrace();
		}

	}

	@Override
	protected ContentValues getContentValues() {
		// Columns match the projection in getCursor. The tag id and paths are not persisted.
		ContentValues cv = new ContentValues();
		cv.put("id", this.id);
		cv.put("product_id", this.product_id);
		cv.put("name", this.name);
        cv.put("path", this.path);
        cv.put("category", this.category);
        cv.put("subject", this.subject);
        cv.put("sub_subject", this.sub_subject);
        cv.put("state", this.state);

		return cv;
	}

	public int getId() {
		return this.id;
	}

    public int getTagId() {
		// Also covers the -1 default, so the ProductStore lookup runs until a positive tag id is
		// found.
		if(this.tag_id <= 0)
			tag_id = ProductStore.getInstance().convertTopicIdToTagId(id);
        return this.tag_id;
    }

    public void setTagId(int tag_id) {
        this.tag_id = tag_id;
    }

    public int getProductId() {
		return this.product_id;
	}

    public Mark getMark()
    {
        return TopicsMarksStore.getInstance().getMark(getId());
    }

	public boolean hasName()
	{
		return name != null;
	}
    /**
     * In testing mode the id and tag id are appended so topics can be told apart on screen; e.g.
     * name "Algebra", id 12, tag 40 gives "Algebra 12 40".
     */
    public Spanned getName() {
        if(TheApp.isTesting())
            return name == null ? new SpannedString("null " + getId() + " " + getTagId())
                    : Html.fromHtml(name + " " + getId()+ " " + getTagId());
        else
            return name == null ? null : Html.fromHtml(name);

	}

    public void setName(String name)
    {
        this.name = name;
    }

	/**
	 * Prefers the four stored fields when all are present, then the stored path, then the path
	 * from ProductStore by the raw tag_id field, which is cached into path. Returns an empty array
	 * when nothing is found.
	 */
	public Spanned[] getPathSeparated() {
        Spanned []result;
        if (this.category != null && this.subject != null
                && this.sub_subject != null && this.name != null) {
            result = new Spanned[4];
            result[0] = Html.fromHtml(this.category);
            result[1] = Html.fromHtml(this.subject);
            result[2] = Html.fromHtml(this.sub_subject);
            result[3] = Html.fromHtml(this.name);
        }
        else if(path != null)
        {
            result = separatePath(path);
        }
        else
        {
            this.path = ProductStore.getInstance().getTopicPath(this.tag_id);
            result = this.path != null ? separatePath(this.path) : new Spanned[0];
        }
        return result;
	}

    /**
     * Removes one leading and one trailing space per segment and drops empty segments; " Math >
     * Algebra >>Sets" gives Math, Algebra, Sets with HTML entities decoded.
     */
    public static Spanned[] separatePath(String path1) {
        String []category_sep = path1.split(">");

        ArrayList<Spanned> result = new ArrayList<Spanned>();
        for(int i = 0; i < category_sep.length; ++i)
        {
            if(category_sep[i].length() > 0 && category_sep[i].charAt(0) == ' ')
                category_sep[i] = category_sep[i].substring(1);

            if(category_sep[i].length() > 0 && category_sep[i].charAt(category_sep[i].length() - 1) == ' ')
                category_sep[i] = category_sep[i].substring(0, category_sep[i].length() - 1);

            if(!TextUtils.isEmpty(category_sep[i]))
                result.add(Html.fromHtml(category_sep[i]));
        }
        return result.toArray(new Spanned[result.size()]);
	}

	public String[] getPathSeparatedAsStringHtml() {
        String []result;
		// Logs at error level on every call.
		Log.e(LOG_TAG, "getPathSeparatedAsStringHtml path=" + this.path
				+ " category=" + this.category + " subject=" + this.subject + " sub_subject=" + this.sub_subject
				+ " name=" + this.name);

        if (this.category != null && this.subject != null
				&& this.sub_subject != null && this.name != null) {
			result = new String[4];
            result[0] = this.category;
            result[1] = this.subject;
            result[2] = this.sub_subject;
            result[3] = this.name;
        }
        else if(path != null)
        {
            result = separatePathAsStringHtml(path);
        }
        else
        {
            this.path = ProductStore.getInstance().getTopicPath(this.tag_id);
            result = this.path != null ? separatePathAsStringHtml(this.path) : new String[0];
        }
        return result;
	}

    /**
     * Trims like separatePath but keeps empty segments and leaves HTML undecoded; "A>>B" gives
     * three entries with an empty middle one. The array from split is edited in place and
     * returned.
     */
    public static String[] separatePathAsStringHtml(String path1) {
        String []category_sep = path1.split(">");

        for(int i = 0; i < category_sep.length; ++i)
        {
            if(category_sep[i].length() > 0 && category_sep[i].charAt(0) == ' ')
                category_sep[i] = category_sep[i].substring(1);

            if(category_sep[i].length() > 0 && category_sep[i].charAt(category_sep[i].length() - 1) == ' ')
                category_sep[i] = category_sep[i].substring(0, category_sep[i].length() - 1);
        }

        return category_sep;
	}

    /**
     * A stored path is returned with HTML decoded. A path from ProductStore is cached and returned
     * raw. Otherwise the four fields are joined with "/", where any null field shows as "null".
     */
    public String getPath() {
        if(this.path != null)
            return Html.fromHtml(path).toString();
        else
        {
            this.path = ProductStore.getInstance().getTopicPath(this.tag_id);

            if(this.path == null)
                this.path = Html.fromHtml(category + "/" + subject + "/" + sub_subject + "/" + name).toString();
        }
        return this.path;
	}

	public ArrayList<ConceptBlock> getConceptBlocks() {
		return mConceptBlocks;
	}

	/**
	 * Builds a new map on each call; if two blocks share an id, the later one wins.
	 */
	public SparseArray<ConceptBlock> getConceptBlocksDict() {
		SparseArray<ConceptBlock> r = new SparseArray<ConceptBlock>();
		for(ConceptBlock c : mConceptBlocks)
		{
			r.put(c.getId(), c);
		}
		return r;
	}

	public boolean isDownloaded() {

		return this.mConceptBlocks != null
				&& this.mConceptBlocks.size() != 0;
	}

	/**
	 * Treats the attachments of all blocks as one list in block order. With blocks holding 2 and 3
	 * attachments, index 3 skips the first block (offset becomes 2) and returns get(1) of the
	 * second. An index past the end returns null.
	 */
	public Attachment getAttachment(int index) {

		if(this.mConceptBlocks != null) {
			int offset = 0;
			for(ConceptBlock cb : mConceptBlocks) {
				ArrayList<Attachment> attachments = cb.getAttachments();
				if(attachments != null) {
					if (offset + attachments.size() > index)
						return attachments.get(index - offset);
					offset += attachments.size();
				}
			}
		}
		return null;
	}

	@Override
	public String toString() {
		String result = null;
		result = "Topic id=" + this.id
                + " name=" + this.name
                + " path=" + this.path
                + "\n";

		return result;
	}


	private static void putToCash(Topic topic)
	{
		if (topic != null)
			mCachedTopics.put
					(topic.getId(), topic);
	}

    /**
     * Ids of zero or below return null without touching the database. The readable database is
     * closed in finally even when loading throws, and a SQLiteException leaves the result null.
     */
    public static Topic findTopicById(int topic_id)
    {
        Topic result;
        if(topic_id <= 0)
            return null;

        result = mCachedTopics.get(topic_id);
        if(result == null)
        {
            try{
                MyDatabase sqLiteDatabase = DBHelper.getReadableDatabase(TheApp.getStaticApplicationContext());
                result = loadFromDB(sqLiteDatabase, topic_id);
			}
			catch (SQLiteException e)
			{
				e.printStackTrace();
			}
            finally {
                DBHelper.closeDatabase();
            }
        }

        return result;
	}

	/**
	 * Returns the second path segment (the path may come from ProductStore), else an empty string.
	 */
	public String getSubjectFromPath() {
				Spanned[] paths = this.getPathSeparated();

				if(paths.length >= 2)
				    return paths[1].toString();
		return "";
	}

	/**
	 * The start and end are character offsets into text that bound the selected concept.
	 */
	public class TextWithSelection
	{
		public Spanned text;
		public int selection_start = 0;
		public int selection_end = 0;
	}

	/**
	 * Joins the bodies of all concepts with "<br>" and tracks the rendered length so the selection
	 * offsets point into the final Spanned. With separator length s, a first concept of 5 rendered
	 * chars and a selected second one of 3 give start 5+s and end 8+s. If several concepts share
	 * the tag id, the last one sets the range; if none matches, both stay 0.
	 */
	public TextWithSelection getAllBodyAsSpanned(int concept_selected_id, boolean isShowOnlySelected)
	{
		TextWithSelection result = new TextWithSelection();
		String html = "";
		int len = 0;
		final int separator_len = Html.fromHtml("<br>").length();

		if(mConceptBlocks != null) {
			for (ConceptBlock cb : mConceptBlocks) {
				if(cb != null) {
					for (Concept c : cb.getConcepts()) {
						if (c == null || (isShowOnlySelected && c.getTagId() != concept_selected_id))
							continue;

						if (html.length() > 0)
							html += "<br>";

						if (c.getTagId() == concept_selected_id)
							result.selection_start = len;

						String concept_text = c.getBodyOrigAsText();

						// Each concept adds its length plus one separator, so the separator after
						// the last concept is counted here and subtracted when setting
						// selection_end.
						len += Html.fromHtml(concept_text).length() + separator_len;

						html += concept_text;

						if (c.getTagId() == concept_selected_id)
							result.selection_end = len - separator_len;

					}
				}
			}
		}

		result.text = Html.fromHtml(html);

		return result;
	}

	/**
	 * Returns nothing; the caller's array is handed to TopicsMarksStore together with this topic's
	 * id.
	 */
	public void getReviews(int[] reviews)
	{
		TopicsMarksStore.getInstance().incReview(getId(),reviews);
	}

	/**
	 * Like getReviews, the caller's progress value is handed to TopicsMarksStore with this topic's
	 * id.
	 */
	public void getCVs(CasesProgressValue cv) {
		TopicsMarksStore.getInstance().incCVs(getId(),cv);
	}

	public String getTopicLink() {
		return baseURL + "/browse?topic=" + getId();
	}
}
