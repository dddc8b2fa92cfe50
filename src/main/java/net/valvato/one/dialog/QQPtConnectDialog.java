/*
 * Variant of its superclass dialog that appends "&ptlogin=1" to the start URL. When
 * setCheckPost(true) was called first, it also appends "&submodule=checkpost".
 */
package net.valvato.one.dialog;

import android.os.Bundle;

import net.valvato.framework.ui.activity.BaseActivity;

/**
 * QQ ptlogin 登录，流程同QQConnectDialog
 */
public class QQPtConnectDialog extends QQConnectDialog {
	private boolean checkPost = false;

	public QQPtConnectDialog(BaseActivity context) {
		super(context);
	}

	public void setCheckPost(boolean checkPost) {
		this.checkPost = checkPost;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate, so it extends whatever startUrl the superclass set;
		// setCheckPost only takes effect if it is called before onCreate.
		startUrl += "&ptlogin=1";
		if (checkPost) {
			startUrl += "&submodule=checkpost";
		}
	}
}
