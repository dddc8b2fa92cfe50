/*
 * Manages an overlay with a text and an icon that fills a parent layout and starts hidden. The
 * constructor inflates and attaches the overlay once, and only when a parent is given. The show
 * methods post to a main-looper handler that fills the text and icon and makes the overlay
 * visible, so they can be called from any thread. hideInfo posts through the parent view to hide
 * and detach the overlay. Bad arguments or a missing overlay only log a debug message.
 */
package net.valvato.framework.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.valvato.framework.tools.DEBUG;
import net.ellabex.www.R;

/**
 * 显示信息界面
 */
public class InfoPage {
    private View mInfoView;
    private TextView mInfoText;
    private Context mContext;
    /**
     * Bound to the main looper, so show calls from other threads still touch views on the UI
     * thread.
     */
    private Handler mHandler;
    private ViewGroup mParentView;
    private ImageView mInfoIcon;

    public InfoPage(Context context, ViewGroup parentView) {
        mContext = context;
        mHandler = new Handler(Looper.getMainLooper());
        mParentView = parentView;
        init();
    }

    private void init() {
        if (mParentView != null) {
            // Inflated with a null root, so layout params are set explicitly below before adding
            // to the parent.
            mInfoView = LayoutInflater.from(mContext).inflate(
                    R.layout.info_page, null);
            mInfoText = (TextView) mInfoView.findViewById(R.id.info_text);
            mInfoIcon = (ImageView) mInfoView.findViewById(R.id.info_icon);
            mInfoView.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            // These centring rules only take effect inside a RelativeLayout parent.
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            mInfoView.setLayoutParams(params);
            mParentView.addView(mInfoView);
        }
    }

    public void destroy() {
        mInfoView = null;
        mInfoText = null;
        mHandler = null;
    }

    public void hideInfo() {
        // Runs on the parent's queue. Because only init adds the overlay, later show calls do not
        // re-attach it after removal.
        mParentView.post(new Runnable() {
            @Override
            public void run() {
                if (mInfoView != null) {
                    mInfoView.setVisibility(View.GONE);
                    mParentView.removeView(mInfoView);
                } else {
                    DEBUG.i("######hideError用法不对######");
                }
            }
        });
    }

    public boolean isShown() {
        return mInfoView != null && mInfoView.isShown();
    }

    /**
     * Needs a non-null parent at construction; otherwise mInfoView was never created.
     */
    public void setOnClickListener(View.OnClickListener l) {
        mInfoView.setOnClickListener(l);
    }

    public void showInfo(final int infoTextId, final int infoIconId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A zero id counts as missing, so both the text id and the icon id must be set.
                if (mInfoView != null && infoTextId != 0 && infoIconId != 0) {
                    mInfoText.setText(infoTextId);
                    mInfoIcon.setImageResource(infoIconId);
                    mInfoView.setVisibility(View.VISIBLE);
                } else {
                    DEBUG.i("######showInfo用法不对######");
                }
            }
        });
    }

    public void showInfo(final String infoText, final int infoIconId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A null string counts as missing, just as a zero id does in the overload above.
                if (mInfoView != null && infoText != null && infoIconId != 0) {
                    mInfoText.setText(infoText);
                    mInfoIcon.setImageResource(infoIconId);
                    mInfoView.setVisibility(View.VISIBLE);
                } else {
                    DEBUG.i("######showInfo用法不对######");
                }
            }
        });
    }
}
