/*
 * Conversation messages with one user, parsed exactly like MyMsgListModel.
 */
package net.valvato.one.model.dz;

//与某人的会话消息列表，格式同短消息列表
public class MyMsgBoxListModel extends MyMsgListModel {

	public MyMsgBoxListModel(String json) {
		super(json);
	}

}
