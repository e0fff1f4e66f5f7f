/*
 * Shows the activity_homework layout with no behaviour beyond BaseActivity.
 */
package hk.calberio.kdg.agenda;

import android.os.Bundle;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;

public class HomeWorkActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_homework);
	}
}
