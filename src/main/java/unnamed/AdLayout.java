/*
 * Provides a RelativeLayout subclass that adds only the Context constructor.
 */
package unnamed;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * 广告layout
 */
public final class AdLayout extends RelativeLayout {

    public AdLayout(Context context) {
        super(context);
    }
}
