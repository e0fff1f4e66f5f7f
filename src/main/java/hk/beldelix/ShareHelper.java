/*
 * Turns server JSON into a ShareInfo and posts it to the share API through TaskParams, reporting
 * the outcome by toast and through an optional ShareCallback. parseShareInfo and parseShareDetail
 * read two different JSON shapes into the same fields. share then builds the request from those
 * fields plus the current user's account. Call setCallback before the result arrives, since the
 * field is read only then. share stores its Context so a loading dialog can be shown and hidden
 * when that Context is a BaseActivity.
 */
package hk.beldelix;

import android.content.Context;
import android.widget.Toast;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.welrolor.ApiTask;
import hk.welrolor.TaskParams;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareHelper {

    /**
     * Read when the server result arrives, not when share is called, so the latest setCallback
     * wins.
     */
    private ShareCallback callback;
    /**
     * Set by share and used only to show and hide the loading dialog.
     */
    private Context context;

    public interface ShareCallback {
        void onSuccess(Object object);
        void onFailure(Object object);
    }

    /**
     * Inner, non-static class, so instances are created through a ShareHelper, as both parse
     * methods do.
     */
    public class ShareInfo {
        public String title;
        public String content;
        public String shareUrl;
        public String createTime;
        public String cateName;
        public boolean hasContent;

    }

    /**
     * Reads the list-item shape. Content is always empty and hasContent is always true, and
     * shareUrl here holds the "share_url" field.
     */
    public ShareInfo parseShareInfo(JSONObject object) {
        ShareInfo shareInfo = new ShareInfo();
        shareInfo.title = object.optString("title");
        shareInfo.content = "";
        shareInfo.hasContent = true;
        shareInfo.createTime = object.optString("create_time");
        shareInfo.shareUrl = object.optString("share_url");
        return shareInfo;
    }

    /**
     * Reads the detail shape. The first cell's "cell_type" decides how every cell is read, and
     * shareUrl ends up holding the first image URL rather than a page link. A missing "detail"
     * object throws a NullPointerException. An empty or missing "cell" array returns a ShareInfo
     * with null strings and hasContent false.
     */
    public ShareInfo parseShareDetail(JSONObject object) {
        ShareInfo shareInfo = new ShareInfo();
        JSONObject detailObject = object.optJSONObject("detail");
        JSONArray cellList = detailObject.optJSONArray("cell");
        if (cellList == null || cellList.length() == 0) {
            return shareInfo;
        }
        JSONObject cellObject = cellList.optJSONObject(0);
        int cellType = cellObject.optInt("cell_type");
        String cateName = detailObject.optString("cate_name");
        String createTime = detailObject.optString("create_time");

        boolean hasContent = false;
        String title = "";
        String content = "";
        String shareImageUrl = "";
        for (int i = 0; i < cellList.length(); i++) {
            JSONObject itemObject = cellList.optJSONObject(i);
            if (itemObject == null) {
                continue;
            }
            // In this mode the title is the first cell's "mtitle", and every cell of type 19 adds
            // an img tag. Example: cells [{16, mtitle "A"}, {19, "u1"}, {19, "u2"}] give title
            // "A", content with two img tags, shareUrl "u1" and hasContent true.
            if (cellType == 16 || cellType == 17) {
                if (i == 0) {
                    title = itemObject.optString("mtitle");
                }

                int type = itemObject.optInt("cell_type");
                if (type == 19) {
                    if (shareImageUrl.equalsIgnoreCase("")) {
                        shareImageUrl = itemObject.optString("cell_data");
                    }
                    content += String.format("<img src=\"%s\"/>", itemObject.optString("cell_data"));
                }

                // Content counts as present as soon as at least one image has been seen.
                hasContent = !shareImageUrl.equalsIgnoreCase("");
                continue;
            }
            // In the other mode the title is the first cell's "stitle", and the content starts
            // with its "mtitle" in quotes inside a paragraph.
            if (i == 0) {
                title = itemObject.optString("stitle");
                content += String.format("<p>\"%s\"<p>", itemObject.optString("mtitle"));
            }
            // The "imgs" array is appended once, with the first cell.
            JSONArray imgs = detailObject.optJSONArray("imgs");
            if (i == 0 && imgs != null && imgs.length() > 0) {
                for (int k = 0; k < imgs.length(); k++) {
                    if (shareImageUrl.equalsIgnoreCase("")) {
                        shareImageUrl = imgs.optString(k);
                    }
                    content += String.format("<img src=\"%s\"/>", imgs.optString(k));
                }
            }
            // Recomputed for every non-null cell but always gives the same answer: content counts
            // as present whenever the title is non-empty.
            hasContent = !title.equalsIgnoreCase("");
        }
        shareInfo.title = title;
        shareInfo.content = content;
        shareInfo.hasContent = hasContent;
        shareInfo.createTime = createTime;
        shareInfo.shareUrl = shareImageUrl;
        shareInfo.cateName = cateName;
        return shareInfo;
    }


    public void setCallback(final ShareCallback callback) {
        this.callback = callback;
    }


    private void showProgress() {
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).showLoadingDialog(BaseActivity.DIALOG_LOADING);
        }
    }

    private void hideProgress() {
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).removeDialog(BaseActivity.DIALOG_LOADING);
        }
    }


    /**
     * Posts the share request and reports the outcome. A JSON result with code 200 leads to a
     * success toast and onSuccess. Any other code shows the server's "message" and calls
     * onFailure. A non-JSON result calls onFailure and then shows a toast chosen by whether the
     * error message contains "404".
     */
    public void share(final Context ctx, final ShareInfo info) {
        this.context = ctx;
        String account = TaskParams.getInstance(ctx).getCurrentUser().optString("account");
        HashMap<String, Object> params = TaskParams.buildBelvaRiaShareParams(account, info.title, info.content, info.createTime, info.shareUrl, info.cateName);
        TaskParams.getInstance(ctx).executeTask(params, new ApiTask.ResponseListener() {
            @Override
            public void onTaskStart(ApiTask.TaskType taskType) {
                // Shows the loading dialog only when the stored Context is a BaseActivity; it is
                // removed in onTaskResult.
                showProgress();
            }

            @Override
            public void onTaskSuccess(ApiTask.TaskType taskType, Object o, Object o1) {
                // Only logs; all user-visible handling happens in onTaskResult.
                Logger.warnMessage("====finish:"+o);

            }

            @Override
            public void onTaskResult(ApiTask.TaskType taskType, Object o) {
                Logger.warnMessage("result===" + o);
                hideProgress();
                JSONObject json = null;
                if (o instanceof JSONObject) {
                    json = (JSONObject) o;
                }
                if (json != null) {
                    if (json.optInt("code") == 200) {
                        Toast.makeText(ctx, ctx.getString(R.string.facebook_share_success), Toast.LENGTH_SHORT).show();
                        if (callback != null) {
                            callback.onSuccess(o);
                        }
                    } else {
                        Toast.makeText(ctx, json.optString("message"), Toast.LENGTH_SHORT).show();
                        if (callback != null) {
                            callback.onFailure(o);
                        }
                    }

                } else {
                    if (callback != null) {
                        callback.onFailure(o);
                    }
                    if (o instanceof Error && ((Error) o).getMessage().contains("404")) {
                        Toast.makeText(ctx, ctx.getString(R.string.facebook_share_not_support), Toast.LENGTH_SHORT).show();
                        // Returns early after the not-supported toast, so the trailing log line is
                        // skipped only on this path.
                        return;
                    } else {
                        Toast.makeText(ctx, ctx.getString(R.string.facebook_share_fail), Toast.LENGTH_SHORT).show();
                    }
                }
                Logger.warnMessage("====finish:"+o);
            }


            @Override
            public void onTaskProgress(ApiTask.TaskType taskType, int progress, int total) {

            }

            @Override
            public void onTaskEnd(ApiTask.TaskType taskType) {

            }
        });
    }


}
