/*
 * A FrameLayout that inflates the title_bar layout into itself once its own XML inflation
 * finishes, then keeps references to a title TextView and four TextViews: a left button, a left
 * text view, a right button and a right text view. Callers configure those children through the
 * setters, which show a child and bind a background or text plus a click listener, or switch it
 * between VISIBLE and GONE. Apart from setBackgroundResource, every public method uses these
 * cached fields. They are only assigned in onFinishInflate, so on a TitleBar built only in code
 * the fields stay null and those calls fail.
 */
package net.valvato.framework.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.ellabex.www.R;

public class TitleBar extends FrameLayout {
    /**
     * Context kept from the constructor; used to inflate the inner layout and to load the fade
     * animations.
     */
    private Context mContext;

    private TextView mTitle;

    private TextView mLeftBtn;

    private TextView mLeftView;

    private TextView mRightBtn;

    private TextView mRightView;

    public TitleBar(Context context) {
        this(context, null);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    /**
     * Removes the right button's click handler without changing its visibility or background.
     */
    public void cancelRightBtnListener() {
        mRightBtn.setOnClickListener(null);
    }

    @Override
    protected void onFinishInflate() {
        // The null parent means layout params declared on the inflated root are dropped, and
        // addView attaches it with default FrameLayout params.
        View view = LayoutInflater.from(mContext).inflate(R.layout.title_bar, null);
        addView(view);
        // findViewById searches this view's subtree, which now includes the inflated layout, so
        // these ids are expected to come from title_bar.
        mTitle = (TextView) findViewById(R.id.title);
        mLeftBtn = (TextView) findViewById(R.id.left_btn);
        mLeftView = (TextView) findViewById(R.id.left_view);
        mRightBtn = (TextView) findViewById(R.id.right_btn);
        mRightView = (TextView) findViewById(R.id.right_view);
    }

    @Override
    public void setBackgroundResource(int resid) {
        // Paints the inner custom_title_bar view instead of this frame.
        View v = findViewById(R.id.custom_title_bar);
        v.setBackgroundResource(resid);
    }

    public void setLeftBtn(int resLeftBtn, OnClickListener leftListener) {
        // Needs both a non-zero drawable id and a listener; if either is missing the call does
        // nothing, and the button is not hidden.
        if (0 != resLeftBtn && null != leftListener) {
            mLeftBtn.setVisibility(View.VISIBLE);
            mLeftBtn.setBackgroundResource(resLeftBtn);
            mLeftBtn.setOnClickListener(leftListener);
        }
    }

    public void setLeftBtnVisibility(boolean visible) {
        if (visible) {
            mLeftBtn.setVisibility(View.VISIBLE);
        } else {
            mLeftBtn.setVisibility(View.GONE);
        }
    }

    public void setLeftView(CharSequence left, OnClickListener leftListener) {
        // A null text or null listener makes the call a no-op and leaves any earlier text and
        // listener in place.
        if (null != left && null != leftListener) {
            mLeftView.setVisibility(View.VISIBLE);
            mLeftView.setText(left);
            mLeftView.setOnClickListener(leftListener);

        }
    }

    public void setLeftViewText(CharSequence text) {
        // Null is ignored, while an empty string clears the text.
        if (text != null) {
            mLeftView.setText(text);
        }
    }

    public void setLeftViewVisibility(boolean visible) {
        if (visible) {
            mLeftView.setVisibility(View.VISIBLE);
        } else {
            mLeftView.setVisibility(View.GONE);
        }
    }

    /**
     * 刷新左边的button，但是不设置visibility
     */
    public void setLeftViewWithoutVisibility(CharSequence left, OnClickListener leftListener) {
        // Same guard as setLeftView, but visibility is left as it was, so a hidden view stays
        // hidden.
        if (null != left && null != leftListener) {
            mLeftView.setText(left);
            mLeftView.setOnClickListener(leftListener);
        }
    }

    public void setRightBtn(int resRightBtn, OnClickListener rightListener) {
        if (0 != resRightBtn && null != rightListener) {
            mRightBtn.setVisibility(View.VISIBLE);
            mRightBtn.setBackgroundResource(resRightBtn);
            mRightBtn.setOnClickListener(rightListener);
        }
    }

    public void setRightBtnVisibility(boolean visible) {
        if (visible) {
            mRightBtn.setVisibility(View.VISIBLE);
        } else {
            mRightBtn.setVisibility(View.GONE);
        }
    }

    public void setRightView(CharSequence right, OnClickListener rightListener) {
        if (null != right && null != rightListener) {
            mRightView.setVisibility(View.VISIBLE);
            mRightView.setText(right);
            mRightView.setOnClickListener(rightListener);
        }
    }

    /**
     * Enabled shows white text; disabled shows light gray and the view also stops taking clicks.
     */
    public void setRightViewEnable(boolean enable) {
        mRightView.setTextColor(enable ? Color.WHITE : Color.LTGRAY);
        mRightView.setEnabled(enable);
    }

    public void setRightViewText(CharSequence text) {
        if (text != null)
            mRightView.setText(text);
    }

    public void setRightViewVisible() {
        // Hides the right button, fades the right view in, then after 3000 ms fades it out and
        // sets it to GONE. Each call posts its own delayed runnable, so an earlier pending one can
        // hide the view before a later call's 3 seconds are up.
        mRightBtn.setVisibility(View.GONE);
        mRightView.setVisibility(View.VISIBLE);
        mRightView.setAnimation(AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in));
        mRightView.postDelayed(new Runnable() {
            public void run() {
                mRightView.setAnimation(AnimationUtils.loadAnimation(mContext, android.R.anim.fade_out));
                mRightView.setVisibility(View.GONE);
            }
        }, 3000);
    }

    /**
     * 刷新右边的button，但是不设置visibility
     */
    public void setRightViewWithoutVisibility(CharSequence right, OnClickListener rightListener) {
        if (null != right && null != rightListener) {
            mRightView.setText(right);
            mRightView.setOnClickListener(rightListener);
        }
    }

    /**
     * Changes only the right text view; the right button keeps its state.
     */
    public void setRigthViewVisibility(boolean visible) {
        if (visible) {
            mRightView.setVisibility(View.VISIBLE);
        } else {
            mRightView.setVisibility(View.GONE);
        }
    }

    /**
     * The int is taken as a string resource id, not a number to display.
     */
    public void setTitle(int title) {
        mTitle.setText(title);
    }

    public void setTitle(CharSequence title) {
        mTitle.setText(title);
    }
}
