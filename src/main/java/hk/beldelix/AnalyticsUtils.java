/*
 * Records app usage events in two places. Every call to logEvent builds a JSON record and appends
 * it to the array kept through AppPrefsCache. Events whose names appear in a fixed list are also
 * sent to Firebase Analytics, with their details packed into one JSON string. The user ids come
 * from the TaskParams instance and depend on its user type. logFirebaseEvent skips the local
 * record and forwards a caller-built Bundle straight to Firebase.
 */
package hk.beldelix;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

import hk.welrolor.AppPrefsCache;
import hk.welrolor.TaskParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsUtils {
    /**
     * @param source       来源
     * @param sourceDataId 来源数据id
     * @param event        事件名称
     * @param eventDataId  event对应的数据id
     */
    public static void logEvent(Context context, String source, String sourceDataId, String event, String eventDataId) {
        // The user type is read once and decides which ids go into both the local record and the
        // Firebase payload: type 2 takes user_id from getUserId, and every other type takes it
        // from getLoginUserId.
        int user_type = TaskParams.getInstance(context).getUserType();

        JSONObject data = new JSONObject();
        try {
            data.put("os", "android");
            if (user_type == 2) {
                data.put("user_id", TaskParams.getInstance(context).getUserId());
            } else {
                data.put("user_id", TaskParams.getInstance(context).getLoginUserId());
            }

            if (!TextUtils.isEmpty(source)) {
                data.put("source", source);
            }
            if (!TextUtils.isEmpty(sourceDataId)) {
                data.put("source_data_id", sourceDataId);
            }
            // In the local record, stu_user_id is added for type 2 on every event, but for type 3
            // only when the event is enter_plaza. The Firebase block below adds it for type 3 on
            // any listed event. A null event throws a NullPointerException here, before anything
            // is stored.
            if ((event.equals("enter_plaza") && user_type == 3) || user_type == 2) {
                data.put("stu_user_id", TaskParams.getInstance(context).getUserId());
            }
            data.put("event", event);
            // Unlike the Firebase payload, event_data_id is written here without an emptiness
            // check, so an empty string is stored as it is.
            data.put("event_data_id", eventDataId);
            data.put("timestamp", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The whole stored array is read, changed and written back: the current collection is
        // fetched (a fresh array when none exists), this record is appended, and the full array is
        // saved, so the stored list grows by one entry per call.
        AppPrefsCache appPrefsCache = new AppPrefsCache();
        JSONArray datas = appPrefsCache.getCollection(context);
        if (datas == null) {
            datas = new JSONArray();
        }
        datas.put(data);
        AppPrefsCache.saveCollection(context, datas);

        // Only event names in this list reach Firebase; any other name is kept only in the local
        // collection. A new event that must reach Firebase needs its name added here as well.
        if (event.equals("enter_app")
                || event.equals("enter_agenda")
                || event.equals("enter_community")
                || event.equals("enter_plaza")
                || event.equals("click_article")
                || event.equals("click_activity")
                || event.equals("click_curriculum")
                || event.equals("click_goods")
                || event.equals("click_share_article")
                || event.equals("click_share_goods")
                || event.equals("click_share_channel")
                || event.equals("enter_plaza_activity")
                || event.equals("enter_plaza_curriculum")
                || event.equals("enter_plaza_goods")
                || event.equals("enter_daily")
                || event.equals("add_cart")
                || event.equals("enter_jitsi")
                || event.equals("enter_growth_experience")

                || event.equals("enter_growth_diary")
                || event.equals("enter_funtions_list")//功能列表
                || event.equals("enter_homework_log")
                || event.equals("homework_log_id")
                || event.equals("enter_notice")
                || event.equals("enter_instant_message")
                || event.equals("enter_students_attendance")
                || event.equals("enter_calberio_pay")
                || event.equals("enter_service") || event.equals("video_view_id") || event.equals("enter_vod")
                || event.equals("enter_notice_detail") || event.equals("enter_app_teacher") || event.equals("enter_app_student")
                || event.equals("enter_app_parent") || event.equals("enter_app_general_user") || event.equals("enter_app_tourist")
                || event.equals("school_confirm_order") || event.equals("school_confirm_pay")
                || event.equals("school_cancel_order") || event.equals("plaza_confirm_order")
                || event.equals("plaza_confirm_pay") || event.equals("plaza_cancel_order") || event.equals("specialtopic")
                || event.equals("specialtopic_view_artical") || event.equals("binding_credit_card")
                || event.equals("binding_credit_card_sucess") || event.equals("enter_sponsor")
                || event.equals("click_banner") || event.equals("show_banner")
                || event.equals("sponsor_content_view_id") || event.equals("enter_growth_path_detail")
                || event.equals("enter_growth_path_group") || event.equals("enter_growth_path_indroduce_h5")
                 || event.equals("enter_growth_path_ladder2D")  || event.equals("enter_im")
                || event.equals("enter_calendar") || event.equals("enter_calendar_view")
        ) {

            try {

                // Firebase gets a single string parameter, ext_info, holding {"user_info": {...}}
                // with ids, source fields, os and a timestamp that is taken again rather than
                // reused from the local record.
                Bundle bundle = new Bundle();
                JSONObject whole = new JSONObject();
                JSONObject params = new JSONObject();
                if (user_type == 2) {
                    params.put("user_id", TaskParams.getInstance(context).getUserId());
                } else {
                    params.put("user_id", TaskParams.getInstance(context).getLoginUserId());
                }
                if ((user_type == 3) || user_type == 2) {
                    params.put("stu_user_id", TaskParams.getInstance(context).getUserId());
                }
                if (!TextUtils.isEmpty(source)) {
                    params.put("source", source);
                }
                if (!TextUtils.isEmpty(sourceDataId)) {
                    params.put("source_data_id", sourceDataId);
                }
                if (!TextUtils.isEmpty(eventDataId)) {
                    params.put("event_data_id", eventDataId);
                }
                params.put("os", "android");
                params.put("timestamp", System.currentTimeMillis());
                whole.put("user_info", params);
                bundle.putString("ext_info", whole.toString());

                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
                // Collection is switched on before each log, so it is enabled whenever an event is
                // logged through this class.
                firebaseAnalytics.setAnalyticsCollectionEnabled(true);
                firebaseAnalytics.logEvent(event, bundle);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * firebase埋点
     *
     * @param eventName  事件名称
     * @param paramsName 参数名称
     */
    public static void logFirebaseEvent(Context context, String eventName, Bundle paramsName) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.setAnalyticsCollectionEnabled(true);
        // The event name and Bundle are passed through unchanged, and nothing is added to the
        // local collection.
        firebaseAnalytics.logEvent(eventName, paramsName);
    }
}
