/*
 * Runs one server request per instance on an AsyncTask worker thread, with the endpoint chosen by
 * the TaskType the caller puts in a params map. The constructor builds the URL with buildUrl and
 * writes it into that same map, and doInBackground hands the map to the UserSession singleton,
 * which sends it and returns the reply. Before the reply goes back, some types change the cached
 * login, AppPrefsCache entries, the IM SDK login or the video licence. The calls run in this
 * order: constructor, then execute, which drives onPreExecute, doInBackground and onPostExecute,
 * with cancelRequest callable at any point. The listener hears about a finished task only while
 * UserSession's running-task registry holds the key made of the type plus the listener's hash
 * code, and cancelRequest removes that key.
 */
package hk.welrolor;

import android.content.Context;
import android.os.AsyncTask;

import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.qcloud.tuicore.TUILogin;
import com.tencent.rtmp.TXLiveBase;
import com.tencent.rtmp.TXLiveBaseListener;

import com.prirario.AndroidUtils;

import de.greenrobot.event.EventBus;

import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.bean.AdvertiseBean;
import hk.calberio.kdg.bean.DiaryRule;
import hk.calberio.kdg.bean.LastUser;
import hk.beldelix.Logger;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The String varargs of execute are ignored, because doInBackground reads only the map given to
 * the constructor. Progress values are plain Objects so that reportProgress can forward any pair.
 * The result is an Object because, depending on the type, it is the raw reply, an Error, or a
 * converted value.
 */
public class ApiTask extends AsyncTask<String, Object, Object> {
    /**
     * When this key is in params, its value is passed back unchanged through onTaskSuccess
     * instead of onTaskResult being called.
     */
    public static final String TAG_KEY = "tag_";
    /**
     * Only whether this key is present is checked, never its value, and only for
     * TaskType_GetDailyTopicBannerParams. With the key present and a non-null JSONObject from
     * UserSession.getExtraInfo, doInBackground returns that object and sends no request.
     */
    public static final String USE_CACHE_KEY = "useCache_";

    /**
     * Each constant picks the endpoint in buildUrl and any extra handling in doInBackground.
     * Several constants share one endpoint. For example, TaskType_Agenda, TaskType_Agenda_More,
     * TaskType_Notice, TaskType_IM, TaskType_Homework and TaskType_Homework_Details all map to
     * agenda/list, so the server tells them apart by the other params while the client tells them
     * apart by type.
     */
    public enum TaskType {
        /**
         * TaskType_UserLogin and TaskType_UserLoginOnlyVerify post to the same user/login path,
         * but only TaskType_UserLogin saves the reply, restarts the heartbeat and starts IM work.
         * TaskType_UserLogout clears local session state whatever the reply holds.
         */
        TaskType_BaseData, TaskType_BaseSubjects, TaskType_UserLogin, TaskType_userGenVcode, TaskType_userLoginUnlock, TaskType_UserLoginOnlyVerify, TaskType_UserLogout, TaskType_UserInfo, TaskType_UserParents, TaskType_UserBinding, TaskType_UserBindings, TaskType_UserUnBinding, TaskType_UserUnBindingStudents, TaskType_BindingAudi,
        TaskType_UserResetPwd, TaskType_ResetPwdVcode, TaskType_UserModifyPwd, TaskType_UserSchools, TaskType_UserConfirmEmail, TaskType_UserPhoneVcode, TaskType_RegUserPhoneVcode, TaskType_UserConfirmPhone, TaskType_RegUserConfirmPhone,
        /**
         * TaskType_UserModify merges the returned user into the cached login, with a target that
         * depends on the session's user type; TaskType_ExperienceAdd is one of the seven types
         * sent with sendRequest instead of sendRequest2.
         */
        TaskType_UserChangeStu, TaskType_UserModify, TaskType_ExperienceAdd, TaskType_ExperienceDel, TaskType_userMasterParentSet,
        TaskType_userMasterParentReset, TaskType_GroupsList, TaskType_GroupsLayers, TaskType_UpdateGroups, TaskType_GroupsMembers, TaskType_AgendaLabel, TaskType_AgendaUserList, TaskType_AgendaUserListNoReply, TaskType_AgendaScUserList, TaskType_AgendaScUserListNoReply,
        /**
         * TaskType_MessageSend and TaskType_SendDepts here, together with TaskType_ExperienceAdd,
         * TaskType_DiaryCreate, TaskType_HomeworkCreate, TaskType_Uploadfile and
         * TaskTYpe_UpLoadfileDialy, are the seven types sent through UserSession.sendRequest.
         * Every other type goes through sendRequest2. TaskType_DiaryList and TaskType_DiaryDetail
         * return DiaryRule objects instead of JSON.
         */
        TaskType_NoticeQuestion, TaskType_NoticeReply, TaskType_TeacherReply, TaskType_MessageSend, TaskType_SendDepts, TaskType_DiaryList, TaskType_DiaryDetail, TaskType_Agenda, TaskType_Agenda_More, TaskType_AgendaRead, TaskType_Notice, TaskType_IM,
        /**
         * The replies of TaskType_DiaryCategory and of TaskType_DiaryQuestions, two lines down,
         * are saved as JSON text through static AppPrefsCache methods before being returned.
         */
        TaskType_GroupDetails, TaskType_DiaryCategory, TaskType_DiaryCreate, TaskType_DiaryDelete, TaskType_DiaryMoodAdd, TaskType_DiaryConfirm, TaskType_DiaryComment, TaskType_DiaryCategoryCreate, TaskType_DiaryUpdateBg, TaskType_DiaryWeekScore,
        TaskType_DiarySchools,
        TaskType_DiaryQuestions, TaskType_DiaryQuestionEdit, TaskType_DiaryQuestionMark, TaskType_DiaryQuestionDel,
        /**
         * TaskTYpe_UpLoadfileDialy, spelled with a capital Y, builds its URL on the daily base but
         * is still sent through sendRequest, like TaskType_Uploadfile on the mobile base.
         */
        TaskType_HomeworkCreate, TaskType_Homework, TaskType_Homework_Details, TaskType_SchoolClzs, TaskType_Uploadfile,TaskTYpe_UpLoadfileDialy,TaskType_GroupUpdateLogo,
        /**
         * TaskType_ClientRemind is one of only two types, along with TaskType_AgendaRead, whose
         * reply goes to UserSession.setSettings and is followed by an Event_MsgRead post.
         * TaskType_ClientConfig replies are saved with saveConfigData.
         */
        TaskType_GenQrCode, TaskType_ClientRemind, TaskType_ClientConfig,
        /**
         * TaskType_SchoolTerms saves only the "data" array of its reply, and TaskType_SchoolTerm
         * on a later line reaches a different path, base/school/term, with no caching.
         */
        TaskType_SchoolTerms, TaskType_DevicesLog, TaskType_UserWipeout, TaskType_UserParentStudentSet, TaskType_UserSchoolDepts, TaskType_UserSchoolDeptsChange, TaskType_UserParentStudentsNum,
        /**
         * TaskType_UpdateLogin stores the current time as the last login time whatever the reply
         * holds; the attendance types on this line and the next all append atte/ paths to the
         * mobile base.
         */
        TaskType_UserSaveStudentDream, TaskType_UpdateLogin, TaskType_AtteClassList, TaskType_AtteDetails, TaskType_AtteSave, TaskType_AtteSaveRemark, TaskType_AtteMemoList, TaskType_AtteSaveMemo, TaskType_AtteDelMemo,
        TaskType_AtteLeaveList, TaskType_AtteSaveLeave, TaskType_LeaveReason, TaskType_AtteAbsenceCauseList, TaskType_SearchGroupsMembers, TaskType_ActivityOption, TaskType_ActivityFields, TaskType_SchoolTerm, TaskType_ActivityAdd, TaskType_ActivityInfo, TaskType_ActivityDel,

        /**
         * The daily types replace the URL with AppConfig.currentDailyApiUrl plus a path. The
         * exceptions are TaskType_GetDailySetting and TaskType_GetDailyInterestSubmit, which go to
         * the mobile base although they are grouped here.
         */
        TaskType_GetDailyTagsParams, TaskType_GetDailySubmitTagsParams, TaskType_GetDailyFavUsersParams, TaskType_GetDailySubmitFavUsersParams, TaskType_GetDailySubmitFavUserParams, TaskType_GetDailyCancelFavUsersParams,
        TaskType_GetDailyClassListParams, TaskType_GetDailyAuthorListParams, TaskType_GetDailyFavArticleListParams, TaskType_GetDailyHomeList, TaskType_GetDailyArticleDetails, TaskType_GetDailySearch, TaskType_GetDailyFavAuthorListParams,
        /**
         * TaskType_GetDailyTopicBannerParams is the only type that honours USE_CACHE_KEY, and its
         * replies, like those of TaskType_GetDailyHomeList, are stored through setExtraInfo2.
         */
        TaskType_GetDailyTopicBannerParams, TaskType_GetDailyTopicDetailParams, TaskType_GetDailyTopicCollect, TaskType_GetDailyArticleCollect, TaskType_GetDailyArticleHeart, TaskType_GetDailyTopicHeart, TaskType_GetDailySetting,
        TaskType_GetDailyInterestSubmit, TaskType_TeachRoomList, TaskType_CompaignList, TaskType_CompaignMemberList,TaskType_BelvaRiaShare,

        /**
         * The three th types append user/th_reg, user/check_th_user and user/th_bind_account to
         * the mobile base.
         */
        TaskType_ThReg, TaskType_Check_th_user, TaskType_Bind_Account_th_user,

        //支付接口
        TaskType_Pay_Query, TaskType_Pay_Record, TaskType_Pay_Submit, TaskType_Card_Pay_Submit, TaskType_Order_Create_User, TaskType_Order_Pay_Query,
        TaskType_Order_Amount, TaskType_Order_Default_Card, TaskType_Order_Checkiin, TaskType_Order_Prepay,


        /**
         * The payment-password, maintain-flag and fingerprint constants all append user/ paths to
         * the mobile base. The TaskOrMethor_ spelling of two of them is the identifier the switch
         * cases use.
         */
        TaskOrMethod_Pay_Save_Pwd, TaskOrMethor_Pay_Modify_Pwd, TaskOrMethor_Pay_Change_Pwd, TaskOrMethod_Check_Pay_Pwd, TaskOrMethod_User_Maintain_Flag,
        TaskOrMethod_User_Set_Fingerprint, TaskOrMethod_User_Disabled_Fingerprint, TaskOrMethod_User_Check_Fingerprint,

        //活動
        TaskOrMethod_Activity_Home, TaskOrMethod_Page_New_Activity, TaskOrMethod_Daily_Classlist, TaskOrMethod_Activity_Recommend_Activity, TaskOrMethod_Activity_Hot_Activity, TaskOrMethod_Activity_Activity_Curriculum,
        TaskOrMethod_Artivity_Subarea_List, TaskOrMethod_Activity_Area_List, TaskOrMethod_Activity_Search_Condition, TaskOrMethod_Activity_Search, TaskOrMethod_Activity_Collect, TaskOrMethod_Activity_Liked,
        TaskOrMethod_Activity_Collect_Curriculum,TaskOrMethod_Activity_Author_Related_List,TaskOrMethod_Activity_User_Page_List,

        /**
         * The community types use the daily base. The detail, collect and liked types go to
         * activity/ or curriculum/ paths, not community/.
         */
        TaskType_GetCommunityHomeList,TaskType_GetCommunityArtcleHot,TaskType_GetCommunityArtcleNew,TaskType_GetCommunityLocalHot,TaskType_GetCommunityAuthorHOT,
        TaskType_GetCommunityActivityDetail,TaskType_GetCommunityCurriculumDetail,TaskType_GetCommunityCollect,TaskType_GetCommunityLiked,TaskType_GetCommunityUserPageList,
        /**
         * The card, channel and 3-D source check types assign the mobile base explicitly, which
         * gives the same URL as appending.
         */
        TaskType_Card_List, TaskType_Create_Card, TaskType_Relieve_Card, TaskType_Pay_Channel, TaskType_Check_ThreeD_Source,
        //积分
        TaskType_User_Coupon_List, TaskType_Coupon_Activity, TaskType_CheckBindMasterCard,
        //绑定子女流程
        TaskType_FindSchoolClassByCode, TaskType_Student_Reg,
        //地址簿
        TaskType_Query_User_Address_Page, TaskType_Save_Or_Update_User_Address, TaskType_Delete_User_Address,
        //购买
        TaskType_Order_List, TaskType_Get_Goods_Url, TaskType_Submit_Order,TaskType_Order_PayToFPS,TaskType_ShowEshopOrderDetail,TaskType_Set_Complete_State,
        /**
         * The FPS, Tap and Go and order-check types append order/ paths to the mobile base, unlike
         * TaskType_Submit_Order and TaskType_ShowEshopOrderDetail, which use the daily base.
         */
        TaskType_SubmitFPSPay,TaskType_SubmitTapAndGoPay,TaskType_CheckOrderPay,

        //外部E-shop接口
        TaskType_EShopIndex,TaskType_EShopIndexModules,TaskType_EShop_MORE, TaskType_EShop_Banner, TaskType_SetReadUser,TaskType_MerchantIndex,
        TaskType_EShopGoodsDetails,TaskType_Add_Cart,TaskType_Cart,TaskType_Del_Cart,TaskType_Express,TaskType_Order_Submit,
        TaskType_Notice_Goods,TaskType_Cart_count, TaskType_Get_Merchants,TaskType_Get_Merchants_Info,TaskType_Order_Refund,
        TaskType_Order_Cancel,TaskType_Save_Lang,TaskType_Get_Current_School_Year,TaskType_Order_Cause,

        /**
         * The V3 types all use the daily base with a v3/ path prefix. TaskType_V3_EShop_Channel
         * and TaskType_V3_EShop_Channels are separate endpoints, channel and channels.
         */
        TaskType_V3_Community_Menu,TaskType_V3_Community_Index,TaskType_V3_EShop_Index,TaskType_V3_EShop_Memu,TaskType_V3_EShop_Channel,TaskType_V3_EShop_GoodsList,TaskType_V3_EShop_Merchant_Goods_Types,
        TaskType_V3_EShop_Base_Goods_Type,TaskType_V3_EShop_Channels,TaskType_V3_EShop_Channel_Data,TaskType_V3_EShop_Recommend_Goods_List,
        TaskType_V3_EShop_Pay_Success_Recommend_Goods_List,TaskType_V3_Favorite_Cannel_Articles,TaskType_V3_Favorite_Cannel_Activity,TaskType_V3_Favorite_Cannel_Curriculum,
        TaskType_V3_Favorite_GOODS,TaskType_V3_Favorite_Addordel,

        TaskType_Get_Base_Goods_Types,TaskType_Get_Goods_Types,

        /**
         * The channel, new-content and topic-page types use the daily base, while the coupon and
         * region types on the next line use the mobile base.
         */
        TaskType_Channel_New, TaskType_Activity_New, TaskType_Curriculum_New, TaskType_Channel_List, TaskType_Find_Topic_Author_Page, TaskType_Find_Topic_Url_Page, TaskType_Find_Topic_Goods_Page
        , TaskType_Coupon_Activity_New, TaskType_Coupon_User_Coupon_List_New, TaskType_User_RegionList, TaskType_User_UpdateUserRegion,
        TaskType_Topic_Find_Topic_Curriculm_Page, TaskType_Topic_Find_Topic_Activity_Page, TaskType_CouponSystem_GiveCoupon,TaskType_OrderLockCoupon,
        TaskType_OrderActivitySubmit,TaskType_Time_Stamp,TaskType_School_Icon,
        /**
         * TaskTYpe_Meeting_Update is spelled with a capital Y. TaskType_Api_Search and
         * TaskType_Api_Search_Index go to search-svc under AppConfig.currentBaseUrl, not under
         * either API base.
         */
        TaskType_Meeting_Status,TaskTYpe_Meeting_Update,TaskType_Api_Search,TaskType_Api_Search_Index,TaskType_Coupon_Activity_List,TaskType_Order_SubmitZeroPay,

        TaskType_Groups_GroupAtteList,TaskType_Groups_AtteList,TaskType_User_Find_SubAccount,TaskType_Pushmsg_List,TaskType_Sponsor_Detail,TaskType_Sponsor_Find,
        TaskType_Sponsor_liked,TaskType_Update_Push_Status,TaskType_Update_Msg_Read_Status,TaskType_Pushmsg_Remind_Num,TaskType_Coupon_Use_List,
        

        /**
         * The video types use the mobile base under video/. One exception is
         * TaskType_Video_PhaseList, on the next line, which requests school/gradeList.
         */
        TaskType_Video_List,TaskType_Video_Receive_Video_List,TaskType_Video_Public_Video_list,TaskType_Video_FindVideoStatus,TaskType_Video_GetPlaySign,TaskType_Update_Video_Status,
        TaskType_Video_PhaseList,TaskType_Video_SubjectList,TaskType_Video_CategoryList,TaskType_Video_UnitList,TaskType_Sponsor_CheckSponsor,TaskType_Video_Update_Play_Record,
        TaskType_EShop_Count,TaskType_Eshop_ReOrder,TaskType_Tags_Class_List,TaskType_Tags_Tag_level_List,TaskType_Tags_Tag_Data_List,TaskType_Tags_Save_User_Skill_Level,TaskType_Tags_Tag_Home,
        TaskType_Video_Like,TaskType_Video_Collect,TaskType_Video_Share_List,TaskType_Video_Barrage_Reply_List,TaskType_Video_Understand,TaskType_Video_DeleteBarrage,TaskType_Video_ReplyBarrage,
        TaskType_Video_SendBarrage,TaskType_Video_Related_Video_List, TaskType_Video_Question_List, TaskType_Video_ReplyQuestion,TaskType_Video_Barrage_list,
        TaskType_Video_GetVideoFile, TaskType_Video_Off_Switch,TaskType_Keyword_Delete,TaskType_Keyword_Save,
        
        TaskType_Comment_Good_List,TaskType_Comment_Guess_Like_List,TaskType_Comment_Reply,TaskType_Coupon_Merchant_Coupon_List,TaskType_Coupon_OneClickCollection,TaskType_Coupon_User_Coupon_Group_List,
        
        /**
         * TaskType_Video_Video_Programme_Page and TaskType_Videoprogramme_Video_Page on the next
         * line are distinct endpoints, video/video_programme_page and video/programme_video_page.
         */
        TaskType_Video_Home,TaskType_Video_Receive_Video,TaskType_Video_Programme_Collect,TaskType_Video_Video_History,TaskType_Video_Programme_History,TaskType_Video_Message_List,TaskType_Video_Message_Update_Msg_Read_Status,
        TaskType_Video_Clear_History,TaskType_Video_Programme_Info,TaskType_Video_Save_Programme_Like_Or_Collect,TaskType_Video_Video_Page,TaskType_Video_Video_Programme_Page,TaskType_Videoprogramme_Video_Page,
        
        /**
         * TaskType_IM_Get_User_Sig is the only IM type with handling in doInBackground: the
         * "userSig" of its reply logs the IM SDK in. The other IM types return their replies
         * untouched.
         */
        TaskType_Tips_List,TaskType_Tips_Page_List,TaskType_IM_Get_User_Sig,TaskType_IM_User_List,TaskType_IM_Group_List,TaskType_IM_Get_User,TaskType_IM_List_Reply_Time_Period,TaskType_IM_End_Message_IM,
        TaskType_IM_Get_Users,TaskType_IM_Msg_Read,TaskType_IM_Agenda_List,TaskType_Update_Im_Push_Status,
        TaskType_IM_Get_User_Maps,TaskType_IM_Muser_Context_Group,TaskType_IM_User_Context_List,TaskType_IM_User_Top,TaskType_IM_Get_Im_Auth,TaskType_IM_Save_User_Reply_Setting,TaskType_IM_Get_User_Reply_Setting,
        /**
         * TaskType_Cos_Tmp_Token uses res-svc under AppConfig.currentBaseUrl, while the calendar
         * and school types use the mobile base.
         */
        TaskType_Cos_Tmp_Token,TaskType_Calendar_Save,TaskType_School_Teachers,TaskType_Calendar_Analysis_Meeting_Info,
        TaskType_Calendar_My,TaskType_Calendar_Detail,TaskType_Calendar_Messsage_Save,TaskTye_Calendar_Manage_List,TaskType_Calendar_Search_My,TaskType_Pushmsg_Update_Msg_Read_Status,TaskType_Calendar_Update_Status,
        TaskType_Calendar_Delete,TaskType_Calendar_Get,TaskType_School_Subjects,
        
        TaskType_CouponSystem_Qrcode_Setting,
        
        //atte v2
        TaskType_My_Atte_List,TaskType_Atte_Causes,TaskType_Atte_Submit_Cause,
        
        //DSLA
        TaskType_DSlA_Activity_Groups,TaskType_DSLA_Activity_List,TaskType_DSLA_Activity_Dynamics,TaskType_DSLA_Activity_Collect,TaskType_DSLA_Activity_Like,
        /**
         * The DSLA types, including the lowercase-l TaskType_DSlA_Activity_Groups on the line
         * above, all append dsla/activity paths to the mobile base.
         */
        TaskType_DSLA_Activity_Comment_List,TaskType_DSLA_Activity_Dynamic_Detail,TaskType_DSLA_Activity_Comment_Save,TaskType_DSLA_Activity_Collect_Activitys,TaskType_DSLA_Activity_Collect_List,
        TaskType_DSLA_Activity_Batch_Collect,TaskType_DSLA_Activity_Dynamic_Save,TaskType_DSLA_Activity_Dynamic_Release,TaskType_DSLA_Activity_Dynamic_Delete,TaskType_DSLA_Activity_Comment_Delete,
        TaskType_DSLA_Activity_getDslaUploadSign,TaskType_DSLA_Activity_getDslaPlaySign,
        
        /**
         * TaskType_User_Code requests user/user_qrcode. The attendance v2 types append atte/v2
         * paths to the mobile base.
         */
        TaskType_Atte_V2_Sign,TaskType_User_Code,TaskType_Rat_Get_Rat_Data,TaskType_Atte_V2_GetUserId,TaskType_User_ParseQrcodeInfo,TaskType_User_GetAuth,

        /**
         * TaskType_Grade_List and TaskType_Class_List request base/ paths, while the album types
         * use album/ and album/file/ paths on the mobile base.
         */
        TaskType_Album_BaseData,TaskType_Album_Save,TaskType_Grade_List,TaskType_Class_List,TaskType_Album_List,
        
        TaskType_Album_Get,TaskType_Album_File_Page,TaskType_Album_SelectList,TaskType_Album_File_Save,TaskType_Album_File_Delete,TaskType_Album_File_Approval,
        TaskType_Album_File_Get,TaskType_Album_File_Set_Me,
        
        //Admissions Sign In
        TaskType_Admissions_Sign_In_Overview,TaskType_Admissions_Sign_In_List,TaskType_Admissions_Sign_In_Group_List,TaskType_Admissions_Sign_In_Info,TaskType_Admissions_Sign_In_Single_Sign_In,
        /**
         * The admissions sign-in types all append admissions/sign_in/ paths to the mobile base.
         */
        TaskType_Admissions_Sign_In_Batch_Sign_In,TaskType_Admissions_Sign_In_Warn_Home,TaskType_Admissions_Sign_In_Search,
        
        //library
        TaskType_Library_Home,TaskType_Library_User_Message_List,TaskType_Library_Page_By_Rank,TaskType_Library_Classification_Page_List,TaskType_Library_Page_By_Recommend,
        /**
         * TaskType_library_Detail starts with a lowercase l, unlike the other library types; all
         * of them use library/ paths on the mobile base.
         */
        TaskType_library_Detail,TaskType_Library_Reserve,TaskType_Library_Favorite,TaskType_Library_Page_By_Classification,TaskType_Library_My_Stats,TaskType_Library_Page_Favorite,
        TaskType_Library_Apply_Renew,TaskType_Library_Apply_Lost,TaskType_Library_Teacher_Check_Borrow,TaskType_Library_Teacher_Check_Return,TaskType_Library_Teacher_Borrow,
        TaskType_Library_Teacher_Return_Book,TaskType_Library_Page_Borrow,TaskType_Library_Page_Reserve,TaskType_Library_Page_Renew,TaskType_Library_Page_Lost,
        TaskType_Library_Check_Auth,TaskType_Library_Cycle_Count_Page_List,TaskType_Library_Cycle_Count_Item_Page_List,TaskType_Library_Update_Single_Cycle,
        TaskType_Library_Cycle_Count_Item_Book_Page_Single_List,


        //asset
        TaskType_Asset_List_Tree_Classification,TaskType_Asset_List_Tree_Position,TaskType_Asset_Page_Asset,TaskType_Asset_Apply_Application,TaskType_Asset_Page_Borrower_Application,
        /**
         * The asset types all append asset/ paths to the mobile base.
         */
        TaskType_Asset_Get_Borrower_Application,TaskType_Asset_Page_Receive_Borrow,TaskType_Asset_Page_Return_Borrow,TaskType_Asset_User_Message_List,
        TaskType_Asset_Page_Application,TaskType_Asset_Stats,TaskType_Asset_My_Stats,TaskType_Asset_Update_Application_Status,TaskType_Asset_Borrow,TaskType_Asset_Return,
        TaskType_Asset_Apply_Lost,TaskType_Asset_Query_Application_Stock,TaskType_Asset_Check_Auth,TaskType_Asset_List_Position_Stock,
        TaskType_Asset_List_Application_Position_Stock,TaskType_Asset_Update_Lost_Status,TaskType_Asset_Cancel_Lost,TaskType_Asset_Update_Cancel_Status,
        TaskType_Asset_Page_Cycle_Count,TaskType_Asset_Page_Cycle_Count_Item,TaskType_Asset_Page_Cycle_Item_Asset_Single,TaskType_Asset_Update_Single_Cycle,

        /**
         * TaskType_Api_AppHeartbeat is the one type whose URL is chosen at run time from AppConfig
         * flags rather than a fixed path.
         */
        TaskType_Api_AppHeartbeat,

        /**
         * TaskType_Activity_Years uses the mobile base. The two V2 video sign types use video/v2/
         * paths.
         */
        TaskType_Activity_Years, TaskType_Video_V2_GetUploadSign,TaskType_Video_V2_GetPlaySign, 
        /**
         * TaskType_Video_GetSchoolVodConfig is the one video type with client handling: its reply
         * sets the TXLiveBase licence.
         */
        TaskType_Video_GetSchoolVodConfig, TaskType_User_ChangeStudentPermissions,

        /**
         * Both types here use AppConfig.currentBaseUrl. A reply to
         * TaskType_Plat_Analysis_Api_Collection clears the stored collection.
         */
        TaskType_Api_Advertising_SaveAdvertisingClickCount,TaskType_Plat_Analysis_Api_Collection,
        
        /**
         * TaskType_Weixin_Get_User_Info requests api/weixin/get_user_info under
         * AppConfig.currentBaseUrl.
         */
        TaskType_Weixin_Get_User_Info,
        
        //pay
        TaskType_MasterCard_Pay_Submit, TaskType_RestApi_Round, TaskType_RestApi_KeyWord

    }

    /**
     * Used on the worker thread in doInBackground and on the caller's thread in onPostExecute and
     * cancelRequest, to reach the UserSession singleton and AppPrefsCache.
     */
    private Context context;
    /**
     * cancelRequest sets this to null, and every callback site checks for null, so after
     * cancelling the listener hears nothing more. Its hashCode is part of the registry key, so one
     * listener running two tasks of the same type produces the same key twice.
     */
    private ResponseListener listener = null;
    /**
     * Public and mutable. Changing it after construction changes the registry key, the
     * doInBackground branch and the callback argument, but not the "url" already stored in params.
     */
    public TaskType taskType = null;
    /**
     * The caller's own map, not a copy. The constructor writes "url" into it, doInBackground
     * passes it to UserSession, and cancelRequest reads "connection" from it.
     */
    private HashMap<String, Object> params = null;
    /**
     * Non-null only when TAG_KEY held a non-null value; it decides between onTaskSuccess and
     * onTaskResult.
     */
    private Object tag;

    /**
     * params must be non-null and must carry the TaskType under "taskType", because it is read
     * first and buildUrl cannot switch on a null type. The map is kept by reference, so the "url"
     * entry written here also appears in the caller's map. A value under TAG_KEY, of any type, is
     * kept and later passed to onTaskSuccess.
     */
    public ApiTask(Context context, ResponseListener listener, HashMap<String, Object> params) {
        this.context = context;
        // The type comes from the "taskType" entry by cast, so an entry of another class throws
        // ClassCastException here. A missing entry leaves taskType null, and buildUrl then throws
        // NullPointerException.
        this.taskType = (TaskType) params.get("taskType");
        this.listener = listener;
        this.params = params;
        // A TAG_KEY entry whose value is null leaves tag null, so the result then goes to
        // onTaskResult, as if no key had been given.
        if (params.containsKey(TAG_KEY)) {
            tag = params.get(TAG_KEY);
        }
        if (this.params == null) {
            this.params = new HashMap<>();
        }
        // The URL is fixed here, so later changes to the AppConfig bases do not affect a task that
        // is already built. Any "url" the caller put in the map is overwritten.
        this.params.put("url", buildUrl(taskType));
    }

    /**
     * Cancels the task and, when a connection has been recorded, disconnects it. cancel(true)
     * interrupts the worker thread, and AsyncTask then calls onCancelled instead of onPostExecute,
     * so onTaskResult never reaches the listener of a cancelled task. With no listener, only the
     * cancel takes place.
     */
    public void cancelRequest() {
        // The cancel comes before the listener check, so the worker is marked cancelled even when
        // there is no listener or no registry entry.
        this.cancel(true);
        if (listener == null) {
            return;
        }
        // Example key: for TaskType_UserLogin and a listener whose hashCode is 4242, the key is
        // "TaskType_UserLogin4242", the same string onPostExecute looks up. The disconnect and
        // onTaskEnd happen only when that key is registered and params holds a non-null
        // "connection". A missing key skips both and leaves nothing to remove.
        if (UserSession.getInstance(context).getRunningTasks().containsKey("" + taskType +
                listener.hashCode()) && params.containsKey("connection")) {
            // disconnect runs on its own thread so the thread calling cancelRequest is not held
            // while the connection closes. onTaskEnd is called right away, without waiting
            // for the disconnect.
            if (params.get("connection") != null) {
                // The entry is read again inside run(), so the cast applies to whatever the map
                // holds when the thread starts. A value that is not an HttpURLConnection throws
                // ClassCastException on that thread only.
                new Thread() {
                    @Override
                    public void run() {
                        ((HttpURLConnection)params.get("connection")).disconnect();
                    }
                }.start();
                // onTaskEnd is called here and nowhere else in this class, so a task that finishes
                // normally never reports it.
                if (listener != null) {
                    listener.onTaskEnd(taskType);
                }
            }
            // The key is removed whether or not a connection was present, so onPostExecute finds
            // no key afterwards, unless the key is registered again.
            UserSession.getInstance(context).getRunningTasks().remove("" + taskType +
                    listener.hashCode());
        }
        // The listener is cleared last because the key above needs its hashCode. After this,
        // onPreExecute, onProgressUpdate and onPostExecute skip their callbacks.
        listener = null;
    }

    @Override
    protected Object doInBackground(String... params) {
        if (taskType == TaskType.TaskType_GetDailyTopicBannerParams) {
            JSONObject cachedObject = UserSession.getInstance(context).getExtraInfo();
            // Without the key, or with no cached object, the request is sent normally, and the new
            // reply is stored through setExtraInfo2 further down.
            if (this.params.containsKey(USE_CACHE_KEY) && null != cachedObject) {
                return cachedObject;
            }

        }
        Object object;
        // Adding a type that must use sendRequest means adding it to this condition. Any type not
        // listed, including those with absolute or daily-base URLs, goes through sendRequest2.
        // Both calls receive this task as an argument.
        if (taskType == TaskType.TaskType_MessageSend || taskType == TaskType.TaskType_SendDepts || taskType == TaskType.TaskType_ExperienceAdd
                || taskType == TaskType.TaskType_HomeworkCreate || taskType == TaskType.TaskType_DiaryCreate || taskType == TaskType
                .TaskType_Uploadfile||taskType==TaskType.TaskTYpe_UpLoadfileDialy) {
            object = UserSession.getInstance(context).sendRequest(this.params, this, true);
        } else {
            object = UserSession.getInstance(context).sendRequest2(this.params, this, true);
        }
        // A null reply skips the logging and the whole switch and is returned as null, so no side
        // effect of any type runs.
        if (object != null) {
            // jsonObject is null for any reply that is not a JSONObject, such as a JSONArray or a
            // String. Most branches below then do nothing except return the reply.
            JSONObject jsonObject = object instanceof JSONObject ? (JSONObject) object : null;
            // An Error reply returns here, before any type's side effects. A failed login or
            // logout therefore leaves the cached session as it was.
            if (object instanceof Error) {
                Logger.warnMessage("result===" + ((Error) object).getMessage());
                return object;
            } else {
                Logger.warn("AppLog", "result===" + object.toString());
            }
            // Most branches return directly. Only TaskType_AgendaRead and TaskType_ClientRemind
            // break out, and so reach the settings update and event post after the switch.
            switch (taskType) {
                // Both types store the JSON reply through setExtraInfo2 and return it unchanged; a
                // non-JSONObject reply stores nothing.
                case TaskType_GetDailyTopicBannerParams:
                case TaskType_GetDailyHomeList:
                    if (jsonObject != null) {
                        UserSession.getInstance(context).setExtraInfo2(jsonObject);
                    }
                    return object;
                case TaskType_UserLogin:
                    // The advertise bean is reset before the reply is inspected, so even a login
                    // reply without a token clears it.
                    CalberioApp.advertise = new AdvertiseBean();
                    if (object instanceof JSONObject) {
                        JSONObject json = (JSONObject) object;
                        // A reply without "token" is returned without saving anything, so the
                        // session keeps its previous user and no IM or heartbeat work starts.
                        if (json.has("token")) {
                            UserSession userSession = UserSession.getInstance(context);
                            // The reply is saved before restartHeartbeat and before the IM checks
                            // below, so they run with the new reply already in the session.
                            userSession.saveUserInfo(json);
                            CalberioApp.getInstance().restartHeartbeat();

                            // With IM available, a user of type 2 whose IM switch is off is logged
                            // out of the IM SDK. Anyone else gets the task from
                            // buildImUserSigParams queued with no listener. Without IM the SDK is
                            // logged out. logout gets a null callback, so its outcome is not
                            // watched.
                            if (userSession.hasIm()) {
                                if (userSession.getUserType() == 2 && !userSession.isImOn()) {
                                    TUILogin.logout(null);
                                } else {
                                    userSession.executeTask(UserSession.buildImUserSigParams(), null);
                                }
                            } else {
                                TUILogin.logout(null);
                            }

                            // The VOD config task is queued after every login whose reply has a
                            // token, whichever IM branch ran. Its reply comes back through this
                            // method under the type that buildVodConfigParams sets.
                            UserSession.getInstance(context).executeTask(UserSession.buildVodConfigParams(), null);
                        }

                        return json;
                    }
                    return object;
                // Runs for any non-null, non-Error reply, without looking at its contents. School
                // id, user info, channel, the saved last user and the advertise bean are reset,
                // and the IM SDK is logged out, before the reply reaches the listener.
                case TaskType_UserLogout: {
                    UserSession.getInstance(context).setSchoolId(null);
                    UserSession.getInstance(context).saveUserInfo(null);
                    UserSession.getInstance(context).setChannel(null);
                    AppPrefsCache appPrefsCache = new AppPrefsCache();
                    appPrefsCache.saveLastUser(context, null);
                    CalberioApp.advertise = new AdvertiseBean();

                    TUILogin.logout(null);
                    return object;
                }
                // Both phone-confirmation types change the cached login, not the reply. When the
                // cached login has a token, 2 is written into "valid_phone" of its "user" and the
                // whole login is saved again. A missing "user" makes the put throw; the catch logs
                // it and nothing is saved.
                case TaskType_UserConfirmPhone:
                case TaskType_RegUserConfirmPhone: {
                    JSONObject json = UserSession.getInstance(context).getInfo();
                    if (json != null) {
                        try {
                            if (json.has("token")) {
                                json.optJSONObject("user").put("valid_phone", 2);
                                UserSession.getInstance(context).saveUserInfo(json);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return object;
                }
                case TaskType_UserModify: // 將返回的用戶資料合併到已緩存的登入資料
                    // Only a reply that carries a "user" object is merged. mergeJsonObjects is
                    // always called with the cached object first and the reply's user second.
                    if (jsonObject != null) {
                        JSONObject userJsonObject = jsonObject.optJSONObject("user");
                        if (userJsonObject != null) {
                            JSONObject sourceUserJsonObject = UserSession.getInstance(context).getInfo();
                            int userType = UserSession.getInstance(context).getUserType();
                            // Type 1 merges into the cached "user". Type 2 merges into "user" and
                            // into the first student whose "userid" equals the reply's "id",
                            // saving only on such a match. Type 3 merges into the matching student
                            // when the ids differ, or into "user" when they are equal. Example:
                            // cached user id 7, reply id 12, so the student with userid 12 is
                            // merged.
                            if (userType == 1) {
                                AndroidUtils.mergeJsonObjects(sourceUserJsonObject.optJSONObject("user"), userJsonObject);
                                UserSession.getInstance(context).saveUserInfo(sourceUserJsonObject);
                            } else if (userType == 2) {
                                AndroidUtils.mergeJsonObjects(sourceUserJsonObject.optJSONObject("user"), userJsonObject);
                                JSONArray studentJsonArray = sourceUserJsonObject.optJSONArray("students");
                                for (int i = 0; studentJsonArray != null && i < studentJsonArray.length(); i++) {
                                    JSONObject studentJsonObject = studentJsonArray.optJSONObject(i);
                                    if (studentJsonObject.optInt("userid") == userJsonObject.optInt("id")) {
                                        AndroidUtils.mergeJsonObjects(studentJsonObject, userJsonObject);
                                        UserSession.getInstance(context).saveUserInfo(sourceUserJsonObject);
                                        break;
                                    }
                                }
                            } else if (userType == 3) {
                                JSONObject newUser = sourceUserJsonObject.optJSONObject("user");
                                if (userJsonObject.optInt("id") != newUser.optInt("id")) {
                                    JSONArray studentJsonArray = sourceUserJsonObject.optJSONArray("students");
                                    for (int i = 0; i < studentJsonArray.length(); i++) {
                                        JSONObject studentJsonObject = studentJsonArray.optJSONObject(i);
                                        if (studentJsonObject.optInt("userid") == userJsonObject.optInt("id")) {
                                            AndroidUtils.mergeJsonObjects(studentJsonObject, userJsonObject);
                                            UserSession.getInstance(context).saveUserInfo(sourceUserJsonObject);
                                            break;
                                        }
                                    }
                                } else {
                                    AndroidUtils.mergeJsonObjects(newUser, userJsonObject);
                                    UserSession.getInstance(context).saveUserInfo(sourceUserJsonObject);
                                }
                            }
                            // The type is read again for a second pass. Type 3 merges "user" again
                            // for an equal id; for a different id, put copies every key of the
                            // reply onto each matching student, so reply values overwrite. Type 2
                            // copies every reply key onto each student marked "default" 1,
                            // whatever its id. Both save the whole login at the end.
                            if (UserSession.getInstance(context).getUserType() == 3) {
                                JSONObject cachedUserJsonObject = sourceUserJsonObject.optJSONObject("user");
                                if (userJsonObject.optInt("id") == cachedUserJsonObject.optInt("id")) {
                                    try {
                                        // For the same id, the reply is merged into the cached
                                        // "user", so keys the reply lacks keep their cached values.
                                        AndroidUtils.mergeJsonObjects(cachedUserJsonObject, userJsonObject);
                                        // put stores the same object back under "user"; any
                                        // JSONException is logged and the login is then not saved
                                        // in this branch, although the save after the if/else
                                        // still runs.
                                        sourceUserJsonObject.put("user", cachedUserJsonObject);
                                        UserSession.getInstance(context).saveUserInfo(sourceUserJsonObject);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    JSONArray studentJsonArray = sourceUserJsonObject.optJSONArray("students");
                                    if (studentJsonArray != null && studentJsonArray.length() > 0) {
                                        for (int i = 0; i < studentJsonArray.length(); i++) {
                                            JSONObject studentJsonObject = studentJsonArray.optJSONObject(i);
                                            if (studentJsonObject != null) {
                                                if (studentJsonObject.optInt("userid") == userJsonObject.optInt("id")) {
                                                    // Unlike mergeJsonObjects, keys are copied one by
                                                    // one with put, so each key in the reply replaces
                                                    // the student's value. A key whose put throws is
                                                    // logged and the remaining keys are still copied.
                                                    Iterator iterator = userJsonObject.keys();
                                                    while (iterator.hasNext()) {
                                                        String key = (String) iterator.next();
                                                        try {
                                                            studentJsonObject.put(key, userJsonObject.opt(key));
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                UserSession.getInstance(context).saveUserInfo(sourceUserJsonObject);
                            } else if (UserSession.getInstance(context).getUserType() == 2) {
                                // In a type 2 session, a reply whose id belongs to a non-default
                                // student was already merged in the first pass, and this pass
                                // still overwrites the default student with the same keys.
                                JSONArray studentJsonArray = sourceUserJsonObject.optJSONArray("students");
                                if (studentJsonArray != null && studentJsonArray.length() > 0) {
                                    for (int i = 0; i < studentJsonArray.length(); i++) {
                                        JSONObject studentJsonObject = studentJsonArray.optJSONObject(i);
                                        if (studentJsonObject != null) {
                                            if (studentJsonObject.optInt("default") == 1) { // 默認學生
                                                // Every key of the reply, including "id", is written
                                                // onto the default student, so that student's other
                                                // keys survive but every overlapping key takes the
                                                // reply's value.
                                                Iterator iterator = userJsonObject.keys();
                                                while (iterator.hasNext()) {
                                                    String key = (String) iterator.next();
                                                    try {
                                                        studentJsonObject.put(key, userJsonObject.opt(key));
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                UserSession.getInstance(context).saveUserInfo(sourceUserJsonObject);
                            }
                        }
                    }
                    return object;
                // The "dates" array becomes an ArrayList of DiaryRule, one per element, each
                // filled by createCellData. An empty array gives an empty list. A reply without
                // "dates" is returned unchanged as the JSONObject.
                case TaskType_DiaryList:
                    if (jsonObject != null) {
                        JSONArray jsonArray = jsonObject.optJSONArray("dates");
                        if (jsonArray != null) {
                            ArrayList<DiaryRule> diaryRuleArrayList = new ArrayList<DiaryRule>();
                            object = diaryRuleArrayList;
                            if (jsonArray.length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    DiaryRule diaryRule = new DiaryRule(context);
                                    diaryRule.createCellData(jsonArray.optJSONObject(i));
                                    diaryRuleArrayList.add(diaryRule);
                                }
                            }
                            Object schoolsObject;
                            if (taskType == TaskType.TaskType_MessageSend ||
                                    taskType == TaskType.TaskType_SendDepts || taskType == TaskType
                                    .TaskType_ExperienceAdd ||
                                    taskType == TaskType.TaskType_HomeworkCreate || taskType ==
                                    TaskType.TaskType_DiaryCreate || taskType == TaskType
                                    .TaskType_Uploadfile) {
                                schoolsObject = UserSession.getInstance(context).sendRequest(this.params, this, true);
                            } else {
                                schoolsObject = UserSession.getInstance(context).sendRequest2(this.params, this, true);
                            }
                            // The "schools" array of this second reply goes to setLangs. A reply
                            // that is not a JSONObject clears the value with null.
                            if (schoolsObject instanceof JSONObject) {
                                UserSession.getInstance(context).setLangs(((JSONObject)schoolsObject).optJSONArray("schools"));
                            } else {
                                UserSession.getInstance(context).setLangs(null);
                            }
                        }
                    }
                    return object;
                // The DiaryRule is filled from "detail", gets a copy of the whole reply parsed
                // again from its text, so that copy is a separate object from jsonObject, and gets
                // "comments" only when that key exists. It replaces the JSONObject as the result.
                case TaskType_DiaryDetail:
                    if (jsonObject != null) {
                        DiaryRule diaryRule = new DiaryRule(context);
                        diaryRule.createCellAddData(jsonObject.optJSONObject("detail"));
                        JSONObject oosJson = null;
                        try {
                            oosJson = new JSONObject(object.toString());
                            diaryRule.setSrcJson(oosJson);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (jsonObject.has("comments")) {
                            diaryRule.setCommentJson(jsonObject.optJSONArray("comments"));
                        }
                        object = diaryRule;
                    }
                    return object;
                // The reply continues past the switch, so it updates the session settings and
                // triggers the Event_MsgRead post.
                case TaskType_AgendaRead:
                    break;
                case TaskType_DiaryCategory:
                    if (jsonObject != null) {
                        // The reply is stored as its JSON text. A reply that is not a JSONObject
                        // stores nothing but is still returned.
                        AppPrefsCache.saveDiaryCategory(context, jsonObject.toString());
                    }
                    return object;
                case TaskType_DiaryQuestions:
                    if (jsonObject != null) {
                        AppPrefsCache.saveDiaryQuestions(context, jsonObject.toString());
                    }
                    return object;
                case TaskType_UpdateLogin: {
                    JSONObject info = UserSession.getInstance(context).getInfo();
                    if (info != null) {
                        info.optString("token");
                    }
                    LastUser lastUser = new AppPrefsCache().getLastUser(context);
                    if (lastUser != null) {
                        String userName = lastUser.userName;
                    }
                    // Only the current time in milliseconds since the epoch is saved, through
                    // saveLastLoginTime. The reply is returned as it is.
                    new AppPrefsCache().saveLastLoginTime(context, new Date().getTime());
                    return object;
                }
                // The IM user id is the session's cache key and the password is the reply's
                // "userSig". Login finishes asynchronously: this task returns before onSuccess,
                // which calls UserSession.onReset, or onError, which only logs the message.
                case TaskType_IM_Get_User_Sig:
                    if (jsonObject != null) {
                        String imToken = jsonObject.optString("userSig");
                        TUILogin.login(UserSession.getInstance(context).getCacheKey(), imToken, new V2TIMCallback() {
                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                Logger.log("TIM登錄失败:" + errorMessage);
                            }

                            @Override
                            public void onSuccess() {
                                Logger.log("TIM登錄成功");
                                UserSession.getInstance(context).onReset();
                            }
                        });
                    }
                    return object;
                // The reply content is ignored; the stored collection is cleared by passing null
                // to saveCollection.
                case TaskType_Plat_Analysis_Api_Collection:
                    new AppPrefsCache();
                    AppPrefsCache.saveCollection(context, null);
                    return object;
                // The reply's licenseURL and licenseKey are passed to TXLiveBase.setLicence. The
                // listener installed next only logs the load result code, reason and licence
                // address.
                case TaskType_Video_GetSchoolVodConfig: {
                    final String licenseUrl = jsonObject.optString("licenseURL");
                    final String licenseKey = jsonObject.optString("licenseKey");
                    TXLiveBase.getInstance().setLicence(context, licenseUrl, licenseKey);
                    TXLiveBase.setListener(new TXLiveBaseListener() {
                        @Override
                        public void onLicenceLoaded(int result, String reason) {
                            Logger.log("TXLive:" + result + " " + reason + " licenceURL:" + licenseUrl);
                        }
                    });
                    return object;
                }
                // Like TaskType_AgendaRead, this breaks rather than returns, so this reply also
                // updates the settings and posts Event_MsgRead.
                case TaskType_ClientRemind:
                    break;
                case TaskType_ClientConfig:
                    // A reply that is not a JSONObject saves nothing; the reply object is returned
                    // in either case.
                    if (jsonObject != null) {
                        AppPrefsCache cache = new AppPrefsCache();
                        JSONObject configJsonObect = jsonObject;
                        cache.saveConfigData(context, configJsonObect);
                    }
                    return object;
                case TaskType_SchoolTerms:
                    if (jsonObject != null) {
                        // optJSONArray yields null when "data" is absent or not an array, and that
                        // null is still passed to saveSchoolTerms.
                        JSONArray schoolTerms = jsonObject.optJSONArray("data");
                        AppPrefsCache cache = new AppPrefsCache();
                        cache.saveSchoolTerms(context, schoolTerms);
                    }
                    return object;
                // All other types, including the daily, e-shop, payment and IM listing ones,
                // return the reply untouched.
                default:
                    return object;
            }
            // 已讀狀態更新後通知
            if (jsonObject != null) {
                // setSettings gets the whole reply of TaskType_AgendaRead or
                // TaskType_ClientRemind. The event below is posted even when that reply is not a
                // JSONObject.
                UserSession.getInstance(context).setSettings(jsonObject);
            }
            // The post happens on the worker thread, so greenrobot EventBus subscribers in the
            // default posting mode also run there, and those that touch views need a main-thread
            // mode.
            EventBus.getDefault().post(new EventMessage(EventType.Event_MsgRead));
        }
        // Reached by the two breaking types, returning their reply unchanged, and by a null reply.
        return object;
    }

    /**
     * Returns null after cancelRequest, so a caller can tell a cancelled task from a live one.
     */
    public ResponseListener getListener() {
        return listener;
    }

    /**
     * Starts from AppConfig.currentMobileUrl and either appends a path with += or replaces the
     * whole value with another base plus a path, or with a fixed address. A type with no case
     * returns the bare mobile base. Example: with mobile base B, TaskType_BaseData gives B +
     * "base/data". A null type makes the switch throw NullPointerException.
     */
    public String buildUrl(ApiTask.TaskType taskType) {
        String url = AppConfig.currentMobileUrl;
        switch (taskType) {
            case TaskType_BaseData:        //== 基础数据
                url += "base/data";
                break;
            case TaskType_BaseSubjects:        //== 基础科目
                url += "base/subjects";
                break;
            // This and TaskType_UserLoginOnlyVerify below produce the same URL; only the type
            // differs, and only TaskType_UserLogin triggers session saving in doInBackground.
            case TaskType_UserLogin:        //== 登录
                url += "user/login";
                break;
            case TaskType_userGenVcode:        //== 登录错误次数过多获取验证码
                url += "user/gen_vcode";
                break;
            case TaskType_userLoginUnlock:    //== 锁屏解锁
                url += "user/login_unlock";
                break;
            case TaskType_UserLoginOnlyVerify:    //== 仅校验密码
                url += "user/login";
                break;
            case TaskType_UserLogout:        //== 登出
                url += "user/logout";
                break;
            case TaskType_UserInfo:        //== 获取用户信息
                url += "user/info";
                break;
            case TaskType_UserParents:        //== 获取监管者信息
                url += "user/parents";
                break;
            case TaskType_UserBinding:        //== 绑定子女
                url += "user/binding";
                break;
            case TaskType_UserBindings:
                url += "user/bindings";
                break;
            case TaskType_UserUnBindingStudents://== 解绑子女列表
                url += "user/binding_students";
                break;
            case TaskType_UserUnBinding:    //== 解绑子女
                url += "user/unbinding";
                break;
            // One path covers both the application list and its approval, so what the request does
            // depends on the params the caller sends.
            case TaskType_BindingAudi:        //== 绑定学生申请列表/通过
                url += "user/binding_master_audit";

                break;
            case TaskType_UserResetPwd:        //== 忘记密码提交
                url += "user/reset_pwd";
                break;
            case TaskType_ResetPwdVcode:    //== 重置密码
                url += "user/reset_pwd_vcode";
                break;
            case TaskType_UserModifyPwd:    //== 更改密码
                url += "user/modify_pwd";
                break;
            case TaskType_UserSchools:    //== 学区查询
                url += "user/schools";
                break;
            case TaskType_UserConfirmEmail:    //== 确认email
                url += "user/confirm_email";
                break;
            case TaskType_UserPhoneVcode:    //== 发送验证码
                url += "user/phone_vcode";
                break;
            case TaskType_RegUserPhoneVcode:    //== 注册发送验证码
                url += "user/reg_phone_vcode";
                break;
            case TaskType_UserConfirmPhone:    //== 确认手机
                url += "user/confirm_phone";
                break;
            case TaskType_RegUserConfirmPhone:    //== 注册确认手机
                url += "user/reg_confirm_phone";
                break;
            case TaskType_UserChangeStu:    //== 更换学生
                url += "user/change_stu";
                break;
            case TaskType_UserModify:
                url += "user/modify";
                break;
            case TaskType_ExperienceAdd:    //== 添加时间轴经历
                url += "user/add_experience";
                break;
            case TaskType_ExperienceDel:    //== 删除时间轴经历
                url += "user/del_experience";
                break;
            case TaskType_userMasterParentSet://== 设置主控者为子女
                url += "user/master_parent_set";
                break;
            case TaskType_userMasterParentReset://== 设置子女没有主控者
                url += "user/unbinding_master";
                break;

            //== 附属账号接口
            case TaskType_UpdateGroups:        //== 添加/修改附属账号
                // The group types append groups/ paths; TaskType_GroupsMembers here and
                // TaskType_SearchGroupsMembers further down share groups/members.
                url += "groups/update";
                break;
            case TaskType_GroupsList:
                url += "groups/list";
                break;
            case TaskType_GroupsLayers:        //== 附属账号范围层级
                url += "groups/layers";
                break;
            case TaskType_GroupsMembers:    //== 添加/修改附属账号范围登录人
                url += "groups/members";
                break;

            //  日志、通知
            case TaskType_AgendaLabel:  //== 日志标签
                url += "agenda/label";
                break;
            // The reply and no-reply types share agenda/user_list here, and agenda/sc_user_list
            // below, so only the params tell the server which list is wanted.
            case TaskType_AgendaUserList:    //== 日志回条
                url += "agenda/user_list";
                break;
            case TaskType_AgendaUserListNoReply:    //== 日志回条
                url += "agenda/user_list";
                break;
            case TaskType_AgendaScUserList: //== 校务回条
                url += "agenda/sc_user_list";
                break;
            case TaskType_AgendaScUserListNoReply: //== 校务回条
                url += "agenda/sc_user_list";
                break;
            case TaskType_NoticeQuestion: //== 问卷
                url += "notice/question";
                break;
            case TaskType_NoticeReply://== 提交问卷
                url += "notice/reply";
                break;
            case TaskType_TeacherReply://== 母带通知问卷回复
                url += "notice/teacherReply";
                break;

            // 信息发布
            case TaskType_MessageSend://== 发送信息
                // TaskType_MessageSend and TaskType_SendDepts reach different paths but both go
                // through sendRequest in doInBackground.
                url += "message/send";
                break;
            case TaskType_SendDepts://== 发送至部门、老师
                url += "message/send_depts";
                break;

            //== 就紀錄
            case TaskType_DiaryList://== 获取就紀記錄Timeline列表
                url += "diary/list";
                break;
            case TaskType_DiaryDetail://== 获取就紀記錄详情
                url += "diary/detail";
                break;

            // Fall-through: TaskType_Agenda and TaskType_Agenda_More share one case, and
            // TaskType_Notice, TaskType_IM, TaskType_Homework and TaskType_Homework_Details add
            // the same path in their own cases.
            case TaskType_Agenda: // 日志数量
            case TaskType_Agenda_More: // 日志数量
                url += "agenda/list";
                break;
            // A reply to agenda/read is the one, besides client/remind, that goes on to
            // setSettings and Event_MsgRead in doInBackground.
            case TaskType_AgendaRead:
                url += "agenda/read";
                break;
            case TaskType_Notice: // 通知数量
                url += "agenda/list";
                break;
            case TaskType_IM: // IM
                url += "agenda/list";
                break;
            case TaskType_DiaryCategory: // 类别
                url += "diary/category";
                break;
            case TaskType_DiaryCreate: // 新增就紀記錄
                url += "diary/create";
                break;
            case TaskType_DiaryDelete: // 删除就紀記錄
                url += "diary/delete";
                break;
            case TaskType_DiaryMoodAdd:
                url += "diary/mood_add";
                break;
            case TaskType_DiaryConfirm:// 确认通知
                url += "diary/confirm";
                break;
            case TaskType_DiaryComment:// 回复评论
                url += "diary/comment";
                break;
            case TaskType_DiaryCategoryCreate:
                url += "diary/category_create";
                break;
            case TaskType_DiaryUpdateBg:// 就紀圖标更新
                url += "diary/update_bg";
                break;
            case TaskType_DiaryWeekScore:// 五和评分
                url += "diary/week_score";
                break;
            case TaskType_DiarySchools:
                url += "diary/schools";
                break;
            case TaskType_DiaryQuestions:
                url += "diary/questions";
                break;
            case TaskType_DiaryQuestionEdit:
                url += "diary/question_edit";
                break;
            case TaskType_DiaryQuestionMark:
                url += "diary/question_mark";
                break;
            case TaskType_DiaryQuestionDel:
                url += "diary/question_del";
                break;
            case TaskType_HomeworkCreate: // 新增作業
                url += "homework/create";
                break;
            case TaskType_Homework:
                url += "agenda/list";
                break;
            case TaskType_Homework_Details: // 作業详情
                url += "agenda/list";
                break;
            case TaskType_SchoolClzs:
                url += "school/clzs";
                break;
            case TaskType_GroupDetails: // 群详情
                url += "groups/detail";
                break;
            case TaskType_GroupUpdateLogo: // 更新logo
                url += "groups/update_logo";
                break;
            // Same path as TaskType_GroupsMembers above, under a different type so the listener
            // can tell the two uses apart.
            case TaskType_SearchGroupsMembers: // 群成员
                url += "groups/members";
                break;
            case TaskType_GenQrCode: // createqrCode
                url += "user/gen_qrcode";
                break;
            case TaskType_Uploadfile: //  文件上传接口
                url += "uploadfile";
                break;
            // This replaces the URL with the daily base, so the mobile base it started from is
            // dropped. It is still sent through sendRequest.
            case TaskTYpe_UpLoadfileDialy:
                url = AppConfig.currentDailyApiUrl+"uploadfile";
                break;
            case TaskType_ClientRemind://公告提醒
                url += "client/remind";
                break;
            // The reply to client/config is persisted through AppPrefsCache.saveConfigData before
            // it is returned.
            case TaskType_ClientConfig://客户端配置
                url += "client/config";
                break;

            case TaskType_SchoolTerms:
                url += "school/terms";
                break;
            case TaskType_DevicesLog:
                url += "user/deviceslog";
                break;
            case TaskType_UserWipeout:
                url += "user/wipeout";
                break;
            case TaskType_UserParentStudentSet:
                url += "user/parent_student_set";
                break;
            case TaskType_UserSchoolDepts:
                url += "user/school_depts";
                break;
            case TaskType_UserSchoolDeptsChange:
                url += "user/school_dept_change";
                break;
            case TaskType_UserParentStudentsNum:
                url += "user/parent_students_num";
                break;
            case TaskType_UserSaveStudentDream:
                url += "user/save_student_dream";
                break;
            case TaskType_UpdateLogin:
                url += "user/login_update";
                break;

            case TaskType_AtteClassList:
                url += "atte/class_list";
                break;
            case TaskType_AtteDetails:
                url += "atte/detail";
                break;
            case TaskType_AtteSave:
                url += "atte/save";
                break;
            case TaskType_AtteSaveRemark:
                url += "atte/save_remark";
                break;
            case TaskType_AtteMemoList:
                url += "atte/memo_list";
                break;
            case TaskType_AtteSaveMemo:
                url += "atte/save_memo";
                break;
            case TaskType_AtteLeaveList: //假單列表
                url += "atte/leave_list";
                break;
            case TaskType_AtteSaveLeave: //假單保存
                url += "atte/save_leave";
                break;
            case TaskType_LeaveReason:
                url += "atte/askleave_cause_list";
                break;
            case TaskType_AtteDelMemo:
                url += "atte/del_memo";
                break;
            case TaskType_AtteAbsenceCauseList:        //== 缺席原因列表
                url += "atte/absence_cause_list";
                break;
            case TaskType_ActivityOption:        //== 活动项目类别
                url += "activity/option";
                break;
            case TaskType_TeachRoomList:        // 教学室列表
                url += "activity/class_list";
                break;
            case TaskType_CompaignList:        // 活动列表
                url += "activity/activity_list";
                break;
            case TaskType_CompaignMemberList:
                url += "activity/students";
                break;
            // A DSLA path on the mobile base, placed among the activity types; the other DSLA
            // types sit in their own section further down.
            case TaskType_BelvaRiaShare:        //== 分享到 BelvaRia
                url += "dsla/activity/share";
                break;
            case TaskType_ActivityFields:        //== 活动项目栏位
                url += "activity/fields";
                break;
            // Singular type, different endpoint: base/school/term here versus school/terms for
            // TaskType_SchoolTerms, whose reply alone is cached.
            case TaskType_SchoolTerm:        //== 活动项目学期
                url += "base/school/term";
                break;
            case TaskType_ActivityAdd:        //== 活动项目添加/编辑
                url += "activity/add";
                break;
            case TaskType_ActivityInfo:        //== 活动项目数据获取
                url += "activity/info";
                break;
            case TaskType_ActivityDel:        //== 活动项目删除
                url += "activity/del";
                break;
            //== 日記インタフェース
            case TaskType_GetDailyTagsParams:
                // From here the daily types assign afresh rather than append, so the mobile base
                // set at the top is discarded.
                url = AppConfig.currentDailyApiUrl + "tags/tags_list";
                break;
            case TaskType_GetDailySubmitTagsParams:
                url = AppConfig.currentDailyApiUrl + "tags/save";
                break;
            case TaskType_GetDailyFavUsersParams:
                url = AppConfig.currentDailyApiUrl + "user/fav_users";
                break;
            case TaskType_GetDailySubmitFavUsersParams:
                url = AppConfig.currentDailyApiUrl + "user/savefavUsers";
                break;
            case TaskType_GetDailySubmitFavUserParams:
                url = AppConfig.currentDailyApiUrl + "user/followed";
                break;
            case TaskType_GetDailyCancelFavUsersParams:
                url = AppConfig.currentDailyApiUrl + "user/unfollow";
                break;
            case TaskType_GetDailyClassListParams:
                url = AppConfig.currentDailyApiUrl + "topic/page_list";
                break;
            case TaskType_GetDailyAuthorListParams:
                url = AppConfig.currentDailyApiUrl + "user/page_list";
                break;
            case TaskType_GetDailyFavArticleListParams:
                url = AppConfig.currentDailyApiUrl + "article/page_list";
                break;
            case TaskType_GetDailyFavAuthorListParams:
                url = AppConfig.currentDailyApiUrl + "article/page_author_list";
                break;
            case TaskType_GetDailyTopicBannerParams:
                // The reply from daily/base_list is what USE_CACHE_KEY returns from the session
                // instead of a new request.
                url = AppConfig.currentDailyApiUrl + "daily/base_list";
                break;
            case TaskType_GetDailyHomeList:
                url = AppConfig.currentDailyApiUrl + "daily/home";
                break;
            case TaskType_GetDailyTopicDetailParams:
                url = AppConfig.currentDailyApiUrl + "topic/detail";
                break;
            case TaskType_GetDailyTopicCollect:
                url = AppConfig.currentDailyApiUrl + "topic/collect";
                break;
            case TaskType_GetDailyArticleCollect:
                url = AppConfig.currentDailyApiUrl + "article/collect";
                break;
            case TaskType_GetDailyTopicHeart:
                url = AppConfig.currentDailyApiUrl + "topic/liked";
                break;
            case TaskType_GetDailyArticleHeart:
                url = AppConfig.currentDailyApiUrl + "article/liked";
                break;
            case TaskType_GetDailySearch:
                url = AppConfig.currentDailyApiUrl + "daily/search";
                break;
            case TaskType_GetDailyArticleDetails:
                url = AppConfig.currentDailyApiUrl + "article/detail";
                break;
            case TaskType_GetDailySetting:
                // Grouped with the daily types but built on the mobile base; the explicit
                // assignment gives the same result as +=.
                url = AppConfig.currentMobileUrl + "user/close_daily_setting";
                break;
            case TaskType_GetDailyInterestSubmit:
                url = AppConfig.currentMobileUrl + "user/save_user_interested";
                break;
            case TaskType_ThReg:
                // The th endpoints go back to appending onto the mobile base.
                url += "user/th_reg";
                break;
            case TaskType_Check_th_user:
                url += "user/check_th_user";
                break;
            case TaskType_Bind_Account_th_user:
                url += "user/th_bind_account";
                break;

            //支付接口
            case TaskType_Pay_Query:
                url += "order/list";
                break;
            case TaskType_Pay_Submit:
                url += "order/pay";
                break;
            case TaskType_MasterCard_Pay_Submit:
                // An absolute address ignores every configured base, so switching AppConfig
                // environments does not move it.
                url = "https://pay.example/api/mastercard/pay_submit";
                break;
            case TaskType_RestApi_Round:
                // The two place-search types point at the public AMap REST API, nearby search here
                // and keyword text search below, rather than at the app's own servers, and no
                // session path is added.
                url = "https://restapi.amap.com/v3/place/around";
                break;
            case TaskType_RestApi_KeyWord:
                url = "https://restapi.amap.com/v3/place/text";
                break;
            case TaskType_Pay_Record:
                url += "order/listyear";
                break;
            case TaskType_Order_Create_User:
                url += "order/create_user";
                break;
            case TaskType_Order_Pay_Query:
                url += "order/pay_query";
                break;
            case TaskType_Order_Amount:
                url += "order/get_order_amount";
                break;
            case TaskType_Card_Pay_Submit:
                url += "order/card_pay";
                break;
            case TaskType_Order_Default_Card:
                url += "order/set_default_card";
                break;
            case TaskType_Order_Checkiin:
                url += "order/checkiin";
                break;
            // The payment-password and fingerprint cases all append user/ paths to the mobile
            // base; the TaskOrMethor_ constants match the enum spelling.
            case TaskOrMethod_Pay_Save_Pwd:
                url += "user/save_pay_pwd";
                break;
            case TaskOrMethor_Pay_Modify_Pwd:
                url += "user/modify_pay_pwd";
                break;
            case TaskOrMethor_Pay_Change_Pwd:
                url += "user/change_paypwd";
                break;
            case TaskOrMethod_Check_Pay_Pwd:
                url += "user/check_pay_pwd";
                break;
            case TaskOrMethod_User_Set_Fingerprint:
                url += "user/set_fingerprint";
                break;
            case TaskOrMethod_User_Disabled_Fingerprint:
                url += "user/disabled_fingerprint";
                break;
            case TaskOrMethod_User_Check_Fingerprint:
                url += "user/check_fingerprint";
                break;
            case TaskOrMethod_User_Maintain_Flag:
                url += "user/maintain_flag";
                break;
            //活動
            case TaskOrMethod_Activity_Home: //首页活动
                // The activity cases use the daily base; TaskOrMethod_Daily_Classlist in this
                // group requests daily/classlist rather than an activity path.
                url = AppConfig.currentDailyApiUrl + "activity/home";
                break;
            case TaskOrMethod_Page_New_Activity: //首页最新活动
                url = AppConfig.currentDailyApiUrl + "activity/page_newactivity";
                break;
            case TaskOrMethod_Daily_Classlist: //主题分类
                url = AppConfig.currentDailyApiUrl + "daily/classlist";
                break;
            case TaskOrMethod_Activity_Recommend_Activity: //推荐活动
                url = AppConfig.currentDailyApiUrl + "activity/recommend_activity";
                break;
            case TaskOrMethod_Activity_Search_Condition:
                url = AppConfig.currentDailyApiUrl + "activity/search_condition";
                break;
            case TaskOrMethod_Artivity_Subarea_List: //选择分区
                url = AppConfig.currentDailyApiUrl + "activity/subarea_list";
                break;
            case TaskOrMethod_Activity_Hot_Activity: //学区热门
                url = AppConfig.currentDailyApiUrl + "activity/hot_activity";
                break;
            case TaskOrMethod_Activity_Activity_Curriculum: //学区家长课堂
                url = AppConfig.currentDailyApiUrl + "activity/activity_curriculum";
                break;
            case TaskOrMethod_Activity_Area_List: //学区列表
                url = AppConfig.currentDailyApiUrl + "activity/area_list";
                break;
            case TaskOrMethod_Activity_Search: //搜索
                url = AppConfig.currentDailyApiUrl + "activity/search";
                break;
            case TaskOrMethod_Activity_Collect: //收藏
                url = AppConfig.currentDailyApiUrl + "activity/collect";
                break;
            case TaskOrMethod_Activity_Liked: //喜欢
                url = AppConfig.currentDailyApiUrl + "activity/liked";
                break;
            case TaskOrMethod_Activity_Collect_Curriculum:
                url = AppConfig.currentDailyApiUrl + "activity/collect_activity_curriculum";
                break;
            case TaskOrMethod_Activity_Author_Related_List:
                url = AppConfig.currentDailyApiUrl + "activity/author_related_list";
                break;
            case TaskOrMethod_Activity_User_Page_List:
                url = AppConfig.currentDailyApiUrl + "activity/user_page_list";
                break;
            //社區
            case TaskType_GetCommunityHomeList:
                // The community cases also use the daily base. The detail, collect and liked cases
                // use activity/ and curriculum/ paths.
                url = AppConfig.currentDailyApiUrl + "community/home";
                break;
            case TaskType_GetCommunityArtcleHot: // 文章
                url = AppConfig.currentDailyApiUrl + "community/hot_articles_list";
                break;
            case TaskType_GetCommunityArtcleNew:
                url = AppConfig.currentDailyApiUrl + "community/new_articles_list";
                break;
            case TaskType_GetCommunityLocalHot: // 活动
                url = AppConfig.currentDailyApiUrl + "community/localhot_activity_list";
                break;
            case TaskType_GetCommunityAuthorHOT:
                url = AppConfig.currentDailyApiUrl + "community/hot_channel_list";
                break;
            case TaskType_GetCommunityActivityDetail: //查看活動詳情
                url = AppConfig.currentDailyApiUrl + "activity/detail";
                break;
            case TaskType_GetCommunityCurriculumDetail: // 家長課堂
                url = AppConfig.currentDailyApiUrl + "curriculum/detail";
                break;
            case TaskType_GetCommunityCollect:
                url = AppConfig.currentDailyApiUrl + "curriculum/collect";
                break;
            case TaskType_GetCommunityLiked:
                url = AppConfig.currentDailyApiUrl + "curriculum/liked";
                break;
            case TaskType_GetCommunityUserPageList: //查看使用者家長課堂
                url = AppConfig.currentDailyApiUrl + "curriculum/user_page_list";
                break;
            case TaskType_Card_List: //絆定卡列表
                // The card and payment-channel cases assign the mobile base explicitly, which
                // matches what += would give.
                url = AppConfig.currentMobileUrl + "order/card_list";
                break;
            case TaskType_Create_Card:    //新建卡
                url = AppConfig.currentMobileUrl + "order/create_card";
                break;
            case TaskType_Relieve_Card:    //解除卡
                url = AppConfig.currentMobileUrl + "order/relieve_card";
                break;
            case TaskType_Pay_Channel://支付渠道
                url = AppConfig.currentMobileUrl + "order/pay_channel";
                break;
            case TaskType_Order_Prepay:
                url = AppConfig.currentMobileUrl + "order/prepay";
                break;
            case TaskType_Check_ThreeD_Source:
                url = AppConfig.currentMobileUrl + "order/check_treeds_sourceid";
                break;
            // 積分
            case TaskType_User_Coupon_List: //優惠券列表
                url = AppConfig.currentMobileUrl + "coupon/user_coupon_list";
                break;
            case TaskType_Coupon_Activity: //優惠券活動
                url = AppConfig.currentMobileUrl + "coupon/coupon_activity";
                break;
            case TaskType_CheckBindMasterCard:// check是否綁定過主控
                url = AppConfig.currentMobileUrl + "coupon/checkBindMasterCard";
                break;
            case TaskType_FindSchoolClassByCode:
                // Uses AppConfig.currentBaseUrl with a data/json path, neither API base.
                url = AppConfig.currentBaseUrl + "data/json/findSchoolClassByCode";
                break;
            case TaskType_Student_Reg:
                url = AppConfig.currentMobileUrl + "user/student_reg";
                break;
            //地址簿
            case TaskType_Query_User_Address_Page:
                url = AppConfig.currentMobileUrl + "useraddress/query_user_address_page";
                break;
            case TaskType_Save_Or_Update_User_Address:
                url = AppConfig.currentMobileUrl + "useraddress/save_or_update_user_address";
                break;
            case TaskType_Delete_User_Address:
                url = AppConfig.currentMobileUrl + "useraddress/delete_user_address";
                break;
            case TaskType_Order_List:
                url = AppConfig.currentMobileUrl + "eshop/order_list";
                break;
            case TaskType_Get_Goods_Url:
                url = AppConfig.currentDailyApiUrl + "eshopgoods/get_goods_url";
                break;
            case TaskType_Submit_Order:
                url = AppConfig.currentDailyApiUrl + "eshoporder/submit_order";
                break;
            //外部E-shop
            case TaskType_SetReadUser://外部E-shop 充值軟件阅读过
                // In the external e-shop group the base varies by case: read marks, FPS, order
                // checks and the banner use the mobile base, while catalogue, merchant and cart
                // calls use the daily base.
                url = AppConfig.currentMobileUrl + "service/setReadUser";
                break;
            case TaskType_EShopIndex://外部E-shop 首页
                url = AppConfig.currentDailyApiUrl + "eshop/index";
                break;
            case TaskType_Order_PayToFPS:
                url = AppConfig.currentMobileUrl + "order/payToFPS";
                break;
            case TaskType_ShowEshopOrderDetail:
                url = AppConfig.currentDailyApiUrl + "eshoporder/showEshopOrderDetail";
                break;
            case TaskType_Set_Complete_State:
                url = AppConfig.currentDailyApiUrl + "eshoporder/set_complete_state";
                break;
            case TaskType_SubmitFPSPay:
                url = AppConfig.currentMobileUrl + "order/submitFPSPay";
                break;
            case TaskType_CheckOrderPay:
                url = AppConfig.currentMobileUrl + "order/checkOrderPay";
                break;
            case TaskType_MerchantIndex:
                url = AppConfig.currentDailyApiUrl + "eshop/merchants/index";
                break;
            case TaskType_EShopIndexModules://外部E-shop 首页精品推荐
                // Both recommendation cases add an api/serviceRecommend prefix on top of the daily
                // base.
                url = AppConfig.currentDailyApiUrl + "api/serviceRecommend/getRecommendByTypeAndModulesLimit";
                break;
            case TaskType_EShop_MORE://外部E-shop 首页精品推荐 MORE
                url = AppConfig.currentDailyApiUrl + "api/serviceRecommend/getRecommendSortByTypeAndModules";
                break;
                
            case TaskType_EShop_Banner://外部E-shop Banner
                // The banner list comes from the mobile school_icon/serviceList path, next to
                // TaskType_School_Icon's school_icon/list.
                url = AppConfig.currentMobileUrl + "school_icon/serviceList";
                break;
            case TaskType_SubmitTapAndGoPay:
                url = AppConfig.currentMobileUrl + "order/submitTapAndGoPay";
                break;
            case TaskType_EShopGoodsDetails:// 商品详情
                url = AppConfig.currentDailyApiUrl + "eshop/goods/details";
                break;
            case TaskType_Add_Cart:// 加入購物車
                url = AppConfig.currentDailyApiUrl + "eshop/add_cart";
                break;
            case TaskType_Cart:// 獲取購物車
                url = AppConfig.currentDailyApiUrl + "eshop/cart";
                break;
            case TaskType_Del_Cart:// 删除購物車
                url = AppConfig.currentDailyApiUrl + "eshop/del_cart";
                break;
            case TaskType_Express: // 獲取郵寄地址
                url = AppConfig.currentDailyApiUrl + "eshop/express";
                break;
            case TaskType_Order_Submit: // 訂單提交
                url = AppConfig.currentDailyApiUrl + "eshop/order/submit";
                break;
            case TaskType_Notice_Goods: // 通知貨補
                url = AppConfig.currentDailyApiUrl + "eshop/goods/notice_goods";
                break;
            case TaskType_Cart_count:
                url = AppConfig.currentDailyApiUrl + "eshop/cart_count";
                break;
            case TaskType_Get_Merchants: //商户
                url = AppConfig.currentDailyApiUrl + "eshop/merchants/get_merchants";
                break;
            case TaskType_Get_Merchants_Info: // 商户专区
                url = AppConfig.currentDailyApiUrl + "eshop/merchants/get_merchant_info";
                break;
            case TaskType_Save_Lang:
                url = AppConfig.currentMobileUrl + "user/save_lang";
                break;
            case TaskType_Get_Current_School_Year:
                url = AppConfig.currentMobileUrl + "user/get_current_school_year";
                break;
                
            case TaskType_Order_Refund: //退款
                url = AppConfig.currentMobileUrl + "order/refund";
                break;
                
            case TaskType_Order_Cancel: //訂单取消
                url = AppConfig.currentMobileUrl + "order/cancel";
                break;
            case TaskType_Order_Cause: //原因列表
                url = AppConfig.currentMobileUrl + "order/order_cause";
                break;

            case TaskType_V3_Community_Menu:// 社區菜单
                // Every V3 case below uses the daily base with a v3/ prefix, for the community,
                // e-shop and favorite paths alike.
                url = AppConfig.currentDailyApiUrl + "v3/community/menu";
                break;
            case TaskType_V3_Community_Index:// 社區
                url = AppConfig.currentDailyApiUrl + "v3/community/index";
                break;
            case TaskType_V3_EShop_Index:
                url = AppConfig.currentDailyApiUrl + "v3/eshop/index";
                break;
            case TaskType_V3_EShop_Memu:// eshop首页 菜单
                url = AppConfig.currentDailyApiUrl + "v3/eshop/menu";
                break;
            case TaskType_V3_EShop_Channel:// eshop首页 频道栏目
                url = AppConfig.currentDailyApiUrl + "v3/eshop/channel";
                break;
            case TaskType_V3_EShop_GoodsList:// eshop首页 商品列表
                url = AppConfig.currentDailyApiUrl + "v3/eshop/goods_list";
                break;
            case TaskType_V3_EShop_Merchant_Goods_Types:// eshop首页 商户分类标题
                url = AppConfig.currentDailyApiUrl + "v3/eshop/merchant_goods_types";
                break;
            case TaskType_V3_EShop_Base_Goods_Type:// eshop首页 基础商品分类标题
                url = AppConfig.currentDailyApiUrl + "v3/eshop/base_goods_type";
                break;
            case TaskType_V3_EShop_Channels:
                url = AppConfig.currentDailyApiUrl + "v3/eshop/channels";
                break;
            case TaskType_V3_EShop_Channel_Data:// e-shop首页 專區良品推荐列表
                url = AppConfig.currentDailyApiUrl + "v3/eshop/channel_data";
                break;
            case TaskType_V3_EShop_Recommend_Goods_List:// e-shop首页 精品推荐
                url = AppConfig.currentDailyApiUrl + "v3/eshop/recommend_goods_list";
                break;
            case TaskType_V3_EShop_Pay_Success_Recommend_Goods_List:
                url = AppConfig.currentDailyApiUrl + "v3/eshop/pay_success_recommend_goods_list";
                break;
            case TaskType_V3_Favorite_Cannel_Articles:
                url = AppConfig.currentDailyApiUrl + "v3/favorite/channel_articles";
                break;
            case TaskType_V3_Favorite_Cannel_Activity:
                url = AppConfig.currentDailyApiUrl + "v3/favorite/channel_activity";
                break;
            case TaskType_V3_Favorite_Cannel_Curriculum:
                url = AppConfig.currentDailyApiUrl + "v3/favorite/channel_curriculum";
                break;
            case TaskType_V3_Favorite_GOODS:
                url = AppConfig.currentDailyApiUrl + "v3/favorite/goods";
                break;
            case TaskType_V3_Favorite_Addordel:
                url = AppConfig.currentDailyApiUrl + "v3/favorite/addordel";
                break;

            case TaskType_Get_Base_Goods_Types:// 基礎商品分類
                // These two goods-type cases also use v3/eshop, although their constants lack the
                // V3 prefix.
                url = AppConfig.currentDailyApiUrl + "v3/eshop/get_base_goods_types";
                break;
            case TaskType_Get_Goods_Types:// 商品分類
                url = AppConfig.currentDailyApiUrl + "v3/eshop/get_goods_types";
                break;

            case TaskType_Channel_New:
                url = AppConfig.currentDailyApiUrl + "user/channel_new";
                break;
            case TaskType_Activity_New:
                url = AppConfig.currentDailyApiUrl + "activity/activity_new";
                break;
            case TaskType_Curriculum_New:
                url = AppConfig.currentDailyApiUrl + "curriculum/curriculum_new";
                break;
            case TaskType_Channel_List:
                url = AppConfig.currentDailyApiUrl + "community/channel_list";
                break;
            case TaskType_Find_Topic_Author_Page:
                url = AppConfig.currentDailyApiUrl + "topic/find_topic_author_page";
                break;
            case TaskType_Find_Topic_Url_Page:
                url = AppConfig.currentDailyApiUrl + "topic/find_topic_url_page";
                break;
            case TaskType_Find_Topic_Goods_Page:
                url = AppConfig.currentDailyApiUrl + "topic/find_topic_goods_page";
                break;
            case TaskType_Coupon_Activity_New:
                // The new coupon and region cases use the mobile base, unlike the topic-page cases
                // around them.
                url = AppConfig.currentMobileUrl + "coupon/coupon_activity_new";
                break;
            case TaskType_Coupon_User_Coupon_List_New:
                url = AppConfig.currentMobileUrl + "coupon/user_coupon_list_new";
                break;
            case TaskType_User_RegionList:
                url = AppConfig.currentMobileUrl + "user/regionList";
                break;
            case TaskType_User_UpdateUserRegion:
                url = AppConfig.currentMobileUrl + "user/updateUserRegion";
                break;
            case TaskType_Topic_Find_Topic_Curriculm_Page:
                url = AppConfig.currentDailyApiUrl + "topic/find_topic_curriculum_page";
                break;
            case TaskType_Topic_Find_Topic_Activity_Page:
                url = AppConfig.currentDailyApiUrl + "topic/find_topic_activity_page";
                break;
            case TaskType_CouponSystem_GiveCoupon:
                // couponSystem/giveCoupon and order/getOrderLockCoupon are on the mobile base,
                // while the activity order submit below uses eshop/order on the daily base.
                url = AppConfig.currentMobileUrl + "couponSystem/giveCoupon";
                break; 
            case TaskType_OrderLockCoupon:
                url = AppConfig.currentMobileUrl + "order/getOrderLockCoupon";
                break; 
            case TaskType_OrderActivitySubmit:
                url = AppConfig.currentDailyApiUrl + "eshop/order/activitySubmit";
                break; 
            case TaskType_Time_Stamp:
                url = AppConfig.currentDailyApiUrl + "home/time_stamp";
                break; 
            case TaskType_School_Icon:
                url = AppConfig.currentMobileUrl + "school_icon/list";
                break; 
            case TaskType_Meeting_Status:
                url = AppConfig.currentMobileUrl + "message/get_meeting_status";
                break;
            case TaskTYpe_Meeting_Update:
                url = AppConfig.currentMobileUrl + "message/update_meeting_start";
                break;
            case TaskType_Api_Search:
                // The search cases go to search-svc under AppConfig.currentBaseUrl, outside both
                // API bases.
                url = AppConfig.currentBaseUrl + "search-svc/api/search";
                break; 
            case TaskType_Api_Search_Index:
                url = AppConfig.currentBaseUrl + "search-svc/api/search_index";
                break;
            case TaskType_Activity_Years:
                url = AppConfig.currentMobileUrl + "activity/years";
                break;
            case TaskType_Coupon_Activity_List:
                url = AppConfig.currentDailyApiUrl + "activity/coupon_activity_list";
                break; 
            case TaskType_Order_SubmitZeroPay:
                url = AppConfig.currentMobileUrl + "order/submitZeroPay";
                break; 
                
            case TaskType_Groups_GroupAtteList:
                url = AppConfig.currentMobileUrl + "groups/groupAtteList";
                break;
            case TaskType_Groups_AtteList:
                url = AppConfig.currentMobileUrl + "groups/atteList";
                break;
            case TaskType_User_Find_SubAccount:
                url = AppConfig.currentDailyApiUrl + "user/find_subAccount";
                break;
            case TaskType_Pushmsg_List:
                // The push-message list and status cases use eshop/pushmsg on the daily base.
                url = AppConfig.currentDailyApiUrl + "eshop/pushmsg/list";
                break;
            case TaskType_Sponsor_Detail:
                url = AppConfig.currentDailyApiUrl + "sponsor/detail";
                break;
            case TaskType_Sponsor_Find:
                url = AppConfig.currentDailyApiUrl + "sponsor/find";
                break;
            case TaskType_Sponsor_liked:
                url = AppConfig.currentDailyApiUrl + "sponsor/liked";
                break;
            case TaskType_Update_Push_Status:
                url = AppConfig.currentDailyApiUrl + "eshop/pushmsg/update_push_status";
                break;
            case TaskType_Update_Msg_Read_Status:
                // Three separate read-status endpoints exist: this one on the daily base,
                // video/message on the mobile base, and pushmsg on the mobile base for
                // TaskType_Pushmsg_Update_Msg_Read_Status.
                url = AppConfig.currentDailyApiUrl + "eshop/pushmsg/update_msg_read_status";
                break;
            case TaskType_Pushmsg_Remind_Num:
                url = AppConfig.currentDailyApiUrl + "eshop/pushmsg/remind_num";
                break;
            case TaskType_Coupon_Use_List:
                url = AppConfig.currentDailyApiUrl + "coupon/coupon_use_list";
                break;
            case TaskType_Video_List:
                // The video cases use the mobile base under video/, with the exceptions marked
                // below.
                url = AppConfig.currentMobileUrl + "video/video_list";
                break;
            case TaskType_Video_Receive_Video_List:
                url = AppConfig.currentMobileUrl + "video/receive_video_list";
                break;
            case TaskType_Video_Programme_Collect:
                url = AppConfig.currentMobileUrl + "video/programme_collect";
                break;
            case TaskType_Video_Video_History:
                url = AppConfig.currentMobileUrl + "video/video_history";
                break;
            case TaskType_Video_Programme_History:
                url = AppConfig.currentMobileUrl + "video/programme_history";
                break;
            case TaskType_Video_Message_List:
                url = AppConfig.currentMobileUrl + "video/message/list";
                break;
            case TaskType_Video_Message_Update_Msg_Read_Status:
                url = AppConfig.currentMobileUrl + "video/message/update_msg_read_status";
                break;
            case TaskType_Video_Clear_History:
                url = AppConfig.currentMobileUrl + "video/clear_history";
                break;
            case TaskType_Video_Programme_Info:
            	url = AppConfig.currentMobileUrl + "video/programme_info";
            	break;
            case TaskType_Video_Save_Programme_Like_Or_Collect:
                url = AppConfig.currentMobileUrl + "video/save_programme_like_or_collect";
                break;
            case TaskType_Video_Video_Page:
                url = AppConfig.currentMobileUrl + "video/video_page";
                break;
            case TaskType_Video_Video_Programme_Page:
                url = AppConfig.currentMobileUrl + "video/video_programme_page";
                break;
            case TaskType_Video_Public_Video_list:
                url = AppConfig.currentMobileUrl + "video/public_video_list";
                break;
            case TaskType_Video_FindVideoStatus:
                url = AppConfig.currentMobileUrl + "video/findVideoStatus";
                break;
            case TaskType_Video_GetPlaySign:
                url = AppConfig.currentMobileUrl + "video/getPlaySign";
                break;
            case TaskType_Update_Video_Status:
                url = AppConfig.currentMobileUrl + "video/update_video_status";
                break;
            case TaskType_Video_PhaseList:
                // TaskType_Video_PhaseList requests school/gradeList, not a video path.
                url = AppConfig.currentMobileUrl + "school/gradeList";
                break;
            case TaskType_Video_CategoryList:
                url = AppConfig.currentMobileUrl + "video/categoryList";
                break;
            case TaskType_Video_SubjectList:
                url = AppConfig.currentMobileUrl + "video/subjectList";
                break;
            case TaskType_Video_UnitList:
                url = AppConfig.currentMobileUrl + "video/unitList";
                break;
            case TaskType_Sponsor_CheckSponsor:
                // Sponsor checks use the daily base, in the middle of the mobile-base video cases.
                url = AppConfig.currentDailyApiUrl + "sponsor/checkSponsor";
                break;
            case TaskType_Video_Update_Play_Record:
                url = AppConfig.currentMobileUrl + "video/update_play_record";
                break;
            case TaskType_EShop_Count:
                url = AppConfig.currentDailyApiUrl + "eshop/count";
                break;
            case TaskType_Eshop_ReOrder:
                url = AppConfig.currentDailyApiUrl + "eshop/ReOrder";
                break;
            case TaskType_Tags_Class_List:
                url = AppConfig.currentDailyApiUrl + "tags/class_list";
                break;
            case TaskType_Tags_Tag_level_List:
                url = AppConfig.currentDailyApiUrl + "tags/tag_level_list";
                break;
            case TaskType_Tags_Tag_Data_List:
                url = AppConfig.currentDailyApiUrl + "tags/tag_data_list";
                break;
            case TaskType_Tags_Save_User_Skill_Level:
                url = AppConfig.currentDailyApiUrl + "tags/save_user_skill_level";
                break;
            case TaskType_Tags_Tag_Home:
                url = AppConfig.currentDailyApiUrl + "tags/tag_home";
                break;
            case TaskType_Video_Like:
                url = AppConfig.currentMobileUrl + "video/like_video";
                break;
            case TaskType_Video_Collect:
                url = AppConfig.currentMobileUrl + "video/collect_video";
                break;
            case TaskType_Video_Share_List:
                url = AppConfig.currentMobileUrl + "video/share_list";
                break;
            case TaskType_Video_Barrage_Reply_List:
                url = AppConfig.currentMobileUrl + "video/barrage_reply_list";
                break;
            case TaskType_Video_Understand:
                url = AppConfig.currentMobileUrl + "video/understand";
                break;
            case TaskType_Video_DeleteBarrage:
                url = AppConfig.currentMobileUrl + "video/deleteBarrage";
                break;
            case TaskType_Video_ReplyBarrage:
                url = AppConfig.currentMobileUrl + "video/replyBarrage";
                break;
            case TaskType_Video_SendBarrage:
                url = AppConfig.currentMobileUrl + "video/sendBarrage";
                break;
            case TaskType_Video_Related_Video_List:
                url = AppConfig.currentMobileUrl + "video/related_video_list";
                break;
            case TaskType_Video_Question_List:
                url = AppConfig.currentMobileUrl + "video/question_list";
                break;
            case TaskType_Video_ReplyQuestion:
                url = AppConfig.currentMobileUrl + "video/replyQuestion";
                break;
            case TaskType_Video_Barrage_list:
                url = AppConfig.currentMobileUrl + "video/barrage_list";
                break;
            case TaskType_Video_GetVideoFile:
                url = AppConfig.currentMobileUrl + "video/getVideoFile";
                break;
            case TaskType_Video_Off_Switch:
                url = AppConfig.currentMobileUrl + "video/off_switch";
                break;
            case TaskType_Keyword_Delete:
                // Keyword and comment cases use the daily base; the coupon cases that follow use
                // the mobile base.
                url = AppConfig.currentDailyApiUrl + "keyword/delete";
                break;
            case TaskType_Keyword_Save:
                url = AppConfig.currentDailyApiUrl + "keyword/save";
                break;
            case TaskType_Comment_Good_List:
                url = AppConfig.currentDailyApiUrl + "comment/comment_good_list";
                break;
            case TaskType_Comment_Guess_Like_List:
                url = AppConfig.currentDailyApiUrl + "comment/guess_like_list";
                break;
            case TaskType_Comment_Reply:
                url = AppConfig.currentDailyApiUrl + "comment/reply";
                break;
            case TaskType_Coupon_Merchant_Coupon_List:
                url = AppConfig.currentMobileUrl + "coupon/merchant_coupon_list";
                break;
            case TaskType_Coupon_OneClickCollection:
                url = AppConfig.currentMobileUrl + "coupon/oneClickCollection";
                break;
            case TaskType_Coupon_User_Coupon_Group_List:
                url = AppConfig.currentMobileUrl + "coupon/user_coupon_group_list";
                break;
            case TaskType_Video_Home:
                url = AppConfig.currentMobileUrl + "video/home";
                break;
            case TaskType_Video_Receive_Video:
                url = AppConfig.currentMobileUrl + "video/receive_video";
                break;
            case TaskType_Videoprogramme_Video_Page:
                url = AppConfig.currentMobileUrl + "video/programme_video_page";
                break;
            case TaskType_Tips_List:
                url = AppConfig.currentMobileUrl + "tips/list";
                break;
            case TaskType_Tips_Page_List:
                url = AppConfig.currentMobileUrl + "tips/page_list";
                break;
            case TaskType_IM_Get_User_Sig:
                // The reply to im/get_user_sig is the one IM reply used in doInBackground, for the
                // IM SDK login.
                url = AppConfig.currentMobileUrl + "im/get_user_sig";
                break;
            case TaskType_IM_User_List:
                url = AppConfig.currentMobileUrl + "im/user_list";
                break;
            case TaskType_IM_Group_List:
                url = AppConfig.currentMobileUrl + "im/group_list";
                break;
            case TaskType_IM_Get_User:
                url = AppConfig.currentMobileUrl + "im/get_user";
                break;
            case TaskType_IM_List_Reply_Time_Period:
                url = AppConfig.currentMobileUrl + "im/list_reply_time_period";
                break;
            case TaskType_IM_End_Message_IM:
                url = AppConfig.currentMobileUrl + "im/end_message_im";
                break;
            case TaskType_IM_Get_Users:
                url = AppConfig.currentMobileUrl + "im/get_users";
                break;
            case TaskType_IM_Msg_Read:
                url = AppConfig.currentMobileUrl + "im/msg_read";
                break;
            case TaskType_IM_Agenda_List:
                // The IM agenda list lives under agenda/, not im/.
                url = AppConfig.currentMobileUrl + "agenda/im_agenda_list";
                break;
            case TaskType_Update_Im_Push_Status:
                // Uses api/push under AppConfig.currentBaseUrl rather than the mobile base used by
                // the other IM cases.
                url = AppConfig.currentBaseUrl + "api/push/update_im_push_status";
                break;
            case TaskType_IM_Get_User_Maps:
                url = AppConfig.currentMobileUrl + "im/get_user_maps";
                break;
            case TaskType_IM_Muser_Context_Group:
                url = AppConfig.currentMobileUrl + "im/user_context_group";
                break;
            case TaskType_IM_User_Context_List:
                url = AppConfig.currentMobileUrl + "im/user_context_list";
                break;
            case TaskType_IM_User_Top:
                url = AppConfig.currentMobileUrl + "im/user_top";
                break;
            case TaskType_IM_Get_Im_Auth:
                url = AppConfig.currentMobileUrl + "im/get_im_auth";
                break;
            case TaskType_IM_Save_User_Reply_Setting:
                url = AppConfig.currentMobileUrl + "im/save_user_reply_setting";
                break;
            case TaskType_IM_Get_User_Reply_Setting:
                url = AppConfig.currentMobileUrl + "im/get_user_reply_setting";
                break;
            case TaskType_Api_Advertising_SaveAdvertisingClickCount:
                // Reaches a daily-api/api path through AppConfig.currentBaseUrl instead of
                // AppConfig.currentDailyApiUrl.
                url = AppConfig.currentBaseUrl + "daily-api/api/advertising/saveAdvertisingClickCount";
                break;
            case TaskType_Plat_Analysis_Api_Collection:
                // After a reply to this URL, doInBackground clears the stored collection.
                url = AppConfig.currentBaseUrl + "plat-analysis-api/api/collection";
                break;
            case TaskType_Cos_Tmp_Token:
                url = AppConfig.currentBaseUrl + "res-svc/api/cos_tmp_token";
                break;
            case TaskType_Calendar_Save:
                // The calendar and school cases append to the mobile base. The path in
                // TaskType_Calendar_Messsage_Save is sent exactly as written.
                url = AppConfig.currentMobileUrl + "calendar/save";
                break;
            case TaskType_School_Teachers:
                url = AppConfig.currentMobileUrl + "school/teachers";
                break;
            case TaskType_Calendar_Analysis_Meeting_Info:
                url = AppConfig.currentMobileUrl + "calendar/analysis_meeting_info";
                break;
            case TaskType_Calendar_My:
                url = AppConfig.currentMobileUrl + "calendar/my";
                break;
            case TaskType_Calendar_Detail:
                url = AppConfig.currentMobileUrl + "calendar/detail";
                break;
            case TaskType_Calendar_Messsage_Save:
                url = AppConfig.currentMobileUrl + "calendar/messsage/save";
                break;
            case TaskTye_Calendar_Manage_List:
                url = AppConfig.currentMobileUrl + "calendar/manage_list";
                break;
            case TaskType_Calendar_Search_My:
                url = AppConfig.currentMobileUrl + "calendar/search_my";
                break;
            case TaskType_Pushmsg_Update_Msg_Read_Status:
                url = AppConfig.currentMobileUrl + "pushmsg/update_msg_read_status";
                break;
            case TaskType_Calendar_Update_Status:
                url = AppConfig.currentMobileUrl + "calendar/update_status";
                break;
            case TaskType_Calendar_Delete:
                url = AppConfig.currentMobileUrl + "calendar/delete";
                break;
            case TaskType_Calendar_Get:
                url = AppConfig.currentMobileUrl + "calendar/get";
                break;
            case TaskType_School_Subjects:
                url = AppConfig.currentMobileUrl + "school/subjects";
                break;
            case TaskType_CouponSystem_Qrcode_Setting:
                url = AppConfig.currentMobileUrl + "couponSystem/qrcode_setting";
                break;
            case TaskType_My_Atte_List:
                // The attendance v2 cases use atte/v2 paths on the mobile base.
                url = AppConfig.currentMobileUrl + "atte/v2/my_atte_list";
                break;
            case TaskType_Atte_Causes:
                url = AppConfig.currentMobileUrl + "atte/v2/causes";
                break;
            case TaskType_Atte_Submit_Cause:
                url = AppConfig.currentMobileUrl + "atte/v2/submit_cause";
                break;
                
               //DSLA
            case TaskType_DSlA_Activity_Groups:
                // Every DSLA case below uses dsla/activity paths on the mobile base.
                url = AppConfig.currentMobileUrl + "dsla/activity/groups";
                break;
            case TaskType_DSLA_Activity_List:
                url = AppConfig.currentMobileUrl + "dsla/activity/list";
                break;
            case TaskType_DSLA_Activity_Dynamics:
                url = AppConfig.currentMobileUrl + "dsla/activity/dynamics";
                break;
            case TaskType_DSLA_Activity_Collect:
                url = AppConfig.currentMobileUrl + "dsla/activity/collect";
                break;
            case TaskType_DSLA_Activity_Like:
                url = AppConfig.currentMobileUrl + "dsla/activity/like";
                break;
            case TaskType_DSLA_Activity_Comment_List:
                url = AppConfig.currentMobileUrl + "dsla/activity/comment/list";
                break;
            case TaskType_DSLA_Activity_Dynamic_Detail:
                url = AppConfig.currentMobileUrl + "dsla/activity/dynamic/detail";
                break;
            case TaskType_DSLA_Activity_Comment_Save:
                url = AppConfig.currentMobileUrl + "dsla/activity/comment/save";
                break;
            case TaskType_DSLA_Activity_Collect_Activitys:
                url = AppConfig.currentMobileUrl + "dsla/activity/collect/activitys";
                break;
            case TaskType_DSLA_Activity_Collect_List:
                url = AppConfig.currentMobileUrl + "dsla/activity/collect/list";
                break;
            case TaskType_DSLA_Activity_Batch_Collect:
                url = AppConfig.currentMobileUrl + "dsla/activity/batch_collect";
                break;
            case TaskType_DSLA_Activity_Dynamic_Save:
                url = AppConfig.currentMobileUrl + "dsla/activity/dynamic/save";
                break;
            case TaskType_DSLA_Activity_Dynamic_Release:
                url = AppConfig.currentMobileUrl + "dsla/activity/dynamic/release";
                break;
            case TaskType_DSLA_Activity_Dynamic_Delete:
                url = AppConfig.currentMobileUrl + "dsla/activity/dynamic/delete";
                break;
            case TaskType_DSLA_Activity_Comment_Delete:
                url = AppConfig.currentMobileUrl + "dsla/activity/comment/delete";
                break;
            case TaskType_DSLA_Activity_getDslaUploadSign:
                url = AppConfig.currentMobileUrl + "dsla/activity/getDslaUploadSign";
                break;
            case TaskType_DSLA_Activity_getDslaPlaySign:
                url = AppConfig.currentMobileUrl + "dsla/activity/getDslaPlaySign";
                break;
                
                //atte v2
            case TaskType_Atte_V2_Sign:
                // Sign-in, QR code, rat data and auth cases append atte/v2, user and rat paths to
                // the mobile base.
                url = AppConfig.currentMobileUrl + "atte/v2/sign";
                break;
            case TaskType_User_Code:
                url = AppConfig.currentMobileUrl + "user/user_qrcode";
                break;
            case TaskType_Rat_Get_Rat_Data:
                url = AppConfig.currentMobileUrl + "rat/get_rat_data";
                break;
            case TaskType_Atte_V2_GetUserId:
                url = AppConfig.currentMobileUrl + "atte/v2/getUserId";
                break;
            case TaskType_User_ParseQrcodeInfo:
                url = AppConfig.currentMobileUrl + "user/parseQrcodeInfo";
                break;
            case TaskType_User_GetAuth:
                url = AppConfig.currentMobileUrl + "user/getAuth";
                break;
                
            case TaskType_Video_V2_GetUploadSign:
                // The V2 sign cases use video/v2 paths, separate from video/getPlaySign used by
                // TaskType_Video_GetPlaySign.
                url = AppConfig.currentMobileUrl + "video/v2/getUploadSign";
                break;
            case TaskType_Video_V2_GetPlaySign:
                url = AppConfig.currentMobileUrl + "video/v2/getPlaySign";
                break;
                
            case TaskType_Album_BaseData:
                // The album cases use album/ and album/file/ paths on the mobile base. The grade
                // and class lists use base/.
                url = AppConfig.currentMobileUrl + "album/base_data";
                break;
            case TaskType_Album_Save:
                url = AppConfig.currentMobileUrl + "album/save";
                break;
            case TaskType_Grade_List:
                url = AppConfig.currentMobileUrl + "base/grade_list";
                break;
            case TaskType_Class_List:
                url = AppConfig.currentMobileUrl + "base/class_list";
                break;
            case TaskType_Album_List:
                url = AppConfig.currentMobileUrl + "album/list";
                break;
            case TaskType_Album_Get:
                url = AppConfig.currentMobileUrl + "album/get";
                break;
            case TaskType_Album_File_Page:
                url = AppConfig.currentMobileUrl + "album/file/page";
                break;
            case TaskType_Album_SelectList:
                url = AppConfig.currentMobileUrl + "album/select_list";
                break;
            case TaskType_Album_File_Save:
                url = AppConfig.currentMobileUrl + "album/file/save";
                break;
            case TaskType_Album_File_Delete:
                url = AppConfig.currentMobileUrl + "album/file/delete";
                break;
            case TaskType_Album_File_Approval:
                url = AppConfig.currentMobileUrl + "album/file/approval";
                break;
            case TaskType_Album_File_Get:
                url = AppConfig.currentMobileUrl + "album/file/get";
                break;
            case TaskType_Album_File_Set_Me:
                url = AppConfig.currentMobileUrl + "album/file/set_me";
                break;
           //Admissions Sign In
            case TaskType_Admissions_Sign_In_Overview:
                // The admissions sign-in cases use admissions/sign_in/ paths on the mobile base.
                url = AppConfig.currentMobileUrl + "admissions/sign_in/overview";
                break;
            case TaskType_Admissions_Sign_In_List:
                url = AppConfig.currentMobileUrl + "admissions/sign_in/list";
                break;
            case TaskType_Admissions_Sign_In_Group_List:
                url = AppConfig.currentMobileUrl + "admissions/sign_in/group_list";
                break;
            case TaskType_Admissions_Sign_In_Info:
                url = AppConfig.currentMobileUrl + "admissions/sign_in/info";
                break;
            case TaskType_Admissions_Sign_In_Batch_Sign_In:
                url = AppConfig.currentMobileUrl + "admissions/sign_in/batch_sign_in";
                break;
            case TaskType_Admissions_Sign_In_Single_Sign_In:
                url = AppConfig.currentMobileUrl + "admissions/sign_in/single_sign_in";
                break;
            case TaskType_Admissions_Sign_In_Warn_Home:
                url = AppConfig.currentMobileUrl + "admissions/sign_in/warn_home";
                break;
            case TaskType_Admissions_Sign_In_Search:
                url = AppConfig.currentMobileUrl + "admissions/sign_in/search";
                break;
                
            case TaskType_Library_Home:
                // The library cases use library/ paths on the mobile base, including the lowercase
                // TaskType_library_Detail.
                url = AppConfig.currentMobileUrl + "library/home";
                break;
            case TaskType_Library_User_Message_List:
                url = AppConfig.currentMobileUrl + "library/user_message_list";
                break;
            case TaskType_Library_Page_By_Rank:
                url = AppConfig.currentMobileUrl + "library/page_by_rank";
                break;
            case TaskType_Library_Classification_Page_List:
                url = AppConfig.currentMobileUrl + "library/classification_page_list";
                break;
            case TaskType_Library_Page_By_Recommend:
                url = AppConfig.currentMobileUrl + "library/page_by_recommend";
                break;
            case TaskType_library_Detail:
                url = AppConfig.currentMobileUrl + "library/detail";
                break;
            case TaskType_Library_Reserve:
                url = AppConfig.currentMobileUrl + "library/reserve";
                break;
            case TaskType_Library_Favorite:
                url = AppConfig.currentMobileUrl + "library/favorite";
                break;
            case TaskType_Library_Page_By_Classification:
                url = AppConfig.currentMobileUrl + "library/page_by_classification";
                break;
            case TaskType_Library_My_Stats:
                url = AppConfig.currentMobileUrl + "library/my_stats";
                break;
            case TaskType_Library_Page_Favorite:
                url = AppConfig.currentMobileUrl + "library/page_favorite";
                break;
            case TaskType_Library_Apply_Renew:
                url = AppConfig.currentMobileUrl + "library/apply_renew";
                break;
            case TaskType_Library_Apply_Lost:
                url = AppConfig.currentMobileUrl + "library/apply_lost";
                break;
            case TaskType_Library_Teacher_Check_Borrow:
                url = AppConfig.currentMobileUrl + "library/teacher_check_borrow";
                break;
            case TaskType_Library_Teacher_Check_Return:
                url = AppConfig.currentMobileUrl + "library/teacher_check_return";
                break;
            case TaskType_Library_Teacher_Borrow:
                url = AppConfig.currentMobileUrl + "library/teacher_borrow";
                break;
            case TaskType_Library_Teacher_Return_Book:
                url = AppConfig.currentMobileUrl + "library/teacher_return_book";
                break;
            case TaskType_Library_Page_Borrow:
                url = AppConfig.currentMobileUrl + "library/page_borrow";
                break;
            case TaskType_Library_Page_Reserve:
                url = AppConfig.currentMobileUrl + "library/page_reserve";
                break;
            case TaskType_Library_Page_Renew:
                url = AppConfig.currentMobileUrl + "library/page_renew";
                break;
            case TaskType_Library_Page_Lost:
                url = AppConfig.currentMobileUrl + "library/page_lost";
                break;
            case TaskType_Library_Check_Auth:
                url = AppConfig.currentMobileUrl + "library/check_auth";
                break;
            case TaskType_Library_Cycle_Count_Page_List:
                url = AppConfig.currentMobileUrl + "library/cycle_count_page_list";
                break;
            case TaskType_Library_Cycle_Count_Item_Page_List:
                url = AppConfig.currentMobileUrl + "library/cycle_count_item_page_list";
                break;
            case TaskType_Library_Update_Single_Cycle:
                url = AppConfig.currentMobileUrl + "library/update_single_cycle";
                break;
            case TaskType_Library_Cycle_Count_Item_Book_Page_Single_List:
                url = AppConfig.currentMobileUrl + "library/cycle_count_item_book_page_single_list";
                break;
                
                //asset
            case TaskType_Asset_My_Stats:
                // The asset cases use asset/ paths on the mobile base.
                url = AppConfig.currentMobileUrl + "asset/my_stats";
                break;
            case TaskType_Asset_List_Tree_Classification:
                url = AppConfig.currentMobileUrl + "asset/list_tree_classification";
                break;
            case TaskType_Asset_List_Tree_Position:
                url = AppConfig.currentMobileUrl + "asset/list_tree_position";
                break;
            case TaskType_Asset_Page_Asset:
                url = AppConfig.currentMobileUrl + "asset/page_asset";
                break;
            case TaskType_Asset_Apply_Application:
                url = AppConfig.currentMobileUrl + "asset/apply_application";
                break;
            case TaskType_Asset_Page_Borrower_Application:
                url = AppConfig.currentMobileUrl + "asset/page_borrower_application";
                break;
            case TaskType_Asset_Get_Borrower_Application:
                url = AppConfig.currentMobileUrl + "asset/get_borrower_application";
                break;
            case TaskType_Asset_Page_Receive_Borrow:
                url = AppConfig.currentMobileUrl + "asset/page_receive_borrow";
                break;
            case TaskType_Asset_Page_Return_Borrow:
                url = AppConfig.currentMobileUrl + "asset/page_return_borrow";
                break;
            case TaskType_Asset_User_Message_List:
                url = AppConfig.currentMobileUrl + "asset/user_message_list";
                break;
            case TaskType_Asset_Page_Application:
                url = AppConfig.currentMobileUrl + "asset/page_application";
                break;
            case TaskType_Asset_Stats:
                url = AppConfig.currentMobileUrl + "asset/stats";
                break;
            case TaskType_Asset_Update_Application_Status:
                url = AppConfig.currentMobileUrl + "asset/update_application_status";
                break;
            case TaskType_Asset_Borrow:
                url = AppConfig.currentMobileUrl + "asset/borrow";
                break;
            case TaskType_Asset_Return:
                url = AppConfig.currentMobileUrl + "asset/return";
                break;
            case TaskType_Asset_Apply_Lost:
                url = AppConfig.currentMobileUrl + "asset/apply_lost";
                break;
            case TaskType_Asset_Query_Application_Stock:
                url = AppConfig.currentMobileUrl + "asset/query_application_stock";
                break;
            case TaskType_Asset_Check_Auth:
                url = AppConfig.currentMobileUrl + "asset/check_auth";
                break;
            case TaskType_Asset_List_Position_Stock:
                url = AppConfig.currentMobileUrl + "asset/list_position_stock";
                break;
            case TaskType_Asset_List_Application_Position_Stock:
                url = AppConfig.currentMobileUrl + "asset/list_application_position_stock";
                break;
            case TaskType_Asset_Update_Lost_Status:
                url = AppConfig.currentMobileUrl + "asset/update_lost_status";
                break;
            case TaskType_Asset_Cancel_Lost:
                url = AppConfig.currentMobileUrl + "asset/cancel_lost";
                break;
            case TaskType_Asset_Update_Cancel_Status:
                url = AppConfig.currentMobileUrl + "asset/update_cancel_status";
                break;
            case TaskType_Asset_Page_Cycle_Count:
                url = AppConfig.currentMobileUrl + "asset/page_cycle_count";
                break;
            case TaskType_Asset_Page_Cycle_Count_Item:
                url = AppConfig.currentMobileUrl + "asset/page_cycle_count_item";
                break;
            case TaskType_Asset_Page_Cycle_Item_Asset_Single:
                url = AppConfig.currentMobileUrl + "asset/page_cycle_item_asset_single";
                break;
            case TaskType_Asset_Update_Single_Cycle:
                url = AppConfig.currentMobileUrl + "asset/update_single_cycle";
                break;
           
            case TaskType_Api_AppHeartbeat:{//心跳包
                // A configured heartbeatUrl wins. Otherwise the alternate or staging flag picks
                // one fixed endpoint and anything else picks the other. Neither API base is used.
                if (AppConfig.heartbeatUrl != null) {
                    url = AppConfig.heartbeatUrl;
                } else if (AppConfig.isAlternateEnvironment || AppConfig.isStagingEnvironment) {
                	 url = "https://heartbeat.app-alt.example/api/appHeartbeat";
                }else {
					url = "https://heartbeat.app-main.example/api/appHeartbeat";
                }
				
				break;
			}
            case TaskType_Weixin_Get_User_Info:{
                // Built on AppConfig.currentBaseUrl with an api/weixin path.
                url = AppConfig.currentBaseUrl +"api/weixin/get_user_info";
                break;
            }
            case TaskType_Video_GetSchoolVodConfig:
                // The reply to this URL feeds the TXLiveBase licence set in doInBackground.
                url = AppConfig.currentMobileUrl + "video/getSchoolVodConfig";
                break;

            case TaskType_User_ChangeStudentPermissions:
                url = AppConfig.currentMobileUrl + "user/changeStudentPermissions";
                break;

        }
        // Returned exactly as built; no query string is added here, so every request value travels
        // in the params map.
        return url;
    }

    /**
     * A public bridge to the protected publishProgress, so code that holds this task can report
     * progress. onProgressUpdate forwards only when the first value is an Integer, and then casts
     * the second one too, so calls take the form reportProgress(current, total).
     */
    public void reportProgress(Object... values) {
        publishProgress(values);
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);
        if (listener != null) {
            if (values[0] instanceof Integer) {
                listener.onTaskProgress(taskType, (Integer) values[0], (Integer) values[1]);
            }
        }
    }

    /**
     * Runs on the main thread. The result is delivered only while the listener is set and its key
     * is still in the running-task registry, and the key is removed before the callback. When
     * TAG_KEY was given, onTaskSuccess is called instead of onTaskResult, never both.
     */
    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        // The key check stops delivery after cancelRequest, which removes the key. If two tasks
        // share one key, the first to finish removes it, and the later result is dropped unless
        // the key is registered again.
        if (listener != null && UserSession.getInstance(context).getRunningTasks().containsKey
                (""+taskType+listener.hashCode())) {
            // The key is removed before the callback, so a listener that starts a new task of the
            // same type inside its callback can register the key again without it being removed
            // afterwards.
            UserSession.getInstance(context).getRunningTasks().remove(""+taskType+listener.hashCode());
            if (tag != null) {
                listener.onTaskSuccess(taskType, result, tag);
            } else {
                listener.onTaskResult(taskType, result);
            }
            // The heartbeat restarts only when the result was delivered, after the listener has
            // handled the student change.
            if (taskType == TaskType.TaskType_UserChangeStu) {//切換學生重新開始心跳
                CalberioApp.getInstance().restartHeartbeat();
            }
        }
    }

    @Override
    protected void onPreExecute() {
        // Runs on the main thread before doInBackground, so onTaskStart comes before any progress
        // or result callback. It is skipped when no listener was given.
        super.onPreExecute();
        if (listener != null) {
            listener.onTaskStart(taskType);
        }
    }

    /**
     * Callbacks from the task. onTaskStart, onTaskProgress and the finished callbacks come from
     * AsyncTask's main-thread hooks, while onTaskEnd runs on whichever thread calls
     * cancelRequest. The result may be null, an Error, the raw reply, or a converted object:
     * ArrayList<DiaryRule> for TaskType_DiaryList, DiaryRule for TaskType_DiaryDetail.
     */
    public interface ResponseListener {
        /**
         * Called once from onPreExecute, before the request is sent.
         */
        void onTaskStart(ApiTask.TaskType taskType);

        /**
         * Called only from cancelRequest, and only when the key was registered and a connection
         * was present. A task that finishes normally never calls it.
         */
        void onTaskEnd(ApiTask.TaskType taskType);

        /**
         * Receives the result when no tag was given. Null and Error results arrive here too, so
         * implementations must check the type.
         */
        void onTaskResult(ApiTask.TaskType taskType, Object result);

        /**
         * Receives the same result plus the value given under TAG_KEY, unchanged.
         */
        void onTaskSuccess(ApiTask.TaskType taskType, Object result, Object tag);

        /**
         * progress carries the current amount and total the overall amount, in the order they were
         * given to reportProgress.
         */
        void onTaskProgress(ApiTask.TaskType taskType, int progress, int total);
    }


}
