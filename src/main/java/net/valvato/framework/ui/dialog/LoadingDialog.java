/*
 * Shows a translucent full-window loading message, falling back to the layout's text when none is
 * set. isShown is set when the view is created and on resume, cleared on pause, and can also be
 * set from outside through setShown. The message must be set before the view is created, and
 * onDismiss clears it.
 */
package net.valvato.framework.ui.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.ellabex.www.R;
import net.valvato.one.app.ValvatoApp;

public class LoadingDialog extends DialogFragment {
    private String mLoadingMsg;
    private boolean isShown = false;

    public static LoadingDialog newInstance(){
        return new LoadingDialog();
    }

    public boolean isShown() {
        return isShown;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The translucent theme lets the screen underneath show around the loading view.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent; the DialogFragment places the returned view in its dialog.
        View view = inflater.inflate(R.layout.loading, null);
        TextView loadingMsg = (TextView)view.findViewById(R.id.loading_text);

        if (mLoadingMsg!=null){
            loadingMsg.setText(mLoadingMsg);
        }

        isShown = true;

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        mLoadingMsg = null;
        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();
        isShown = true;
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause, so anything checking isShown during the pause already sees
        // false.
        isShown = false;
        super.onPause();
    }

    public void setLoadingMsg(int res_id){
        mLoadingMsg = ValvatoApp.getInstance().getString(res_id);
    }

    public void setLoadingMsg(String loadingMsg) {
        this.mLoadingMsg = loadingMsg;
    }

    public void setShown(boolean isShown) {
        this.isShown = isShown;
    }
}
