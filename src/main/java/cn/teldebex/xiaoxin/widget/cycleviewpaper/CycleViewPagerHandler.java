/*
 * Handler that only keeps the Context it was built with. It overrides no message handling.
 */
package cn.teldebex.xiaoxin.widget.cycleviewpaper;

import android.content.Context;
import android.os.Handler;

public class CycleViewPagerHandler extends Handler {
    Context context;

    public CycleViewPagerHandler(Context ctx) {
        this.context = ctx;
    }

}
