/*
 * Shows a static about screen from the dialog_about layout in a resizable dialog theme, with a
 * navigation bar whose left button closes the dialog.
 */
package net.valvato.one.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import net.valvato.one.widget.NavigationBar;
import net.ellabex.www.R;

/**
 * 网站信息
 */
public class AboutDialog extends Dialog {
	
	private NavigationBar mNavigationBar; // 导航栏
	
	public AboutDialog(Context context) {
		super(context, R.style.ResizableDialogTheme);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_about);
		// The bar is looked up only after setContentView, because findViewById can return views
		// only from the layout that has been inflated.
		mNavigationBar = (NavigationBar) findViewById(R.id.navigationbar);
		mNavigationBar.setTitle("关于");
		mNavigationBar.setOnLeftBtnClicked(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		}, 0, "返回");
	}
	
}
