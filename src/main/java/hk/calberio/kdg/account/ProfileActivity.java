/*
 * Shows the activity_profile layout, with no behavior of its own beyond BaseActivity.
 */
package hk.calberio.kdg.account;

import android.os.Bundle;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;

public class ProfileActivity extends BaseActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_profile);
  }
}
