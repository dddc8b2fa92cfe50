/*
 * Builds a confirmation dialog from a fixed layout in which the title, message and each button
 * keep their layout state unless set before the view is created. A button is made visible only
 * when its click listener was supplied, and its text is replaced only when that text is non-null
 * too. onCreateView reads the fields once, so every setter must run before the dialog is shown.
 * onDismiss clears all of them, so a reused instance starts empty.
 */
package net.valvato.framework.ui.dialog;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import net.ellabex.www.R;
import net.valvato.one.app.ValvatoApp;

public class ConfirmDialog extends DialogFragment {
    private String mMessage;
    private String mNegativeBtnTxt;
    private String mPositiveBtnTxt;
    private View.OnClickListener mOnNegativeBtnClick;
    private View.OnClickListener mOnPositiveBtnClick;
    private String mTitle;

    public static ConfirmDialog newInstance(){
        ConfirmDialog confirmDialog = new ConfirmDialog();
        // With cancelling turned off, back presses and outside touches do not close the dialog, so
        // closing it is left to code such as the supplied click listeners.
        confirmDialog.setCancelable(false);
        return confirmDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title bar is removed because the layout has its own title view.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.confirm_dialog, container);

        if (mMessage!=null){
            TextView message = (TextView)view.findViewById(R.id.message);
            message.setText(mMessage);
            message.setVisibility(View.VISIBLE);
        }

        if (mTitle!=null){
            TextView title = (TextView)view.findViewById(R.id.title);
            title.setText(mTitle);
            title.setVisibility(View.VISIBLE);
        }

        Button positiveBtn = (Button)view.findViewById(R.id.positive_btn);

        // Passing a null listener to setPositiveBtn leaves the button in its layout state and
        // ignores the text given with it; the negative button below follows the same rule.
        if (mOnPositiveBtnClick!=null){
            positiveBtn.setVisibility(View.VISIBLE);
            if (mPositiveBtnTxt!=null){
                positiveBtn.setText(mPositiveBtnTxt);
            }

            positiveBtn.setOnClickListener(mOnPositiveBtnClick);
        }

        Button negativeBtn = (Button)view.findViewById(R.id.negative_btn);

        if (mOnNegativeBtnClick!=null){
            negativeBtn.setVisibility(View.VISIBLE);
            if (mNegativeBtnTxt!=null){
                negativeBtn.setText(mNegativeBtnTxt);
            }

            negativeBtn.setOnClickListener(mOnNegativeBtnClick);
        }

        // A transparent window background lets only the layout's own drawing show.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Listeners are dropped along with the texts, so a later showing displays only what is set
        // after this dismissal.
        mMessage = null;
        mPositiveBtnTxt = null;
        mNegativeBtnTxt = null;
        mOnPositiveBtnClick = null;
        mOnNegativeBtnClick = null;
        mTitle = null;
        super.onDismiss(dialog);
    }

    public void setMessage(int res_id){
        // Resolved at once through the application, so the string is fixed when this setter is
        // called.
        mMessage = ValvatoApp.getInstance().getString(res_id);
    }

    public void setMessage(String message) {
        mMessage = message;
    }



    public void setNegativeBtn(int res_id, View.OnClickListener onClickListener){
        mNegativeBtnTxt = ValvatoApp.getInstance().getString(res_id);
        mOnNegativeBtnClick = onClickListener;
    }

    public void setNegativeBtn(String negativeBtnTxt, View.OnClickListener onClickListener) {
        this.mNegativeBtnTxt = negativeBtnTxt;
        this.mOnNegativeBtnClick = onClickListener;
    }

    public void setPositiveBtn(int res_id, View.OnClickListener onClickListener){
        mPositiveBtnTxt = ValvatoApp.getInstance().getString(res_id);
        mOnPositiveBtnClick = onClickListener;
    }

    public void setPositiveBtn(String positiveBtnTxt,View.OnClickListener onClickListener) {
        this.mPositiveBtnTxt = positiveBtnTxt;
        this.mOnPositiveBtnClick = onClickListener;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }
}
