/*
 * Hosts a UserProfileFragment under the edit-record title and passes image-crop results on to it.
 * For request 203, RESULT_OK and 204 both reach the fragment; 204 also shows the crop error
 * message as a long toast.
 */
package hk.calberio.kdg.account;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;

public class RecordActivity extends BaseActivity {
    UserProfileFragment editFragment;

    public Intent getLaunchIntent() {
        return getIntent();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result code for 203, such as a cancel, is dropped without reaching the
        // fragment; editFragment is set in onCreate and used here without a null check.
        if (requestCode == 203) {
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                editFragment.onActivityResult(requestCode, resultCode, data);

            } else if (resultCode == 204) {
                editFragment.onActivityResult(requestCode, resultCode, data);
                Toast.makeText(this, result.getError().getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record_activity);

        ((TextView)findViewById(R.id.navbar_top_title)).setText(getString(R.string.title_edit_record));

        editFragment = new UserProfileFragment();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, editFragment)
                .commit();
    }

}
