/*
 * A RelativeLayout that takes every touch gesture for itself, so its child views never receive
 * touch events and the layout's own touch handling gets them instead.
 */
package cz.zenrarex.justtalk.Utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class CustomRelativeLayout extends RelativeLayout {

    public CustomRelativeLayout(Context context) {
        super(context);
    }

    public CustomRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true on each event diverts the rest of the gesture to this layout's
        // onTouchEvent.
        return true;
    }
}
