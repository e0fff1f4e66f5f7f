/*
 * Static holder for lesson, group and course JSON shared across the process; each getter creates
 * an empty object on first use, and getUnfinishedLesson scans the lesson object's lessonList.
 */
package hk.calberio.kdg.belvaria.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * For temp store lesson data
 *
 */
public class LessonStore {

    /**
     * Public, so code may assign these directly; the getters only replace null.
     */
    public static JSONObject lessonData;
    public static JSONObject groupData;
    public static JSONObject courseData;

    public static JSONObject getLessonData()
    {
        if(lessonData == null){
            lessonData = new JSONObject();
        }
        return lessonData;
    }
    public static JSONObject getCourseData()
    {
        if(courseData == null){
            courseData = new JSONObject();
        }
        return courseData;
    }
    public static JSONObject getGroupData(){
        if(groupData == null){
            groupData = new JSONObject();
        }
        return groupData;
    }

    /**
     * return the last lesson whose lessonStatus is not 2
     */
    public static JSONObject getUnfinishedLesson(){
        JSONObject result = null;
        JSONObject classInfo = getLessonData();
        JSONArray lessones = classInfo.optJSONArray("lessonList");
        if (lessones != null) {
            for (int i = 0; i < lessones.length(); i++) {
                JSONObject lesson = lessones.optJSONObject(i);
                // A missing lessonStatus reads as 0 and so counts as unfinished; for statuses [2,
                // 1, 0, 2] the result is the item at index 2.
                if (lesson.optInt("lessonStatus") != 2) {
                    result = lesson;
                }
            }
        }
        return result;
    }


}
