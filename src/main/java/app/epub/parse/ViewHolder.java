/*
 * Holds a cover ImageView, a title TextView and a CheckBox passed in together and returns them
 * through getters; the no-argument constructor leaves all three null.
 */
package app.epub.parse;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder {

    private TextView titleView;
    private ImageView coverView;
    private CheckBox checkBox;

    public ViewHolder() {

    }

    public ViewHolder(ImageView imageView, TextView textView, CheckBox checkBox) {
        this.checkBox = checkBox;
        this.titleView = textView;
        this.coverView = imageView;
    }

    public CheckBox getCheckBox() {
        return checkBox;
    }

    public ImageView getCoverView() {
        return coverView;
    }

    public TextView getTitleView() {
        return titleView;
    }
}
