/*
 * Hosts a GroupsFragment created with "isGroup" set to true in fragment_container; the left button
 * finishes the screen.
 */
package hk.calberio.kdg.message;

import android.os.Bundle;
import android.view.View;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;

public class AdminProfileActivity extends BaseActivity{
	GroupsFragment classGroupFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_class_group);
		// The fragment is added only on first creation; after recreation the fragment manager has
		// restored it, so it is looked up rather than added twice.
		if (savedInstanceState == null) {
			classGroupFragment = new GroupsFragment();
			Bundle bundle = new Bundle();
			bundle.putBoolean("isGroup", true);
			classGroupFragment.setArguments(bundle);
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, classGroupFragment).commit();
		} else {
			classGroupFragment = (GroupsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		}
	}
	
	public void onLeftClick(View v){
		finish();
	}

}
