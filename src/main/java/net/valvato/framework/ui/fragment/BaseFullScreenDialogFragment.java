/*
 * Full-screen dialog fragment with the same loading, empty and error overlays as BaseFragment,
 * plus a rightward swipe that closes it and window animations for showing and closing. Back
 * presses arrive through the dialog's key listener: a showing Loading is cancelled with
 * onLoadCancelled, and otherwise onBackKeyDown runs, which dismisses by default. dismiss sets
 * WindowAnimation on the window before closing, while onPause sets WindowNoAnimation. Both touch
 * listeners share startX, startY and hasJumped, so a gesture is tracked the same way by whichever
 * one a subclass attaches.
 */
package net.valvato.framework.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import net.valvato.framework.ui.activity.BaseActivity;
import net.valvato.framework.ui.widget.InfoPage;
import net.valvato.framework.ui.widget.Loading;
import net.valvato.one.Config;
import net.ellabex.www.R;

public abstract class BaseFullScreenDialogFragment extends DialogFragment {
    protected BaseActivity mActivity;
    private InfoPage mInfoPage;
    protected Loading mLoading;
    /**
     * Marks that the current drag has already been judged as a swipe or not, so it is checked only
     * once; reset on each ACTION_DOWN.
     */
    private boolean hasJumped = false;

    public enum LoadActionType {
        FirstLoad,
        HeadRefresh,
        FooterLoad,
    }

    private float startX;
    private float startY;

    /**
     * The rightward drag needed to count as a swipe is a third of Config.SCREEN_WIDTH, read when
     * the instance is created; for example, 1080 gives 360.
     */
    private int scrollMin = Config.SCREEN_WIDTH / 3;

    /**
     * Returns true only for the move that makes the swipe decision, leaving every other event to
     * the view it is attached to.
     */
    public View.OnTouchListener onTouchListListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    hasJumped = false;
                    startX = event.getX();
                    startY = event.getY();
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // The drag must move right from the down point by more than scrollMin, and it
                    // dismisses only when vertical drift is under 100: dX 400 with dY 30 closes,
                    // but dY 150 does not. Either way, hasJumped stops further checks until the
                    // next ACTION_DOWN.
                    if (!hasJumped && event.getX() - startX > scrollMin) {
                        float dY = Math.abs(event.getY() - startY);
                        if (dY < 100) {
                            dismiss();
                        }
                        hasJumped = true;
                        return true;
                    }
                }
            }
            return false;
        }

    };

    /**
     * Same gesture test, but this listener consumes every event, so the view it is attached to
     * does no touch handling of its own.
     */
    public View.OnTouchListener onTouchNormalListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    hasJumped = false;
                    startX = event.getX();
                    startY = event.getY();
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (!hasJumped && event.getX() - startX > scrollMin) {
                        float dY = Math.abs(event.getY() - startY);
                        if (dY < 100) {
                            dismiss();
                        }
                        hasJumped = true;
                    }
                }
            }
            return true;
        }
    };

    /**
     * Changes the animation of a dialog already on screen by pushing the edited attributes through
     * WindowManager.updateViewLayout; it needs mActivity set and does nothing when there is no
     * dialog.
     */
    private void setAnimation(int animation) {
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.windowAnimations = animation;
            WindowManager windowManager = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
            windowManager.updateViewLayout(window.getDecorView(), params);
        }
    }

    private void setNewInfoPage(View view, int layout_id) {
        hideError();
        mInfoPage = new InfoPage(mActivity, (ViewGroup) view.findViewById(layout_id));
    }

    public void dismiss() {
        // The closing animation is set just before super.dismiss, so the dialog animates out.
        setAnimation(R.style.WindowAnimation);
        super.dismiss();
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

        super.onActivityCreated(savedInstanceState);

        Dialog dialog = getDialog();

        // getDialog is null when the fragment is not shown as a dialog, and then no animation or
        // key handling is installed.
        if (dialog == null) {
            return;
        }

        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();

        // The attributes are edited in place before the dialog is shown, so unlike setAnimation no
        // updateViewLayout call is needed.
        params.windowAnimations = R.style.WindowAnimation;

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN of back is handled, so the matching ACTION_UP does not cancel
                // or dismiss a second time; a showing spinner is cancelled first, and otherwise
                // onBackKeyDown decides.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (mLoading != null && mLoading.isShown()) {
                        mLoading.dismissLoading();
                        onLoadCancelled();
                        return true;
                    } else return onBackKeyDown();
                }
                return false;
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        // The style is set in onAttach, before the dialog is created, so it applies to that
        // dialog.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Light_NoTitleBar);
        if (activity instanceof BaseActivity) {
            mActivity = (BaseActivity) activity;
        }
        super.onAttach(activity);

    }

    protected boolean onBackKeyDown() {
        dismiss();
        return true;
    }

    protected abstract void onLoadCancelled();

    protected abstract void onLoadData();


    @Override
    public void onPause() {
        // Clears the window animation while the fragment pauses.
        setAnimation(R.style.WindowNoAnimation);
        super.onPause();
    }

    protected void setOnInfoClickListener(View.OnClickListener onClickListener) {
        if (mInfoPage == null) {
            return;
        }
        mInfoPage.setOnClickListener(onClickListener);
    }

    protected void showEmpty() {
        showEmpty(null, 0, 0);
    }

    protected void showEmpty(String text, int icon_id, int layout_id) {
        int layout = layout_id == 0 ? R.id.fragment_base_layout : layout_id;

        // Without a BaseActivity host or a created view, no new InfoPage is built and any existing
        // one is reused.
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

        // onLoadData runs before hideEmpty, so hideEmpty hides whatever page mInfoPage holds once
        // the reload call returns.
        setOnInfoClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLoadData();
                hideEmpty();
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

        setOnInfoClickListener(new View.OnClickListener() {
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
        // Unlike BaseFragment, the old spinner is dismissed only when mActivity is set, and
        // getView must then be non-null so layout_id can be found in it.
        if (mActivity != null) {
            dismissLoading();
            mLoading = new Loading(mActivity, (ViewGroup) getView().findViewById(layout_id));
        }
        String loadText = text == null ? getString(R.string.loading_text) : text;
        mLoading.showLoading(loadText);
    }
}
