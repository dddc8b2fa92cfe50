/*
 * ImageView subclass that adds no behaviour beyond its single Context constructor.
 */
package net.valvato.framework.ui.widget;

import android.content.Context;
import android.widget.ImageView;

/**
 * 查看大图用的图片视图
 */
public class ScaleImageView extends ImageView {

    public ScaleImageView(Context context) {
        super(context);
    }

}
