/*
 * Shows a loading overlay inside a given parent while work runs. The view is inflated once in the
 * constructor and later only added to or removed from the parent. Both of those changes are posted
 * to the main thread, so they may be requested from any thread. With a null parent nothing is
 * inflated, show and dismiss do nothing, and isShown returns false.
 */
package net.valvato.framework.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.ellabex.www.R;

/**
 * 显示加载中界面
 */
public class Loading {
    private View mLoadingView;
    private TextView mLoadingText;
    private ViewGroup mParentView;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public Loading(Context context, ViewGroup parentView) {
        mParentView = parentView;
        if (mParentView != null) {
            mLoadingView = LayoutInflater.from(context).inflate(R.layout.loading, null);
            mLoadingText = (TextView) mLoadingView.findViewById(R.id.loading_text);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            mLoadingView.setLayoutParams(params);
        }
    }

    public void showLoading(final String text) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The parent check makes repeated calls harmless: showing again while visible
                // neither re-adds the view nor changes its text.
                if (mLoadingView != null && mLoadingView.getParent() == null) {
                    mLoadingText.setText(text);
                    mParentView.addView(mLoadingView);
                }
            }
        });
    }

    public void dismissLoading() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mLoadingView != null && mLoadingView.getParent() != null) {
                    mParentView.removeView(mLoadingView);
                }
            }
        });
    }

    /**
     * Reads the state directly instead of posting, so right after showLoading it can still return
     * false until the posted runnable has run.
     */
    public boolean isShown() {
        return mLoadingView != null && mLoadingView.getParent() != null;
    }
}
