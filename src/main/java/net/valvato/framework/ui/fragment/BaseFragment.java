/*
 * Gives fragments hosted in a BaseActivity the same loading, empty and error overlays as the
 * activity, placed inside the fragment's own view. While resumed, the fragment registers itself as
 * the activity's back-key listener: back cancels a showing Loading and calls onLoadCancelled, and
 * onFragmentBackKeyDown can also claim the key. mActivity is captured in onAttach, or in
 * onActivityCreated if still unset. It stays null when the host is not a BaseActivity, and then
 * the overlay methods build no new InfoPage.
 */
package net.valvato.framework.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import net.valvato.framework.ui.activity.BaseActivity;
import net.valvato.framework.ui.listener.OnFragmentKeyDownListener;
import net.valvato.framework.ui.widget.InfoPage;
import net.valvato.framework.ui.widget.Loading;
import net.ellabex.www.R;

public abstract class BaseFragment extends Fragment {

    protected BaseActivity mActivity;
    protected Loading mLoading;
    private InfoPage mInfoPage;

    public enum LoadActionType {
        FirstLoad,
        HeadRefresh,
        FooterLoad,
        ClickRefresh,
    }

    private void setNewInfoPage(View view, int layout_id) {
        hideError();
        mInfoPage = new InfoPage(mActivity, (ViewGroup) view.findViewById(layout_id));
    }

    protected void SetOnInfoClickListener(View.OnClickListener onClickListener) {
        if(mInfoPage == null) {
            return;
        }
        mInfoPage.setOnClickListener(onClickListener);
    }

    public void dismissLoading() {
        if (mLoading == null) {
            return;
        }
        mLoading.dismissLoading();
    }

    protected void hideEmpty() {
        if (mInfoPage == null) {
            return;
        }
        mInfoPage.hideInfo();
    }

    protected void hideError() {
        if (mInfoPage == null) {
            return;
        }
        mInfoPage.hideInfo();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // Captures the host here only if onAttach left mActivity unset.
        if (mActivity == null) {
            FragmentActivity fragmentActivity = getActivity();
            if (fragmentActivity instanceof BaseActivity) {
                mActivity = (BaseActivity) fragmentActivity;
            }
        }

        super.onActivityCreated(savedInstanceState);

        // Runs after super, so a subclass refreshes with the host activity and its own view
        // already in place.
        onRefreshFragment();

    }

    @Override
    public void onAttach(Activity activity) {
        if (activity instanceof BaseActivity) {
            mActivity = (BaseActivity) activity;
        }
        super.onAttach(activity);
    }

    /**
     * Subclasses override this to consume back; returning true keeps the activity from running its
     * own back action.
     */
    protected boolean onFragmentBackKeyDown() {
        return false;
    }

    protected abstract void onLoadCancelled();

    protected abstract void onLoadData();

    /**
     * Empty hook, called at the end of onActivityCreated.
     */
    public void onRefreshFragment() {
    }


    @Override
    public void onResume() {

        if (mActivity != null && mActivity instanceof BaseActivity) {
            // The listener replaces any earlier one, so among several fragments the one resumed
            // last receives back presses.
            mActivity.setOnFragmentKeyDownListener(new OnFragmentKeyDownListener() {
                @Override
                public boolean onBackKeyDown() {
                    boolean ret = false;
                    // Both checks run, and either one consumes the key: with a spinner showing and
                    // onFragmentBackKeyDown returning false, the spinner is cancelled and the
                    // result is still true.
                    if (mLoading != null && mLoading.isShown()) {
                        mLoading.dismissLoading();
                        onLoadCancelled();
                        ret = true;
                    }
                    if (onFragmentBackKeyDown()) {
                        ret = true;
                    }
                    return ret;
                }
            });
        }
        super.onResume();
    }

    protected void showEmpty() {
        showEmpty(null, 0, 0);
    }

    protected void showEmpty(String text, int icon_id, int layout_id) {
        int layout = layout_id == 0 ? R.id.fragment_base_layout : layout_id;

        // Without a BaseActivity host or a created view, no new InfoPage is built, so an existing
        // page is reused; with none, the method returns.
        if (mActivity != null) {
            View view = getView();
            if (view != null) {
                setNewInfoPage(view, layout);
            }
        }
        String infoText = text == null ? getString(R.string.default_empty_text) : text;
        if (mInfoPage == null) {
            return;
        }
        int icon = icon_id == 0 ? R.drawable.icon_loading_failed : icon_id;
        mInfoPage.showInfo(infoText, icon);

        // The message is hidden before the reload starts, so an empty or error page that
        // onLoadData shows synchronously stays on screen.
        SetOnInfoClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideEmpty();
                onLoadData();
            }
        });
    }

    protected void showError() {
        showError(null);
    }

    protected void showError(int layout_id) {
        showError(null, layout_id);
    }

    protected void showError(String text) {
        showError(text, R.id.fragment_base_layout);
    }

    protected void showError(String text, int layout_id) {
        if (mActivity != null) {
            View view = getView();
            if (view != null) {
                setNewInfoPage(view, layout_id);
            }
        }
        String infoText = text == null ? getString(R.string.default_error_text) : text;
        if (mInfoPage == null) {
            return;
        }
        mInfoPage.showInfo(infoText, R.drawable.icon_loading_failed);

        // Here onLoadData runs first, so hideError acts on whatever mInfoPage holds after
        // onLoadData returns.
        SetOnInfoClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLoadData();
                hideError();
            }
        });
    }

    public void showLoading(String text) {
        showLoading(text, R.id.fragment_base_layout);
    }

    public void showLoading(String text, int layout_id) {
        dismissLoading();
        if (mActivity != null) {
            // getView must be non-null whenever mActivity is set, because layout_id is looked up
            // in it.
            mLoading = new Loading(mActivity, (ViewGroup) getView().findViewById(layout_id));
        }
        String loadText = text == null ? getString(R.string.loading_text) : text;
        mLoading.showLoading(loadText);
    }

}
