/*
 * Parses a paged list of reminder notes. The JSON text goes to BaseModel's constructor, and
 * parseRes reads mRes's "list" array into MyRemindModel entries, along with the count, page and
 * perpage numbers. Each entry takes its author, note text, time and source id from one list
 * object, and its thread id from the nested notevar object when there is one.
 */
package net.valvato.one.model.dz;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//我的提醒列表
public class MyRemindListModel extends BaseModel {

	/**
	 * Stays null until parseRes runs with a non-null mRes. After that it holds one entry for each
	 * list element that is not null.
	 */
	private ArrayList<MyRemindModel> mRemindModelList;

	private int count;
	private int page;
	private int perpage;

	public MyRemindListModel(String json) {
		super(json);
	}

	public int getCount() {
		return count;
	}

	public ArrayList<MyRemindModel> getRemindModelList() {
		return mRemindModelList;
	}

	public int getPage() {
		return page;
	}

	public int getPerpage() {
		return perpage;
	}

	public class MyRemindModel {
		private String author;
		private String authorid;
		private String note;
		private long dateline;
		private String from_id;
		private String tid;

		public MyRemindModel(JSONObject object) {
			if (object != null) {
				this.author = object.optString("author");
				this.authorid = object.optString("authorid");
				this.note = object.optString("note");
				// optLong gives 0 when dateline is missing, and each optString above gives "" for
				// a missing key.
				this.dateline = object.optLong("dateline");
				this.from_id = object.optString("from_id");
				JSONObject notevar = object.optJSONObject("notevar");
				if (notevar != null) {
					// tid stays null rather than "" when the object has no notevar, so callers
					// that use it need a null check.
					this.tid = notevar.optString("tid");
				}
			}
		}

		public String getAuthor() {
			return author;
		}

		public String getAuthorid() {
			return authorid;
		}

		public String getNote() {
			return note;
		}

		public long getDateline() {
			return dateline;
		}

		public String getFrom_id() {
			return from_id;
		}

		public String getTid() {
			return tid;
		}
	}

	@Override
	public void parseRes() throws JSONException {
		if (mRes != null) {
			// getJSONArray throws JSONException when "list" is missing or is not an array. The
			// list then stays null, and count, page and perpage stay 0.
			JSONArray array = mRes.getJSONArray("list");
			mRemindModelList = new ArrayList<MyRemindModel>();
			for (int i = 0; i < array.length(); i++) {
				// An element that is not a JSON object makes this cast throw ClassCastException.
				JSONObject object = (JSONObject) array.get(i);
				if (object != null) {
					mRemindModelList.add(new MyRemindModel(object));
				}
			}

			count = mRes.optInt("count");
			page = mRes.optInt("page");
			perpage = mRes.optInt("perpage");
		}
	}

}
