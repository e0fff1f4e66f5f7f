/*
 * Shows one ordered item and lets the user give it a whole-star rating, write a review of at least
 * ten characters, attach up to nine photos and tick suggested "guess you like" tags, then sends
 * the review to the server. The photos live in static lists on ImageUtils (selectedPaths, bitmaps,
 * encodedThumbs) that other screens share, so this activity clears them on entry and on destroy
 * and always edits them together by index. In edit mode the existing comment is filled in and its
 * remote images are downloaded one at a time before the grid is sized and the tag list is
 * requested. Submitting is a loop: each bitmap is uploaded on its own, onTaskResult collects the
 * returned name and starts the next upload, and once none are left submitComment runs again and
 * sends the reply with the joined names.
 */
package hk.calberio.kdg.eshop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.prirario.AndroidUtils;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.eshop.adapter.PhotoCommentAdapter;
import hk.calberio.kdg.photoalbum.FileUtils;
import hk.calberio.kdg.photoalbum.ImageUtils;
import hk.calberio.kdg.photoalbum.PhotoAlbumActivity;
import hk.calberio.kdg.photoview.PhotoViewPopup;
import hk.calberio.kdg.takepictures.Camera;
import hk.calberio.kdg.widget.PictureDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.FileHelper;
import hk.welrolor.UserSession;
import hk.beldelix.widget.ShapeDrawables;
import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener only for the back button; it also passes itself to
 * UserSession.executeTask, so every server reply comes back through onTaskResult.
 */
public class CommentAddActivity extends BaseActivity implements View.OnClickListener{


    /**
     * Values for the "pageType" intent extra; a missing extra means add mode, and edit mode also
     * needs a "comment" object inside the item JSON.
     */
    public static final int PAGE_TYPE_ADD = 1;
    public static final int PAGE_TYPE_EDIT = 2;


    /**
     * Order item parsed from the "data" extra; the fields read from it are img, goodsName,
     * specificationsName, amount, number, dataId, eshopOrderItemId, dataType and comment.
     */
    private JSONObject itemJson;

    private ImageView goodsImage;
    private TextView goodsNameView;
    private TextView specificationView;
    private TextView priceView;
    private TextView numberView;
    private RatingBar ratingBar;
    /**
     * Whole stars taken from the rating bar; zero means not rated and stops submitComment.
     */
    private int starRating;
    private LinearLayout guessLikeLayout;
    /**
     * Tag entries from the server's "data" array; each entry's "isCheck" flag is changed in place
     * by the tag views and read back when the review is sent.
     */
    private JSONArray guessLikeList;
    private EditText contentEdit;

    private TextView submitButton;


    //picture picker
    private HorizontalScrollView horizontalScroll;
    private GridView pictureGridView;
    private PhotoCommentAdapter photoAdapter;
    private PictureDialog pictureDialog;
    /**
     * Output file handed to the camera screen; it is added to selectedPaths only when request 1001
     * returns RESULT_OK.
     */
    private String cameraImagePath;
    /**
     * Server names of the uploaded photos, in upload order; created on the first successful upload
     * and joined with commas into imageIds.
     */
    private ArrayList<String> uploadedNames;


    /**
     * Queue of remote image URLs from the edit-mode comment, consumed from the head as each
     * download finishes.
     */
    List<String>pendingImageList;
    private int pageType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_comment_add);
        // initView must run first because initData writes into the views and calls setGridColumns,
        // which needs pictureGridView and photoAdapter.
        initView();
        initData();
    }


    /**
     * Looks the URL up in the image loader's disk cache; if the lookup gives no file, the
     * exception from getPath is caught and an empty name is returned.
     */
    public static  String getCachedImagePath(String url){
        File imageFile = com.nostra13.universalimageloader.core.assist.DiscCacheUtil.findInCache(url,
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().getDiscCache());
        String name = "";
        try {
            name = imageFile.getPath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return name;
    }
    private void initData(){
        pageType=getIntent().getIntExtra("pageType",PAGE_TYPE_ADD);
        try {
            itemJson=new JSONObject(getIntent().getStringExtra("data"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //清除缓存
        if(ImageUtils.selectedPaths.size()!=0){
            ImageUtils.selectedPaths.clear();
            ImageUtils.selectedPaths=new ArrayList<String>();
        }
        if(ImageUtils.bitmaps.size()!=0){
            ImageUtils.bitmaps.clear();
            ImageUtils.bitmaps=new ArrayList<Bitmap>();
        }
        if(ImageUtils.encodedThumbs.size()!=0){
            ImageUtils.encodedThumbs.clear();
            ImageUtils.encodedThumbs=new ArrayList<String>();
        }
        FileUtils.clearCache();

        ImageLoaderHelper.displayDefault(itemJson.optString("img"),goodsImage);
        goodsNameView.setText(itemJson.optString("goodsName"));
        specificationView.setText(itemJson.optString("specificationsName"));
        priceView.setText(itemJson.optString("amount"));
        // Shown with a leading x, e.g. number 2 becomes "x2".
        numberView.setText("x" + itemJson.optString("number"));
        if(pageType==PAGE_TYPE_ADD){
            //add page
            setGridColumns(0);//初始化图片
            requestGuessLikeList();//请求猜你喜欢列表
        }else{
            //edit page
            JSONObject commentJson=itemJson.optJSONObject("comment");
            // Prefills rating and text from the saved comment; starRating is set as well because
            // the submit check reads the field, not the bar.
            starRating=commentJson.optInt("starRating");
            ratingBar.setRating(starRating);
            contentEdit.setText(commentJson.optString("content"));
            JSONArray imgList=commentJson.optJSONArray("imgList");

            pendingImageList=new ArrayList<>();
            // The images are fetched one after another through loadPendingImage; the grid and the
            // tag request only run once that chain has emptied the queue.
            if(imgList!=null&&imgList.length()>0){
                for(int i=0;i<imgList.length();i++){
                    pendingImageList.add(imgList.optString(i));
                }
                //下载缓存图片
                ImageView imageView=new ImageView(CommentAddActivity.this);
                showLoadingDialog(DIALOG_LOADING);
                loadPendingImage(pendingImageList.get(0),imageView);

            }else{
                setGridColumns(0);//初始化图片
                requestGuessLikeList();//请求猜你喜欢列表
            }
        }

    }


    private void initPictureGrid() {
        horizontalScroll = (HorizontalScrollView)findViewById(R.id.horizontal_scroll);
        pictureGridView = (GridView) findViewById(R.id.picture_gridView);
        photoAdapter = new PhotoCommentAdapter(this);
        pictureGridView.setAdapter(photoAdapter);
        pictureGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view , int position, long id) {
                // The cap is reset on every tap because ImageUtils.maxSelection is static and
                // other screens can change it.
                ImageUtils.maxSelection = 9;

                // At nine photos setGridColumns adds no add cell, so every position is a photo and
                // the tap opens the viewer with every entry unselected.
                if (ImageUtils.bitmaps.size() == ImageUtils.maxSelection) {
                    HashMap<Integer, Boolean> map = new HashMap<Integer, Boolean>();
                    for (int i = 0; i < ImageUtils.bitmaps.size(); i++) {
                        map.put(i, false);
                    }

                    PhotoViewPopup photoViewPopup = new PhotoViewPopup(CommentAddActivity.this, position);
                    photoViewPopup.setSelectionMap(map);
                    photoViewPopup.show(view);
                } else {
                    // A position equal to the photo count is the trailing add cell, e.g. with 3
                    // photos position 3 opens the picture dialog.
                    if (position == ImageUtils.bitmaps.size()) {
                        if (position == ImageUtils.maxSelection) {
                            Toast.makeText(CommentAddActivity.this, String.format(CommentAddActivity.this.getResources().getString(R.string.photoalbum_most_pic), "" + ImageUtils.maxSelection), Toast.LENGTH_SHORT).show();
                        } else {
                            showPictureDialog();
                        }
                    } else {
                        HashMap<Integer, Boolean> map = new HashMap<Integer, Boolean>();
                        for(int i=0;i< ImageUtils.bitmaps.size();i++){
                            map.put(i,false);
                        }
                        PhotoViewPopup photoViewPopup = new PhotoViewPopup(CommentAddActivity.this, position);
                        photoViewPopup.setSelectionMap(map);
                        photoViewPopup.show(view);
                    }

                }
            }
        });


        // Delete callback: rebuilds the three parallel lists without the entry at position, so
        // they stay aligned by index.
        photoAdapter.setListener(new PhotoCommentAdapter.OnPhotoSelectListener() {
            @Override
            public void onPhotoSelect(int position) {
                ArrayList<Bitmap> newBitArr = new ArrayList<Bitmap>();
                ArrayList<String> newStrArr = new ArrayList<String>();
                ArrayList<String> encodedArr = new ArrayList<String>();
                int delCount = 0;
                int reducedCount = 0;
                for(int i=0;i< ImageUtils.bitmaps.size();i++){
                    if(i!=position){
                        reducedCount++;
                        newBitArr.add(ImageUtils.bitmaps.get(i));
                        newStrArr.add(ImageUtils.selectedPaths.get(i));
                        encodedArr.add(ImageUtils.encodedThumbs.get(i));
                    }else{
                        delCount++;
                    }
                }
                /**
                 * 当删除个数等于总个数时
                 */
                if (delCount == ImageUtils.bitmaps.size()) {
                    if (ImageUtils.selectedPaths.size() != 0) {
                        ImageUtils.selectedPaths.clear();
                        ImageUtils.selectedPaths = new ArrayList<String>();
                    }
                    if (ImageUtils.bitmaps.size() != 0) {
                        ImageUtils.bitmaps.clear();
                        ImageUtils.bitmaps = new ArrayList<Bitmap>();
                    }
                    if (ImageUtils.encodedThumbs.size() != 0) {
                        ImageUtils.encodedThumbs.clear();
                        ImageUtils.encodedThumbs = new ArrayList<String>();
                    }
                    ImageUtils.lastRotation = 0;

                    setGridColumns(ImageUtils.selectedPaths.size());
                } else if (reducedCount != ImageUtils.bitmaps.size()) {
                    ImageUtils.bitmaps = newBitArr;
                    ImageUtils.selectedPaths = newStrArr;
                    ImageUtils.encodedThumbs = encodedArr;
                    ImageUtils.lastRotation = ImageUtils.bitmaps.size();
                    setGridColumns(ImageUtils.selectedPaths.size());
                }
            }
        });
    }

    /**
     * The loading dialog is closed in onTaskResult when the list arrives or an error comes back.
     */
    private void requestGuessLikeList(){
        showLoadingDialog(DIALOG_LOADING);
        HashMap<String,Object> params= UserSession.buildCommentGuessLikeListParams();
        UserSession.getInstance(this).executeTask(params,this);
    }

    /**
     * Entered twice per review: first from the submit button, then again from onTaskResult once
     * every photo is uploaded, when the upload branch is skipped and the reply is sent.
     */
    private void submitComment(){
        String content=contentEdit.getText().toString();
        String dataId=itemJson.optString("dataId");
        String eshopOrderItemId=itemJson.optString("eshopOrderItemId");
        int dataType=itemJson.optInt("dataType");
        if(starRating==0){
            showSimpleMessage(getString(R.string.ehosp_comment_input_rating));
            return;
        }
        // The review must be at least 10 characters; the rating check above runs first, so an
        // unrated review only shows the rating message.
        if(TextUtils.isEmpty(content)||content.length()<10){
            showSimpleMessage(getString(R.string.ehosp_comment_input_tips));
            return;
        }
        //判断是否有图片
        if(ImageUtils.bitmaps!=null&&ImageUtils.bitmaps.size()>0){
            uploadNextPhoto();
            return;
        }
        String imageIds=null;
        // imageIds stays null when nothing was uploaded; names "a" and "b" become "a,b" after the
        // trailing comma is cut.
        if(uploadedNames!=null&&uploadedNames.size()>0){
            imageIds="";
            for(int i=0;i< uploadedNames.size();i++){
                imageIds+=uploadedNames.get(i)+",";
            }
            if(!TextUtils.isEmpty(imageIds)){
                imageIds=imageIds.substring(0,imageIds.length()-1);
            }
        }
        String guessIds="";
        // Only checked tags are sent, e.g. ids 3 and 7 checked give "3,7"; with none checked an
        // empty string is sent.
        if(guessLikeList !=null){
            for(int i = 0; i< guessLikeList.length(); i++){
                if(guessLikeList.optJSONObject(i).optBoolean("isCheck")){
                    guessIds+= guessLikeList.optJSONObject(i).optString("id")+",";
                }
            }
            if(!TextUtils.isEmpty(guessIds)){
                guessIds=guessIds.substring(0,guessIds.length()-1);
            }
        }
        showLoadingDialog(DIALOG_LOADING);
        HashMap<String,Object> params=UserSession.buildCommentReplyParams(content,dataId,dataType,eshopOrderItemId,
                "",starRating,"0",
                guessIds,imageIds);

        // In edit mode the saved comment's id is added under "params_id"; add mode sends no id.
        if(pageType==PAGE_TYPE_EDIT){
            params.put("params_id",itemJson.optJSONObject("comment").optInt("id"));
        }

        UserSession.getInstance(this).executeTask(params,this);
    }

    /**
     * Downloads one URL; success appends the cached disk path and failure appends an empty path,
     * so selectedPaths keeps one entry per URL in order, then the next URL is loaded until the
     * queue is empty.
     */
    private void loadPendingImage(String path,final ImageView imageView){

        ImageLoaderHelper.displayWithListener(path, imageView, new com.nostra13.universalimageloader.core.assist.ImageLoadingListener() {
            @Override
            public void onLoadingFailed(String s, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                ImageUtils.selectedPaths.add("");
                pendingImageList.remove(0);
                if(pendingImageList.size()==0){
                    setGridColumns(ImageUtils.selectedPaths.size());
                    requestGuessLikeList();//请求猜你喜欢列表
                }else{
                    loadPendingImage(pendingImageList.get(0),imageView);
                }

            }

            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                // The head is read before it is removed, because the cache path is looked up by
                // its URL.
                ImageUtils.selectedPaths.add(CommentAddActivity.getCachedImagePath(pendingImageList.get(0)));
                pendingImageList.remove(0);
                if(pendingImageList.size()==0){
                    setGridColumns(ImageUtils.selectedPaths.size());
                    requestGuessLikeList();//请求猜你喜欢列表
                }else{
                    loadPendingImage(pendingImageList.get(0),imageView);
                }

            }

            @Override
            public void onLoadingCancelled(String s, View view) {
                // A cancelled load is retried with the same URL and the queue is not advanced.
                loadPendingImage(s,imageView);
            }
        });



    }
    /**
     * Sizes the horizontal grid as one row: one cell per photo plus an add cell while under nine
     * photos.
     */
    private void setGridColumns(int imgCount) {
        if (imgCount < 9) {
            imgCount = imgCount + 1;
        }

        // Cell width is a third of the screen after 60 px; e.g. width 1080 gives 340, and 2 photos
        // give 3 cells and a grid 350 * 3 = 1050 px wide.
        int itemWidth = (getWindowManager().getDefaultDisplay().getWidth() - 60) / 3;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((itemWidth + 10)* imgCount,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        pictureGridView.setLayoutParams(params);
        pictureGridView.setColumnWidth(itemWidth);
        pictureGridView.setNumColumns(imgCount);
        photoAdapter.refresh();
        final int allItems = imgCount;
        final int mItemWidth = itemWidth;
        // The scroll is delayed 100 ms so the new grid width is laid out first; it scrolls to the
        // end so the newest cell and the add cell are in view.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                horizontalScroll.scrollTo(mItemWidth * allItems, 0);
            }
        }, 100);
    }


    private void initView() {
        findViewById(R.id.btn_left).setOnClickListener(this);
        goodsImage=(ImageView)findViewById(R.id.goods_img);
        goodsNameView=(TextView)findViewById(R.id.goods_name_tv);
        specificationView=(TextView)findViewById(R.id.goods_specif_tv);
        priceView=(TextView)findViewById(R.id.goods_price_tv);
        numberView=(TextView)findViewById(R.id.goods_number_tv);
        //rating bar
        ratingBar=(RatingBar)findViewById(R.id.ratingbar);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                // The float rating is truncated, e.g. 3.5 stores 3.
                starRating=(int)v;
            }
        });
        contentEdit=(EditText) findViewById(R.id.content_edit);
        //like wrapper
        guessLikeLayout=(LinearLayout)findViewById(R.id.like_layout);

        submitButton=(TextView)findViewById(R.id.submit_btn);
        int radius= DensityUtils.dpToPx(this,25);
        // Eight radii because each of the four corners takes an x and a y radius, all 25 dp here.
        submitButton.setBackground(ShapeDrawables.createColorGradient(new int[]{0xffEF9420,0xffE88406},
                new float[]{radius,radius,radius,radius,radius,radius,radius,radius}));
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitComment();
            }
        });


        initPictureGrid();

    }

    /**
     * The dialog is built once and reused; each choice checks the nine-photo cap again before
     * acting.
     */
    private void showPictureDialog(){
        if (pictureDialog == null) {
            pictureDialog = new PictureDialog(this);
            pictureDialog.setListener(new PictureDialog.PictureDialogListener() {
                @Override
                public void onItemSelected(int index) {

                    Intent in;
                    ImageUtils.maxSelection = 9;
                    if (ImageUtils.bitmaps.size() == ImageUtils.maxSelection) {
                        Toast.makeText(CommentAddActivity.this,
                                String.format(CommentAddActivity.this.getResources().getString(R.string.photoalbum_most_pic), "" + ImageUtils.maxSelection),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                    switch (index){
                        case R.id.dialog_item1:
                            // Camera request 1001: the output path is created first and given to
                            // both the adapter and the camera screen, and onActivityResult adds it
                            // to the list.
                            File file= FileHelper.createCameraImageFile(CommentAddActivity.this);
                            cameraImagePath = file.getAbsolutePath();
                            photoAdapter.setFolderPath(cameraImagePath);
                            in = new Intent(CommentAddActivity.this, Camera.class);
                            in.putExtra("EXTRA_AUTO_ADJUST_DIRECTION", true);
                            in.putExtra("extra_output_file", cameraImagePath);
                            startActivityForResult(in, 1001);
                            break;
                        case R.id.dialog_item2:
                            in = new Intent(CommentAddActivity.this,PhotoAlbumActivity.class);
                            startActivityForResult(in,1002);
                            break;
                        case R.id.dialog_item3:
                            pictureDialog.dismiss();
                            break;
                        default:
                            break;

                    }
                }
            });
        }
        pictureDialog.show();
    }

    /**
     * Always uploads the head bitmap; onTaskResult removes it on success, so each call handles the
     * next photo in order.
     */
    private void uploadNextPhoto(){

        // With no bitmaps left there is nothing to send, so the dialog is removed and the method
        // returns.
        if(ImageUtils.bitmaps ==null||ImageUtils.bitmaps.size()==0){
            removeDialog(DIALOG_LOADING_FINISH);
            return;
        }
        showLoadingDialog(DIALOG_LOADING);
        Bitmap bm= ImageUtils.bitmaps.get(0);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG at quality 100, then Base64 and URL-encoded; the file name is the current time in
        // milliseconds plus ".jpg".
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] data = baos.toByteArray();
        String base64 = Base64.encodeToString(data, Base64.DEFAULT);
        base64 = AndroidUtils.urlEncode(base64);
        HashMap<String,Object> params=UserSession.buildDailyUploadFileParams(base64,(new Date()).getTime()+".jpg");
        UserSession.getInstance(this).executeTask(params,this);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_left:
            {
                finish();
            }
            break;
        }
    }

    @Override
    public void onTaskResult(ApiTask.TaskType which, Object result) {
        super.onTaskResult(which, result);
        if(result instanceof  Error){
            removeDialog(DIALOG_LOADING);

            showMsgDialog(((Error) result).getMessage(),null,null);
            return;
        }
        JSONObject resultJson=null;
        if(result instanceof JSONObject){
            resultJson=(JSONObject)result;
        }
        switch (which){
            case TaskType_Comment_Reply:
                removeDialog(DIALOG_LOADING);

                // A sent reply returns RESULT_OK to the caller and closes this screen.
                setResult(RESULT_OK);
                finish();
                break;
            case TaskTYpe_UpLoadfileDialy://upload pic
                // Drops the uploaded head from all three lists together so their indexes stay
                // aligned, then records the server name.
                ImageUtils.bitmaps.remove(0);
                ImageUtils.selectedPaths.remove(0);
                ImageUtils.encodedThumbs.remove(0);
                ImageUtils.lastRotation--;
                if(uploadedNames ==null){
                    uploadedNames =new ArrayList<String>();
                }
                uploadedNames.add(resultJson.optString("name"));
                // When the last photo is uploaded, submitComment runs again, finds no bitmaps and
                // sends the reply with the collected names.
                if(ImageUtils.bitmaps.size()==0){
                    submitComment();
                    return;
                }
                uploadNextPhoto();
                break;
            case TaskType_Comment_Guess_Like_List:
                removeDialog(DIALOG_LOADING);
                // The tag list replaces any earlier one and the tag row is rebuilt from it.
                guessLikeList =resultJson.optJSONArray("data");
                showGuessLikeTags();
                break;
            default:
                break;

        }


    }
    /**
     * Builds the tag row from guessLikeList, first marking as checked the ids listed in the saved
     * comment's guessLikeIdList, which exists only in edit mode.
     */
    public void showGuessLikeTags(){
        if(guessLikeList ==null){return;}
        JSONObject commentJson = itemJson.optJSONObject("comment");
        JSONArray idList=commentJson==null?null:commentJson.optJSONArray("guessLikeIdList");

        if(idList!=null){
            for(int i=0;i<idList.length();i++){
                for(int j=0;j< guessLikeList.length();j++){
                    // Matches by integer id, so a saved id checks every entry with the same id.
                    if(idList.optInt(i)== guessLikeList.optJSONObject(j).optInt("id")){
                        try {
                            guessLikeList.optJSONObject(j).put("isCheck",true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }



        // Old tags are removed first so calling this again does not duplicate the row.
        guessLikeLayout.removeAllViews();
        for(int i=0;i< guessLikeList.length();i++){

            final TextView tag=new TextView(this);
            tag.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
            tag.setPadding(DensityUtils.dpToPx(this,10),DensityUtils.dpToPx(this,2),
                    DensityUtils.dpToPx(this,10),DensityUtils.dpToPx(this,2));
            tag.setBackground(ShapeDrawables.createStrokedDrawable(activityContext,25,Color.TRANSPARENT, Color.parseColor("#949494"),1));
            LinearLayout.MarginLayoutParams layoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0,0, DensityUtils.dpToPx(this,5),0);
            tag.setLayoutParams(layoutParams);
            tag.setTextColor(Color.parseColor("#949494"));

            tag.setText(guessLikeList.optJSONObject(i).optString("content"));
            // Checked tags use the orange stroke and text, unchecked ones grey; the click handler
            // below uses the same two styles.
            if(guessLikeList.optJSONObject(i).optBoolean("isCheck")){
                tag.setBackground(ShapeDrawables.createStrokedDrawable(activityContext,25,Color.TRANSPARENT, Color.parseColor("#DB8526"),1));
                tag.setTextColor(Color.parseColor("#DB8526"));
            }else{
                tag.setBackground(ShapeDrawables.createStrokedDrawable(activityContext,25,Color.TRANSPARENT, Color.parseColor("#949494"),1));
                tag.setTextColor(Color.parseColor("#949494"));

            }
            // Copied into a final local so each listener toggles its own entry.
            final int position=i;


            tag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    try {
                        // Flips the flag in the JSON entry itself, which is what submitComment
                        // reads, then restyles the tag to match.
                        guessLikeList.optJSONObject(position).put("isCheck",!guessLikeList.optJSONObject(position).optBoolean("isCheck"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if(guessLikeList.optJSONObject(position).optBoolean("isCheck")){
                        tag.setBackground(ShapeDrawables.createStrokedDrawable(activityContext,25,Color.TRANSPARENT, Color.parseColor("#DB8526"),1));
                        tag.setTextColor(Color.parseColor("#DB8526"));
                    }else{
                        tag.setBackground(ShapeDrawables.createStrokedDrawable(activityContext,25,Color.TRANSPARENT, Color.parseColor("#949494"),1));
                        tag.setTextColor(Color.parseColor("#949494"));

                    }

                }
            });

            guessLikeLayout.addView(tag);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled; a cancelled camera or album leaves the grid as it
        // was.
        if(resultCode == RESULT_OK && resultCode != RESULT_CANCELED){
            switch (requestCode){
                case 1002:

                    setGridColumns(ImageUtils.selectedPaths.size());
                    break;
                case 1001:
                    if(resultCode==123){
                        return;
                    }
                    // The camera photo is appended to the shared path list and the grid is resized
                    // to include it.
                    ImageUtils.selectedPaths.add(cameraImagePath);
                    setGridColumns(ImageUtils.selectedPaths.size());
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        if(ImageUtils.selectedPaths.size()!=0){
            ImageUtils.selectedPaths.clear();
            ImageUtils.selectedPaths=new ArrayList<String>();
        }
        if(ImageUtils.bitmaps.size()!=0){
            ImageUtils.bitmaps.clear();
            ImageUtils.bitmaps=new ArrayList<Bitmap>();
        }
        if(ImageUtils.encodedThumbs.size()!=0){
            ImageUtils.encodedThumbs.clear();
            ImageUtils.encodedThumbs=new ArrayList<String>();
        }
        ImageUtils.lastRotation = 0;
        ImageUtils.maxSelection = 9;
        FileUtils.clearCache();
        super.onDestroy();
    }


}
