/*
 * Parses a sync response. parseRes builds mRes from mJson itself, stores the status, updates the
 * global site sync flag, and fills the SyncModel list from "threads". The list is created once per
 * model and cleared only when a "threads" array arrives, so a response without one keeps the
 * earlier entries.
 */
package net.valvato.one.model.dz;

import java.util.ArrayList;

import net.valvato.one.Config;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncListModel extends BaseModel {

	public SyncListModel(String json) {
		super(json);
	}

	public static class SyncModel {

		private String tid;
		private long dateline;
		private String type;
		private String subject;
		private String authorid;
		private String author;

		/**
		 * A missing key leaves an empty string, or 0 for dateline; a null object leaves every
		 * field unset.
		 */
		public SyncModel(JSONObject object) {
			if (object != null) {
				this.tid = object.optString("tid");
				this.dateline = object.optLong("dateline");
				this.type = object.optString("type");
				this.subject = object.optString("subject");
				this.authorid = object.optString("authorid");
				this.author = object.optString("author");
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

		public String getSubject() {
			return subject;
		}

		public String getTid() {
			return tid;
		}

		public String getType() {
			return type;
		}

	}

	/**
	 * Holds -1 when the response has no status.
	 */
	private int status;

	public int getStatus() {
		return status;
	}

	protected ArrayList<SyncModel> mSyncModelList = new ArrayList<SyncModel>();

	public ArrayList<SyncModel> getSyncModelList() {
		return mSyncModelList;
	}

	@Override
	public void parseRes() throws JSONException {
		if (mJson != null) {
			// mRes is replaced from mJson here, so this method does not depend on any earlier
			// parse.
			mRes = new JSONObject(mJson);
			if (mRes != null) {
				status = mRes.optInt("status", -1);
				// Only status -3 turns sync off. Any other value, including the -1 default, sets
				// mIsSync to true.
				Config.getInstance().mSiteInfo.mIsSync = status == -3 ? false : true;
				JSONArray array = mRes.optJSONArray("threads");
				if (array != null) {
					mSyncModelList.clear();
					for (int i = 0; i < array.length(); i++) {
						// Every element must be a JSON object, or the cast throws
						// ClassCastException.
						JSONObject object = (JSONObject) array.get(i);
						if (object != null) {
							mSyncModelList.add(new SyncModel(object));
						}
					}
				}

			}
		}
	}
}
