/*
 * Parses a page of private messages from the "list" array into MyMsgModel entries, together with
 * the total count, page number and page size. The message list stays null until parseRes runs with
 * a result object.
 */
package net.valvato.one.model.dz;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//我的短消息列表
public class MyMsgListModel extends BaseModel {

	private ArrayList<MyMsgModel> mMsgModelList;

	private int count;
	private int page;
	private int perpage;

	public MyMsgListModel(String json) {
		super(json);
	}

	public int getCount() {
		return count;
	}

	public ArrayList<MyMsgModel> getMsgModelList() {
		return mMsgModelList;
	}

	public int getPage() {
		return page;
	}

	public int getPerpage() {
		return perpage;
	}

	public static class MyMsgModel {
		private String pmid;
		private String msgfrom;
		private String msgfromid;
		private String touid;
		private String tousername;
		private String message;
		private String subject;
		private long dateline;
		private long lastupdate;

		/**
		 * Missing keys read as "" for strings and 0 for times; a null object leaves every field
		 * null or 0.
		 */
		public MyMsgModel(JSONObject object) {
			if (object != null) {
				this.pmid = object.optString("pmid");
				this.msgfrom = object.optString("msgfrom");
				this.msgfromid = object.optString("msgfromid");
				this.touid = object.optString("touid");
				this.tousername = object.optString("tousername");
				this.message = object.optString("message");
				this.subject = object.optString("subject");
				this.dateline = object.optLong("dateline");
				this.lastupdate = object.optLong("lastupdate");
			}
		}

		// 本地刚发出的消息
		public MyMsgModel(String pmid, String msgfrom, String msgfromid, String touid, String message) {
			this.pmid = pmid;
			this.msgfrom = msgfrom;
			this.msgfromid = msgfromid;
			this.touid = touid;
			this.message = message;
			// Converts the current time to whole seconds, e.g. 1700000000123 ms gives 1700000000;
			// lastupdate gets the same value.
			this.dateline = System.currentTimeMillis() / 1000;
			this.lastupdate = this.dateline;
		}

		public String getPmid() {
			return pmid;
		}

		public String getMsgfrom() {
			return msgfrom;
		}

		public String getMsgfromid() {
			return msgfromid;
		}

		public String getTouid() {
			return touid;
		}

		public String getTousername() {
			return tousername;
		}

		public String getMessage() {
			return message;
		}

		public String getSubject() {
			return subject;
		}

		public long getDateline() {
			return dateline;
		}

		public long getLastupdate() {
			return lastupdate;
		}
	}

	@Override
	public void parseRes() throws JSONException {
		if (mRes != null) {
			// getJSONArray throws when "list" is missing or not an array, so count, page and
			// perpage are then not read.
			JSONArray array = mRes.getJSONArray("list");
			mMsgModelList = new ArrayList<MyMsgModel>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = (JSONObject) array.get(i);
				if (object != null) {
					mMsgModelList.add(new MyMsgModel(object));
				}
			}

			// Missing values read as 0.
			count = mRes.optInt("count");
			page = mRes.optInt("page");
			perpage = mRes.optInt("perpage");
		}
	}

}
