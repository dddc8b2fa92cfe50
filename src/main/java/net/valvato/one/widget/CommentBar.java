/*
 * Bare FrameLayout subclass with only a one-argument constructor.
 */
package net.valvato.one.widget;

import android.content.Context;
import android.widget.FrameLayout;

public class CommentBar extends FrameLayout
{

    public CommentBar(Context context)
    {
        super(context);
    }
}
