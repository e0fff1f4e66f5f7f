/*
 * Shows a selection counter as "selected of total" inside a horizontal container by inflating a
 * layout in either constructor and keeping it as the single child. Callers pass counts to
 * updateState, which classifies them into a state, sets panel visibility for that state and writes
 * both numbers into the layout's text views. setRootViewWidth later resizes that child.
 */
package hk.calberio.kdg.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.calberio.kdg.R;

@SuppressLint("InflateParams")
public class CustomSelectCountBar extends LinearLayout {

    /**
     * State code from updateState: 0 when some but not all items are selected, 1 when all are, 2
     * when none are. It keeps its previous value when the counts fit none of these.
     */
    int currentState = 0;

    View contentView;
    private void initView(Context context) {
        // Inflated with no parent, so the layout's own root layout params are not applied; addView
        // then supplies MATCH_PARENT on both axes.
        contentView = LayoutInflater.from(context).inflate(R.layout.select_count_bar, null);
        addView(contentView,new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
    }

    /**
     * Each handled state shows the count layout and hides the all-selected and none-selected
     * views; any other value changes nothing.
     */
    private void setLayout(int state){
        switch (state){
            case 0:
                contentView.findViewById(R.id.select_count_layout).setVisibility(VISIBLE);
                contentView.findViewById(R.id.all_selected).setVisibility(GONE);
                contentView.findViewById(R.id.none_select).setVisibility(GONE);
                break;
            case 1:
                contentView.findViewById(R.id.select_count_layout).setVisibility(VISIBLE);
                contentView.findViewById(R.id.all_selected).setVisibility(GONE);
                contentView.findViewById(R.id.none_select).setVisibility(GONE);
                break;
            case 2:
                contentView.findViewById(R.id.select_count_layout).setVisibility(VISIBLE);
                contentView.findViewById(R.id.all_selected).setVisibility(GONE);
                contentView.findViewById(R.id.none_select).setVisibility(GONE);
                break;
            default:
                break;
        }
    }

    public void updateState(Context context,int current,int all){
        // Order matters: current==all is tested before current==0, so 0 of 0 gives state 1. Counts
        // such as 5 of 3, or a negative count, match no branch and leave currentState as it was.
        if(current<all&&current>0){
            currentState = 0;
        }else if(current==all){
            currentState = 1;
        }else if(current==0){
            currentState = 2;
        }

        setLayout(currentState);
        setCountText(currentState,current,all);

    }

    /**
     * Writes current and all as decimal text for states 0, 1 and 2; any other state leaves the
     * text unchanged.
     */
    public void setCountText(int state,int current,int all){

        switch (state){
            case 0:
            case 2:
                ((TextView)contentView.findViewById(R.id.selected)).setText(current+"");
                ((TextView)contentView.findViewById(R.id.all_count)).setText(all+"");
                break;
            case 1:
                ((TextView)contentView.findViewById(R.id.selected)).setText(current+"");
                ((TextView)contentView.findViewById(R.id.all_count)).setText(all+"");
                break;
            default:
                break;
        }
    }

    public void setRootViewWidth(int width){
        // The cast holds because initView added contentView with LinearLayout.LayoutParams; only
        // the width is replaced, and the height stays MATCH_PARENT.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) contentView.getLayoutParams();
        layoutParams.width = width;
        contentView.setLayoutParams(layoutParams);
    }

    public CustomSelectCountBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CustomSelectCountBar(Context context) {
        super(context);
        initView(context);
    }
}
