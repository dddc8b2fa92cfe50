package net.valvato.one.model.dz;

import java.util.ArrayList;

import net.valvato.one.model.dz.MyMsgListModel.MyMsgModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//与某人的会话消息列表
public class MyMsgBoxListModel extends BaseModel {

	private ArrayList<MyMsgModel> mMsgModelList;

	private int count;
	private int page;
	private int perpage;

	public MyMsgBoxListModel(String json) {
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

	@Override
	public void parseRes() throws JSONException {
		if (mRes != null) {
			JSONArray array = mRes.getJSONArray("list");
			mMsgModelList = new ArrayList<MyMsgModel>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = (JSONObject) array.get(i);
				if (object != null) {
					mMsgModelList.add(new MyMsgModel(object));
				}
			}

			count = mRes.optInt("count");
			page = mRes.optInt("page");
			perpage = mRes.optInt("perpage");
		}
	}

}
