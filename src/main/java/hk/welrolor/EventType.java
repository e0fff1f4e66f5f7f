package hk.welrolor;

/**
 * Values for EventMessage.type. The comments give each event's meaning; entries without one are
 * described only by their names.
 */
public enum EventType {

    Event_Change_Dept,           //切换孩子学校
    Event_PushNotify,            //收到推送消息
    Event_Add_Diary,             //新增日记
    Event_Update_Diary,          //更新日记
    Event_Update_DiaryDetails,   //点击日记更新列表
    Event_Update_Diary_NoJump,   //更新日记列表不需要跳转
    Event_Del_Diary_Question,    //删除日记问题
    Event_Update_User_Name,      //更新名字
    Event_Update_UserInfo,       //更新用户资料
    Event_Update_Avater,         //更新头像
    Event_AgendaMsgRead,         //通告消息已读更新
    Event_Update_Agenda,         //通告更新
    Event_MsgRead,               //群聊消息已读
    Event_Update_Group_Data,     //更新群资料
    Event_UpdateGroup_Logo,      //更新群logo
    Event_Update_Group_Msg_num,  //更新群消息数量
    Event_Send_Message,          //发送消息
    Event_Update_Record,         //更新出勤等记录
    Event_MainParentJoin,        //主家长加入
    Event_BecomeMainParent,      //成为主家长
    Event_LostMainParent,        //失去主家长
    Event_JumptToIMTab,          //跳转到私信tab
    Event_JumptToAgendaTab,      //跳转到通告tab
    Event_ImageSelectResSave,    //图片选择结果返回
    Event_Tags,                  //Tag更新
    Event_Cart_Count,            //购物车商品数量
    Event_Register_Student,       //注册学生资料返回
    Event_Change_Area,           //切换地区
    Event_UpDate_Area,           //更新地区
    Event_Search,
    Event_Search_Follow,
    Event_Attendance,        //点名
    Event_Video,     //视频更新
    Event_Video_Status, //视频状态更新
    Event_Video_Question, //视频提问
    Event_Video_Barrage, //弹幕
    Event_DS_Dynamic_Edit, //动态发表返回
    Event_DS_Comment_Edit, //评论发表返回
    Event_DS_Collect,       //收藏更新
    Event_DS_Collect_Edit,  //收藏修改后消息
    Event_Web_Result,       //网页返回结果

    Event_Album_Add_Photo,     //照片加入相册
    Event_Album_Delete_Photo,  //照片删除
    Event_Album_Add_Album,     //增加相册
    Event_Album_Flag_Photo,     //标记相册
    Event_Album_Appvoral_Point,

    Event_Assets_Record_List,  //借用申请
    Event_Assets_Apply_List,   //审批清单
    Event_Assets_Detail_Status, //工单内容
    Event_App_Notice,           //APP公告
    Event_App_Update,           //APP更新
    Event_App_Maintenance,      //APP维护


}
