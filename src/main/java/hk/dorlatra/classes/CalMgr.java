package hk.dorlatra.classes;

import android.content.Context;

/**
 * The school calendar's store, over the schedule tables. Config creates it; nothing reads it yet.
 */
public class CalMgr extends SchoolAppDBHelper {

    public CalMgr(Context context) {
        super(context);
    }
}
