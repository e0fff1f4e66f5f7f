/*
 * Shows the device's image albums in a grid once media permissions are granted, and passes a
 * successful pick back to its caller. onCreate either explains the need in a confirm dialog first
 * or requests the permissions straight away. A full grant runs init, which rescans albums through
 * AlbumLoader and fills the grid. Tapping an album opens PhotoAlbumChildActivity with its index.
 * The child reads that album from the static albums list, so the list must stay filled while the
 * child runs.
 */
package hk.calberio.kdg.photoalbum;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.annotation.NonNull;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.beldelix.MsgDialogHelper;

import java.util.List;

public class PhotoAlbumActivity extends BaseActivity {

    /**
     * Static so PhotoAlbumChildActivity can look up an album by the index passed in the intent.
     */
    public static List<Album> albums;
    public static final String EXTRA_IMAGE_LIST = "imagelist";
    public static final String EXTRA_ALBUM_INDEX = "albumIndex";
    public static Bitmap cachedBitmap;
    GridView gridView;
    AlbumAdapter adapter;
    AlbumLoader loader;

    static void initAfterPermission(PhotoAlbumActivity activity) {
        activity.init();
    }

    static void requestPermissionsAgain(PhotoAlbumActivity activity) {
        activity.requestMediaPermissions();
    }

    private void init() {
        // Passes the application context, so the shared loader keeps no reference to this
        // activity.
        loader = AlbumLoader.getInstance();
        loader.attach(getApplicationContext());
        loadAlbums();
        initView();
    }

    private void loadAlbums() {
        // Always forces a fresh scan, so newly added images appear each time this screen
        // initializes.
        albums = loader.getAlbums(true);
    }

    private void initView() {
        gridView = (GridView) findViewById(R.id.gridview);
        adapter = new AlbumAdapter(this, albums);
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                Intent intent = new Intent(PhotoAlbumActivity.this, PhotoAlbumChildActivity.class);
                // arg2 is the tapped grid position, which the child uses as an index into albums.
                intent.putExtra(EXTRA_ALBUM_INDEX, arg2);
                startActivityForResult(intent, 1002);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && resultCode != RESULT_CANCELED) {
            // A confirmed pick in the album screen (request 1002) closes this screen too and
            // reports RESULT_OK; any other result leaves it open.
            if (requestCode == 1002) {
                setResult(RESULT_OK, new Intent());
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photoalbum);
        findViewById(R.id.bucket_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        // When the permissions are not already granted, a confirm dialog explains the need before
        // the request; cancelling it closes the screen.
        boolean pop = !XXPermissions.isGranted(this, Permission.READ_MEDIA_IMAGES, Permission.READ_MEDIA_VIDEO);
        if (pop) {
            MsgDialogHelper.showConfirmDialog(activityContext, getString(R.string.permission_tips13), new MsgDialog.ConfirmCallback() {
                @Override
                public void onClick() {
                    requestPermissionsAgain(PhotoAlbumActivity.this);
                }
            }, new MsgDialog.CancelCallback() {
                @Override
                public void onClick() {
                    finish();
                }
            });
        } else {
            requestMediaPermissions();
        }


    }

    private void requestMediaPermissions() {
        // 申请多个权限
        XXPermissions.with(this)
                .permission(Permission.READ_MEDIA_IMAGES)
                .permission(Permission.READ_MEDIA_VIDEO)
                .permission(Permission.WRITE_EXTERNAL_STORAGE)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(@NonNull List<String> permissions, boolean allGranted) {
                        // Albums load only when every requested permission was granted; a partial
                        // grant initializes nothing here.
                        if (allGranted) {
                            initAfterPermission(PhotoAlbumActivity.this);
                        }
                    }
                    @Override
                    public void onDenied(@NonNull List<String> permissions, boolean doNotAskAgain) {
                        OnPermissionCallback.super.onDenied(permissions, doNotAskAgain);
                        showMsgDialog(getString(R.string.permission_tips6), new MsgDialog.ConfirmCallback() {
                            @Override
                            public void onClick() {
                                // Sends the user to the app's permission settings page and closes
                                // this screen.
                                XXPermissions.startPermissionActivity(PhotoAlbumActivity.this);
                                finish();
                            }
                        }, new MsgDialog.CancelCallback() {
                            @Override
                            public void onClick() {
                                finish();
                            }
                        });
                    }
                });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the list that getAlbums returned, which is separate from the loader's cached map,
        // so a later getAlbums(false) still has albums.
        if(albums != null) {
            albums.clear();
        }
    }
}
