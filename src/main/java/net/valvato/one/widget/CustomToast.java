/*
 * A single shared Toast that shows a TextView inflated from R.layout.toast. Every call to show or
 * showToast writes into that same TextView, so a new message replaces the text of the one
 * instance.
 */
package net.valvato.one.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import net.ellabex.www.R;

public class CustomToast extends Toast
{

    public static int TOAST_ICON_NONE = 0x00;
    public static int TOAST_ICON_SUCCESS = 0x01;
    public static int TOAST_ICON_INFO = 0x02;
    public static int TOAST_ICON_ERROR = 0x03;

    private TextView toast_text;

    private CustomToast(Context context)
    {
        super(context);

        View layout = LayoutInflater.from(context).inflate(R.layout.toast, null);
        toast_text = (TextView) layout.findViewById(R.id.toast_text);
        setView(layout);
    }

    private static CustomToast mInstance = null;

    /**
     * The context from the first call is used to build the instance, and contexts passed on later
     * calls are ignored.
     */
    public static CustomToast getInstance(Context context)
    {
        if (mInstance == null)
        {
            mInstance = new CustomToast(context);
        }
        return mInstance;
    }

    // the icon id is currently not shown
    public void show(CharSequence s, int id, int duration)
    {
        toast_text.setText(s);
        setDuration(duration);
        show();
    }

    /**
     * Shows the message for the short duration, with no icon.
     */
    public void showToast(String msg)
    {
        show(msg, TOAST_ICON_NONE, Toast.LENGTH_SHORT);
    }
}
