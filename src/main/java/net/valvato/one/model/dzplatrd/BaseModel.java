/*
 * Base for response models: the constructor reads code, msg and ret from the JSON envelope, and
 * each subclass's parseRes later turns ret into its own fields. The constructor does not call
 * parseRes, so subclass fields stay at their defaults until it is invoked.
 */
package net.valvato.one.model.dzplatrd;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 所有的ret必须做Model解析
 */
public abstract class BaseModel {
	
	protected JSONObject mRes = null;							// 主要信息
	protected String mJson;									// 原始json
	protected int mCode = -1;								// 0为成功，非0为失败
	protected String mMsg = "";								// 返回的相应信息

	public BaseModel() {

	}

	public BaseModel(String json) {
		// 解析请求信息
		mJson = json;
		parse(mJson);
	}

	/**
	 * 获取是否成功
	 * @return 成功则为0，失败不为0
	 */
	public int getCode() {
		return mCode;
	}
	
	/**
	 * 获取原始json值
	 */
	public String getJson() {
		return mJson;
	}

	/**
	 * 获取相应信息
	 */
	public String getMsg() {
		return mMsg;
	}

	/**
	 * 解析内容里面的Model内容，并将实际用到的信息放到变量里面
	 * @throws JSONException
	 */
	public abstract void parseRes() throws JSONException;

	/**
	 * 解析json，必然包括：code、msg(可能为空)、ret
	 * 外部只需要获取code以及msg即可
	 * ret只能在内部被调用，最终会经由parseRes()进行具体的处理工作
	 * @param json
	 */
	protected void parse(String json) {
		if (json != null) {
			try {
				JSONObject jsonObj = new JSONObject(json);
				// A missing code gives -1, the same as null or unparsable input, where nothing
				// here is assigned.
				mCode = jsonObj.optInt("code", -1);
				mMsg = jsonObj.optString("msg");
				mRes = jsonObj.optJSONObject("ret");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
