/*
 * Builds a horizontal row of icon-and-label tabs from parallel lists of titles and icon resources,
 * tracks which tab is selected, and reports selection changes through a RadioGroup checked-change
 * listener. setTabs stores the lists and rebuilds the children through refreshTabs, which selects
 * the first tab. Clicks and setSelection then move mCurrentTab and call updateTabStatus to restyle
 * every tab. Each measure pass derives the tab width from the measured width. mTabBtnViews maps
 * each index to its TabView and is shared by the styling, selection and badge methods, so setTabs
 * must run before any of them.
 */
package net.valvato.one.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.ellabex.www.R;

/**
 * A generic tab bar component.
 */
public class TabBar extends LinearLayout {

	/**
	 * Read by position in the constructor: index 0 is the background colour and index 2 is the
	 * layout height, so reordering this array changes which value each getter reads.
	 */
	private static final int[] ATTRS = new int[] { android.R.attr.background, android.R.attr.paddingTop, android.R.attr.layout_height, };

	/**
	 * One tab cell that inflates the tab layout into itself and exposes setters for its icon, its
	 * label, a selected background and a news badge made of a dot plus an optional count.
	 */
	public class TabView extends RelativeLayout {

		private final int TOTAL_WEIGHT = 3;

		private final float ICON_WEIGHT = 1.6f;

		private final float TEXT_WEIGHT = 1.4f;

		private ImageView mIcon, mPoint;

		private TextView mTabText, mNumbers;

		private View mTabSelectedBg;

		public TabView(Context context) {
			this(context, null);

		}

		public TabView(Context context, AttributeSet attrs) {
			super(context, attrs);

			// The inflated layout must contain the icon, tabtext, point, number and selected_bg
			// ids looked up below, or the fields stay null and the setters that use them throw.
			addView(LayoutInflater.from(context).inflate(R.layout.widget_tabbar, null));

			mIcon = (ImageView) findViewById(R.id.icon);
			mTabText = (TextView) findViewById(R.id.tabtext);
			mPoint = (ImageView) findViewById(R.id.point);
			mNumbers = (TextView) findViewById(R.id.number);
			mTabSelectedBg = findViewById(R.id.selected_bg);

		}

		public void hideNews() {
			mPoint.setVisibility(View.GONE);
			mNumbers.setVisibility(View.GONE);
		}

		public void setBgSelected(boolean flag) {
			if (flag)
				mTabSelectedBg.setVisibility(View.VISIBLE);
			else
				mTabSelectedBg.setVisibility(View.GONE);
		}

		public void setIcon(int resid) {
			mIcon.setImageResource(resid);
		}

		public void setTabText(String text) {
			mTabText.setText(text);
		}

		public void setTabTextColor(int color) {
			mTabText.setTextColor(color);
		}

		public void setTabTextColor(ColorStateList color) {
			mTabText.setTextColor(color);
		}

		public void setTabTextSize(float size) {
			mTabText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}

		/**
		 * A value of -1 shows the dot without a count, a positive value shows the dot and the
		 * count (5 shows "5"), and zero or any other negative value hides both.
		 */
		public void showNews(int newsnums) {
			if (-1 == newsnums) {
				mNumbers.setVisibility(View.GONE);
				mPoint.setVisibility(View.VISIBLE);
			} else if (newsnums > 0) {
				mNumbers.setText(String.valueOf(newsnums));
				mNumbers.setVisibility(View.VISIBLE);
				mPoint.setVisibility(View.VISIBLE);
			} else {
				mNumbers.setVisibility(View.GONE);
				mPoint.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Fallback bar height in dp, scaled by density in the constructor.
	 */
	private static final int DEFAULT_HEIGHT = 47;


	/**
	 * Tab width is the measured width divided by this value, so four tabs fill the visible width.
	 */
	private static final float MAX_TITLE_COUNT_ON_SIGHT = 4f;

	private ArrayList<String> mTabTitles;

	private ArrayList<Integer> mTabNormalIcons;

	private ArrayList<Integer> mTabIndicatorIcons;

	private Context mContext;

	private int mWidth;

	private float mDensity, mTabTextSize;

	private float mLayoutHeight;

	private int mTabPaddingTop, mTabPaddingBottom, mTabTextColor, mTabTextIndicatorColor;

	private ColorStateList mTabTextColors;

	private int mTabMaxWidth;

	private View mCurrentTab;

	private SparseArray<TabView> mTabBtnViews;

	private RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener;

	public TabBar(Context context) {
		this(context, null);
	}

	public TabBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mDensity = context.getResources().getDisplayMetrics().density;

		mTabTextColor = 0xFFFFFFFF;
		mTabTextIndicatorColor = 0xFFBDBDBD;

		// get layout params
		TypedArray ta = context.obtainStyledAttributes(attrs, ATTRS);

		// Index 2 of ATTRS is layout_height; without it the height is 47dp, which is 94px at
		// density 2.
		mLayoutHeight = ta.getDimension(2, DEFAULT_HEIGHT * mDensity);

		// Set background
		Drawable background = getBackground();
		// A background already applied by the superclass from the attributes is kept; otherwise
		// the colour at index 0 is used, defaulting to opaque white.
		if (background == null) {
			setBackgroundColor(ta.getColor(0, 0xFFFFFFFF));
		} else {
			setBackgroundDrawable(background);
		}

		// Captured before the TypedArray is recycled, and subtracted from the height given to each
		// tab.
		mTabPaddingTop = getPaddingTop();
		initWidget();

		ta.recycle();
	}

	private TabView createTab(final int index, String title, int tabicon) {
		final TabView tab = new TabView(mContext);

		// A non-zero int colour wins over the ColorStateList, so the list applies only after
		// setTabTextColor(0) replaces the default white.
		if (mTabTextColor != 0) {
			tab.setTabTextColor(mTabTextColor);
		} else if (mTabTextColors != null) {
			tab.setTabTextColor(mTabTextColors);
		}

		// Zero means no size was set, so the layout's own text size is kept.
		if (mTabTextSize != 0) {
			tab.setTabTextSize(mTabTextSize);
		}

		tab.setTabText(title);
		tab.setIcon(tabicon);

		tab.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Re-clicking the selected tab neither restyles nor notifies, but its badge is
				// still cleared below. The listener receives a null group and the tab index as the
				// checked id.
				if (mCurrentTab != v) {
					mCurrentTab = v;
					updateTabStatus();
					if (mOnCheckedChangeListener != null) {
						mOnCheckedChangeListener.onCheckedChanged(null, index);
					}
				}
				tab.hideNews();
			}
		});

		return tab;
	}

	private void initWidget() {

		setOrientation(HORIZONTAL);
		setGravity(Gravity.LEFT);

	}

	private int measureWidth(int measureSpec) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		// UNSPECIFIED carries no usable size, so 480px is assumed.
		return (specMode == MeasureSpec.AT_MOST || specMode == MeasureSpec.EXACTLY) ? specSize : 480;
	}

	private void reLayout() {
		// A width of 1080px gives 270px per tab, and every child's width is reset to this on each
		// measure pass.
		mTabMaxWidth = (int) (mWidth / MAX_TITLE_COUNT_ON_SIGHT);
		int childcount = getChildCount();
		ViewGroup.LayoutParams param = getLayoutParams();
		param.width = mWidth * childcount;
		setLayoutParams(param);

		for (int i = 0; i < childcount; i++) {
			View v = getChildAt(i);
			ViewGroup.LayoutParams ps = v.getLayoutParams();
			ps.width = mTabMaxWidth;
			v.setLayoutParams(ps);
		}
		invalidate();
	}

	private void refreshTabs() {
		removeAllViews();

		// Before setTabs runs there are no titles, so the bar is left empty.
		if (mTabTitles == null)
			return;

		int size = mTabTitles.size();
		for (int i = 0; i < size; i++) {

			final String title = mTabTitles.get(i);
			// normals, and in updateTabStatus also indicators, must hold at least as many entries
			// as titles.
			final int tabicon = mTabNormalIcons.get(i);

			// A cached TabView for this index is reused with the new text and icon instead of
			// being built again.
			TabView tab = mTabBtnViews.get(i);
			if (tab == null) {
				tab = createTab(i, title, tabicon);
				mTabBtnViews.append(i, tab);
			} else {
				tab.setTabText(title);
				tab.setIcon(tabicon);
			}

			// Height is the bar height minus top and bottom padding, so 94 - 10 - 0 gives 84px. A
			// weight of 1 lets the tabs share spare width.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mTabMaxWidth, (int) (mLayoutHeight - mTabPaddingTop - mTabPaddingBottom));

			params.weight = 1;
			addView(tab, params);

		}
		// The first child starts selected so that updateTabStatus has a current tab to style.
		mCurrentTab = getChildAt(0);
		updateTabStatus();
	}

	/**
	 * Gives the current tab the indicator colour, the indicator icon and the selected background,
	 * and resets every other tab to the normal colour and icon. Keys were appended as 0 to n-1, so
	 * the position returned by indexOfValue equals the tab index.
	 */
	private void updateTabStatus() {
		TabView curTab = (TabView) mCurrentTab;
		curTab.setTabTextColor(mTabTextIndicatorColor);
		int index = mTabBtnViews.indexOfValue(curTab);
		curTab.setIcon(mTabIndicatorIcons.get(index));
		curTab.setBgSelected(true);

		int size = mTabBtnViews.size();
		for (int i = 0; i < size; i++) {
			if (i == index)
				continue;
			TabView tab = mTabBtnViews.get(i);
			tab.setTabTextColor(mTabTextColor);
			tab.setIcon(mTabNormalIcons.get(i));
			tab.setBgSelected(false);
		}
	}

	public int getTabTextColor() {
		return mTabTextColor;
	}

	public int getTabTextIndicatorColor() {
		return mTabTextIndicatorColor;
	}

	public float getTabTextSize() {
		return mTabTextSize;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The view is measured with the parent spec first, then the stored width drives reLayout.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mWidth = measureWidth(widthMeasureSpec);
		reLayout();
	}

	public void setOnCheckedChangeListener(RadioGroup.OnCheckedChangeListener l) {
		mOnCheckedChangeListener = l;
	}

	/**
	 * Notifies the listener even when the index is already selected, and does so before the tabs
	 * are restyled.
	 */
	public void setSelection(int index) {
		mCurrentTab = mTabBtnViews.get(index);
		if (mOnCheckedChangeListener != null) {
			mOnCheckedChangeListener.onCheckedChanged(null, index);
		}
		updateTabStatus();
	}

	public void setTabTextColor(int color) {
		mTabTextColor = color;
		if (mTabBtnViews != null && mTabBtnViews.size() > 0) {
			int size = mTabBtnViews.size();
			for (int i = 0; i < size; i++) {
				mTabBtnViews.get(i).setTabTextColor(mTabTextColor);
			}
		}
	}

	public void setTabTextColor(ColorStateList color) {
		mTabTextColors = color;
		if (mTabBtnViews != null && mTabBtnViews.size() > 0) {
			int size = mTabBtnViews.size();
			for (int i = 0; i < size; i++) {
				mTabBtnViews.get(i).setTabTextColor(mTabTextColors);
			}
		}
	}

	/**
	 * The new colour is not pushed to the tabs until the next updateTabStatus, which runs on the
	 * next selection change.
	 */
	public void setTabTextIndicatorColor(int color) {
		mTabTextIndicatorColor = color;
	}

	public void setTabTextSize(float size) {
		mTabTextSize = size;
		if (mTabBtnViews != null && mTabBtnViews.size() > 0) {
			int count = mTabBtnViews.size();
			for (int i = 0; i < count; i++) {
				mTabBtnViews.get(i).setTabTextSize(mTabTextSize);
			}
		}
	}

	/**
	 * Shows the dot only; unlike showTabNews, the position is not range-checked here.
	 */
	public void setTabViewHasNews(int position) {
		mTabBtnViews.get(position).showNews(-1);
	}

	/**
	 * The lists are stored by reference and a fresh cache is made, so every tab is rebuilt and the
	 * selection returns to index 0.
	 */
	public void setTabs(ArrayList<String> titles, ArrayList<Integer> normals, ArrayList<Integer> indicators) {
		mTabTitles = titles;
		mTabNormalIcons = normals;
		mTabIndicatorIcons = indicators;

		mTabBtnViews = new SparseArray<TabView>(mTabTitles.size());
		refreshTabs();
	}

	public void showTabNews(int index, int newsnums) {
		if (mTabBtnViews != null) {
			// Indexes at or beyond the tab count are ignored, and calls made before setTabs do
			// nothing.
			if (index < mTabBtnViews.size()) {
				mTabBtnViews.get(index).showNews(newsnums);
			}
		}
	}
}
