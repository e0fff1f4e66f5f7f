/*
 * Inflates the activity_dream_starter layout after BaseActivity's own creation steps, and holds no
 * state or logic of its own.
 */
package hk.calberio.kdg.belvaria;

import android.os.Bundle;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;

public class BelvaRiaActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dream_starter);
    }
}
