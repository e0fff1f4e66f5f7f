package hk.calberio.kdg.agenda;

import android.content.Intent;
import android.os.Bundle;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;

/**
 * Hosts one AgendaFragment built with (TAB_THIRD, true) in fragment_container. A new fragment is made on
 * every creation, so the field always points at the one just added.
 */
public class HomeWork2Activity extends BaseActivity {

	AgendaFragment fragment;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
		    CropImageView.CropResult result = CropImage.getActivityResult(data);
		    if (resultCode == RESULT_OK) {
		    	// Only successful crop results reach the fragment. Other request codes
		    	// stop at the base class.
		    	fragment.onActivityResult(requestCode, resultCode, data);
		    } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
		        result.getError();
		    }
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_work2);
		fragment = new AgendaFragment(AgendaFragment.TAB_THIRD, true);
		getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
	}
}
