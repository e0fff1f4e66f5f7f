/*
 * Shows the account screen as one ListView whose rows are JSONObjects in the items array:
 * item_type picks the row layout in AccountAdapter and AccountItemHolder, and type picks a detail
 * row's look and tap action. onCreate calls loadUserInfo, whose device-log result fills
 * deviceCount, builds rows with refreshItems and attaches the adapter in initView. Rows are
 * rebuilt from UserSession data on event-bus messages, on request 1014 and after API results; when
 * a parent opens a child (isCheckChild extra), refreshItems loads that child's parents and the
 * UserParents result appends them. Avatar changes go camera or album, crop, upload, then user
 * modify.
 */
package hk.calberio.kdg.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import de.greenrobot.event.EventBus;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.BlankActivity;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.photoalbum.FileUtils;
import hk.calberio.kdg.photoalbum.ImageUtils;
import hk.calberio.kdg.photoalbum.PhotoAlbumActivity;
import hk.calberio.kdg.takepictures.Camera;
import hk.calberio.kdg.widget.PictureDialog;
import hk.calberio.kdg.widget.TipsDialog;
import hk.calberio.kdg.widget.dialog.CustomerMsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.FileHelper;
import hk.welrolor.UserSession;
import hk.beldelix.CalberioContextWrapper;
import hk.beldelix.Logger;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.BaseListAdapter;

import com.prirario.AndroidUtils;
import com.prirario.FileDeleter;
import com.prirario.widget.ViewHolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests sent with executeTask(params, this) come back to the TaskType cases of onTaskResult.
 */
public class MyAccountActivity extends BaseActivity {

    /**
     * Values of a row's type key, read by bindItem and ItemActionClickListener;
     * ItemActionClickListener matches 10 and 12 as literals, so renumbering needs changes there
     * too.
     */
    class ItemType {
        public final static int TYPE_EMAIL = 1;
        public final static int TYPE_PHONE = 2;
        public final static int TYPE_BIRTHDAY = 3;
        public final static int TYPE_GENDER = 4;
        public final static int TYPE_SOCIAL_ACCOUNT = 5;
        public final static int TYPE_PASSWORD = 6;
        public final static int TYPE_RELATION = 7;
        public final static int TYPE_LEFT_ONLY = 8;
        public final static int TYPE_DEVICE_LOG = 9;
        public final static int TYPE_NO_ARROW = 10;
        public final static int TYPE_HELP = 11;
        public final static int TYPE_FACEBOOK_PAGE = 12;
        public final static int TYPE_REMOVE = 13;
        public final static int TYPE_FORGET_PASSWORD = 14;

        /**
         * The same key is also written as the literal "type" in several places, such as
         * addStudentItems and ItemActionClickListener.
         */
        public final static String KEY_TYPE = "type";
    }

    /**
     * Deletes a cache file off the main thread and updates the row that showed its size.
     * ConfirmCleanCacheListener starts it with the path as the only argument; item is that row's
     * JSONObject, which onPostExecute changes in place so the adapter shows the new value.
     */
    class ClearCacheTask extends AsyncTask<String,Object,Object>
    {
        JSONObject item ;
        public ClearCacheTask(JSONObject item)
        {
            this.item = item;
        }

        @Override
        protected Object doInBackground(String... params) {

            // Without a path nothing is deleted, yet onPostExecute still resets the row.
            if(params != null && params.length>0)
            {
                if(new File(params[0]).exists()) {
                    FileDeleter.deleteFile(params[0]);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // Writes into the shared row object, so the next redraw shows it without rebuilding
            // items.
            try {
                item.put("centerText","0M");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Closes the dialog ConfirmCleanCacheListener opened; onPostExecute runs on the main
            // thread, so touching dialogs and the adapter here is allowed.
            removeDialog(DIALOG_LOADING_FINISH);
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
        }
    }


    /**
     * Row holder created per layout in AccountAdapter.getView, which reads it back from the item
     * view's tag. The ITEM_* values are both the item_type key values and the adapter's view
     * types, so they must stay within 0 to 5 for getViewTypeCount's 6.
     */
    class AccountItemHolder extends ViewHolder
    {
        public static final String KEY_ITEM_TYPE = "item_type";
        public static final int ITEM_TITLE = 1;
        public static final int ITEM_PARENT = 2;
        public static final int ITEM_DETAIL = 3;
        public static final int ITEM_USER_HEADER = 4;
        public static final int ITEM_TEXT = 5;

        MyAccountActivity activity;

        /**
         * The cast requires a MyAccountActivity context; getView passes MyAccountActivity.this.
         */
        public AccountItemHolder(Context context , int layoutId) {
            super(context, layoutId);
            activity = (MyAccountActivity) context;
        }

        /**
         * Fills a recycled row from item. nextSame is true when the following row has the same
         * item_type and controls the divider line: a parent row followed by another parent row
         * shows its line, while the last parent row before the hint text hides it.
         */
        public void bindItem(final int position,final JSONObject item, boolean nextSame) {

            if(item == null)
                return;

            int itemType = item.optInt(KEY_ITEM_TYPE);

            // Cleared first because views are reused: a row that sets no listener below must not
            // keep the previous item's.
            itemView.setOnClickListener(null);


            switch(itemType)
            {
                case ITEM_TITLE:

                    TextView title = itemView.findViewById(R.id.title);
                    // Title rows without a title act as plain splitters: the text is gone and the
                    // dot is invisible but keeps its space.
                    if(item.has("title")) {
                        title.setVisibility(View.VISIBLE);
                        title.setText(item.optString("title"));
                        itemView.findViewById(R.id.title_dot1).setVisibility(View.VISIBLE);
                    }else {
                        title.setVisibility(View.GONE);
                        itemView.findViewById(R.id.title_dot1).setVisibility(View.INVISIBLE);
                    }
                    break;

                case ITEM_TEXT:
                    TextView textView = itemView.findViewById(R.id.textView);
                    textView.setText(item.optString("text"));
                    break;

                case ITEM_PARENT:
                    TextView btnEdit = itemView.findViewById(R.id.text_edit);
                    // Optional widgets are reset before the checks below, since the view may have
                    // shown another parent.
                    btnEdit.setVisibility(View.GONE);
                    TextView textName = itemView.findViewById(R.id.name);
                    TextView school = itemView.findViewById(R.id.school);
                    itemView.findViewById(R.id.icon_main_parent).setVisibility(View.GONE);

                    boolean isCheckChild = MyAccountActivity.this.getIntent().getBooleanExtra("isCheckChild",false);

                    if(isCheckChild) {
                        itemView.findViewById(R.id.profile_photo).setVisibility(View.GONE);
                    }else
                        itemView.findViewById(R.id.profile_photo).setVisibility(View.VISIBLE);

                    // Editing the name and photo is offered only when a user not of type 2 views
                    // their own account, not a child's.
                    if(UserSession.getInstance(context).getUserType() != 2
                            && !MyAccountActivity.this.getIntent().getBooleanExtra("isCheckChild",false))
                    {
                        btnEdit.setVisibility(View.VISIBLE);
                        btnEdit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(activity,BlankActivity.class);
                                intent.putExtra("type",BlankActivity.TYPE_EDIT_NAME);
                                intent.putExtra("name",item.optString("name"));
                                startActivity(intent);
                            }
                        });


                        itemView.findViewById(R.id.user_header).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showPictureDialog();
                            }
                        });
                    }

                    ImageView childAvatar = itemView.findViewById(R.id.user_header);


                    String name = item.optString("name");

                    // A row with userid, or with id for a type-2 user, stands for a real person;
                    // the add-parent row built in addParentItems has neither and takes the else
                    // branch.
                    if(item.has("userid") || (item.has("id") && UserSession.getInstance(context).getUserType() == 2))
                    {
                        itemView.findViewById(R.id.line).setVisibility(View.VISIBLE);
                        ImageLoaderHelper.displayByType(item.optString("head_img"),childAvatar,3);
                        textName.setText(name);
                        textName.setTextColor(Color.parseColor("#282828"));
                        school.setVisibility(View.VISIBLE);
                        school.setTextSize(14);
                        school.setText(item.optString("bottomText"));

                        TextView rightText = itemView.findViewById(R.id.right_text);
                        rightText.setTextColor(Color.parseColor("#4A90E2"));

                        // ismaster "1" appends the main-parent label; on the session's own row the
                        // "me" string replaces the relation text, so the own row reads me plus
                        // main parent and another master reads its relation name plus main parent.
                        if(item.optString("ismaster").equalsIgnoreCase("1"))
                        {
                            if(item.optString("userid").equalsIgnoreCase(UserSession.getInstance(context).getStudentOrUserId()))
                                rightText.setText(MyAccountActivity.this.getString(R.string.account_set_me) + MyAccountActivity.this.getString(R.string.account_set_main_parent));
                            else
                                rightText.setText(item.optString("rightText") + MyAccountActivity.this.getString(R.string.account_set_main_parent));
                            itemView.findViewById(R.id.icon_main_parent).setVisibility(View.VISIBLE);
                        }
                        else {
                            itemView.findViewById(R.id.icon_main_parent).setVisibility(View.GONE);
                            rightText.setText(item.optString("rightText"));
                            if(!item.optString("userid").equalsIgnoreCase(UserSession.getInstance(context).getStudentOrUserId()))
                                rightText.setText(item.optString("rightText"));
                        }
                        itemView.findViewById(R.id.right_arrow).setVisibility(View.GONE);
                    }else{
                        ((TextView)itemView.findViewById(R.id.right_text)).setText("");
                        school.setVisibility(View.GONE);
                        textName.setText(name);
                        textName.setTextColor(Color.parseColor("#282828"));
                        ImageLoaderHelper.displayByType(item.optString("head_img"),childAvatar,3);
                    }
                    // Overrides the line made visible above for person rows.
                    if(nextSame)
                        itemView.findViewById(R.id.line).setVisibility(View.VISIBLE);
                    else
                        itemView.findViewById(R.id.line).setVisibility(View.INVISIBLE);

                    // ParentItemClickListener acts only when viewing a child, so on the
                    // own-account screen this tap does nothing.
                    itemView.setOnClickListener(new ParentItemClickListener(this, item));

                    itemView.findViewById(R.id.content_layout).setBackgroundColor(Color.WHITE);
                    break;

                case ITEM_USER_HEADER:
                    ImageView headImageView = itemView.findViewById(R.id.user_header);
                    ImageLoaderHelper.displayByType(item.optString("head_img"),headImageView,3);

                    // Avatar taps do nothing when userRole is 1; otherwise the picture dialog
                    // opens only when the session allows photo changes, else a tip is shown.
                    headImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(userRole != 1)
                            {
                                if(UserSession.getInstance(MyAccountActivity.this).canModifyPhoto())
                                    showPictureDialog();
                                else
                                    showSimpleMessage(getString(R.string.account_modify_photo_tip));
                            }
                        }
                    });


                    // Chinese locales show name_zh; others show name_en, falling back to name_zh
                    // when it is empty.
                    if(UserSession.isChineseLocale(context))
                        ((TextView)itemView.findViewById(R.id.user_name)).setText(item.optString("name_zh"));
                    else {
                        if(!item.optString("name_en").equalsIgnoreCase(""))
                            ((TextView) itemView.findViewById(R.id.user_name)).setText(item.optString("name_en"));
                        else
                            ((TextView) itemView.findViewById(R.id.user_name)).setText(item.optString("name_zh"));
                    }


                    ((TextView)itemView.findViewById(R.id.use_space)).setText(item.optString("space"));
                    // School name and class number joined by a space; either may be empty.
                    String school_class = item.optString("school_name") + " " + item.optString("class_no");
                    ((TextView)itemView.findViewById(R.id.tv_content)).setText(school_class);

                    itemView.findViewById(R.id.profile_photo).setVisibility(View.VISIBLE);

                    // is_free 1 shows the free badge; any other value, including a missing key,
                    // shows the paid one.
                    boolean isFreeMember = item.optInt("is_free") ==1;

                    View vMemberType = itemView.findViewById(R.id.view_member_type);
                    TextView tvMemberType = itemView.findViewById(R.id.tv_member_type);
                    if(isFreeMember)
                    {
                        vMemberType.setBackgroundResource(R.drawable.member_free);
                        tvMemberType.setText(MyAccountActivity.this.getString(R.string.free_version));
                        tvMemberType.setTextColor(Color.WHITE);
                    }else {
                        vMemberType.setBackgroundResource(R.drawable.member_paid);
                        tvMemberType.setText(MyAccountActivity.this.getString(R.string.member_version));
                        tvMemberType.setTextColor(Color.parseColor("#A7744F"));
                    }

                    break;
                case ITEM_DETAIL:


                    itemView.findViewById(R.id.line).setVisibility(nextSame?View.VISIBLE:View.INVISIBLE);
                    TextView txtLeft = itemView.findViewById(R.id.left_text);
                    txtLeft.setTextColor(Color.parseColor("#777777"));
                    // Hidden first because the view may be recycled from another detail row; the
                    // switch below shows again only what this row's type needs.
                    itemView.findViewById(R.id.right_arrow).setVisibility(View.GONE);
                    itemView.findViewById(R.id.right_edit_text).setVisibility(View.GONE);
                    itemView.findViewById(R.id.right_check).setVisibility(View.GONE);
                    itemView.findViewById(R.id.user_header).setVisibility(View.GONE);


                    TextView txtRight = itemView.findViewById(R.id.right_text);
                    txtRight.setText(item.optString("rightText"));
                    txtLeft.setText(item.optString("leftText"));

                    TextView center_text = itemView.findViewById(R.id.center_text);
                    center_text.setVisibility(View.VISIBLE);
                    center_text.setText(item.optString("centerText"));


                    itemView.setBackgroundResource(R.drawable.click_bg);

                    TextView textCheck = itemView.findViewById(R.id.text_check);
                    textCheck.setVisibility(View.GONE);
                    // Per-type look; types without a case keep the defaults set above.
                    switch(item.optInt(ItemType.KEY_TYPE))
                    {
                        case ItemType.TYPE_EMAIL:
                            textCheck.setVisibility(View.VISIBLE);
                            // valid_email 2 means verified: the action reads modify and a check
                            // mark shows; any other value asks the user to verify.
                            if(item.optInt("valid_email") == 2) {
                                txtRight.setText(getString(R.string.account_set_modify));
                                itemView.findViewById(R.id.right_check).setVisibility(View.VISIBLE);
                                textCheck.setText(MyAccountActivity.this.getString(R.string.account_set_checked));
                                textCheck.setTextColor(Color.parseColor("#20B69A"));
                                itemView.setBackgroundColor(Color.WHITE);
                            }else{
                                txtRight.setText(MyAccountActivity.this.getString(R.string.account_set_check));
                                itemView.findViewById(R.id.right_check).setVisibility(View.GONE);
                                textCheck.setText(MyAccountActivity.this.getString(R.string.account_set_nocheck));
                                textCheck.setTextColor(Color.parseColor("#FC98CA"));
                            }
                            break;
                        case ItemType.TYPE_PHONE:
                            textCheck.setVisibility(View.VISIBLE);
                            if(item.optInt("valid_phone") == 2) {
                                txtRight.setText(getString(R.string.account_set_modify));
                                itemView.findViewById(R.id.right_check).setVisibility(View.VISIBLE);
                                textCheck.setText(MyAccountActivity.this.getString(R.string.account_set_checked));
                                textCheck.setTextColor(Color.parseColor("#20B69A"));
                                itemView.setBackgroundColor(Color.WHITE);
                            }else {
                                txtRight.setText(MyAccountActivity.this.getString(R.string.account_set_check));
                                itemView.findViewById(R.id.right_check).setVisibility(View.GONE);
                                textCheck.setText(MyAccountActivity.this.getString(R.string.account_set_nocheck));
                                textCheck.setTextColor(Color.parseColor("#FC98CA"));
                            }
                            // Type-3 users cannot change a verified phone, so its action text is
                            // blanked; ItemActionClickListener ignores the tap in that case.
                            if(UserSession.getInstance(context).getUserType() == 3)
                            {
                                if(item.optInt("valid_phone") == 2) {
                                    txtRight.setText("");
                                }else{
                                    txtRight.setText(MyAccountActivity.this.getString(R.string.account_set_check));
                                }
                            }

                            break;
                        case ItemType.TYPE_BIRTHDAY:
                            itemView.setBackgroundColor(Color.WHITE);
                            break;
                        case ItemType.TYPE_GENDER:
                            itemView.setBackgroundColor(Color.WHITE);
                            break;
                        // Shows the row's passText placeholder in a disabled field; the real
                        // password is never put in the row.
                        case ItemType.TYPE_PASSWORD:
                            ((EditText)itemView.findViewById(R.id.right_edit_text)).setText(item.optString("passText"));
                            ((EditText)itemView.findViewById(R.id.right_edit_text)).setEnabled(false);
                            itemView.findViewById(R.id.right_edit_text).setVisibility(View.VISIBLE);
                            break;

                        case ItemType.TYPE_RELATION:
                            itemView.findViewById(R.id.right_arrow).setVisibility(View.VISIBLE);
                            itemView.findViewById(R.id.right_check).setVisibility(View.GONE);
                            // Reads the activity's current relationType rather than the row's
                            // centerText, so the row follows setRelationType on its next bind.
                            center_text.setText(getRelationName(getRelationType()));
                            break;
                        case ItemType.TYPE_SOCIAL_ACCOUNT:
                            itemView.findViewById(R.id.right_arrow).setVisibility(View.VISIBLE);
                            itemView.setBackgroundResource(R.drawable.click_bg);
                            break;
                        case ItemType.TYPE_LEFT_ONLY:
                            ((TextView)itemView.findViewById(R.id.left_text)).setText(item.optString("leftText"));
                            break;
                        case ItemType.TYPE_NO_ARROW:
                            itemView.findViewById(R.id.right_arrow).setVisibility(View.GONE);
                            break;
                        case ItemType.TYPE_REMOVE:
                            itemView.findViewById(R.id.right_arrow).setVisibility(View.VISIBLE);
                            break;

                        case ItemType.TYPE_DEVICE_LOG:
                            itemView.findViewById(R.id.right_arrow).setVisibility(View.VISIBLE);
                            break;

                        case ItemType.TYPE_FORGET_PASSWORD:
                            itemView.findViewById(R.id.right_arrow).setVisibility(View.VISIBLE);
                            break;

                        default:
                            break;
                    }
                    // Every detail row gets an ItemActionClickListener, which decides by type
                    // whether the tap does anything.
                    itemView.setOnClickListener(new ItemActionClickListener(this, item));

                    itemView.setBackgroundColor(Color.WHITE);
                    break;
            }
        }
    }

    private ListView listView;
    private BaseAdapter adapter;
    /**
     * Rows of the list, each a JSONObject; buildMyAccountItems replaces it and addRelationItems,
     * addStudentItems and addParentItems append to it. Null means an empty list to the adapter.
     */
    private JSONArray items;

    /**
     * userid of the parent being unbound, set by the confirm listeners before the request;
     * onTaskResult compares it with the login id.
     */
    private String delParentId;
    /**
     * The account the screen shows: the session's user, or the viewed child when isCheckChild is
     * set; buildMyAccountItems copies it and needs it non-null.
     */
    private JSONObject currentUser;

    /**
     * Relation code of the signed-in parent to the child; 0 until addParentItems finds the user's
     * own entry or RelationSelectListener picks one.
     */
    private int relationType = 0;
    /**
     * Camera output path chosen in showPictureDialog and read back for request 1001.
     */
    private String photoPath;

    /**
     * Number of devices from the device-log result, shown in the device-log row.
     */
    private int deviceCount;

    /**
     * Parent whose relation was last changed, set by RelationSelectListener; the
     * UserParentStudentSet result updates that parent's row.
     */
    private String relatedUserId;
    private PictureDialog pictureDialog;

    /**
     * True when the viewed child's record marks this user as main parent; gates the
     * set/reset-master menu in ParentItemClickListener.
     */
    private boolean isMainParent;

    /**
     * Adapter over items; each row's item_type is its view type, so inflation picks a layout by it
     * and recycling only hands back views of the same type.
     */
    class AccountAdapter extends BaseListAdapter
    {
        Context context;
        public AccountAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // Null items count as zero rows, which onEventMainThread relies on to blank the list
            // while reloading.
            return getItems() == null?0: getItems().length();
        }

        @Override
        public int getItemViewType(int position) {
            // Positions past the end give null and type 0; getView relies on this for the last
            // row's nextSame.
            JSONObject item = getItems().optJSONObject(position);
            if(item != null)
                return item.optInt(AccountItemHolder.KEY_ITEM_TYPE);
            else
                return 0;
        }

        @Override
        public int getViewTypeCount() {
            // Must exceed the largest ITEM_* value (5), because view types run from 0 to this
            // count minus 1.
            return 6;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            JSONObject item = getItems().optJSONObject(position);

            int viewType = item.optInt(AccountItemHolder.KEY_ITEM_TYPE);
            // Only new views are inflated; a recycled view already carries a holder for the right
            // layout because its view type matched.
            if(convertView == null)
            {
                switch(viewType)
                {
                    case AccountItemHolder.ITEM_TEXT:
                        convertView = new AccountItemHolder(MyAccountActivity.this,R.layout.item_myaccount_textview).getItemView();
                        break;

                    case AccountItemHolder.ITEM_TITLE:
                        convertView = new AccountItemHolder(MyAccountActivity.this, R.layout.item_list_header).getItemView();
                        break;

                    case AccountItemHolder.ITEM_PARENT:
                        convertView = new AccountItemHolder(MyAccountActivity.this,R.layout.listcell_pair_account_user).getItemView();
                        break;

                    case AccountItemHolder.ITEM_DETAIL:
                        convertView = new AccountItemHolder(MyAccountActivity.this,R.layout.item_account_set_msg).getItemView();
                        break;

                    case AccountItemHolder.ITEM_USER_HEADER:
                        convertView = new AccountItemHolder(MyAccountActivity.this,R.layout.item_my_account_user_hader).getItemView();
                        break;


                }

            }

            AccountItemHolder holder = (AccountItemHolder) convertView.getTag();
            // Compares with the next row's type to decide the divider; for the last row the next
            // type is 0, so nextSame is false.
            holder.bindItem(position,item, getItemViewType(position + 1) == viewType);

            return convertView;
        }
    }



    /**
     * Resets the static photo-album state in ImageUtils and FileUtils plus two fields of the
     * application object, so each pick starts empty. Called before each picture-dialog choice and
     * in onDestroy; maxSelection returns to 9 here and showPictureDialog then lowers it to 1.
     */
    private void clearPhotoAlbumState() {
        if (ImageUtils.selectedPaths.size() != 0) {
            ImageUtils.selectedPaths.clear();
            ImageUtils.selectedPaths = new ArrayList<>();
        }
        if (ImageUtils.bitmaps.size() != 0) {
            ImageUtils.bitmaps.clear();
            ImageUtils.bitmaps = new ArrayList<>();
        }
        if (ImageUtils.encodedThumbs.size() != 0) {
            ImageUtils.encodedThumbs.clear();
            ImageUtils.encodedThumbs = new ArrayList<>();
        }

        ((CalberioApp) getApplication()).pendingRestart = false;
        ((CalberioApp) getApplication()).badgeCount = 0;
        ImageUtils.lastRotation = 0;
        ImageUtils.maxSelection = 9;
        FileUtils.clearCache();
    }

    /**
     * Source decoded when request 1013 returns.
     */
    Uri imageUri;


    /**
     * Creates the picture chooser once and reuses it. Each choice first clears album state and
     * limits selection to one photo; the camera returns on 1001 using photoPath, the album on 1002
     * using ImageUtils.selectedPaths.
     */
    private void showPictureDialog() {
        if (pictureDialog == null) {
            pictureDialog = new PictureDialog(this);
            pictureDialog.setListener(new PictureDialog.PictureDialogListener() {
                @Override
                public void onItemSelected(int item) {
                    clearPhotoAlbumState();
                    ImageUtils.maxSelection = 1;
                    switch (item) {
                        case R.id.dialog_item1:
                            // photoPath is stored before launch because onActivityResult(1001)
                            // builds the crop URI from it.
                            File imageFile = FileHelper.createCameraImageFile(MyAccountActivity.this);
                            photoPath = imageFile.getAbsolutePath();
                            Intent i_camera = new Intent(MyAccountActivity.this, Camera.class);
                            i_camera.putExtra("EXTRA_AUTO_ADJUST_DIRECTION", true);
                            i_camera.putExtra("extra_output_file",getPhotoPath());
                            startActivityForResult(i_camera, 1001);
                            break;
                        case R.id.dialog_item2:
                            Intent intent = new Intent(MyAccountActivity.this, PhotoAlbumActivity.class);
                            startActivityForResult(intent,1002);
                            break;
                        case R.id.dialog_item3:
                            getPictureDialog().dismiss();
                            break;
                    }
                }
            });
        }

        pictureDialog.show();
    }

    /**
     * Sends the cropped avatar: it compresses, encodes and uploads the image, and the Uploadfile
     * result then sends a user-modify request with the stored file name. The loading dialog opened
     * here is closed when the result reaches onTaskResult, or right here if encoding throws.
     */
    private void uploadAvatar(Bitmap bitmap)
    {
        // Shrinks the image by calling compressBitmapToKb with 1024, then encodes it as JPEG at
        // quality 100.
        Bitmap compBitmap = AndroidUtils.compressBitmapToKb(bitmap,1024);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        compBitmap.compress(Bitmap.CompressFormat.JPEG,100,baos);
        byte[] datas = baos.toByteArray();


        try {
            showLoadingDialog(DIALOG_LOADING);
            // Base64.DEFAULT output contains +, /, = and line breaks, which the URL encoding on
            // the next line escapes.
            String base64Data = Base64.encodeToString(datas,Base64.DEFAULT);
            base64Data  = AndroidUtils.urlEncode(base64Data);
            // The file name is the current time in milliseconds followed by .jpg.
            String fileName = "" + new Date().getTime();
            fileName += ".jpg";
            UserSession.getInstance(this).executeTask(UserSession.buildUploadFileParams(base64Data,fileName),this);
        }catch (Exception e){
            removeDialog(DIALOG_LOADING);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acount_set);

        // Only starts the device-log request; rows and the adapter appear when its result arrives.
        loadUserInfo();
    }

    /**
     * Reacts to app-wide events by rebuilding or patching the rows; adapter is checked for null
     * where the event may arrive before initView.
     */
    @Override
    public void onEventMainThread(EventMessage event) {
        super.onEventMainThread(event);
        switch((EventType) event.type)
        {
            // The main-parent role changed: clear the rows so the list shows empty, then repeat
            // the full load from loadUserInfo.
            case Event_LostMainParent:
            case Event_BecomeMainParent:
                this.items = null;
                if(adapter != null) adapter.notifyDataSetChanged();
                loadUserInfo();
                break;

            // Rebuild the rows from the session's current data.
            case Event_Update_UserInfo:
                refreshItems();
                if(adapter != null) adapter.notifyDataSetChanged();
                break;

            case Event_Update_User_Name:
                // Row 0 carries a name key only on the own-account screen of users not of type 2;
                // the header row used otherwise reads name_zh and name_en.
                if(UserSession.getInstance(this).getUserType() != 2)
                {
                    if(items != null && items.length()>0)
                    {
                        JSONObject userItem = items.optJSONObject(0);
                        try {
                            userItem.put("name",event.extra.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        adapter.notifyDataSetChanged();
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Handles every result this screen requests. Loading dialogs are closed up front except for
     * unbinding and master set/reset; null and Error results close all dialogs and stop.
     */
    @Override
    public void onTaskResult(ApiTask.TaskType type, Object result) {
        super.onTaskResult(type, result);

        // These three results lead to more requests or dialogs, so the loading dialog stays up;
        // for a parent viewing a child, refreshItems calls loadChildInfo, whose UserParents result
        // closes it.
        if(type != ApiTask.TaskType.TaskType_UserUnBinding && type != ApiTask.TaskType.TaskType_userMasterParentSet
                && type != ApiTask.TaskType.TaskType_userMasterParentReset)
        {
            removeDialog(DIALOG_LOADING_FINISH);
            removeDialog(DIALOG_LOADING);
        }

        if(result == null)
        {
            removeDialog(DIALOG_LOADING_FINISH);
            removeDialog(DIALOG_LOADING);
            return;
        }

        if(result instanceof Error)
        {
            removeDialog(DIALOG_LOADING);
            removeDialog(DIALOG_LOADING_FINISH);
            showMsgDialog(((Error) result).getMessage(), null, null);
            return;
        }

        // json is null when the result is not a JSONObject.
        JSONObject json = (result instanceof JSONObject)?(JSONObject) result:null;


        switch(type)
        {
            // Avatar saved: the new head_img goes into the cached session info, either on the
            // viewed child's student entry or by replacing user, which is then saved; the rows are
            // rebuilt, other screens hear Event_Update_Avater, and result 10018 goes to the
            // caller.
            case TaskType_UserModify:
                removeDialog(DIALOG_LOADING);

                try {
                    JSONObject userInfos = UserSession.getInstance(this).getInfo();
                    if(MyAccountActivity.this.getIntent().getBooleanExtra("isCheckChild",false)) {
                        JSONArray allStudents = userInfos.optJSONArray("students");
                        if(allStudents != null && allStudents.length() >0){
                            for(int i = 0; i<allStudents.length();i++)
                            {
                                JSONObject student = allStudents.optJSONObject(i);
                                // Matches the child against the userid intent extra as ints; only
                                // the first match is updated.
                                if(student != null && student.optInt("userid") == MyAccountActivity.this.getIntent().getIntExtra("userid",0))
                                {
                                    // The new image is read from the first student in the
                                    // response.
                                    userInfos.optJSONArray("students").optJSONObject(i).put("head_img",json.optJSONArray("students").optJSONObject(0).optString("head_img"));
                                    break;
                                }
                            }
                        }
                    }
                    else
                        userInfos.put("user", json.optJSONObject("user"));
                    UserSession.getInstance(this).saveUserInfo(userInfos);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (json != null)
                    refreshItems();
                adapter.notifyDataSetChanged();
                EventBus.getDefault().post(new EventMessage(EventType.Event_Update_Avater));
                setResult(10018);
                break;

            // Device count, then rows, then the adapter: initView is only called here, so the list
            // is attached after the first device-log result.
            case TaskType_DevicesLog:
                if(json != null)
                {
                    JSONArray devices = json.optJSONArray("devices");
                    // A missing devices array counts as 0.
                    deviceCount = devices != null?devices.length():0;
                }
                refreshItems();
                initView();
                break;

            // Upload done: the returned name is sent as the new avatar in a user-modify request
            // for currentUser, whose result arrives as TaskType_UserModify.
            case TaskType_Uploadfile:
                String url = ((JSONObject)result).optString("name");
                UserSession.getInstance(this).executeTask(UserSession.userModifyParams(currentUser.optString("userid"),null,null,0,null,null,null,null,null,url),this);
                break;

            // Relation changed: every relation detail row shows the new name in centerText, and
            // the parent row whose userid matches relatedUserId shows it in rightText.
            case TaskType_UserParentStudentSet:
                if(items !=null && items.length()>0) {
                    for(int  i = 0; i<items.length();i++)
                    {
                        JSONObject userItem = items.optJSONObject(i);
                        String relationName = getRelationName(getRelationType());
                        if(userItem != null && userItem.optInt(ItemType.KEY_TYPE) == ItemType.TYPE_RELATION  && userItem.optInt(AccountItemHolder.KEY_ITEM_TYPE) == AccountItemHolder.ITEM_DETAIL) {
                            try {
                                userItem.put("centerText",relationName);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        if(userItem != null && userItem.optString("userid").equalsIgnoreCase(getRelatedUserId()) && userItem.optInt(AccountItemHolder.KEY_ITEM_TYPE) == AccountItemHolder.ITEM_PARENT)
                        {
                            try {
                                userItem.put("rightText",relationName);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        adapter.notifyDataSetChanged();
                    }
                }

                break;

            // Unbinding done. A main parent who removed someone else just reloads; otherwise this
            // user left the child, and with several children the child is dropped from the cached
            // students and the screen closes, while with one child a dialog leads to logout.
            case TaskType_UserUnBinding:
                // delParentId is compared as a string with the login id turned into a string.
                if(isMainParent() && !getDelParentId().equals("" + UserSession.getInstance(this).getLoginUserId())) {
                    Logger.warnMessage("mDelParentId===:" + getDelParentId() + ":" + UserSession.getInstance(this).getLoginUserId());
                    refreshItems();

                }else {
                    // Counts children before removal, so a value above 1 means at least one
                    // remains.
                    if (UserSession.getInstance(this).getInfo().optJSONArray("students").length() > 1) {
                        JSONObject userInfo = UserSession.getInstance(this).getInfo();
                        JSONArray students = userInfo.optJSONArray("students");
                        JSONArray otherStudents = new JSONArray();

                        if(students != null && students.length() > 0){
                            for(int i = 0;i<students.length();i++)
                            {
                                JSONObject student = students.optJSONObject(i);
                                // Keeps every student except currentUser, the child just left.
                                if(student != null && !student.optString("userid").equalsIgnoreCase(currentUser.optString("userid"))){
                                    otherStudents.put(student);
                                }
                            }

                            try {
                                userInfo.put("students",otherStudents);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            UserSession.getInstance(this).saveUserInfo(userInfo);
                        }
                        CustomerMsgDialog msgDialog = new CustomerMsgDialog(MyAccountActivity.this,
                                null,
                                this.getString(R.string.account_unbind_success)
                        );
                        // After the message, other screens reload user info and this screen
                        // closes.
                        msgDialog.setCancelListener(new CustomerMsgDialog.CancelListener() {
                            @Override
                            public void onClick() {
                                EventBus.getDefault().post(new EventMessage(EventType.Event_Update_UserInfo));
                                finish();
                            }
                        });

                        msgDialog.showCentered();
                    } else {
                        final CustomerMsgDialog dialog = new CustomerMsgDialog(this, null,
                                this.getString(R.string.login_tips42));
                        // With no child left, the dialog's button logs the user out.
                        dialog.setCancelListener(new CustomerMsgDialog.CancelListener() {
                            @Override
                            public void onClick() {
                                showLoadingDialog(DIALOG_LOADING_FINISH);
                                UserSession.getInstance(MyAccountActivity.this).executeTask(UserSession.buildUserLogoutParams(), MyAccountActivity.this);
                            }
                        });
                        dialog.showCentered();

                    }
                }
                break;

            // Reset done: reload the rows; for a parent viewing a child this requests its parents
            // again.
            case TaskType_userMasterParentReset:
                refreshItems();
                break;
            case TaskType_userMasterParentSet:
                // After another parent becomes main, this user no longer gets the main-parent-only
                // menu.
                setMainParent(false);
                refreshItems();
                break;
            // Logout: clear the saved user info, cancel pending requests, close all activities and
            // open the login screen.
            case TaskType_UserLogout:
                removeDialog(DIALOG_LOADING);
                UserSession.getInstance(this).saveUserInfo(null);
                UserSession.getInstance(this).cancelAll();
                ((CalberioApp)getApplication()).finishAllActivities();
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                break;

            // Child's parents loaded: rebuild the base rows, add the relation rows for type 3,
            // then the parents section.
            case TaskType_UserParents:
                removeDialog(DIALOG_LOADING);
                buildMyAccountItems();
                if(UserSession.getInstance(this).getUserType() == 3){
                    addRelationItems();
                }
                if(json != null) {
                    JSONArray parents = json.optJSONArray("parents");
                    addParentItems(parents);
                    // A type-2 user with no parents gets a tip whose action opens the pair-parent
                    // page.
                    if((parents == null || parents.length() == 0) && UserSession.getInstance(this).getUserType() == 2)
                    {
                        final TipsDialog parentTip = new TipsDialog(this, TipsDialog.TYPE_OTHER, new TipsDialog.ActionCallback() {
                            @Override
                            public void onClick() {
                                Intent intent = new Intent(MyAccountActivity.this,BlankActivity.class);
                                intent.putExtra("type",BlankActivity.TYPE_PAIR_PARENT);
                                startActivity(intent);
                            }
                        }, null);

                        parentTip.showCentered();
                    }
                }
                adapter.notifyDataSetChanged();
                break;

            default:
                break;
        }
    }

    /**
     * Appends the relation-with-child detail row and a blank title row as splitter, for type-3
     * users after buildMyAccountItems. In the UserParents case this runs before addParentItems
     * sets relationType, but bindItem reads relationType again when drawing, so the row still
     * shows the final relation.
     */
    private void addRelationItems()
    {

        if(items == null)
            items = new JSONArray();

        JSONObject relationObj = new JSONObject();
        JSONObject splitterObj = new JSONObject();
        JSONObject followObj = new JSONObject();

        try {
                relationObj.put("leftText",getString(R.string.account_set_relation_with_child));
                relationObj.put("centerText",getRelationName(getRelationType()));
                relationObj.put("item_type",AccountItemHolder.ITEM_DETAIL);
                relationObj.put(ItemType.KEY_TYPE,ItemType.TYPE_RELATION);

                items.put(relationObj);

                splitterObj.put(AccountItemHolder.KEY_ITEM_TYPE,AccountItemHolder.ITEM_TITLE);
                items.put(splitterObj);


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Looks up a relation code in the session config's parentRelas list and returns the first
     * matching entry's name, or an empty string when the list is absent or no code matches.
     */
    private String getRelationName(int type)
    {
        String name = "";
        JSONArray relationships = UserSession.getInstance(this).getConfig().optJSONArray("parentRelas");

        if(relationships != null && relationships.length() > 0)
        {
            for(int i = 0;i<relationships.length();i++)
            {
                JSONObject item = relationships.optJSONObject(i);
                if(item != null && item.optInt("code") == type)
                {
                    name = item.optString("name");
                    break;
                }
            }
        }

        return name;
    }

    /**
     * Starts the device-log request under the loading dialog; when viewing a child the child's
     * userid is sent as student id, else null.
     */
    private void loadUserInfo()
    {
        showLoadingDialog(DIALOG_LOADING);
        String studentId = null;
        if(getIntent().getBooleanExtra("isCheckChild",false)){
            studentId = "" + getIntent().getIntExtra("userid",0);

        }

        UserSession.getInstance(this).executeTask(UserSession.buildDevicesLogParams(studentId),this);
    }

    /**
     * Rebuilds rows from session data by user type and sets the title and currentUser. For type 3
     * viewing a child it finds that child in the cached students, sets the main-parent flag from
     * its ismaster and requests its parents, whose result builds the rows. User types other than
     * 1, 2, 3 and 5 leave the rows as they were; callers notify the adapter themselves.
     */
    protected void refreshItems()
    {
        TextView titleTextView = (TextView) findViewById(R.id.navbar_top_title);
        switch(UserSession.getInstance(this).getUserType())
        {
            case 1:
                titleTextView.setText(getString(R.string.account_set_my_account));
                currentUser = UserSession.getInstance(this).getCurrentUser();
                buildMyAccountItems();
                break;

            case 2:
                titleTextView.setText(getString(R.string.account_set_my_account));
                currentUser = UserSession.getInstance(this).getCurrentUser();
                buildMyAccountItems();
                if(UserSession.getInstance(this).getUserType() == 3){
                    addStudentItems();
                }
                break;

            case 3:
                boolean isCheckChild = MyAccountActivity.this.getIntent().getBooleanExtra("isCheckChild",false);
                if(isCheckChild) {
                    titleTextView.setText(getString(R.string.account_set_bind_child2));

                    JSONObject checkingChild = UserSession.getInstance(this).getInfo();

                    if(checkingChild != null)
                    {
                        JSONArray allStudents = checkingChild.optJSONArray("students");
                        if(allStudents != null && allStudents.length() >0){
                            System.out.println("===students " + allStudents);
                            for(int i = 0; i<allStudents.length();i++)
                            {
                                JSONObject student = allStudents.optJSONObject(i);
                                // A missing userid extra is 0, which matches no real student.
                                if(student != null && student.optInt("userid") == MyAccountActivity.this.getIntent().getIntExtra("userid",0))
                                {
                                    currentUser = student;
                                    if(student.optString("ismaster").equalsIgnoreCase("1"))
                                        setMainParent(true);
                                    break;
                                }
                            }
                        }

                    }

                    loadChildInfo();
                }else {
                    titleTextView.setText(getString(R.string.account_set_my_account));
                    JSONObject userInfo = UserSession.getInstance(this).getInfo();
                    if (userInfo != null) {
                        // On their own account a type-3 user's data comes from the info's user
                        // object; with no cached info no rows are built.
                        currentUser = userInfo.optJSONObject("user");
                        buildMyAccountItems();
                    }
                }
                break;

            case 5:
                titleTextView.setText(getString(R.string.account_set_my_account));
                currentUser = UserSession.getInstance(this).getCurrentUser();
                buildMyAccountItems();
                break;
        }
    }

    /**
     * Requests the parents of the child named in the intent; the UserParents case of onTaskResult
     * builds the rows and closes the dialog.
     */
    protected void loadChildInfo()
    {
        showLoadingDialog(DIALOG_LOADING);
        UserSession.getInstance(this).executeTask(UserSession.userParentsParams("" + MyAccountActivity.this.getIntent().getIntExtra("userid",0)),this);
    }

    /**
     * Appends a settings title row and a relation detail row; items must already exist.
     */
    protected void addStudentItems()
    {
        JSONObject followObj = new JSONObject();
        JSONObject backupObj = new JSONObject();
        JSONObject recoveryObj = new JSONObject();
        JSONObject reltionObj = new JSONObject();

        try {
            followObj.put("title",getString(R.string.account_set_setting));
            followObj.put("item_type",AccountItemHolder.ITEM_TITLE);
            reltionObj.put("leftText",getString(R.string.account_set_relation_with_child));
            reltionObj.put("type_name",reltionObj.optInt("type_name"));
            reltionObj.put(AccountItemHolder.KEY_ITEM_TYPE,AccountItemHolder.ITEM_DETAIL);
            reltionObj.put("type",ItemType.TYPE_RELATION);
            backupObj.put("leftText",getString(R.string.account_set_backup));
            backupObj.put(AccountItemHolder.KEY_ITEM_TYPE,AccountItemHolder.ITEM_DETAIL);
            backupObj.put("type",ItemType.TYPE_SOCIAL_ACCOUNT);
            recoveryObj.put("leftText",getString(R.string.account_set_recovery));

            recoveryObj.put(AccountItemHolder.KEY_ITEM_TYPE,AccountItemHolder.ITEM_DETAIL);
            recoveryObj.put("type",ItemType.TYPE_SOCIAL_ACCOUNT);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        items.put(followObj);
        items.put(reltionObj);


    }

    /**
     * Replaces items with the base rows for currentUser, which must be set. The first row copies
     * currentUser: a header row for type-2 users or when viewing a child, otherwise a parent-style
     * row with a display name and role label followed by a splitter. Detail rows are added only on
     * the own-account screen: email, phone, password, forgot password, then gender and birthday
     * for type 2, a splitter, device log and account removal.
     */
    protected void buildMyAccountItems()
    {
        this.items = new JSONArray();

        JSONObject userHeaderObjs = new JSONObject();
        JSONObject emailObj = new JSONObject();
        JSONObject telObj = new JSONObject();
        JSONObject gendleObj = new JSONObject();
        JSONObject brithdayObj = new JSONObject();
        JSONObject splitterObj = new JSONObject();
        JSONObject followObj = new JSONObject();
        JSONObject socialObj = new JSONObject();
        JSONObject passwordObj = new JSONObject();
        JSONObject deleteObj = new JSONObject();
        JSONObject updatePaymentObj = new JSONObject();


        try {
            if (UserSession.getInstance(this).getUserType() == 2) {
                // Copied through a JSON string, so adding item_type and name leaves the session's
                // own object unchanged.
                userHeaderObjs = new JSONObject(currentUser.toString());
                userHeaderObjs.put(AccountItemHolder.KEY_ITEM_TYPE, AccountItemHolder.ITEM_USER_HEADER);
                items.put(userHeaderObjs);

            } else if(this.getIntent().getBooleanExtra("isCheckChild", false)) {
                userHeaderObjs = new JSONObject(currentUser.toString());
                userHeaderObjs.put(AccountItemHolder.KEY_ITEM_TYPE, AccountItemHolder.ITEM_USER_HEADER);
                items.put(userHeaderObjs);

            }else
            {
                userHeaderObjs = new JSONObject(currentUser.toString());
                userHeaderObjs.put(AccountItemHolder.KEY_ITEM_TYPE, AccountItemHolder.ITEM_PARENT);
                boolean isChineseLocale = UserSession.isChineseLocale(this);
                if(isChineseLocale)
                {
                    // name gets name_zh in Chinese locales, else name_en, or name_zh when name_en
                    // is empty.
                    userHeaderObjs.put("name",userHeaderObjs.optString("name_zh"));
                }else
                {
                    userHeaderObjs.put("name",userHeaderObjs.optString("name_en").equalsIgnoreCase("")?userHeaderObjs.optString("name_zh"):userHeaderObjs.optString("name_en"));
                }
                // Role label under the name: type 3 gets the parent label, type 5 visitor, any
                // other type teacher.
                if (UserSession.getInstance(this).getUserType() == 3) {
                    userHeaderObjs.put("bottomText", getString(R.string.identify_parent));
                } else if (UserSession.getInstance(this).getUserType() == 5)
                {
                    userHeaderObjs.put("bottomText", getString(R.string.user_type_visitor));
                }
                else {
                    userHeaderObjs.put("bottomText", getString(R.string.account_set_teacher));
                }
                userHeaderObjs.put("rightText","");
                items.put(userHeaderObjs);

                JSONObject titleObj = new JSONObject();
                titleObj.put(AccountItemHolder.KEY_ITEM_TYPE,AccountItemHolder.ITEM_TITLE);
                items.put(titleObj);
            }



            emailObj.put("leftText",getString(R.string.account_set_email));
            // Detail rows read from the copy, so for a child they show the child's data.
            emailObj.put("centerText",userHeaderObjs.optString("email"));
            emailObj.put(ItemType.KEY_TYPE, ItemType.TYPE_EMAIL);
            emailObj.put("valid_email",userHeaderObjs.optInt("valid_email"));

            emailObj.put(AccountItemHolder.KEY_ITEM_TYPE,AccountItemHolder.ITEM_DETAIL);

            telObj.put("leftText",getString(R.string.account_set_phone));
            telObj.put("centerText",userHeaderObjs.optString("phone"));
            telObj.put(ItemType.KEY_TYPE,ItemType.TYPE_PHONE);
            telObj.put("valid_phone",userHeaderObjs.optInt("valid_phone"));
            telObj.put(AccountItemHolder.KEY_ITEM_TYPE,AccountItemHolder.ITEM_DETAIL);

            passwordObj.put("leftText",getString(R.string.account_set_pwd));
            // Fixed placeholder shown in the disabled password field, not the real password.
            passwordObj.put("passText","asdfsf");
            passwordObj.put("rightText",getString(R.string.account_set_modify));
            passwordObj.put(AccountItemHolder.KEY_ITEM_TYPE,AccountItemHolder.ITEM_DETAIL);
            passwordObj.put(ItemType.KEY_TYPE,ItemType.TYPE_PASSWORD);

            gendleObj.put("leftText",getString(R.string.account_set_gender));
            // sex 1 shows man; any other value, including a missing key, shows woman.
            gendleObj.put("centerText",userHeaderObjs.optInt("sex")==1? getString(R.string.account_set_man): getString(R.string.account_set_woman));

            gendleObj.put(AccountItemHolder.KEY_ITEM_TYPE,AccountItemHolder.ITEM_DETAIL);
            gendleObj.put(ItemType.KEY_TYPE, ItemType.TYPE_GENDER);


            brithdayObj.put("leftText",getString(R.string.account_set_birth));
            brithdayObj.put("centerText",userHeaderObjs.optString("birthday"));
            brithdayObj.put(AccountItemHolder.KEY_ITEM_TYPE,AccountItemHolder.ITEM_DETAIL);
            brithdayObj.put(ItemType.KEY_TYPE, ItemType.TYPE_BIRTHDAY);



            splitterObj.put(AccountItemHolder.KEY_ITEM_TYPE, AccountItemHolder.ITEM_TITLE);

            updatePaymentObj.put("leftText",getString(R.string.device_log_title));
            updatePaymentObj.put(AccountItemHolder.KEY_ITEM_TYPE, AccountItemHolder.ITEM_DETAIL);
            // Built from deviceCount, so refreshItems after the device-log result shows the new
            // count.
            updatePaymentObj.put("centerText",""+deviceCount);
            updatePaymentObj.put(ItemType.KEY_TYPE,ItemType.TYPE_DEVICE_LOG);

            deleteObj.put("leftText",getString(R.string.account_remove));

            deleteObj.put(AccountItemHolder.KEY_ITEM_TYPE,AccountItemHolder.ITEM_DETAIL);
            deleteObj.put(ItemType.KEY_TYPE,ItemType.TYPE_REMOVE);

            followObj.put("leftText",getString(R.string.login_forget_pass));
            followObj.put(AccountItemHolder.KEY_ITEM_TYPE,AccountItemHolder.ITEM_DETAIL);
            followObj.put(ItemType.KEY_TYPE,ItemType.TYPE_FORGET_PASSWORD);


            socialObj.put("leftText",getString(R.string.account_set_social_account));
            socialObj.put("centerText","3");
            socialObj.put("rightText","");
            socialObj.put(AccountItemHolder.KEY_ITEM_TYPE,AccountItemHolder.ITEM_DETAIL);
            socialObj.put(ItemType.KEY_TYPE,ItemType.TYPE_SOCIAL_ACCOUNT);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // When viewing a child only the header row is added here; the rest comes from the
        // loadChildInfo result.
        if(!this.getIntent().getBooleanExtra("isCheckChild",false)){

            items.put(emailObj);
            items.put(telObj);
            items.put(passwordObj);
            items.put(followObj);

            if (UserSession.getInstance(this).getUserType() == 2) {
                items.put(gendleObj);
                items.put(brithdayObj);
            }

            splitterObj = new JSONObject();
            try {
                splitterObj.put(AccountItemHolder.KEY_ITEM_TYPE, AccountItemHolder.ITEM_TITLE);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            items.put(splitterObj);
            items.put(updatePaymentObj);
            items.put(deleteObj);
        }
    }

    /**
     * Appends the parents section: a title, one row per parent entry, an add-parent row and a hint
     * text. Each entry object is turned into a row in place, and the entry matching the signed-in
     * user's id sets relationType.
     */
    protected void addParentItems(JSONArray parents)
    {

        JSONObject relationObj = new JSONObject();
        JSONObject addParentObj = new JSONObject();

        JSONObject parentHintObj = new JSONObject();
        try{
            relationObj.put("title",getString(R.string.account_set_pair_parent));
            relationObj.put(AccountItemHolder.KEY_ITEM_TYPE, AccountItemHolder.ITEM_TITLE);
            items.put(relationObj);
        }catch(JSONException e)
        {
            e.printStackTrace();
        }

        if(parents != null)
        {
            if(parents.length() >0)
            {
                // Signed-in user's id from the cached session info; 0 when it is missing, so no
                // entry matches.
                JSONObject userObj = UserSession.getInstance(this).getInfo();
                JSONObject userData = null;
                if(userObj != null)
                {
                    userData = userObj.optJSONObject("user");
                }
                int userId = userData != null?userData.optInt("id"):0;

                for(int i = 0; i<parents.length();i++)
                {
                    // This local shadows the items field; rows are appended through this.items.
                    JSONObject items = parents.optJSONObject(i);

                    if(items != null )
                    {
                        if(items.optInt("userid") == userId)
                            relationType = items.optInt("type_name");
                        try {
                            items.put(AccountItemHolder.KEY_ITEM_TYPE, AccountItemHolder.ITEM_PARENT);
                            items.put("nameText",items.optString("name"));
                            // bottomText shows lasttime as a relative day; rightText shows the
                            // relation name for type_name.
                            String lastTime = MiscUtils.formatRelativeDay(this,items.optString("lasttime"));
                            items.put("bottomText", lastTime);
                            items.put("rightText", getRelationName(items.optInt("type_name")));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        this.items.put(items);
                    }
                }
            }
        }

        try {
            // The add-parent row has no userid or id, so bindItem draws it plainly and
            // ParentItemClickListener opens pairing for it.
            addParentObj.put(AccountItemHolder.KEY_ITEM_TYPE,AccountItemHolder.ITEM_PARENT);
            addParentObj.put("name",getString(R.string.account_set_add_parent));
            addParentObj.put("addParent",true);
            items.put(addParentObj);

        } catch (JSONException e) {
            e.printStackTrace();
        }



        try {
            parentHintObj.put(AccountItemHolder.KEY_ITEM_TYPE,AccountItemHolder.ITEM_TEXT);
            parentHintObj.put("text",getString(R.string.account_tip_master_hint2));
            items.put(parentHintObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Creates a new adapter on each call and attaches it; code that notifies before this has run
     * must check adapter for null.
     */
    protected void initView()
    {
        listView = (ListView) findViewById(R.id.listView);
        adapter = new AccountAdapter(this);
        listView.setAdapter(adapter);
    }

    private JSONArray getItems() {
        return items;
    }

    boolean isMainParent() {
        return isMainParent;
    }

    private void setMainParent(boolean mainParent) {
        isMainParent = mainParent;
    }

    String getDelParentId() {
        return delParentId;
    }

    /**
     * Set by the confirm listeners just before the unbinding request.
     */
    void setDelParentId(String value) {
        delParentId = value;
    }

    int getRelationType() {
        return relationType;
    }


    private String getPhotoPath() {
        return photoPath;
    }

    JSONObject getCurrentUser() {
        return currentUser;
    }

    String getRelatedUserId() {
        return relatedUserId;
    }

    void setRelatedUserId(String value) {
        relatedUserId = value;
    }

    /**
     * Called by RelationSelectListener before it sends the relation request.
     */
    void setRelationType(int value) {
        relationType = value;
    }

    private PictureDialog getPictureDialog()
    {
        return pictureDialog;
    }

    /**
     * Continues the avatar flow (camera 1001 or album 1002, then crop, then upload) and rebuilds
     * rows when a page started from ItemActionClickListener returns on 1014.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            case 1001:
                // Result code 123 from the camera screen stops the flow without cropping.
                if(resultCode == 123)
                    return;

                // From Android 7 (API 24) file URIs may not be passed to other apps, so a
                // FileProvider content URI is used; its authority must match the provider declared
                // for the app.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri photoURI = FileProvider.getUriForFile(this, "hk.calberio.kdg.fileprovider", new File(photoPath));
                    startCrop(photoURI);
                }else
                {
                    startCrop(Uri.fromFile(new File(photoPath)));
                }
                break;
            case 1013:
                if (data == null) return;
                Bitmap bitmap = null;
                bitmap = FileHelper.decodeBitmapFromUri(this, imageUri);

                if (bitmap != null) {
                    uploadAvatar(bitmap);
                    return;
                }
                break;

            case 1002:
                try {
                    // Takes the first album selection; an empty list throws, is caught, and
                    // nothing happens.
                    File file = new File(ImageUtils.selectedPaths.get(0));
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Uri photoURI = FileProvider.getUriForFile(this, "hk.calberio.kdg.fileprovider", file);
                        startCrop(photoURI);
                    }else
                    {
                        startCrop(Uri.fromFile(file));
                    }

                }catch(Exception e)
                {
                    e.printStackTrace();
                }


                break;

            // Crop result: on success the cropped image is decoded and uploaded; result code 204
            // shows the error carried in the crop result.
            case 203:
                CropImageView.CropResult cropResult = CropImage.getActivityResult(data);
                if(resultCode ==  RESULT_OK)
                {
                    Uri selectedImage = cropResult.getUri();
                    Bitmap photo_bmp1 = FileHelper.decodeBitmapFromUri(this, selectedImage);

                    if(photo_bmp1 != null)
                        uploadAvatar(photo_bmp1);
                }else if(resultCode == 204){
                    showMsgDialog(cropResult.getError().getMessage(), null, null);
                }
                break;



            // Any result code refreshes, so edits made on the opened page show up.
            case 1014:
                refreshItems();
                if(adapter !=null)
                    adapter.notifyDataSetChanged();
                break;

            default:
                break;
        }
    }

    /**
     * Opens the cropper with guidelines and a fixed 1:1 ratio; its result comes back through
     * onActivityResult case 203.
     */
    public void startCrop(Uri uri)
    {
        CropImage.activity(uri).setGuidelines(CropImageView.Guidelines.ON).setAspectRatio(1,1).start(this);
    }

    /**
     * Unregisters from the application's activity list and resets the shared photo-album state.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((CalberioApp)getApplication()).removeActivity(this);

        clearPhotoAlbumState();
    }

    /**
     * Logout prompt; the listener set through setCancelListener shows the loading dialog and sends
     * the logout request handled in TaskType_UserLogout.
     */
    public void onRightTextClick(View v)
    {
        CustomerMsgDialog msgDialog = new CustomerMsgDialog(this,
                null,
                this.getString(R.string.confirm),
                this.getString(R.string.cancel),
                this.getString(R.string.logout_confirm));
        msgDialog.setCancelListener(new CustomerMsgDialog.CancelListener() {
            @Override
            public void onClick() {
                showLoadingDialog(DIALOG_LOADING_FINISH);
                UserSession.getInstance(MyAccountActivity.this).executeTask(UserSession.buildUserLogoutParams(),MyAccountActivity.this);
            }
        });

        msgDialog.showCentered();
    }

    /**
     * Wraps the base context with the language the user picked: a langs entry with opt 1 maps cht,
     * zh and en to Traditional Chinese, Simplified Chinese and English; without a match the device
     * default stays, and if several entries have opt 1 the last one wins.
     */
    @Override
    protected void attachBaseContext(Context base) {

        Locale  locale = Locale.getDefault();

        if(UserSession.getInstance(base).getInfo() != null){
            JSONArray arrays = UserSession.getInstance(this).getInfo().optJSONArray("langs");
            if(arrays != null && arrays.length() > 0)
            {
                for(int i = 0; i<arrays.length();i++)
                {
                    JSONObject obj = arrays.optJSONObject(i);

                    if(obj.optInt("opt") == 1)
                    {
                        if(obj.optString("lang_code").equalsIgnoreCase("cht"))
                        {
                            locale = Locale.TRADITIONAL_CHINESE;
                        }

                        if(obj.optString("lang_code").equalsIgnoreCase("zh"))
                        {
                            locale = Locale.SIMPLIFIED_CHINESE;
                        }



                        if(obj.optString("lang_code").equalsIgnoreCase("en"))
                        {
                            locale = Locale.ENGLISH;
                        }
                    }

                }
            }
        }

        super.attachBaseContext(CalberioContextWrapper.wrapWithLocale(base, locale));
    }
}
