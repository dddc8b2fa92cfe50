/*
 * Exposes showHTML to page script so a WebView page can set the navigation bar title; the update
 * is posted to the UI thread because bridge calls arrive off it, and a null title is ignored.
 */
package net.valvato.one.js;

import android.webkit.JavascriptInterface;

import net.valvato.framework.ui.activity.BaseActivity;

public class BoxesJsInterface {
	private BaseActivity mActivity;

	public BoxesJsInterface(BaseActivity activity){
		mActivity = activity;
	}
	
	@JavascriptInterface
	public void showHTML(final String title){
		try {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					if(title != null){
							mActivity.updateNavigationBarTitle(title);
					}
				}
			});
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
}
