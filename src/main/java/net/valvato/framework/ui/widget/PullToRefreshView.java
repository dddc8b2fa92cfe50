/*
 * Wraps a ListView in a FrameLayout with a pull-down header above it and an optional load-more
 * footer below it. At rest the frame is scrolled down by half of mRefreshCrossPostion, which hides
 * the header. Touches pass through dispatchTouchEvent into a GestureDetector, whose onScroll moves
 * the frame to reveal the header and sets header states; releasing past the threshold calls
 * OnRefreshListener.onHeaderRefreshing. The list's scroll callbacks call onFooterLoading when the
 * last item shows. The caller must answer each callback with refreshFinish or getMoreFinish, which
 * reset the shared isRefreshing and isLoadingMore flags.
 */
package net.valvato.framework.ui.widget;

import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.valvato.framework.ui.activity.BaseActivity;
import net.valvato.one.widget.CustomToast;
import net.ellabex.www.R;

public class PullToRefreshView extends FrameLayout implements GestureDetector.OnGestureListener, AbsListView.OnScrollListener {

    /**
     * Callbacks raised by the view. onHeaderRefreshing comes from moveBack after a release past
     * the threshold, and onFooterLoading comes from retryLoad or a tap on the manual-loading
     * footer.
     */
    public static interface OnRefreshListener {
        public void onHeaderRefreshing(final PullToRefreshView view);

        public void onFooterLoading(final PullToRefreshView view);

        public void onCancel();
    }

    public static final int HEADER_MODE_NEED_REFRESH = 0;
    public static final int HEADER_MODE_DONT_REFRESH = 1;

    public static final int FOOTER_MODE_HAVE_MORE = 2;
    public static final int FOOTER_MODE_NO_MORE = 3;

    /**
     * Pixel band that sets the header's height and the resting scroll offset, both half of this
     * value. init overwrites the 220 default with a dimension resource.
     */
    private int mRefreshCrossPostion = 220;

    /**
     * Furthest the frame may scroll above zero while pulling. init sets it to a tenth of
     * mRefreshCrossPostion, so a 220 px value gives 22 px here and 11 px for mMaxRelaxHeight.
     */
    private int mMaxDragHeight = 220;
    private int mMaxRelaxHeight = 0;

    /**
     * Header states run 1 to 4 and footer states 5 to 9, so the two sets never share a value, and
     * 0 in mLastHeaderState means no state yet.
     */
    private final int HEADER_DRAGGING = 1;
    private final int HEADER_CAN_RELAX = 2;
    private final int HEADER_REFRESHING = 3;
    private final int HEADER_REFRESH_FINISH = 4;

    private final int FOOTER_MORE_LOADING = 5;
    private final int FOOTER_LOAD_FINISH = 6;
    private final int FOOTER_LOAD_DEFAULT = 7;
    private final int FOOTER_LOAD_FAILED = 8;
    private final int FOOTER_MANUAL_LOADING = 9;

    private GestureDetector mGestureDetector;
    private BaseActivity mContext;

    private ListView mListView;

    private View mHeaderView;

    /**
     * loading view
     */
    private ImageView mHeaderLoadingIcon;
    private TextView mHeaderTextView;
    private TextView mHeaderLastTime;
    private ImageView mPullArrow;
    private RotateAnimation mFlipAnimation;
    private RotateAnimation mReverseFlipAnimation;
    private int mArrowAnimationDuration = 300;

    private View mFooterView;
    private TextView mFooterTextView;
    private ProgressBar mFooterProgressBar;

    /**
     * Set from the list's scroll callback when item 0 is the first visible one. onScroll requires
     * it before a pull may start.
     */
    private boolean isInFirstItem = false;
    private boolean isDragging = false;
    private boolean isRefreshing = false;
    private boolean isLoadingMore = false;

    private boolean isFooterShown = false;
    /**
     * After a failed load-more, this stops reaching the list end from retrying on its own, so only
     * a tap on the footer retries.
     */
    private boolean isLoadMoreFailed = false;
    private boolean isFirstPull = true;

    private BaseAdapter mListViewApater;

    /**
     * Starts at 0, which equals HEADER_MODE_NEED_REFRESH, so pull gestures are handled even before
     * setHeaderMode is called.
     */
    private int mHeaderMode;

    private OnRefreshListener mOnRefreshListener;
    /**
     * Last header state that refreshHeader applied. refreshHeader skips a repeat of it, and
     * moveBack reads it to decide whether the release should trigger a refresh.
     */
    private int mLastHeaderState;

    /**
     * Y position of the current touch-down, used by onScroll to measure how far the finger has
     * moved in total.
     */
    private float downY;

    private long mLastRefreshTime;
    /**
     * "Last updated" label computed once in onDown, so the DRAGGING state shows one value for the
     * whole gesture.
     */
    private String mLastRefreshTimeStr;

    private android.widget.AbsListView.OnScrollListener mOnScrollListener;

    private String mRefreshTxtDefault;
    private String mRefreshTxtRelax;
    private String mRefreshTxtLoading;
    private String mRefreshTxtForbidden;

    private String mLoadMoreTxtForbidden;
    private String mLoadMoreTxtLoading;
    private String mLoadMoreTxtDefault;
    private String mLoadFailedTxtRetry;
    private String mLoadManualLoading;

    /**
     * Takes a BaseActivity rather than a plain Context, because the toasts and inflation below use
     * it as their context.
     */
    public PullToRefreshView(BaseActivity context) {
        this(context, null);
    }

    public PullToRefreshView(BaseActivity context, AttributeSet attrs) {
        super(context, attrs);

        this.mContext = context;
        mRefreshTxtDefault = getResources().getString(R.string.refresh_text_default);
        mRefreshTxtRelax = getResources().getString(R.string.refresh_text_relax);
        mRefreshTxtLoading = getResources().getString(R.string.refresh_text_loading);
        mRefreshTxtForbidden = getResources().getString(R.string.refresh_text_forbidden);

        mLoadMoreTxtForbidden = getResources().getString(R.string.load_more_text_forbidden);
        mLoadMoreTxtLoading = getResources().getString(R.string.load_more_text_loading);
        mLoadMoreTxtDefault = getResources().getString(R.string.load_more_text_default);
        mLoadFailedTxtRetry = getResources().getString(R.string.load_failed_retry_text);
        mLoadManualLoading = getResources().getString(R.string.load_manual_loading_text);
        init();
    }

    private void addFooter() {
        // Posted so the footer is inflated and attached on the UI thread after any pending layout.
        // refreshFooter needs mFooterView and its children, so it must not run before this
        // runnable has.
        post(new Runnable() {

            @Override
            public void run() {
                if (null == mFooterView) {

                    mFooterView = LayoutInflater.from(mContext).inflate(R.layout.pulltorefresh_footer, null);
                    mFooterProgressBar = (ProgressBar) mFooterView.findViewById(R.id.pull_loading);
                    mFooterTextView = (TextView) mFooterView.findViewById(R.id.pull_text);
                    mFooterTextView.setText(mLoadMoreTxtDefault);
                }
                if (!isFooterShown && null != mListView) {
                    mListView.addFooterView(mFooterView);
                    // Setting the adapter again after addFooterView lets older ListView versions
                    // wrap the adapter with the new footer, since they only do so inside
                    // setAdapter.
                    mListView.setAdapter(mListViewApater);
                    isFooterShown = true;
                }
            }
        });
    }

    private void addHeader() {
        mHeaderView = LayoutInflater.from(mContext).inflate(R.layout.pulltorefresh_header, null);
        mHeaderLoadingIcon = (ImageView) mHeaderView.findViewById(R.id.pull_loading);
        mHeaderTextView = (TextView) mHeaderView.findViewById(R.id.pull_text);
        mHeaderTextView.setText(mRefreshTxtDefault);
        mHeaderLastTime = (TextView) mHeaderView.findViewById(R.id.last_time);
        mHeaderLastTime.setText(calculateLastTime(mLastRefreshTime));
        mPullArrow = (ImageView) mHeaderView.findViewById(R.id.pull_arrow);
        mPullArrow.setVisibility(VISIBLE);

        // The header is only half of mRefreshCrossPostion tall, which matches the resting scroll
        // offset so the header sits just out of view.
        addView(mHeaderView, new LayoutParams(LayoutParams.MATCH_PARENT, mRefreshCrossPostion / 2));
    }

    /**
     * Formats the time since mLastRefreshTime as a seconds, minutes, hours or days ago label,
     * always rounding down. For example, 90 seconds gives 90/60 = 1, so the minutes label reads 1.
     * 7200 seconds gives 120 minutes, which becomes the 2 hours label.
     */
    private String calculateLastTime(long mLastRefreshTime) {
        String lastTime = "";

        long currentTime = System.currentTimeMillis();
        // 秒

        long seconds = (currentTime - mLastRefreshTime) / 1000;

        if (seconds < 60) {
            lastTime = seconds + "秒前更新";
        } else {
            // 转成分钟
            long minutes = seconds / 60;

            if (minutes < 60) {
                lastTime = minutes + "分钟前更新";
            } else {
                // 转成小时
                long hours = minutes / 60;

                if (hours < 24) {
                    lastTime = hours + "小时前更新";
                } else {
                    // 转成天
                    long days = hours / 24;

                    lastTime = days + "天前更新";
                }
            }
        }
        return lastTime;

    }

    private void init() {

        /**
         * set background color
         */
        setBackgroundResource(R.color.pulltorefresh_bg_color);

        mGestureDetector = new GestureDetector(this);
        mRefreshCrossPostion = getResources().getDimensionPixelSize(R.dimen.refresh_cross_postion);

        // The drag and relax limits come from the cross position. With 220 px the frame can pull
        // to scroll -22, and passing -11 switches the header to the release state.
        mMaxDragHeight = mRefreshCrossPostion / 10;
        mMaxRelaxHeight = mMaxDragHeight / 2;

        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        initAnimation();

        // Starts the clock at construction, so the first label before any refresh counts from when
        // the view was created.
        mLastRefreshTime = System.currentTimeMillis();
    }

    private void onEndScrollItem(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // True once the last visible position reaches the item count. For example, first 10 plus 5
        // visible against 15 total means the list end is showing.
        if (firstVisibleItem + visibleItemCount >= totalItemCount) {
            if (!isLoadingMore && isFooterShown) {

                /**
                 * 刷新状态下，不能加载更多
                 */
                if (isRefreshing) {
                    refreshFooter(FOOTER_LOAD_DEFAULT);
                    CustomToast.getInstance(mContext).showToast(mLoadMoreTxtForbidden);
                } else if (!isLoadMoreFailed) {
                    retryLoad();
                }
            }
        }
    }

    private void onFirstScrollItem(int firstVisibleItem) {
        if (firstVisibleItem == 0) {
            isInFirstItem = true;
        } else {
            isInFirstItem = false;
        }
    }

    /**
     * Moves the footer between states. Each branch sizes the text view to the measured width of
     * its new text before setting it, so the label and progress bar stay laid out around the exact
     * text width.
     */
    private void refreshFooter(int mFooterState) {
        switch (mFooterState) {
            case FOOTER_MORE_LOADING:
                isLoadingMore = true;
                // Clearing the click listener stops a tap from starting a second load while one is
                // running.
                mFooterView.setOnClickListener(null);

                mFooterProgressBar.setVisibility(View.VISIBLE);
                mFooterTextView.getLayoutParams().width = (int) mFooterTextView.getPaint().measureText(mLoadMoreTxtLoading);
                mFooterTextView.setText(mLoadMoreTxtLoading);
                break;
            case FOOTER_LOAD_FINISH:
                isLoadingMore = false;

                mFooterProgressBar.setVisibility(View.INVISIBLE);
                mFooterTextView.getLayoutParams().width = (int) mFooterTextView.getPaint().measureText(mLoadMoreTxtDefault);
                mFooterTextView.setText(mLoadMoreTxtDefault);
                break;
            case FOOTER_LOAD_DEFAULT:
                mFooterProgressBar.setVisibility(View.INVISIBLE);
                mFooterTextView.getLayoutParams().width = (int) mFooterTextView.getPaint().measureText(mLoadMoreTxtDefault);
                mFooterTextView.setText(mLoadMoreTxtDefault);
                break;
            case FOOTER_LOAD_FAILED:
                mFooterProgressBar.setVisibility(View.INVISIBLE);
                mFooterTextView.getLayoutParams().width = (int) mFooterTextView.getPaint().measureText(mLoadFailedTxtRetry);
                mFooterTextView.setText(mLoadFailedTxtRetry);

                // In the failed state only a tap on the footer retries, because onEndScrollItem
                // skips automatic loads while isLoadMoreFailed is set.
                mFooterView.setOnClickListener(new android.view.View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        retryLoad();
                    }
                });
                break;
            case FOOTER_MANUAL_LOADING:
                mFooterProgressBar.setVisibility(View.INVISIBLE);
                mFooterTextView.getLayoutParams().width = (int) mFooterTextView.getPaint().measureText(mLoadManualLoading);
                mFooterTextView.setText(mLoadManualLoading);
                mFooterView.setOnClickListener(new android.view.View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        //load more immediate
                        refreshFooter(FOOTER_MORE_LOADING);
                        // Calls the listener without a null check, so setOnRefreshListener must
                        // come before this footer state can be shown.
                        mOnRefreshListener.onFooterLoading(PullToRefreshView.this);

                    }
                });
                break;
            default:
                break;
        }

    }

    /**
     * Returns early when the state has not changed, so the arrow flip only plays on a real
     * transition between DRAGGING and CAN_RELAX. It does nothing to the views when no header has
     * been added, but it still records the state.
     */
    private void refreshHeader(int mHeaderState) {
        if (mLastHeaderState == mHeaderState) {
            mLastHeaderState = mHeaderState;
            return;
        }

        if (null != mHeaderView) {
            switch (mHeaderState) {
                case HEADER_DRAGGING:
                    mHeaderTextView.getLayoutParams().width = (int) mHeaderTextView.getPaint().measureText(mRefreshTxtDefault);
                    mHeaderTextView.setText(mRefreshTxtDefault);
                    mPullArrow.setVisibility(View.VISIBLE);

                    mHeaderLoadingIcon.setVisibility(View.INVISIBLE);

                    // The reverse flip plays only when coming back from CAN_RELAX. Otherwise the
                    // arrow's animation is cleared so it stays upright.
                    if (mLastHeaderState == HEADER_CAN_RELAX) {
                        mPullArrow.startAnimation(mReverseFlipAnimation);
                    } else {
                        mPullArrow.setAnimation(null);
                    }

                    mHeaderLastTime.setVisibility(VISIBLE);
                    mHeaderLastTime.setText(mLastRefreshTimeStr);

                    break;
                case HEADER_CAN_RELAX:
                    mHeaderTextView.getLayoutParams().width = (int) mHeaderTextView.getPaint().measureText(mRefreshTxtRelax);
                    mHeaderTextView.setText(mRefreshTxtRelax);
                    if (mLastHeaderState == HEADER_DRAGGING) {
                        mPullArrow.startAnimation(mFlipAnimation);
                    } else {
                        mPullArrow.setAnimation(null);
                    }

                    break;
                case HEADER_REFRESHING:
                    mHeaderTextView.getLayoutParams().width = (int) mHeaderTextView.getPaint().measureText(mRefreshTxtLoading);
                    mPullArrow.setAnimation(null);
                    mPullArrow.setVisibility(View.INVISIBLE);

                    mHeaderLoadingIcon.setVisibility(View.VISIBLE);
                    mHeaderTextView.setText(mRefreshTxtLoading);

                    break;
                // Refreshes the last-time label from mLastRefreshTime, which refreshFinish updates
                // just before it calls this.
                case HEADER_REFRESH_FINISH:
                    /**
                     * loading icon hidden, arrow shown again
                     */
                    mHeaderLoadingIcon.setVisibility(View.INVISIBLE);

                    mPullArrow.setVisibility(View.VISIBLE);
                    mPullArrow.startAnimation(mReverseFlipAnimation);

                    mHeaderTextView.getLayoutParams().width = (int) mHeaderTextView.getPaint().measureText(mRefreshTxtDefault);
                    mHeaderTextView.setText(mRefreshTxtDefault);
                    mHeaderLastTime.setText(calculateLastTime(mLastRefreshTime));
                    break;
                default:
                    break;
            }

        }

        mLastHeaderState = mHeaderState;
    }

    /**
     * isFooterShown drops at once, so onEndScrollItem stops loading more, while the view itself is
     * removed later in a posted runnable.
     */
    private void removeFooter() {
        if (null != mFooterView) {
            post(new Runnable() {

                @Override
                public void run() {
                    mListView.removeFooterView(mFooterView);

                }
            });
        }
        isFooterShown = false;
    }

    /**
     * Raises the flag and footer state before calling the listener, so scroll callbacks that
     * arrive during the call do not start a second load.
     */
    private void retryLoad() {
        isLoadingMore = true;
        refreshFooter(FOOTER_MORE_LOADING);
        mOnRefreshListener.onFooterLoading(PullToRefreshView.this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = false;
        // On release during a pull, moveBack settles the header and the event stops here, so the
        // list never sees the UP. In every other case, including UP with no drag, the switch falls
        // through to default and feeds both the detector and the children.
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
                if (isDragging && !isRefreshing) {
                    moveBack();
                    handled = true;
                    break;
                }
            default:
                mGestureDetector.onTouchEvent(ev);
                handled = super.dispatchTouchEvent(ev);
                break;
        }
        return handled;
    }

    /**
     * Called by the client when a load-more ends. The work is posted to the view's UI thread, and
     * the flags and footer text are set from isSucceed.
     */
    public void getMoreFinish(final boolean isSucceed, final String toastMsg) {
        post(new Runnable() {
            @Override
            public void run() {
                isLoadingMore = false;

                if (!isSucceed) {
                    if (null != toastMsg && !"".equals(toastMsg)) {
                        CustomToast.getInstance(mContext).showToast(toastMsg);
                    }
                    /**
                     * set load failed mode
                     */
                    refreshFooter(FOOTER_LOAD_FAILED);

                    isLoadMoreFailed = true;

                } else {
                    refreshFooter(FOOTER_LOAD_FINISH);
                    isLoadMoreFailed = false;
                    mListViewApater.notifyDataSetChanged();
                }
            }
        });

    }

    /**
     * Flip turns the arrow from 0 to -180 degrees and reverse turns it back, both around its
     * center. fillAfter keeps the arrow at its final angle after each animation.
     */
    public void initAnimation() {
        mFlipAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);

        mFlipAnimation.setInterpolator(new LinearInterpolator());
        mFlipAnimation.setDuration(mArrowAnimationDuration);
        mFlipAnimation.setFillAfter(true);

        mReverseFlipAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);

        mReverseFlipAnimation.setInterpolator(new LinearInterpolator());
        mReverseFlipAnimation.setDuration(mArrowAnimationDuration);
        mReverseFlipAnimation.setFillAfter(true);
    }

    public boolean isMoreShown() {
        return isFooterShown;
    }

    /**
     * Settles the frame after a release. Past the relax threshold, or while refreshing, it scrolls
     * to 0 so the whole header shows. Otherwise it returns to the resting half-height offset. The
     * state is reset to 0 at the end so the next refreshHeader call always applies.
     */
    public void moveBack() {
        isDragging = false;
        if (mLastHeaderState == HEADER_CAN_RELAX || mLastHeaderState == HEADER_REFRESHING) {
            scrollTo(0, 0);

            if (mLastHeaderState == HEADER_CAN_RELAX) {
                refreshHeader(HEADER_REFRESHING);
                // A running load-more blocks the refresh. The header drops back to DRAGGING, the
                // frame returns to rest, and a toast is shown.
                if (isLoadingMore) {
                    refreshHeader(HEADER_DRAGGING);
                    /**
                     * set back
                     */
                    scrollTo(0, mRefreshCrossPostion / 2);
                    CustomToast.getInstance(mContext).showToast(mRefreshTxtForbidden);
                } else if (null != mOnRefreshListener) {
                    isRefreshing = true;
                    // The refresh callback runs 500 ms later, so the header's REFRESHING state is
                    // shown before the client's work starts.
                    postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            mOnRefreshListener.onHeaderRefreshing(PullToRefreshView.this);

                        }
                    }, 500);

                } else {
                    refreshHeader(HEADER_REFRESH_FINISH);
                }

            }

        } else {
            scrollTo(0, mRefreshCrossPostion / 2);
        }

        mLastHeaderState = 0;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // remember the point where touch falls
        mLastRefreshTimeStr = calculateLastTime(mLastRefreshTime);
        downY = e.getY();

        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        // A fling ends the pull unless a refresh is running. During a refresh, only a downward
        // fling (positive velocityY) settles the frame, and an upward fling is ignored.
        if (isDragging && (!isRefreshing || (isRefreshing && velocityY > 0))) {
            moveBack();
        }
        return false;
    }

    /**
     * Places the header in the top band and shifts the list down by the same amount. The list
     * reaches half a band past the bottom, so at the resting scroll it fills the frame exactly.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (null != mHeaderView) {
            mHeaderView.layout(0, 0, getMeasuredWidth(), mRefreshCrossPostion / 2);
        }

        if (null != mListView) {

            mListView.layout(0, mRefreshCrossPostion / 2, getMeasuredWidth(), getMeasuredHeight() + mRefreshCrossPostion / 2);
        }

        // reset the location
        if (!isDragging && !isRefreshing) {
            scrollTo(0, mRefreshCrossPostion / 2);
        }
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        onFirstScrollItem(firstVisibleItem);
        onEndScrollItem(firstVisibleItem, visibleItemCount, totalItemCount);

        if (null != mOnScrollListener) {
            mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // distanceY from GestureDetector is the previous position minus the current one, so it is
        // negative when the finger moves down. moveY is the total travel since onDown, and a pull
        // only starts after more than 30 px of it.
        float moveY = e2.getY() - downY;
        if (mHeaderMode == HEADER_MODE_NEED_REFRESH) {
            if (distanceY < 0 && moveY > 30) {
                if (!isRefreshing && isInFirstItem && null != mListView && mListView.getChildCount() > 0
                        && mListView.getChildAt(0).getTop() == 0) {
                    isDragging = true;
                    // Scrolling from a rest of 110 px (with a 220 px band) past 0 into negatives
                    // reveals the header. The clamp stops at -mMaxDragHeight, and at or beyond
                    // -mMaxRelaxHeight the header switches to release.
                    int sY = (int) (getScrollY() + distanceY);

                    if (-sY >= mMaxDragHeight) {
                        sY = -mMaxDragHeight;
                    }
                    scrollTo(0, sY);

                    if (-sY >= mMaxRelaxHeight) {
                        refreshHeader(HEADER_CAN_RELAX);
                    } else if (-sY <= mMaxDragHeight) {
                        refreshHeader(HEADER_DRAGGING);
                    }

                } else if (isRefreshing) {
                    /**
                     * no fake movement
                     */
                    int scroll_Y = getScrollY();
                    if (-scroll_Y < mMaxDragHeight) {
                        scrollTo(0, (int) (scroll_Y + distanceY));
                    }

                } else if (!isDragging && !isRefreshing) {
                    if (!isDragging && !isRefreshing && null != mListView) {
                        // Events that do not belong to the pull are handed to the list so it can
                        // scroll normally.
                        mListView.onTouchEvent(e2);
                    }
                }
            } else if (isDragging || isRefreshing) {
                // Moving up during a pull or refresh scrolls back toward rest. Reaching half the
                // band clamps there and ends the drag.
                int sY = (int) (getScrollY() + distanceY);
                if (sY < mRefreshCrossPostion / 2) {
                    scrollTo(0, sY);
                    if (isDragging && !isRefreshing) {
                        refreshHeader(HEADER_DRAGGING);
                    }
                } else {
                    scrollTo(0, mRefreshCrossPostion / 2);
                    isDragging = false;
                }

            } else if (!isDragging && !isRefreshing) {
                if (!isDragging && !isRefreshing && null != mListView) {
                    mListView.onTouchEvent(e2);
                }
            }
        }
        return true;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (null != mOnScrollListener) {
            mOnScrollListener.onScrollStateChanged(view, scrollState);
        }

    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Shows the refreshing header right away, for example on the first load. The arrow state is
     * faked as DRAGGING so refreshHeader does not skip REFRESHING. It needs a header from
     * setHeaderMode, and it does not call the listener itself.
     */
    public boolean refreashFirst() {
        int scroll_Y = -mMaxDragHeight;

        isRefreshing = true;
        scrollTo(0, scroll_Y);
        mHeaderLastTime.setVisibility(GONE);
        mLastHeaderState = HEADER_DRAGGING;
        refreshHeader(HEADER_REFRESHING);
        return true;
    }

    /**
     * Called by the client when a refresh ends. It is posted to the UI thread, records the refresh
     * time, resets the header and scroll, then either shows the message or refreshes the adapter.
     */
    public void refreshFinish(final boolean isSucceed, final String toastMsg) {

        post(new Runnable() {
            @Override
            public void run() {
                isDragging = false;
                isRefreshing = false;
                mLastHeaderState = 0;
                /**
                 * set last refresh time
                 */
                mLastRefreshTime = System.currentTimeMillis();

                refreshHeader(HEADER_REFRESH_FINISH);
                scrollTo(0, mRefreshCrossPostion / 2);

                if (!isSucceed) {
                    if (null != toastMsg && !"".equals(toastMsg)) {
                        CustomToast.getInstance(mContext).showToast(toastMsg);
                    }
                } else {
                    mListViewApater.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * HAVE_MORE attaches the footer and NO_MORE detaches it. Any other value is ignored.
     */
    public void setFooterMode(int mMode) {
        switch (mMode) {
            case FOOTER_MODE_HAVE_MORE:
                addFooter();
                break;
            case FOOTER_MODE_NO_MORE:
                removeFooter();
                break;
            default:
                break;
        }
    }

    /**
     * Only NEED_REFRESH inflates a header. Any other mode is still stored, which turns off pull
     * handling in onScroll.
     */
    public void setHeaderMode(int mMode) {

        switch (mMode) {
            case HEADER_MODE_NEED_REFRESH:
                addHeader();
                break;

            default:
                break;
        }
        this.mHeaderMode = mMode;
    }

    /**
     * The list's scroll listener becomes this view, so outside code must use this class's
     * setOnScrollListener to keep getting list scroll events.
     */
    public void setListView(ListView mListView, BaseAdapter mListViewApater) {
        this.mListView = mListView;

        this.mListViewApater = mListViewApater;

        this.mListView.setAdapter(mListViewApater);

        android.widget.RelativeLayout.LayoutParams lp = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
                android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);

        this.mListView.setLayoutParams(lp);

        addView(mListView);

        this.mListView.setOnScrollListener(this);

    }

    public void setOnRefreshListener(OnRefreshListener mOnRefreshListener) {
        this.mOnRefreshListener = mOnRefreshListener;
    }

    /**
     * Receives list scroll events after this view's own top and end checks have run.
     */
    public void setOnScrollListener(android.widget.AbsListView.OnScrollListener mOnScrollListener) {
        this.mOnScrollListener = mOnScrollListener;
    }

}
