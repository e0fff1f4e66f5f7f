/*
 * Base activity that wraps subclass layouts in a navigation bar. onCreate installs
 * activity_navbar, and later setContentView calls add their views into the layout_activity
 * container instead of replacing the screen. The title comes from the TITLE_EXTRA string extra,
 * and setTitleText accepts a string resource id or any other value.
 */
package hk.calberio.kdg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class NavbarActivity extends BaseActivity {
    public static final String TITLE_EXTRA = "title";
    protected FrameLayout contentContainer;
    protected TextView titleView;
    protected TextView rightTextView;
    protected Intent intent = null;

    /**
     * An Integer is treated as a string resource id; anything else goes through string
     * concatenation, so null shows as the text null.
     */
    protected void setTitleText(Object param) {
        if (param instanceof Integer) {
            titleView.setText(getString(Integer.parseInt("" + param)));
        } else {
            titleView.setText("" + param);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // contentContainer is still null here, so the override falls through to the platform call
        // and installs the bar layout itself.
        setContentView(R.layout.activity_navbar);
        contentContainer = (FrameLayout) this.findViewById(R.id.layout_activity);
        titleView = (TextView) this.findViewById(R.id.navbar_top_title);
        rightTextView = (TextView) this.findViewById(R.id.navbar_top_right_text);
        this.intent = this.getIntent();
        if (this.intent != null) {
            if (this.titleView != null) {
                // A missing extra gives null, which leaves the title empty.
                this.titleView.setText(this.intent.getStringExtra(TITLE_EXTRA));
            }
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // Before onCreate finds the container, this sets the whole screen; afterward it inflates
        // and appends, so repeated calls stack views rather than replace them.
        if (contentContainer == null) {
            super.setContentView(layoutResID);
        } else {
            View view = View.inflate(this, layoutResID, null);
            contentContainer.addView(view);
        }
    }

    @Override
    public void setContentView(View view) {
        if (contentContainer == null) {
            super.setContentView(view);
        } else {
            contentContainer.addView(view);
        }
    }

}
