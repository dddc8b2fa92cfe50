/*
 * Title bar that inflates widget_navigationbar into itself once inflation finishes and keeps
 * references to its title, left, right, write and more views. Each setter attaches a click
 * listener, makes the view visible and sets its text where text is given. A null listener makes
 * the setter return without touching the view. The setters and setTitle use the references found
 * in onFinishInflate, so they must be called after it.
 */
package net.valvato.one.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import net.ellabex.www.R;

public class NavigationBar extends FrameLayout {
	private TextView mTitle;
	private ImageView mLeftBtn;
	private TextView mLeftView;
	private ImageView mRightBtn;
	private TextView mRightView;
	private TextView mWriteBtn;
	private TextView mMoreBtn;
	private Context mContext;

	public NavigationBar(Context context) {
		super(context);
	}

	public NavigationBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public NavigationBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	/**
	 * Returns the longest prefix whose weighted length stays within substrlength, counting
	 * characters from U+0391 to U+FFE5 as 2 and all others as 1; null yields an empty string.
	 * Example with limit 12: two Latin letters followed by Chinese characters reach 2, then 4, 6,
	 * 8, 10 and 12 after five of them. A sixth would make 14, so the result has 7 characters.
	 */
	private String getChineseSubString(String str, int substrlength) {
		if (str == null) {
			return "";
		}
		int subLength = 0;
		int byteCount = 0;
		for (int i = 0; i < str.length(); i++) {
			// 汉字等全角字符按两个字节计算
			if (str.substring(i, i + 1).matches("[\u0391-\uffe5]")) {
				byteCount += 2;
			} else {
				byteCount++;
			}
			if (byteCount > substrlength) {
				break;
			}
			subLength++;
		}
		return str.substring(0, subLength);
	}

	public void SetOnMoreButtonClicked(OnClickListener listener) {
		if (listener == null) {
			return;
		}
		mMoreBtn.setOnClickListener(listener);
		mMoreBtn.setVisibility(View.VISIBLE);
	}

	public void SetOnWriteButtonClicked(OnClickListener listener) {
		if (listener == null) {
			return;
		}
		mWriteBtn.setOnClickListener(listener);
		mWriteBtn.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onFinishInflate() {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View view = inflater.inflate(R.layout.widget_navigationbar, null);
		this.addView(view);
		mTitle = (TextView) findViewById(R.id.title);
		mLeftBtn = (ImageView) findViewById(R.id.left_btn);
		mLeftView = (TextView) findViewById(R.id.left_view);
		mRightBtn = (ImageView) findViewById(R.id.right_btn);
		mRightView = (TextView) findViewById(R.id.right_view);
		mWriteBtn = (TextView) findViewById(R.id.write_btn);
		mMoreBtn = (TextView) findViewById(R.id.more_btn);
	}

	/**
	 * Only type 0 has an effect: it shows the left text view with the given text and listener. Any
	 * other type leaves the bar unchanged.
	 */
	public void setOnLeftBtnClicked(OnClickListener listener, int type, String text) {
		if (listener == null) {
			return;
		}
		switch (type) {
		case 0:
			mLeftView.setVisibility(View.VISIBLE);
			mLeftView.setText(text);
			mLeftView.setOnClickListener(listener);
			break;
		default:
			break;
		}
	}

	public void setOnLeftTextClicked(OnClickListener listener, String text) {
		if (listener == null) {
			return;
		}
		mLeftView.setOnClickListener(listener);
		mLeftView.setVisibility(VISIBLE);
		mLeftView.setText(text);
	}

	public void setOnRightBtnClicked(OnClickListener listener) {
		if (listener == null) {
			return;
		}
		mRightBtn.setOnClickListener(listener);
		mRightBtn.setVisibility(View.VISIBLE);
	}

	public void setOnRightTextClicked(OnClickListener listener, String text) {
		if (listener == null) {
			return;
		}
		mRightView.setOnClickListener(listener);
		mRightView.setVisibility(VISIBLE);
		mRightView.setText(text);
	}

	/**
	 * Titles are cut to a weighted length of 12, which is six wide characters.
	 */
	public void setTitle(String title) {
		mTitle.setText(getChineseSubString(title, 12));
	}
}
