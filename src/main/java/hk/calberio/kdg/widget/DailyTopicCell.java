/*
 * Holds one list cell; the type constructor uses the horizontal daily-topic layout when type is 0
 * and otherwise treats type as the layout resource id.
 */
package hk.calberio.kdg.widget;

import android.content.Context;
import android.view.View;

import com.prirario.widget.ViewHolder;

import hk.calberio.kdg.R;

public class DailyTopicCell  extends ViewHolder {

    public DailyTopicCell(Context context, View root) {
        super(context, root);
    }

    public DailyTopicCell(Context context, int type) {
        super(context, type==0?R.layout.listcell_daily_topic_horizon:type);
    }

}
