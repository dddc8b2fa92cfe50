/*
 * Parses one page of public messages. parseRes turns each object in the "list" array into a
 * PublicMsgModel, then records count, page and perpage from the same response. getJSONArray throws
 * JSONException when "list" is missing, so callers get a parse failure rather than an empty list.
 * PublicMsgModel is an inner, non-static class, so each instance belongs to an enclosing list
 * model.
 */
package net.valvato.one.model.dz;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublicMsgListModel extends BaseModel {

	private ArrayList<PublicMsgModel> mModelList;

	private int count;
	private int page;
	private int perpage;

	public PublicMsgListModel(String json) {
		super(json);
	}

	public int getCount() {
		return count;
	}

	public ArrayList<PublicMsgModel> getModelList() {
		return mModelList;
	}

	public int getPage() {
		return page;
	}

	public int getPerpage() {
		return perpage;
	}

	/**
	 * A missing key falls back to the opt defaults: an empty string, or 0 for numbers. A null
	 * object leaves the strings null and the numbers zero.
	 */
	public class PublicMsgModel {
		private String id;
		private String authorid;
		private String author;
		private String lastauthorid;
		private String lastauthor;
		private long dateline;
		private String message;
		private int number;
		private String subject;
		private String tousername;

		public PublicMsgModel(JSONObject object) {
			if (object != null) {
				this.id = object.optString("id");
				this.authorid = object.optString("authorid");
				this.author = object.optString("author");
				this.lastauthorid = object.optString("lastauthorid");
				this.lastauthor = object.optString("lastauthor");
				this.dateline = object.optLong("dateline");
				this.message = object.optString("message");
				// The JSON key is "numbers", plural, stored in number.
				this.number = object.optInt("numbers");
				this.subject = object.optString("subject");
				this.tousername = object.optString("tousername");
			}
		}

		public String getAuthor() {
			return author;
		}

		public String getAuthorid() {
			return authorid;
		}

		public long getDateline() {
			return dateline;
		}

		public String getId() {
			return id;
		}

		public String getLastauthor() {
			return lastauthor;
		}

		public String getLastauthorid() {
			return lastauthorid;
		}

		public String getMessage() {
			return message;
		}

		public String getSubject() {
			return subject;
		}

		public String getTousername() {
			return tousername;
		}

		public int number() {
			return number;
		}

	}

	@Override
	public void parseRes() throws JSONException {
		if (mRes != null) {
			JSONArray array = mRes.getJSONArray("list");
			// A new list is built on each call, so parsing again replaces the entries instead of
			// appending to them.
			mModelList = new ArrayList<PublicMsgModel>();
			for (int i = 0; i < array.length(); i++) {
				// Every element must be a JSON object; any other element makes this cast throw
				// ClassCastException.
				JSONObject object = (JSONObject) array.get(i);
				if (object != null) {
					mModelList.add(new PublicMsgModel(object));
				}
			}

			// A missing key yields 0 for each of these paging values.
			count = mRes.optInt("count");
			page = mRes.optInt("page");
			perpage = mRes.optInt("perpage");
		}
	}

}
