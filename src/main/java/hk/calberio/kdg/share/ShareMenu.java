/*
 * Builds a bottom popup grid of share targets for an activity and turns a tapped grid position
 * into a share action. Each show*Menu method fills the shared shareItems list from a string array
 * resource and a parallel drawable list. It then builds a listener that maps positions to actions
 * and hands both to showPopup with an anchor view from the activity. For user type 2, showPopup
 * may refuse or first show a one-time tip before inflating the grid. Listeners read title,
 * content, url and imageUrl at tap time, so the setters must run before the user taps, and release
 * must come after the last menu call.
 */
package hk.calberio.kdg.share;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.bean.DiaryRule;
import hk.calberio.kdg.bean.FirstUse;
import hk.calberio.kdg.bean.ShareToolEntity;
import hk.calberio.kdg.diary.DiaryDetailActivity;
import hk.calberio.kdg.eshop.EShopGoodsDetailActivity;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.AppPrefsCache;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.UserSession;
import hk.beldelix.MsgDialogHelper;
import hk.beldelix.PopupHelper;

import java.util.LinkedList;

import org.json.JSONObject;

public class ShareMenu {
    /**
     * Cast to BaseActivity in showPopup and every listener, and to DiaryDetailActivity in
     * shareDiary, so hosts of other types fail with ClassCastException on those paths.
     */
    private Activity activity;
    /**
     * Application context of the activity, used for inflating, system services, toasts and the
     * user session.
     */
    private Context context;
    /**
     * Replaced on every showPopup call that reaches the grid; listeners and the cancel button
     * dismiss whichever popup was stored last.
     */
    PopupHelper popup;
    /**
     * Read by the adapter for grid position 4 only; when false that cell keeps its slot but is
     * drawn invisible.
     */
    boolean itemVisible = true;

    /**
     * The four share fields below are only stored here; each menu listener reads them when an item
     * is tapped, not when the menu opens.
     */
    private String title;
    private String imageUrl;
    private String content;
    private String url;

    /**
     * Read only by the diary menu's position 4, which passes it to shareDiary.
     */
    DiaryRule diaryRule;
    /**
     * Raw list of ShareToolEntity, reused across menus; the adapter reads it live.
     */
    private LinkedList shareItems;

    public ShareMenu(Activity activity) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
    }

    /**
     * titles and imageIds are parallel and the loop runs over titles, so imageIds needs at least
     * as many entries. For example, showDiaryMenu passes 5 image ids: a 5-title array fills
     * positions 0 to 4, while a sixth title would throw ArrayIndexOutOfBoundsException at
     * imageIds[5]. Extra images are ignored.
     */
    private void populateItems(String[] titles, Integer[] imageIds) {
        if (shareItems == null) {
            shareItems = new LinkedList();
        }
        // Clearing first drops the previous menu's entries, so the list holds exactly this menu's
        // items in array order.
        shareItems.clear();
        for (int i = 0; i < titles.length; i++) {
            ShareToolEntity entity = new ShareToolEntity();
            entity.setName(titles[i]);
            entity.setResId(imageIds[i]);
            shareItems.add(entity);
        }
    }

    /**
     * Opens url with ACTION_VIEW. Any exception, such as ActivityNotFoundException when nothing
     * handles the link, is printed and swallowed, so the tap only closes the popup.
     */
    private void openUrl() {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every show*Menu method dereferences activity on its first line, so calling one after this
     * throws NullPointerException.
     */
    public void release() {
        activity = null;
        context = null;
    }

    public void setDiaryRule(DiaryRule diaryRule) {
        this.diaryRule = diaryRule;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * The one link used by every menu: shared, opened in a browser or copied to the clipboard.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * getItem returns null and getItemId returns 0, so the listeners work from the position alone.
     */
    private class ShareGridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Before any populateItems call the grid shows no cells.
            if (shareItems == null) {
                return 0;
            }
            return shareItems.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Inflates a new cell on every call instead of reusing the recycled view.
            View convertView = LayoutInflater.from(context).inflate(R.layout.content_share_grid_item_layout, null);
            ShareToolEntity entity = (ShareToolEntity) shareItems.get(i);
            TextView tvShow = convertView.findViewById(R.id.name);
            ImageView imageView = convertView.findViewById(R.id.imageView);
            tvShow.setText(entity.getName());
            imageView.setBackgroundResource(entity.getResId());

            // INVISIBLE rather than GONE keeps the cell's slot, so the other cells keep the
            // positions the listeners' switch statements expect. Position 4 is the browser item in
            // the six-item menus and the diary-share item in the diary menu.
            if (i == 4) {
                convertView.setVisibility(itemVisible ? View.VISIBLE : View.INVISIBLE);
            }

            return convertView;
        }
    }

    /**
     * Parses the rule's source JSON into share info with the beldelix ShareHelper. A null
     * diaryRule throws at getSrcJson. Callers reach this from the diary menu, and the cast below
     * requires the host to be a DiaryDetailActivity.
     */
    public void shareDiary(DiaryRule diaryRule) {
        final JSONObject srcJson = diaryRule.getSrcJson();
        hk.beldelix.ShareHelper shareHelper = new hk.beldelix.ShareHelper();
        hk.beldelix.ShareHelper.ShareInfo info = shareHelper.parseShareDetail(srcJson);

        // TextUtils.isEmpty covers both a null and an empty title. On that path the hosting
        // activity is finished, not just the popup, and the calling listener still logs and
        // dismisses afterwards.
        if (TextUtils.isEmpty(info.title)){
            ((DiaryDetailActivity)activity).showToast(activity.getString(R.string.facebook_share_no_content));
            activity.finish();
            return;
        }
        // Both callbacks post the same Event_Add_Diary event with the source JSON, so subscribers
        // get it whether the share succeeds or fails.
        shareHelper.setCallback(new hk.beldelix.ShareHelper.ShareCallback() {
            @Override
            public void onSuccess(Object o) {
                EventBus.getDefault().post(new EventMessage(EventType.Event_Add_Diary, srcJson));
            }

            @Override
            public void onFailure(Object o) {
                EventBus.getDefault().post(new EventMessage(EventType.Event_Add_Diary, srcJson));
            }
        });

        shareHelper.share(context,info);
    }

    private void showPopup(final View parentView, final AdapterView.OnItemClickListener itemClickListener) {

        // user type 2: sharing may be switched off, and the first share shows a tip before the menu
        if (UserSession.getInstance(context).getUserType() == 2) {
            // Sharing switched off for this account shows a message dialog and no menu.
            if (!UserSession.getInstance(context).isShareOn()) {
                MsgDialogHelper.showMsgDialog(activity, activity.getString(R.string.account_share_close), null, null);
                return;
            }
            // The first-share flag is stored per login user id and saved as false before the tip
            // appears, so the tip shows once. Confirming re-enters showPopup, which now finds the
            // flag false and opens the grid. Closing the tip without confirming opens nothing, and
            // the next call goes straight to the grid.
            int userId = UserSession.getInstance(context).getLoginUserId();
            AppPrefsCache userCache = new AppPrefsCache();
            FirstUse firstUse = userCache.getFirstUse(context, userId);
            if (firstUse.firstShare) {
                firstUse.firstShare = false;
                new AppPrefsCache().saveFirstUse(context, firstUse);
                MsgDialogHelper.showMsgDialog(activity, activity.getString(R.string.account_share_tips), new MsgDialog.ConfirmCallback() {
                    @Override
                    public void onClick() {
                        showPopup(parentView, itemClickListener);
                    }
                }, null);
                return;
            }

        }


        // A new layout, grid and adapter are built for each popup, so the adapter reads whatever
        // shareItems holds at this moment.
        View popupView = LayoutInflater.from(context).inflate(R.layout.share_from_to_bottom_layout, null);
        GridView gridView = (GridView) popupView.findViewById(R.id.my_gridview);
        TextView cancel = popupView.findViewById(R.id.cancel);

        gridView.setAdapter(new ShareGridAdapter());

        popup = new PopupHelper((BaseActivity) activity, popupView, parentView);
        // EShopGoodsDetailActivity hosts get background alpha 1f; every other host gets 0.5f.
        if (activity instanceof EShopGoodsDetailActivity) {
            popup.setBackgroundAlpha(1f);
        } else {
            popup.setBackgroundAlpha(0.5f);
        }
        popup.showAtBottom();

        gridView.setOnItemClickListener(itemClickListener);

        // Cancel only dismisses; no share action runs and nothing is logged.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
    }

    /**
     * Six items anchored to the activity's webView: 0 Facebook, 1 WeChat, 2 WeChat group, 3
     * WhatsApp, 4 browser, 5 copy link.
     */
    public void showWebViewMenu() {
        String[] title_list = activity.getResources().getStringArray(R.array.share_item_article_detail);
        Integer[] image_list = {R.drawable.share_fb, R.drawable.share_wechat, R.drawable.share_wcgroup, R.drawable.social_whatsapp, R.drawable.browser, R.drawable.share_link};
        populateItems(title_list, image_list);

        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                switch (i) {
                    case 0:
                        ShareHelper.shareToFacebook(activity, url, content, title);
                        break;
                    case 1:
                        ShareHelper.shareToWechat(activity, url, content, title, imageUrl);
                        break;
                    case 2:
                        ShareHelper.shareToWechatGroup(activity, url, content, title, imageUrl);
                        break;
                    case 3:
                        ShareHelper.shareToWhatsapp(activity, content, url);
                        break;
                    case 4:
                        openUrl();
                        break;
                    case 5:
                        // Copies url as plain text and confirms with a short toast.
                        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        cmb.setText(url);
                        Toast.makeText(context, R.string.copy_success, Toast.LENGTH_SHORT).show();
                        break;
                }

                // The "share" analytics event is logged for positions 0 to 3 only, right after the
                // call is made, whether or not the share later succeeds.
                if (!(i == 4 || i == 5)) {
                    ((BaseActivity) activity).logFirebaseEvent("share", new Bundle());
                }
                // Every tap closes the popup, whichever action ran.
                popup.dismiss();
            }
        };
        showPopup(activity.findViewById(R.id.webView), itemClickListener);
    }

    /**
     * Five items anchored to diary_navbar_title: 0 Facebook, 1 WeChat, 2 WeChat group, 3 copy
     * link, 4 diary share through shareDiary with the stored diaryRule.
     */
    public void showDiaryMenu() {
        String[] title_list = activity.getResources().getStringArray(R.array.share_item_bottom);
        Integer[] image_list = {R.drawable.share_fb, R.drawable.share_wechat, R.drawable.share_wcgroup, R.drawable.share_link, R.drawable.share_dream};
        populateItems(title_list, image_list);

        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                switch (i) {
                    case 0:
                        ShareHelper.shareToFacebook(activity, url, content, title);
                        break;
                    case 1:
                        ShareHelper.shareToWechat(activity, url, content, title, imageUrl);
                        break;
                    case 2:
                        ShareHelper.shareToWechatGroup(activity, url, content, title, imageUrl);
                        break;
                    case 3:
                        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        cmb.setText(url);
                        Toast.makeText(context, R.string.copy_success, Toast.LENGTH_SHORT).show();
                        break;
                    case 4:
                        shareDiary(diaryRule);
                        break;
                }

                // Here only copy link (3) skips logging, so the diary share at position 4 is
                // logged.
                if (i != 3) {
                    ((BaseActivity) activity).logFirebaseEvent("share", new Bundle());
                }

                // Also runs after shareDiary has finished the activity on an empty title.
                popup.dismiss();
            }
        };
        showPopup(activity.findViewById(R.id.diary_navbar_title), itemClickListener);
    }

    /**
     * Same items and position mapping as showWebViewMenu, anchored to navbar_top_title instead.
     */
    public void showNavbarMenu() {
        String[] title_list = activity.getResources().getStringArray(R.array.share_item_article_detail);
        Integer[] image_list = {R.drawable.share_fb, R.drawable.share_wechat, R.drawable.share_wcgroup, R.drawable.social_whatsapp, R.drawable.browser, R.drawable.share_link};
        populateItems(title_list, image_list);

        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                switch (i) {
                    case 0:
                        ShareHelper.shareToFacebook(activity, url, content, title);
                        break;
                    case 1:
                        ShareHelper.shareToWechat(activity, url, content, title, imageUrl);
                        break;
                    case 2:
                        ShareHelper.shareToWechatGroup(activity, url, content, title, imageUrl);
                        break;
                    case 3:
                        ShareHelper.shareToWhatsapp(activity,content, url);
                        break;
                    case 4:
                        openUrl();
                        break;
                    case 5:
                        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        cmb.setText(url);
                        Toast.makeText(context, R.string.copy_success, Toast.LENGTH_SHORT).show();
                        break;
                }

                if (!(i == 4 || i == 5)) {
                    ((BaseActivity) activity).logFirebaseEvent("share", new Bundle());
                }

                popup.dismiss();
            }
        };
        showPopup(activity.findViewById(R.id.navbar_top_title), itemClickListener);
    }
    /**
     * Same items and position mapping as showWebViewMenu, anchored to name_tv.
     */
    public void showNameMenu() {
        String[] title_list = activity.getResources().getStringArray(R.array.share_item_article_detail);
        Integer[] image_list = {R.drawable.share_fb, R.drawable.share_wechat, R.drawable.share_wcgroup, R.drawable.social_whatsapp, R.drawable.browser, R.drawable.share_link};
        populateItems(title_list, image_list);

        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                switch (i) {
                    case 0:
                        ShareHelper.shareToFacebook(activity, url, content, title);
                        break;
                    case 1:
                        ShareHelper.shareToWechat(activity, url, content, title, imageUrl);
                        break;
                    case 2:
                        ShareHelper.shareToWechatGroup(activity, url, content, title, imageUrl);
                        break;
                    case 3:
                        ShareHelper.shareToWhatsapp(activity, content, url);
                        break;
                    case 4:
                        openUrl();
                        break;
                    case 5:
                        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        cmb.setText(url);
                        Toast.makeText(context, R.string.copy_success, Toast.LENGTH_SHORT).show();
                        break;
                }

                if (!(i == 4 || i == 5)) {
                    ((BaseActivity) activity).logFirebaseEvent("share", new Bundle());
                }
                popup.dismiss();
            }
        };
        showPopup(activity.findViewById(R.id.name_tv), itemClickListener);
    }
}
