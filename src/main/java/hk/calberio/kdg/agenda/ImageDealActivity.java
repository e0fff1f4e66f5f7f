/*
 * Lets the user apply a GL filter to a photo and upload it as homework. onCreate decodes the image
 * from the "bitmapPath" URI and builds the renderer and two tab bars: filterTabBar picks the
 * filter, and progressTabBar, driven by the SeekBar, sets its strength. Submit first opens
 * BlankActivity for a count; its result under request 1032 triggers submitImage, which saves,
 * compresses, encodes and sends the image. onTaskResult reports success, broadcasts an agenda
 * update and closes. onDestroy empties the shared photo album state in ImageUtils.
 */
package hk.calberio.kdg.agenda;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.prirario.AndroidUtils;
import com.prirario.widget.TabBarView;

import de.greenrobot.event.EventBus;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.BlankActivity;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.R;
import hk.calberio.kdg.photoalbum.FileUtils;
import hk.calberio.kdg.photoalbum.ImageUtils;
import hk.welrolor.ApiTask;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.FileHelper;
import hk.welrolor.TaskParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

public class ImageDealActivity extends BaseActivity {
    private Bitmap bitmap;//获取要处理的图片
    private TabBarView progressTabBar;
    private TabBarView filterTabBar;
    private int progressCount = 11;//1-5,5个点，中间的是0，-5到+5
    /**
     * Position in filterTabBar, where 0 is the unfiltered image; a position i of 1 or more uses
     * filterValues[i - 1].
     */
    private int selectedFilter;//默认原图

    /**
     * Filter codes passed to the renderer, indexed by filter tab position minus one.
     */
    int[] filterValues;

    private void initFilterValues() {
        filterValues = new int[]{44, 43, 48};
       
    }

    com.seu.magicfilter.display.MagicImageDisplay renderer;

    private void initRenderer() {
        GLSurfaceView displayView = (GLSurfaceView) findViewById(R.id.glsurfaceview_image);
        renderer = new com.seu.magicfilter.display.MagicImageDisplay(this, displayView);
        // If the renderer rejects the bitmap, the exception is only printed and the screen still
        // opens.
        try {
            renderer.setImageBitmap(bitmap);//设置渲染器要处理的图片
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the photo album state that ImageUtils keeps in static fields, so the next selection
     * starts empty. Bitmaps are recycled before their list is dropped, which makes them undrawable
     * for any other holder; each list is cleared and replaced only when non-empty. It also resets
     * pendingRestart and badgeCount on the app, rotation to 0, the selection limit to 9, and the
     * file cache.
     */
    private void clearPhotoAlbum() {
        if (ImageUtils.selectedPaths.size() != 0) {
            ImageUtils.selectedPaths.clear();
            ImageUtils.selectedPaths = new ArrayList<>();
        }

        if (ImageUtils.bitmaps.size() != 0) {
            for (Bitmap b : ImageUtils.bitmaps) b.recycle();
            ImageUtils.bitmaps.clear();
            ImageUtils.bitmaps = new ArrayList<>();
            System.gc();
        }

        if (ImageUtils.encodedThumbs.size() != 0) {
            ImageUtils.encodedThumbs.clear();
            ImageUtils.encodedThumbs = new ArrayList<>();
        }

        ((CalberioApp) this.getApplication()).pendingRestart = false;
        ((CalberioApp) this.getApplication()).badgeCount = 0;
        ImageUtils.lastRotation = 0;
        ImageUtils.maxSelection = 9;
        
        FileUtils.clearCache();
    }

    /**
     * 初始化顶部栏和图片效果栏
     */
    protected void initTabs() {
        // The renderer must exist before the tab bars are set up, because selecting their initial
        // positions below can reach it.
        initRenderer();

        progressTabBar = (TabBarView) findViewById(R.id.progress_tabbar);
        progressTabBar.setAdapter(new TabBarView.TabAdapter() {
            @Override
            public void onItemFocusChange(View view, boolean hasFocus) {

            }

            // Selected cell: shows the offset text, the line and a 15 dp point, while getView
            // draws it unselected with both hidden and an 8 dp point. Position i reads as i - 5,
            // so 2 shows "-3", 5 shows "0" and 8 shows "+3".
            @Override
            public View getSelectedView(int i, View view) {
                if (view == null) {
                    view = View.inflate(ImageDealActivity.this, R.layout.listcell_img_deal_seekbar, null);
                }
                view.findViewById(R.id.filter_count).setVisibility(View.VISIBLE);
                if (i < 5) {
                    ((TextView) view.findViewById(R.id.filter_count)).setText("-" + (5 - i));
                } else if (i == 5) {
                    ((TextView) view.findViewById(R.id.filter_count)).setText("0");
                } else {
                    ((TextView) view.findViewById(R.id.filter_count)).setText("+" + (i - 5));
                }
                view.findViewById(R.id.filter_line).setVisibility(View.VISIBLE);
                view.findViewById(R.id.filter_point).setBackgroundResource(R.drawable.img_deal_point_p);
                view.findViewById(R.id.filter_point).getLayoutParams().width = DensityUtils.dipToPx(ImageDealActivity.this, 15.0F);
                view.findViewById(R.id.filter_point).getLayoutParams().height = DensityUtils.dipToPx(ImageDealActivity.this, 15.0F);
                return view;
            }

            @Override
            public View getView(int position, View view) {
                if (view == null) {
                    view = View.inflate(ImageDealActivity.this, R.layout.listcell_img_deal_seekbar, null);
                }
                view.findViewById(R.id.filter_count).setVisibility(View.INVISIBLE);
                if (position < 5) {
                    ((TextView) view.findViewById(R.id.filter_count)).setText("-" + (5 - position));
                } else if (position == 5) {
                    ((TextView) view.findViewById(R.id.filter_count)).setText("0");
                } else {
                    ((TextView) view.findViewById(R.id.filter_count)).setText("+" + (position - 5));
                }
                view.findViewById(R.id.filter_line).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.filter_point).setBackgroundResource(R.drawable.img_deal_point_n);
                view.findViewById(R.id.filter_point).getLayoutParams().width = DensityUtils.dipToPx(ImageDealActivity.this, 8.0F);
                view.findViewById(R.id.filter_point).getLayoutParams().height = DensityUtils.dipToPx(ImageDealActivity.this, 8.0F);
                return view;
            }

            @Override
            public int getCount() {
                return progressCount;
            }
        });
        progressTabBar.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                // With the original image selected there is nothing to adjust. The null check
                // covers selectPosition(5) below, which runs before filterTabBar is assigned.
                if (filterTabBar != null && filterTabBar.getCurrentPosition() == 0) {
                    return;
                }
                // Strength moves 8 per step around 50: position 3 gives 50 - 2*8 = 34, position 7
                // gives 66, so the eleven positions span 10 to 90.
                int value = 0;
                if (index == 5) {
                    value = 50;
                } else if (index < 5) {
                    value = 50 - (5 - index) * 8;
                } else {
                    value = 50 + (index - 5) * 8;
                }
                if (filterTabBar != null && filterTabBar.getCurrentPosition() != 0) {
                    renderer.adjustFilter(value, filterValues[selectedFilter - 1]);
                }
            }
        });
        
        // Starts at the zero offset, matching the SeekBar's initial 50.
        progressTabBar.selectPosition(5);

        final SeekBar bar = (SeekBar) findViewById(R.id.progress_seekbar);
        bar.setProgress(50);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Snaps the SeekBar into eleven bands of width ten: up to 5 is position 0, 62
                // falls in 56-65 and becomes position 6, and 95 or more is position 10. The tab
                // bar's listener then applies the strength.
                if (progress <= 5) {
                    progressTabBar.selectPosition(0);
                } else if (progress > 5 && progress <= 15) {
                    progressTabBar.selectPosition(1);
                } else if (progress > 15 && progress <= 25) {
                    progressTabBar.selectPosition(2);
                } else if (progress > 25 && progress <= 35) {
                    progressTabBar.selectPosition(3);
                } else if (progress > 35 && progress <= 45) {
                    progressTabBar.selectPosition(4);
                } else if (progress > 45 && progress <= 55) {
                    progressTabBar.selectPosition(5);
                } else if (progress > 55 && progress <= 65) {
                    progressTabBar.selectPosition(6);
                } else if (progress > 65 && progress <= 75) {
                    progressTabBar.selectPosition(7);
                } else if (progress > 75 && progress <= 85) {
                    progressTabBar.selectPosition(8);
                } else if (progress > 85 && progress < 95) {
                    progressTabBar.selectPosition(9);
                } else if (progress >= 95) {
                    progressTabBar.selectPosition(10);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        // Names, normal images and selected images are read by the same index, and getCount uses
        // only the names, so the three arrays must be the same length.
        final String[] filterNames = getResources().getStringArray(R.array.filter_tabbar_name);
        final TypedArray filterImages = getResources().obtainTypedArray(R.array.filter_tabbar_image);
        final TypedArray selectedFilterImages = getResources().obtainTypedArray(R.array.filter_tabbar_image_on);

        filterTabBar = (TabBarView) findViewById(R.id.filter_tabbar);
        filterTabBar.setAdapter(new TabBarView.TabAdapter() {
            @Override
            public void onItemFocusChange(View view, boolean hasFocus) {
                
            }

            @Override
            public View getSelectedView(int i, View view) {
                if (view == null) {
                    view = View.inflate(ImageDealActivity.this, R.layout.listcell_imagedeal_tab_filter, null);
                }
                view.findViewById(R.id.filter_image).setBackgroundDrawable(selectedFilterImages.getDrawable(i));
                ((TextView) view.findViewById(R.id.filter_name)).setText(filterNames[i]);
                return view;
            }

            @Override
            public View getView(int i, View view) {
                if (view == null) {
                    view = View.inflate(ImageDealActivity.this, R.layout.listcell_imagedeal_tab_filter, null);
                }
                ((TextView) view.findViewById(R.id.filter_name)).setText(filterNames[i]);
                view.findViewById(R.id.filter_image).setBackgroundDrawable(filterImages.getDrawable(i));
                return view;
            }

            @Override
            public int getCount() {
                return filterNames == null ? 0 : filterNames.length;
            }
        });

        filterTabBar.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                // Only a real change resets the SeekBar to 50 and reapplies the filter;
                // reselecting the same tab, as request 1004 does, only updates progressTabBar
                // visibility.
                if (selectedFilter != index) {
                    selectedFilter = index;
                    bar.setProgress(50);
                    // Index 0 (original image) calls adjustFilter with 50 and filterValues[0]. Other indexes
                    // call setFilter with their own value.
                    if (index == 0) {
                        if (selectedFilter == 0) {
                            //原图
                            renderer.adjustFilter(50, filterValues[0]);
                        } else {
                            renderer.adjustFilter(50, filterValues[selectedFilter - 1]);
                        }
                    } else {
                        renderer.setFilter(filterValues[selectedFilter - 1]);
                    }
                }
                //如果是原图，就直接隐藏progresstabbar
                progressTabBar.setVisibility(index == 0 ? View.INVISIBLE : View.VISIBLE);
            }
        });
        // Position 0 equals the default selectedFilter, so if the listener runs here it only hides
        // progressTabBar.
        filterTabBar.selectPosition(0);//默认选中原图
    }


    @Override
    public void onTaskResult(ApiTask.TaskType task, Object result) {
        super.onTaskResult(task, result);
        // The loading dialog is removed for every result before it is checked; a null result stops
        // here, and an Error is shown with its message.
        removeDialog(DIALOG_LOADING_FINISH);
        if (result == null) {
            return;
        }
        if (result instanceof Error) {
            showMsgDialog(((Error) result).getMessage(), null, null);
            return;
        }

        switch (task) {
            // The created homework is broadcast as Event_Update_Agenda carrying the server result,
            // then a toast shows and the activity finishes 800 ms later.
            case TaskType_HomeworkCreate:
                EventBus.getDefault().post(new EventMessage(EventType.Event_Update_Agenda, result));
                Toast.makeText(ImageDealActivity.this, getResources().getString(R.string.addnew_homework_success), Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        finish();
                    }
                }, 800);
                break;
        }
    }

    /**
     * Count returned by BlankActivity under the "count" extra; it is sent with the upload.
     */
    private String count;

    /**
     * Shows dialog 1002 and passes img.jpg in the app directory to renderer.saveImage. The bitmap handed
     * to the callback is then encoded and uploaded.
     */
    private void submitImage() {
        showLoadingDialog(DIALOG_LOADING_FINISH);
        //点击submit
        renderer.saveImage(new File(FileHelper.getAppDir(this), "img.jpg"), new com.seu.magicfilter.utils.SaveTask.OnPictureSaveListener() {

            @Override
            public void onSaved(final Bitmap bm, final String fileName) {
                // Compression and encoding run on a new thread. The bitmap passes through
                // compressBitmapToKb with 500, is re-encoded as JPEG at quality 100, then Base64-
                // and URL-encoded before going into the create request with the intent's
                // "groupid".
                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String uploadBuffer = null;
                        if (bm != null) {
                            Bitmap resizedBitmap = AndroidUtils.compressBitmapToKb(bm, 500);
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                            uploadBuffer = AndroidUtils.urlEncode(Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT));
                        }
                        // With a null bitmap or an empty encoding, no request is made, so loading
                        // dialog 1002 is removed here.
                        if (uploadBuffer != null && uploadBuffer.length() > 0) {
                            
                            TaskParams.getInstance(ImageDealActivity.this).executeTask(
                                    TaskParams.buildHomeworkCreateParams(uploadBuffer, getIntent().getStringExtra("groupid"),
                                            ImageDealActivity.this.count), ImageDealActivity.this);
                            
                        } else {
                            runOnUiThread(() -> removeDialog(DIALOG_LOADING_FINISH));
                        }
                    }
                });
                th.start();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1004 reselects the current filter tab. Request 1032 starts the upload only when
        // data is present, so a result without data leaves the screen unchanged; other codes are
        // ignored.
        switch (requestCode) {
            case 1004:
                filterTabBar.selectPosition(selectedFilter);
                break;
            case 1032:
                if (data != null) {
                    count = data.getStringExtra("count");
                    System.out.println("===count" + count);
                    submitImage();
                }
                break;
        }

    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_deal);

        // The "bitmapPath" extra is required: Uri.parse throws on a null string.
        Uri bitmapUri = Uri.parse(getIntent().getStringExtra("bitmapPath"));
        bitmap = FileHelper.decodeBitmapFromUri(this, bitmapUri);
        
        // filterValues must be filled before initTabs, whose listeners index it.
        initFilterValues();
        initTabs();
    }


    public void onBtnClick(View button) {
        switch (button.getId()) {
            case R.id.btn_cancel:
                finish();
                break;
            case R.id.btn_submit:
                // Submitting does not upload yet: BlankActivity is opened for a homework count,
                // and its result under request 1032 calls submitImage.
                Intent intent = new Intent(ImageDealActivity.this, BlankActivity.class);
                intent.putExtra("type", BlankActivity.TYPE_HOMEWORK_COUNT);
                startActivityForResult(intent, 1032);
                break;
        }
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving this screen, by cancel or by a finished upload, empties the shared album
		// selection and recycles its bitmaps.
		clearPhotoAlbum();
	}
}
