/*
 * Shows a full-screen, swipeable photo viewer in a PopupWindow, with page dots and a bottom menu
 * for saving the current image. Callers construct it with a start index, call one or more of the
 * image-source setters plus setDismissListener, then call show, which builds the layout from
 * whatever is set at that moment. Every place that sizes, draws or resolves a page checks the
 * sources in the same order: imagesArray, url, urls, imageList, then the static
 * ImageUtils.bitmaps. The first non-empty source wins. For example, if both url and a
 * three-element urls array are set, the viewer shows one page. currentIndex is shared between the
 * pager listener and the dot indicator.
 */
package hk.calberio.kdg.photoview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.prirario.widget.PageGuide;

import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.message.AddNewActivity;
import hk.calberio.kdg.photoalbum.ImageUtils;
import hk.calberio.kdg.widget.CustomBottomDialog;
import hk.welrolor.UserSession;
import hk.beldelix.MediaSaver;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

@SuppressLint("InflateParams")
public class PhotoViewPopup {

    /**
     * Created anew on each show call; it stays null until then, which is why dismissPopup and the
     * close button check it first.
     */
    private PopupWindow popupWindow;
    private FrameLayout contentLayout;
    private ViewPager viewPager;
    private JSONArray imagesArray;
    private HashMap<Integer, Boolean> selectionMap = null;
    private PopupWindow.OnDismissListener dismissListener;
    private PageGuide pageGuide;
    /**
     * Starts as the page passed to the constructor and is updated whenever the user swipes, so it
     * always tracks the visible page.
     */
    private int currentIndex;
    private ArrayList<Object> imageList;
    private String[] urls;
    private String url;
    private Context context;
    private CustomBottomDialog bottomDialog;

    public PhotoViewPopup(Context context, int currentIndex) {
        this.context = context;
        this.currentIndex = currentIndex;
    }

    /**
     * Called by single taps on a photo; the null and isShowing checks make repeated or early taps
     * harmless.
     */
    private void dismissPopup() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Inflates the viewer and connects the dots, pager and buttons. It reads the image sources
     * only once, so sources set after show do not change an open viewer.
     */
    private void buildLayout(Context context) {
        contentLayout = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.popupwin_photoviewer, null);
        pageGuide = (PageGuide) contentLayout.findViewById(R.id.photoview_pageguide);
        pageGuide.setDotResources(R.drawable.pageguid_p, R.drawable.pageguid_white);
        // The dot count must match PhotoPagerAdapter.getCount, so this chain keeps the same source
        // order. Both size arguments are 8 dp. If every source is empty, no dots are built, but
        // setSelect still runs.
        if (imagesArray != null && imagesArray.length() > 0) {
            pageGuide.buildDots(imagesArray.length(), DensityUtils.dpToPx(context, 8), DensityUtils.dpToPx(context, 8));
        } else if (url != null && url.length() > 0) {
            pageGuide.buildDots(1, DensityUtils.dpToPx(context, 8), DensityUtils.dpToPx(context, 8));
        } else if (urls != null && urls.length > 0) {
            pageGuide.buildDots(urls.length, DensityUtils.dpToPx(context, 8), DensityUtils.dpToPx(context, 8));
        } else if (imageList != null && imageList.size() > 0) {
            pageGuide.buildDots(imageList.size(), DensityUtils.dpToPx(context, 8), DensityUtils.dpToPx(context, 8));
        } else if (ImageUtils.bitmaps != null && ImageUtils.bitmaps.size() > 0) {
            pageGuide.buildDots(ImageUtils.bitmaps.size(), DensityUtils.dpToPx(context, 8), DensityUtils.dpToPx(context, 8));
        }
        pageGuide.setSelect(currentIndex);
        viewPager = (ViewPager) contentLayout.findViewById(R.id.photoview_viewpager);
        viewPager.setPageMargin(DensityUtils.dpToPx(context, 5));
        // The adapter has to be set before setCurrentItem, or there are no pages to move to.
        viewPager.setAdapter(new PhotoPagerAdapter());
        viewPager.setCurrentItem(currentIndex);
        // Keeps the dots and currentIndex in step with swipes. The first page is not reported
        // here, so the setSelect call above covers it.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int index) {
                pageGuide.setSelect(index);
                currentIndex = index;
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        // Setting a listener makes this view clickable, so taps on it are consumed and do nothing
        // instead of reaching views underneath.
        contentLayout.findViewById(R.id.photoview_colorview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        contentLayout.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
            }
        });
        // Resolves the current page to a URL or path, using the same source order as the pager,
        // and then opens the save menu. If an imageList entry is not a String, such as a bitmap
        // list, path stays empty.
        contentLayout.findViewById(R.id.btn_down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String path = "";
                if (imagesArray != null && imagesArray.length() > 0) {
                    path = imagesArray.optString(viewPager.getCurrentItem());
                    System.out.println("===url " + path);
                    System.out.println("===mImgsArr " + imagesArray);
                    System.out.println("===curItem " + viewPager.getCurrentItem());
                } else if (url != null && url.length() > 0) {
                    path = url;
                } else if (urls != null && urls.length > 0) {
                    path = urls[viewPager.getCurrentItem()];
                } else if (imageList != null && imageList.size() > 0) {
                    if (imageList.get(viewPager.getCurrentItem()) instanceof String) {
                        path = (String) imageList.get(viewPager.getCurrentItem());
                    }
                } else if (ImageUtils.bitmaps != null && ImageUtils.bitmaps.size() > 0 && imagesArray != null) {
                    path = imagesArray.optString(viewPager.getCurrentItem());
                }
                showSaveDialog(context, path);
            }
        });
    }

    /**
     * Builds a bottom sheet whose list rows are the menu options. The option set depends on the
     * session's user type: type 1 gets Save and Cancel, and any other type gets Save, Add to diary
     * and Cancel. Cancel is always last.
     */
    private void showSaveDialog(final Context context, final String url) {
        ListView lv = new ListView(context);
        lv.setDividerHeight(0);
        lv.setPadding(DensityUtils.dpToPx(context, 10), DensityUtils.dpToPx(context, 5), DensityUtils.dpToPx(context, 10),
                DensityUtils.dpToPx(context, 5));
        // A transparent selector, so the press state comes only from each row's own rounded
        // background.
        lv.setSelector(new ColorDrawable(0));
        bottomDialog = new CustomBottomDialog(context, lv);
        final String[] labels;
        if (UserSession.getInstance(this.context).getUserType() != 1) {
            labels = new String[]{context.getString(R.string.img_save), context.getString(R.string.img_add_diary),
                    context.getString(R.string.cancel)};
        } else {
            labels = new String[]{context.getString(R.string.img_save), context.getString(R.string.cancel)};
        }
        lv.setAdapter(new BaseAdapter() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                TextView tv;
                if (view == null) {
                    view = new FrameLayout(context);
                    tv = new TextView(context);
                    tv.setTextSize(16);
                    tv.setTextColor(Color.parseColor("#64A5F4"));
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            DensityUtils.dpToPx(context, 45));
                    // The divider height is 0, so these margins are what space the rows apart.
                    params.topMargin = DensityUtils.dpToPx(context, 5);
                    params.bottomMargin=DensityUtils.dpToPx(context, 5);
                    params.gravity = Gravity.CENTER;
                    tv.setLayoutParams(params);
                    tv.setGravity(Gravity.CENTER);
                    int padding = DensityUtils.dpToPx(context, 5);
                    tv.setPadding(0, padding, 0, padding);
                    tv.setBackground(hk.beldelix.widget.ShapeDrawables.createSelectorWithCorners(context, 3, Color.WHITE,
                            Color.parseColor("#e5e5e5")));
                    ((FrameLayout) view).addView(tv);
                    view.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    FrameLayout fl = (FrameLayout) convertView;
                    tv = (TextView) fl.getChildAt(0);
                }
                tv.setText(labels[position]);
                return view;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public int getCount() {
                return labels == null ? 0 : labels.length;
            }
        });
        // The dialog closes on any choice. The last position is Cancel, so it only returns. Both
        // other options first save the cached copy of the image to the gallery.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                bottomDialog.dismiss();
                if (position == labels.length - 1) {
                    return;
                }
                // The gallery save and the diary screen both use the cached file for this URL, not
                // the URL itself.
                String savePath = ImageLoaderHelper.getCachedFilePath(url);
                System.out.println("===url "+url);
                System.out.println("===path "+savePath);
                File file = new File(savePath);
                MediaSaver.saveToGallery(context, file, 1);
                // Position 1 means Add to diary only for non-type-1 users. For type 1, position 1
                // is Cancel, which has already returned above. For example, a type-2 user tapping
                // row 1 saves the image and then opens AddNewActivity with the saved path.
                if (UserSession.getInstance(context).getUserType() != 1 && position == 1) {
                    Intent intent = new Intent(context, AddNewActivity.class);
                    intent.putExtra("hasImg", true);
                    intent.putExtra("imgPath", savePath);
                    context.startActivity(intent);
                }
            }
        });
        bottomDialog.show();
    }

    /**
     * Only applied inside show, so it must be called before show.
     */
    public void setDismissListener(PopupWindow.OnDismissListener listener) {
        dismissListener = listener;
    }

    public void setImagesArray(JSONArray images) {
        this.imagesArray = images;
    }

    public void setSelectionMap(HashMap<Integer, Boolean> selectionMap) {
        this.selectionMap = selectionMap;
    }

    public void setImageList(ArrayList<Object> imgList) {
        this.imageList = imgList;
    }

    public void setUrls(String[] urls) {
        this.urls = urls;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Does nothing if there is no context or the hosting Activity is finishing.
     */
    public void show(View parent) {
        if (context == null || ((context instanceof Activity) && ((Activity) context).isFinishing())) {
            return;
        }
        buildLayout(context);
        // Full-screen and focusable, so the viewer takes input while it is open. The opaque black
        // background sits behind the photos.
        popupWindow = new PopupWindow(contentLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(R.style.FadeShowAnimation);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(255, 0, 0, 0)));
        popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
        popupWindow.update();
        // Attached after the popup is shown, and only if a listener was set beforehand.
        if (dismissListener != null) {
            popupWindow.setOnDismissListener(dismissListener);
        }
    }

    /**
     * Each page is a fresh cell inflated from R.layout.photoview_cell; nothing is cached between
     * pages.
     */
    class PhotoPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            FrameLayout photoCell = (FrameLayout) LayoutInflater.from(container.getContext()).inflate(
                    R.layout.photoview_cell, null);
            PhotoView photoView = (PhotoView) photoCell.findViewById(R.id.photoview);
            // Source selection mirrors getCount. For imageList, an ArrayList entry shows its first
            // bitmap, a String is loaded as an image address, and any other type leaves the cell
            // blank.
            if (imagesArray != null && imagesArray.length() > 0) {
                ImageLoaderHelper.displayByType(imagesArray.optString(position), photoView, 0);
            } else if (url != null && url.length() > 0) {
                ImageLoaderHelper.displayDefault(url, photoView);
            } else if (urls != null && urls.length > 0) {
                ImageLoaderHelper.displayByType(urls[position], photoView, 0);
            } else if (imageList != null && imageList.size() > 0) {
                if (imageList.get(position) instanceof ArrayList) {
                    photoView.setImageBitmap(((ArrayList<Bitmap>) imageList.get(position)).get(0));
                } else if (imageList.get(position) instanceof String) {
                    ImageLoaderHelper.displayByType((String) imageList.get(position), photoView, 0);
                }
            } else if (ImageUtils.bitmaps != null && ImageUtils.bitmaps.size() > 0) {
                photoView.setImageBitmap(ImageUtils.bitmaps.get(position));
            }
            container.addView(photoCell, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // A single tap on the photo closes the whole viewer.
            photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    dismissPopup();
                }
            });
            return photoCell;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            if (imagesArray != null && imagesArray.length() > 0) {
                return imagesArray.length();
            } else if (url != null && url.length() > 0) {
                return 1;
            } else if (urls != null && urls.length > 0) {
                return urls.length;
            } else if (imageList != null && imageList.size() > 0) {
                return imageList.size();
            } else if (ImageUtils.bitmaps != null && ImageUtils.bitmaps.size() > 0) {
                return ImageUtils.bitmaps.size();
            } else {
                return 0;
            }
        }
    }

}
