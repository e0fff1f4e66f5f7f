/*
 * Shows one page type's popup ads as a full-screen, dimmed, swipeable carousel with a row of dots
 * marking the current ad. The caller builds the dialog with a type and calls showAdvertise. It
 * proceeds only while that type's show-once flag in CalberioApp.advertise is set, then clears the
 * flag. It reads the type's ads from cached base data, stores them in adArray and posts show().
 * The first show() runs onCreate, which builds the views and hands adArray to AdAdapter. Ad taps
 * go to the AdClickListener for the register type and to CommonEventUtil.handleBanner for all
 * other types.
 */
package hk.calberio.kdg.widget.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import github.hellocsl.layoutmanager.gallery.GalleryLayoutManager;

import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.R;
import hk.welrolor.AppPrefsCache;
import hk.welrolor.CommonEventUtil;
import hk.welrolor.UserSession;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

public class AdvertiseDialog extends AlertDialog {

    /**
     * Page type codes. Each one picks a show-once flag in CalberioApp.advertise and also forms the
     * key of its ad list, so TYPE_SHOP_CART reads the key "3".
     */
    public static final int TYPE_COMMUNITY = 1;
    public static final int TYPE_PLAZA = 2;
    public static final int TYPE_SHOP_CART = 3;
    public static final int TYPE_GROWTH = 4;
    public static final int TYPE_SCHOOL_SERVICE = 5;
    public static final int TYPE_REGISTER = 6;
    public static final int TYPE_PAYMENT = 7;
    public static final int TYPE_PAYMENT_SERVICE = 8;

    private View rootView;
    private Context context;
    private RecyclerView recyclerView;
    private LinearLayout indicatorLayout;
    private AdAdapter adapter;
    private int adType;
    /**
     * Holds the ads actually on screen. showAdvertise must fill it before show(), because
     * initViews passes it to the adapter and updateIndicators sizes the dot row from it.
     */
    private JSONArray adArray;
    private AdClickListener dismissListener;
    private float closeButtonSize;
    private ImageView closeButton;
    private int dotMargin;
    /**
     * Starts true, but showAdvertise sets it to false before showing, and while it is false a tap
     * on the backdrop does not dismiss.
     */
    private boolean shown = true;

    public interface AdClickListener {
        void onAdClick(int position);
    }

    public AdvertiseDialog(Context context, int adType) {
        super(context);
        this.context = context;
        this.adType = adType;
        rootView = View.inflate(context, R.layout.layout_advertise_dialog, null);
    }

    private void initDimens() {
        closeButtonSize = DensityUtils.dp2px(context, 25);
        dotMargin = DensityUtils.dp2px(context, 2);
    }

    private void initViews() {
        closeButton = rootView.findViewById(R.id.close_btn);

        // A register popup has no close button and can be left only through an
        // ad tap, which goes to the listener.
        if (adType == TYPE_REGISTER) {
            closeButton.setVisibility(View.GONE);
        }
        // For the register type, position 0 goes to the listener before the dialog is dismissed;
        // for other types the tap only dismisses.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adType == TYPE_REGISTER) {
                    if (dismissListener != null)
                        dismissListener.onAdClick(0);
                }
                dismiss();
            }
        });

        indicatorLayout = rootView.findViewById(R.id.circleIndicator);

        recyclerView = rootView.findViewById(R.id.recycler_hor_view);
        // canScrollHorizontally is forced to true so the carousel can always be swiped sideways.
        GalleryLayoutManager layoutManager = new GalleryLayoutManager(RecyclerView.HORIZONTAL) {
            @Override
            public boolean canScrollHorizontally() {
                return true;
            }
        };

        layoutManager.attach(recyclerView);
        layoutManager.setItemTransformer(new GalleryLayoutManager.ItemTransformer() {

            @Override
            public void transformItem(GalleryLayoutManager manager, View item, float fraction) {
                final float mMaxScale = 0.12f;
                // Shrinks items by distance from the centre: a fraction of 0 keeps scale 1.0, 0.5
                // gives 0.94 and 1 or -1 gives 0.88.
                float scale = 1 - mMaxScale * Math.abs(fraction);
                item.setScaleX(scale);
                item.setScaleY(scale);
            }
        });
        layoutManager.setOnItemSelectedListener(new GalleryLayoutManager.OnItemSelectedListener() {
            @Override
            public void onItemSelected(RecyclerView recyclerView, View view, int position) {
                // Each newly selected item redraws the dot row with that position highlighted.
                updateIndicators(position);
            }
        });

        adapter = new AdAdapter();
        recyclerView.setAdapter(adapter);
        // adArray is already set at this point because onCreate runs inside the show() call made
        // by showAdvertise.
        adapter.setAds(adArray);
        // Caps fling speed at 2500 pixels per second so a hard swipe does not race past many ads.
        setFlingVelocity(recyclerView, 2500);

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (shown) {
                    dismiss();
                }
            }
        });
    }

    public static void setFlingVelocity(RecyclerView recyclerView, int velocity) {
        try {
            // The field is looked up only on the view's runtime class. Any exception is printed
            // and the default fling limit stays in place.
            final Field field = recyclerView.getClass().getDeclaredField("mMaxFlingVelocity");
            field.setAccessible(true);
            field.set(recyclerView, velocity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateIndicators(int index) {
        // The old dots are cleared first so that each redraw rebuilds the row instead of adding to
        // it. With fewer than two ads the row stays empty.
        indicatorLayout.removeAllViews();

        if (adArray == null || adArray.length() < 2) {
            return;
        }

        for (int i = 0; i < adArray.length(); i++) {
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            LinearLayout.LayoutParams params = null;
            // With 3 ads and index 1, the middle dot uses banner_dot_on at wrap width and 4dp
            // height, and the other two are 4dp by 4dp. Every dot gets a 2dp margin on each side.
            if (i == index) {
                params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, DensityUtils.dp2px(context, 4));
                imageView.setImageResource(R.drawable.banner_dot_on);
            } else {
                params = new LinearLayout.LayoutParams(
                        DensityUtils.dp2px(context, 4), DensityUtils.dp2px(context, 4));
                imageView.setImageResource(R.drawable.banner_dot_off);
            }
            params.leftMargin = DensityUtils.dp2px(context, 2);
            params.rightMargin = DensityUtils.dp2px(context, 2);
            indicatorLayout.addView(imageView, params);
        }
    }

    public void setDismissListener(AdClickListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public void showAdvertise() {
        // Without a context nothing can be read or shown, and the type's flag is left untouched.
        if (context == null) return;

        shown = false;

        // An unknown type leaves needShow false, so nothing is shown.
        boolean needShow = false;
        switch (adType) {
            case TYPE_COMMUNITY:
                needShow = CalberioApp.advertise.Comunity_Index;
                break;
            case TYPE_PLAZA:
                needShow = CalberioApp.advertise.Plaza_Index;
                break;
            case TYPE_SHOP_CART:
                needShow = CalberioApp.advertise.Shop_Cart;
                break;
            case TYPE_GROWTH:
                needShow = CalberioApp.advertise.Growth;
                break;
            case TYPE_SCHOOL_SERVICE:
                needShow = CalberioApp.advertise.School_Service;
                break;
            case TYPE_REGISTER:
                needShow = CalberioApp.advertise.Register;
                break;
            case TYPE_PAYMENT:
                needShow = CalberioApp.advertise.Payment;
                break;
            case TYPE_PAYMENT_SERVICE:
                needShow = CalberioApp.advertise.Payment_Service;
                break;
        }
        if (!needShow) {
            return;
        }
        // The flag is cleared before any ad data is read, so an empty or missing list still counts
        // as this type's one showing. The register flag is not changed here.
        switch (adType) {
            case TYPE_COMMUNITY:
                CalberioApp.advertise.setComunity_Index(false);
                break;
            case TYPE_PLAZA:
                CalberioApp.advertise.setPlaza_Index(false);
                break;
            case TYPE_SHOP_CART:
                CalberioApp.advertise.setShop_Cart(false);
                break;
            case TYPE_GROWTH:
                CalberioApp.advertise.setGrowth(false);
                break;
            case TYPE_SCHOOL_SERVICE:
                CalberioApp.advertise.setSchool_Service(false);
                break;
            case TYPE_PAYMENT:
                CalberioApp.advertise.setPayment(false);
                break;
            case TYPE_PAYMENT_SERVICE:
                CalberioApp.advertise.setPayment_Service(false);
                break;
        }

        // Ads come from cached base data under advertising_list, keyed by the type number as a
        // string.
        JSONArray data = null;
        AppPrefsCache appPrefsCache = new AppPrefsCache();
        JSONObject baseObj = appPrefsCache.getBaseData(context);

        if (baseObj != null) {
            JSONObject advertisingListObj = baseObj.optJSONObject("advertising_list");
            if (advertisingListObj != null) {
                data = advertisingListObj.optJSONArray("" + adType);
            }
        }

        // A missing list, an empty list or missing base data all end here without showing
        // anything.
        if (data == null || data.length() == 0) {
            return;
        }

        // user type 2 skips ads flagged with studentNotShow
        if (UserSession.getInstance(context).getUserType() == 2) {
            adArray = new JSONArray();
            for (int i = 0; i < data.length(); i++) {
                // An ad without studentNotShow reads as 0 through optInt and is kept. Filtering
                // can leave the list empty, and the check below catches that.
                if (data.optJSONObject(i).optInt("studentNotShow") != 1) {
                    adArray.put(data.optJSONObject(i));
                }
            }
        } else {
            adArray = data;
        }

        if (adArray == null || adArray.length() == 0) return;

        // show() is posted to the calling thread's looper instead of being called directly, so it
        // runs after the current message finishes.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Skips showing when the host activity is already finishing, so no window is added
                // for an activity that is closing.
                if (context instanceof Activity) {
                    if (((Activity) context).isFinishing()) {
                        return;
                    }
                }
                // The back key and outside taps cannot close the dialog; only the close button, an
                // ad tap or the backdrop listener can.
                setCanceledOnTouchOutside(false);
                setCancelable(false);
                show();
                // Draws the first dot as selected 100ms after showing; later selections redraw
                // through onItemSelected.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        updateIndicators(0);
                    }
                }, 100);
                //*************set width of dialog*******************
                Window window = AdvertiseDialog.this.getWindow();
                // The window attributes are set after show(). They make the window fill the
                // screen, centred, behind a semi-transparent black background.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.gravity = Gravity.CENTER;
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                window.setAttributes(lp);
                window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#88000000")));
            }
        }, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The root view fills the whole dialog window. initDimens and initViews run once, when the
        // dialog is first shown.
        setContentView(rootView, new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
        initDimens();
        initViews();
    }

    /**
     * Binds each JSON ad in ads to a fixed-width card. getItemCount returns 0 while ads is null.
     */
    private class AdAdapter extends RecyclerView.Adapter<AdAdapter.AdViewHolder> {
        private JSONArray ads;

        class AdViewHolder extends RecyclerView.ViewHolder {
            public RelativeLayout contentLayout;
            public ImageView imageView;
            public TextView titleView;
            public TextView actionButton;

            public AdViewHolder(View itemView) {
                super(itemView);
                contentLayout = (RelativeLayout) itemView.findViewById(R.id.content_layout);
                actionButton = (TextView) itemView.findViewById(R.id.adv_btn);
                titleView = (TextView) itemView.findViewById(R.id.adv_title);
                imageView = (ImageView) itemView.findViewById(R.id.adv_img);
            }
        }

        private void setAds(JSONArray ads) {
            this.ads = ads;
            notifyDataSetChanged();
        }

        public JSONArray getAds() {
            return ads;
        }

        @Override
        public void onBindViewHolder(@NonNull AdViewHolder holder, final int position) {
            // Loads the popUpImage URL into the card with Glide and shows the title. Missing keys
            // give empty strings through optString.
            final JSONObject ad = ads.optJSONObject(position);
            Glide.with(context).load(ad.optString("popUpImage")).into(holder.imageView);
            holder.titleView.setText(ad.optString("title"));

            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // For the register type, the tapped position goes to the listener and the
                    // dialog stays open. Other types hand the ad to handleBanner and dismiss only
                    // when it returns true.
                    if (adType == TYPE_REGISTER) {
                        if (dismissListener != null) {
                            dismissListener.onAdClick(position);
                        }
                    } else {
                        if (CommonEventUtil.handleBanner(ad, context, false)) {
                            dismiss();
                        }
                    }
                }
            });
        }

        @Override
        @NonNull
        public AdViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_advertise_item, parent, false);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            int margin = context.getResources().getDisplayMetrics().widthPixels;
            layoutParams.gravity = Gravity.CENTER;
            // Each card is 280dp wide, fills the carousel's height and is centred.
            layoutParams.width = DensityUtils.dp2px(context, 280);
            v.setLayoutParams(layoutParams);
            return new AdViewHolder(v);
        }

        @Override
        public int getItemCount() {
            return ads != null ? ads.length() : 0;
        }
    }
}
