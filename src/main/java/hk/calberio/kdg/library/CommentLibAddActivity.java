/*
 * Only sets its content view from a layout resource, with no listeners, requests or other
 * behaviour.
 */
package hk.calberio.kdg.library;

import android.os.Bundle;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;

public class CommentLibAddActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_lib_add);
    }
}
