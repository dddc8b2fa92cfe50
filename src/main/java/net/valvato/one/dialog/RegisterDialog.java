/*
 * Reuses its superclass dialog but, after super.onCreate, replaces the start URL with the site's
 * registration page, discarding the URL the superclass set.
 */
package net.valvato.one.dialog;

import android.os.Bundle;

import net.valvato.framework.ui.activity.BaseActivity;
import net.valvato.one.Config;

/**
 * 注册，载入论坛注册页，结果同QQConnectDialog取自 valvato:// 回调
 */
public class RegisterDialog extends QQConnectDialog {

	public RegisterDialog(BaseActivity context) {
		super(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The path is appended directly to mSiteUrl, so that address is expected to end with "/".
		startUrl = Config.getInstance().mSiteInfo.mSiteUrl
				+ "member.php?mod=register&mobile=no&referer=Mobile_Android";
	}
}
