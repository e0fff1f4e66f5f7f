/*
 * Shows one album's photos in a grid for multi-selection and turns the chosen photos into paths in
 * ImageUtils.selectedPaths. onCreate takes the album from PhotoAlbumActivity.albums by the index
 * extra, reverses its photo order and wires the buttons. initView sets up the grid and adapter 100
 * ms later. The adapter reports selection counts to the done button and sends message 0 to
 * handler. On done, a background thread gathers the paths and returns RESULT_OK, which makes
 * PhotoAlbumActivity finish as well.
 */
package hk.calberio.kdg.photoalbum;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.welrolor.FileHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PhotoAlbumChildActivity extends BaseActivity {

    List<Photo> photos;
    ImageGridAdapter adapter;
    GridView gridView;
    Button doneButton;
    public static final String EXTRA_IMAGE_LIST = "imagelist";
    AlbumLoader loader;
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // the adapter reports 0 when the selection limit is reached
            if (msg.what == 0) {
                // Formatted with ImageUtils.maxSelection, which starts at 10.
                Toast.makeText(PhotoAlbumChildActivity.this, String.format(getResources().getString(R.string.photoalbum_most_pic), ImageUtils.maxSelection + ""), Toast.LENGTH_SHORT).show();
            }
        }
    };

    static void initViewDeferred(PhotoAlbumChildActivity activity) {
        activity.initView();
    }

    private void initView() {
        gridView = (GridView) findViewById(R.id.gridview);
        // Color 0 is fully transparent, so the grid shows no selection highlight.
        gridView.setSelector(new ColorDrawable(0));
        adapter = new ImageGridAdapter(this, photos, handler);// 配置适配器
        gridView.setAdapter(adapter);
        adapter.setSelectionListener(new ImageGridAdapter.SelectionListener() {
            @Override
            public void onSelectedCountChanged(int cnt) {
                // A count of zero disables the button with its plain label; otherwise the count is
                // appended, so three photos show the label followed by "(3)".
                if (cnt == 0) {
                    doneButton.setText(getString(R.string.photoalbum_done));
                    doneButton.setEnabled(false);
                } else {
                    doneButton.setText(getString(R.string.photoalbum_done) + "(" + cnt + ")");
                    doneButton.setEnabled(true);
                }
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Only redraws the grid; no selection change is made here.
                adapter.notifyDataSetChanged();
            }
        });
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photoalbum_child);

        loader = AlbumLoader.getInstance();
        loader.attach(getApplicationContext());

        List<Album> albums = PhotoAlbumActivity.albums;
        // 获取传过来的图片列表
        if (albums != null) {
            // A missing extra falls back to the first album; if albums is null, photos stays null.
            photos = albums.get(getIntent().getIntExtra(PhotoAlbumActivity.EXTRA_ALBUM_INDEX, 0)).photos;
        }

        if (photos != null && photos.size() > 0) {
            // Reverses the order into a new list and clears each photo's selected flag: in [a, b,
            // c], a goes to index 3-0-1 = 2, giving [c, b, a]. Because photos now points to this
            // copy, onDestroy clears only the copy, not the album's own list.
            List<Photo> o = new ArrayList<Photo>();
            for (int i = 0; i < photos.size(); i++) {
                o.add(null);
            }
            for (int i = 0; i < photos.size(); i++) {
                Photo p = photos.get(i);
                p.selected = false;
                o.set(photos.size() - i - 1, p);
            }
            photos = o;
        }

        doneButton = (Button) findViewById(R.id.bt);
        doneButton.setText(getString(R.string.photoalbum_done));
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final List<Photo> selected = new ArrayList<Photo>();
                // Copies the adapter's selectedItems values into a list of their own for the
                // worker thread to read.
                Iterator<Photo> iterator = adapter.selectedItems.values().iterator();
                while (iterator.hasNext()) {
                    selected.add(iterator.next());
                }
                if (ImageUtils.firstRun) {
                    ImageUtils.firstRun = false;
                }

                showLoadingDialog(DIALOG_LOADING);
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        for (int i = 0; i < selected.size(); i++) {
                            // The cap counts paths already in the shared list from earlier picks:
                            // with 8 stored and 5 chosen, only 2 are added.
                            if (ImageUtils.selectedPaths.size() < ImageUtils.maxSelection) {
                                Photo p = selected.get(i);

                                // Only on Android 10 (API 29) is the image decoded from its
                                // content Uri and saved as a copy through FileHelper, and the
                                // returned path stored. Other versions store the DATA column path.
                                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                                    Bitmap bitmap = FileHelper.decodeBitmapFromUri(activityContext, p.uri);
                                    String sourceFilePath = FileHelper.saveImage(activityContext, bitmap, p.displayName);
                                    //选中添加复制后的地址
                                    ImageUtils.selectedPaths.add(sourceFilePath);
                                } else {
                                    //选中添加原地址
                                    ImageUtils.selectedPaths.add(p.filePath);
                                }
                            }
                        }
                        removeDialog(DIALOG_LOADING);
                        Intent i = new Intent();
                        // RESULT_OK makes PhotoAlbumActivity's onActivityResult finish it as well.
                        PhotoAlbumChildActivity.this.setResult(RESULT_OK, i);

                        finish();
                    }
                }).start();
            }
        });
        findViewById(R.id.pic_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // Defers initView by 100 ms on the main thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                initViewDeferred(PhotoAlbumChildActivity.this);
            }
        }, 100);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (photos != null) {
            photos.clear();
        }
        photos = null;
    }
}
