/*
 * Builds a horizontal row of tabs from an array of MyNavbarModel items and keeps one tab marked as
 * selected. setTitleItems stores the models, sets the width divisor to the item count and rebuilds
 * one inflated RelativeLayout per item. onMeasure then gives each tab an equal share of the
 * measured width. A tab click or setSelection moves mCurrentTitle, reports the index to a
 * RadioGroup.OnCheckedChangeListener and calls updateTitleStatus, which resets every tab and then
 * restyles the current one. setTitleItems must run before any selection, click or news-point call,
 * because those read the arrays it creates.
 */
package net.valvato.one.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.ellabex.www.R;

public class MyMsgNavbar extends LinearLayout {

	/**
	 * Per-tab data: the title text, two drawable resource ids, and a flag telling
	 * updateTitleStatus whether to leave the tab's point view alone (true) or clear it to
	 * transparent (false).
	 */
	public static class MyNavbarModel {
		private int mNormalPrefixResourceId;
		private int mSelectedPrefixResourceId;
		private boolean mShowPoint;
		private String mTitle;

		public MyNavbarModel(int normalPrefixResourceId, int selectedPrefixResourceId, String title,
				boolean isShowPoint) {
			mNormalPrefixResourceId = normalPrefixResourceId;
			mSelectedPrefixResourceId = selectedPrefixResourceId;
			mTitle = title;
			mShowPoint = isShowPoint;
		}

		/**
		 * @return the normalPrefixResourceId
		 */
		public int getNormalPrefixResourceId() {
			return mNormalPrefixResourceId;
		}

		/**
		 * @return the selectedPrefixResourceId
		 */
		public int getSelectedPrefixResourceId() {
			return mSelectedPrefixResourceId;
		}

		public boolean getShowPoint() {
			return mShowPoint;
		}

		/**
		 * @return the title
		 */
		public String getTitle() {
			return mTitle;
		}

		/**
		 * @param normalPrefixResourceId
		 *            the normalPrefixResourceId to set
		 */
		public void setNormalPrefixResourceId(int normalPrefixResourceId) {
			mNormalPrefixResourceId = normalPrefixResourceId;
		}

		/**
		 * @param selectedPrefixResourceId
		 *            the selectedPrefixResourceId to set
		 */
		public void setSelectedPrefixResourceId(int selectedPrefixResourceId) {
			mSelectedPrefixResourceId = selectedPrefixResourceId;
		}

		public void setShowPoint(boolean isShowPoint) {
			mShowPoint = isShowPoint;
		}

		/**
		 * @param title
		 *            the title to set
		 */
		public void setTitle(String title) {
			mTitle = title;
		}

	}

	/**
	 * Divisor for the tab width in reLayout. It starts at 3 and setTitleItems replaces it with the
	 * item count, so the tabs split the measured width evenly.
	 */
	private float MAX_TITLE_COUNT_ON_SIGHT = 3;
	/**
	 * Attributes read with obtainStyledAttributes; the trailing number on each entry is its index
	 * in the resulting TypedArray.
	 */
	private static final int[] ATTRS = new int[] { android.R.attr.layout_height, // 0
			android.R.attr.background, // 1
	};

	private Context mContext;

	private int mTitlePaddingLeft;
	private int mTitlePaddingRight;

	/**
	 * The RelativeLayout of the selected tab. The click handler compares it by reference, and
	 * updateTitleStatus casts it back to RelativeLayout.
	 */
	private View mCurrentTitle;

	private int mChildViewMaxWidth;
	private float mTitleTextSize;
	private int mTitleTextColor;
	private int mTitleIndicatorColor;
	/**
	 * Text size for the selected tab. It starts equal to mTitleTextSize, so until
	 * setTitleTextIndicatorSize is called the selected tab differs only by color.
	 */
	private float mTitleTextIndicatorSize;

	private MyNavbarModel[] mTitleItems;
	private RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener;
	/**
	 * Tab layouts and title views keyed by item index; setTitleItems recreates both.
	 */
	private SparseArray<RelativeLayout> mLayouts;
	private SparseArray<TextView> mTitleViews;

	/**
	 * Width from the latest measure pass, read by reLayout.
	 */
	private int mWidth;
	private int mTitleDrawableBound;

	public MyMsgNavbar(Context context) {
		this(context, null);
	}

	public MyMsgNavbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mTitlePaddingLeft = mContext.getResources().getDimensionPixelSize(R.dimen.my_nav_bar_text_left_padding);
		mTitlePaddingRight = mContext.getResources().getDimensionPixelSize(R.dimen.my_nav_bar_text_right_padding);

		mTitleTextColor = Color.WHITE;
		mTitleIndicatorColor = Color.BLUE;
		mTitleTextSize = mContext.getResources().getDimension(R.dimen.my_nav_bar_text_size);
		mTitleTextIndicatorSize = mTitleTextSize;

		TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
		// When no background drawable came from the attributes, the bar falls back to the color at
		// ATTRS index 1, or white if that is absent. The TypedArray is recycled only after this
		// read.
		Drawable bgdrawable = this.getBackground();
		if (bgdrawable == null) {
			this.setBackgroundColor(a.getColor(1, Color.WHITE));
		} else {
			this.setBackgroundDrawable(bgdrawable);
		}
		initWidget();
		a.recycle();

		mTitleDrawableBound = context.getResources().getDimensionPixelSize(R.dimen.my_nav_bar_drawable_bound);
	}

	/**
	 * Inflates one tab container and wires its click. Clicking the tab that is already current
	 * does nothing. Otherwise that tab becomes current, the listener receives a null group and the
	 * captured index as the checked id, and all tabs are restyled.
	 */
	private RelativeLayout createLayout(final int index) {
		RelativeLayout layout = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.empty_layout, null);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(param);

		layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mCurrentTitle == v) {
					return;
				}

				mCurrentTitle = v;
				if (mOnCheckedChangeListener != null) {
					mOnCheckedChangeListener.onCheckedChanged(null, index);
				}

				updateTitleStatus();
			}
		});

		return layout;
	}

	/**
	 * Builds a centered single-line TextView with the configured color, pixel text size and
	 * horizontal padding; a color or size of 0 leaves the TextView default. refreshTitles calls it
	 * only when the inflated layout has no first child.
	 */
	private TextView createTitle(int index, MyNavbarModel model) {
		TextView title = new TextView(mContext);

		if (mTitleTextColor != 0) {
			title.setTextColor(mTitleTextColor);
		}

		if (mTitleTextSize != 0) {
			title.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTitleTextSize);
		}

		title.setGravity(Gravity.CENTER);
		title.setSingleLine(true);
		title.setPadding(mTitlePaddingLeft, 0, mTitlePaddingRight, 0);

		Drawable drawable = getResources().getDrawable(model.getNormalPrefixResourceId());
		drawable.setBounds(0, 0, mTitleDrawableBound, mTitleDrawableBound);
		title.setText(model.getTitle());


		return title;
	}

	private void initWidget() {
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
	}

	/**
	 * EXACTLY and AT_MOST both use the spec size as the width, and an UNSPECIFIED spec yields 480
	 * pixels.
	 */
	private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY || specMode == MeasureSpec.AT_MOST) {
			result = specSize;
		} else {
			result = 480;
		}
		return result;
	}

	/**
	 * Sets this bar's width to mWidth times the child count and each child's width to mWidth
	 * divided by MAX_TITLE_COUNT_ON_SIGHT. Example: mWidth 720 with 3 items gives children 240
	 * wide and a bar layout width of 2160.
	 */
	private void reLayout() {
		mChildViewMaxWidth = (int) (mWidth / MAX_TITLE_COUNT_ON_SIGHT);

		int count = getChildCount();

		ViewGroup.LayoutParams layoutParams = getLayoutParams();
		layoutParams.width = mWidth * count;
		this.setLayoutParams(layoutParams);

		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			lp.width = mChildViewMaxWidth;
			child.setLayoutParams(lp);
		}

		invalidate();
	}

	/**
	 * Rebuilds the tab views from mTitleItems in order, then selects the first tab; a null item
	 * array leaves the bar empty. The layout cache is checked first, but setTitleItems replaces it
	 * just before calling here, so each item gets a new layout.
	 */
	private void refreshTitles() {
		removeAllViews();

		if (mTitleItems == null) {
			return;
		}
		int i = 0, count = mTitleItems.length;
		for (; i < count; i++) {
			MyNavbarModel model = mTitleItems[i];

			RelativeLayout layout = mLayouts.get(i);
			if (layout == null) {
				layout = createLayout(i);
				mLayouts.append(i, layout);
			}

			// The first child of the inflated layout serves as the title. When it is present, its
			// text is replaced with the model title. Only when it is absent is a separate TextView
			// created and cached.
			TextView title = (TextView) layout.getChildAt(0);
			if (title == null) {
				title = createTitle(i, model);
				mTitleViews.append(i, title);
			} else {
				title.setText(model.getTitle());
			}

			// The third tab (index 2) gets its second child hidden.
			if (i == 2) {
				View view = layout.getChildAt(1);
				view.setVisibility(View.GONE);
			}

			addView(layout);
		}

		// Every rebuild resets the selection to the first tab without notifying the listener.
		mCurrentTitle = getChildAt(0);
		updateTitleStatus();
	}

	/**
	 * Works in two passes. First, every tab gets the normal look: text color and size, child 2
	 * shown, child 3 hidden, and child 1 colored grey, except on the last tab. Then the current
	 * tab gets the indicator color and size, with children 2 and 3 swapped. This relies on each
	 * layout having children at positions 0 to 4 and on mTitleItems being at least as long as
	 * mLayouts.
	 */
	private void updateTitleStatus() {
		for (int i = 0; i < mLayouts.size(); i++) {
			RelativeLayout layoutitem = mLayouts.get(i);
			if (i < mLayouts.size() - 1)
				layoutitem.getChildAt(1).setBackgroundColor(0xFFB1B1B1);
			else
				layoutitem.getChildAt(1).setBackgroundColor(0xFFFDFDFD);
			((TextView) layoutitem.getChildAt(0)).setTextColor(mTitleTextColor);
			((TextView) layoutitem.getChildAt(0)).setTextSize(TypedValue.COMPLEX_UNIT_PX, mTitleTextSize);
			layoutitem.getChildAt(2).setVisibility(View.VISIBLE);
			layoutitem.getChildAt(3).setVisibility(View.GONE);
			// Child 4 is cleared only when the model's flag is false. A background set by
			// setNavbarHasNews therefore survives restyling until setSelection(position, true)
			// clears the flag.
			if (!mTitleItems[i].getShowPoint())
				layoutitem.getChildAt(4).setBackgroundColor(Color.TRANSPARENT);
		}

		RelativeLayout layout = (RelativeLayout) mCurrentTitle;
		TextView title = (TextView) layout.getChildAt(0);
		title.setTextColor(mTitleIndicatorColor);
		layout.getChildAt(2).setVisibility(View.GONE);
		layout.getChildAt(3).setVisibility(View.VISIBLE);

		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTitleTextIndicatorSize);

	}

	/**
	 * @return the mTitleIndicatorColor
	 */
	public int getTitleIndicatorColor() {
		return mTitleIndicatorColor;
	}

	/**
	 * @return the titleTextColor
	 */
	public int getTitleTextColor() {
		return mTitleTextColor;
	}

	public float getTitleTextSize() {
		return mTitleTextSize;
	}

	/**
	 * Each measure pass stores the width and resizes the tabs through reLayout.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mWidth = measureWidth(widthMeasureSpec);
		reLayout();
	}

	/**
	 * Gives the fifth child of tab index the red_point background; index must be within the items
	 * passed to setTitleItems.
	 */
	public void setNavbarHasNews(int index) {
		mLayouts.get(index).getChildAt(4).setBackgroundResource(R.drawable.red_point);
	}

	public void setOnCheckedChangeListener(RadioGroup.OnCheckedChangeListener onCheckedChangeListener) {
		mOnCheckedChangeListener = onCheckedChangeListener;
	}

	public void setSelection(int position) {
		setSelection(position, false);
	}

	/**
	 * Makes position current, optionally clearing its point flag first so updateTitleStatus blanks
	 * the point. It notifies the listener even when the position is already selected, which a
	 * click does not.
	 */
	public void setSelection(int position, boolean clearPoint) {
		if (clearPoint) {
			mTitleItems[position].setShowPoint(false);
		}
		mCurrentTitle = mLayouts.get(position);
		if (mOnCheckedChangeListener != null) {
			mOnCheckedChangeListener.onCheckedChanged(null, position);
		}
		updateTitleStatus();
	}

	/**
	 * Takes effect at the next updateTitleStatus; the current tab is not repainted here.
	 */
	public void setTitleIndicatorColor(int titleIndicatorColor) {
		mTitleIndicatorColor = titleIndicatorColor;
	}

	/**
	 * Sets the width divisor to the item count, replaces both caches sized to that count, and
	 * rebuilds the tabs. The array is kept by reference, so setSelection's flag change writes into
	 * the caller's models.
	 */
	public void setTitleItems(MyNavbarModel[] titleItems) {
		MAX_TITLE_COUNT_ON_SIGHT = titleItems.length;

		mTitleItems = titleItems;
		mTitleViews = new SparseArray<TextView>(mTitleItems.length);
		mLayouts = new SparseArray<RelativeLayout>(mTitleItems.length);
		refreshTitles();
	}

	/**
	 * only text.
	 * 
	 * @param titleTextColor
	 */
	public void setTitleTextColor(int titleTextColor) {
		// Updates cached title views at once; the titles inside tab layouts get the color at the
		// next updateTitleStatus.
		mTitleTextColor = titleTextColor;
		if (mTitleViews != null && mTitleViews.size() > 0) {
			int size = mTitleViews.size();
			for (int i = 0; i < size; i++) {
				mTitleViews.get(i).setTextColor(mTitleTextColor);
			}
		}
	}

	public void setTitleTextIndicatorSize(float titleTextIndicatorSize) {
		mTitleTextIndicatorSize = titleTextIndicatorSize;
	}

	public void setTitleTextSize(float titleTextSize) {
		// Besides the size, each cached title view gets the R.color.black background.
		mTitleTextSize = titleTextSize;
		if (mTitleViews != null && mTitleViews.size() > 0) {
			int size = mTitleViews.size();
			for (int i = 0; i < size; i++) {
				mTitleViews.get(i).setTextSize(TypedValue.COMPLEX_UNIT_PX, mTitleTextSize);
				mTitleViews.get(i).setBackgroundColor(getResources().getColor(R.color.black));
			}
		}
	}

}
