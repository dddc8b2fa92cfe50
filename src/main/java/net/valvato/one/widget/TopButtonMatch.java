/*
 * Same structure as TopButton, but it inflates the match variant of the top-button layout and
 * looks up the views with the match ids. It offers the same setters for label text, icon resource
 * and red-dot visibility.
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

public class TopButtonMatch extends FrameLayout {

    private Context mContext;

    private TextView mTextView;
    private ImageView mImageView;
    private ImageView mRedPoint;

    public TopButtonMatch(Context context) {
        // Delegates to the two-argument constructor, where the match layout is inflated and the
        // views are found.
        this(context, null);
        mContext = context;
    }

    public TopButtonMatch(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.forum_top_button_match, this, true);

        mTextView = (TextView) findViewById(R.id.top_button_text_match);
        mImageView = (ImageView) findViewById(R.id.top_button_image_match);
        mRedPoint = (ImageView) findViewById(R.id.top_button_redpoint_match);
    }

    public void setText(String text) {
        mTextView.setText(text);
    }

    public void setImage(int resid) {
        mImageView.setImageResource(resid);
    }

    public void setRedPointEnable() {
        // Only a GONE dot becomes visible; other states are left unchanged.
        if (mRedPoint.getVisibility() == View.GONE) {
            mRedPoint.setVisibility(View.VISIBLE);
        }
    }

    public void setRedPointDisable() {
        // Only a VISIBLE dot is set to GONE; an INVISIBLE dot keeps its state.
        if (mRedPoint.getVisibility() == View.VISIBLE) {
            mRedPoint.setVisibility(View.GONE);
        }
    }

}
