/*
 * Lays out a day's diary cells on a three-column grid of square slots sized to the screen, and
 * records the free one-slot gaps left between them. Each cell's time_length picks a span code that
 * ItemInfo turns into slot counts and pixel sizes. createCellArr places cells greedily, moving
 * right or down until the new rectangle overlaps none already placed. createCellData lays out the
 * raw cell array, while createCellAddData first prepends date, optional mood and category cells
 * built from the day's other keys. Placed cells accumulate in mItemInfos, which only
 * updateCellData clears; the gap list is rebuilt by each non-empty layout.
 */
package hk.calberio.kdg.bean;

import android.content.Context;

import hk.calberio.kdg.R;
import hk.welrolor.UserSession;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiaryRule {
    /**
     * Cells placed by createCellArr, each holding its JSON in jsObj.
     */
    private ArrayList<ItemInfo> mItemInfos = new ArrayList<>();
    /**
     * Free 1x1 slots within the laid-out rows that no placed cell overlaps; their jsObj stays
     * null.
     */
    private ArrayList<ItemInfo> mInvalibItemInfos = new ArrayList<>();
    /**
     * Counts only placed cells in mItemInfos whose cell_type matches, so cells skipped during
     * layout are not included.
     */
    public int getExistCellTypeCount(int cell_type){
        int total=0;
        if (mItemInfos!=null&&mItemInfos.size()>0){
            for (ItemInfo info:mItemInfos){
                JSONObject js = info.jsObj;
                if (js!=null&&js.optInt("cell_type")==cell_type){
                    total++;
                }
            }
        }
        return total;
    }
    /**
     * A cell's rectangle: x and y are pixel positions, width and height pixel sizes, typeWidth and
     * typeHeight the slot counts. As an inner class it reads mContext and mItemNomalSize from its
     * DiaryRule, so it must be built after the constructor has set them.
     */
    public class ItemInfo {
        public int width, height;
        public int x, y;
        public JSONObject jsObj;
        public int type;
        public int typeWidth, typeHeight;

        public ItemInfo(int type) {
            this.type = type;
            int itemMargin = (int) mContext.getResources().getDimension(
                    R.dimen.grow_item_margin);
            // Multi-slot sizes include the gaps they span. Example with a 330-pixel slot and a
            // 15-pixel margin: type 4 is 2x2 at 675 by 675 pixels. Types 1 and 7 and any other
            // code, 5 included, give a single slot.
            switch (type) {
                case 1: // 1个格子:1x1
                    width = mItemNomalSize;
                    height = mItemNomalSize;
                    typeWidth = 1;
                    typeHeight = 1;
                    break;
                case 2: // 2个格子:2x1
                    width = mItemNomalSize * 2+ itemMargin;
                    height = mItemNomalSize;
                    typeWidth = 2;
                    typeHeight = 1;
                    break;
                case 3: // 3个格子:3x1
                    width = mItemNomalSize * 3+ itemMargin*2;
                    height = mItemNomalSize;
                    typeWidth = 3;
                    typeHeight = 1;
                    break;
                case 4: // 4个格子:2x2
                    width = mItemNomalSize * 2+ itemMargin;
                    height = mItemNomalSize * 2+ itemMargin;
                    typeWidth = 2;
                    typeHeight = 2;
                    break;
                case 6: // 6个格子:3x2
                    width = mItemNomalSize * 3+ itemMargin*2;
                    height = mItemNomalSize * 2+ itemMargin;
                    typeWidth = 3;
                    typeHeight = 2;
                    break;
                case 7:
                    width = height=mItemNomalSize;
                    typeWidth = 1;
                    typeHeight = 1;
                    break;
                default:
                    width = mItemNomalSize;
                    height = mItemNomalSize;
                    typeWidth = 1;
                    typeHeight = 1;
                    break;
            }
        }

        public boolean intersect(ItemInfo item) {
            // Rectangles overlap unless one lies wholly before the other on an axis; the strict
            // comparisons mean edges that exactly touch still count. Neighbouring slots never
            // touch because of the margin: a cell at x 30 that is 330 wide ends at 360, before the
            // next column at 375.
            if (this.y + this.height < item.y || item.y + item.height < this.y) {
                return false;
            } else if (this.x + this.width < item.x || item.x + item.width < this.x) {
                return false;
            }
            return true;
        }

    }
    /**
     * Pixel side of one square slot.
     */
    private int mItemNomalSize;
    private int mItemMargin;
    /**
     * Left offset of the first column; the first row's top offset is mItemMargin instead.
     */
    private int mListMargin;
    private JSONObject mSrcJson;
    private Context mContext;
    /**
     * Number of raw cells given to createCellData, including any that layout later skips.
     */
    private int mCount;
    /**
     * Set only by createCellAddData.
     */
    private JSONObject mJSONObject;
    private JSONArray mCommentJson;

    public DiaryRule(Context context) {
        mContext = context.getApplicationContext();
        int width = mContext.getResources().getDisplayMetrics().widthPixels;
        mListMargin = (int) mContext.getResources().getDimension(R.dimen.grow_list_margin);
        mItemMargin = (int) mContext.getResources().getDimension(R.dimen.grow_item_margin);
        // Three slots and two gaps fill the screen width minus the list margin on each side.
        // Example: 1080 pixels wide, a 30 list margin and a 15 item margin give (1080 - 60 - 30) /
        // 3 = 330; integer division may leave a few pixels unused.
        mItemNomalSize = (width - mListMargin * 2 - mItemMargin * 2) / 3;
    }

    /**
     * The date cell and the optional mood cell carry no cell_type, so they read as type 0 like the
     * category cell, and are laid out only if taskCodes contains 0. Unlike createCellData, this
     * leaves mCount unchanged.
     */
    public void createCellAddData(JSONObject jsonObject) {
        this.mJSONObject = jsonObject;
        JSONArray cells = jsonObject.optJSONArray("cell");
        JSONObject dayinfos = new JSONObject();
        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // Every key except cell, in any letter case, is copied into the day info.
            if (!key.equalsIgnoreCase("cell")){
            try {
                dayinfos.put(key, jsonObject.opt(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            }
        }
        JSONArray array = new JSONArray();
        mDayInfo = dayinfos;
        try {
            JSONObject js = new JSONObject();//日期添加
            js.put("diary_date", dayinfos.optString("diary_date"));
            js.put("time_length", 1);
            array.put(js);

            if (dayinfos.has("moodid")) {
                JSONObject jsm = new JSONObject();//情绪添加
                jsm.put("moodid", dayinfos.optString("moodid"));
                jsm.put("time_length", 1);
                array.put(jsm);
            }

            js = new JSONObject();//分类添加
            js.put("mtitle", dayinfos.optString("cate_name"));
            js.put("stitle", dayinfos.optString("stitle"));
            js.put("time_length", dayinfos.optString("time_length"));
            JSONObject cellData = new JSONObject();
            cellData.put("icon", dayinfos.optString("cate_icon"));
            cellData.put("cate_code", dayinfos.optString("cate_code"));
            js.put("cell_data", cellData);
            js.put("cell_type", 0);
            array.put(js);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The raw cells follow the built ones, so the built cells are placed first.
        for (int i = 0; i < cells.length(); i++) {
            array.put(cells.optJSONObject(i));
        }
        createCellArr(array);
    }

    public void createCellArr(JSONArray cells) {
        // An empty array returns at once, leaving both lists as they were.
        if (cells.length() == 0) return;
        final int WIDTH = 3;
        int Xi = 0, Yi = 0, maxRow = 0, rowEnd = 0;
        int[] cellTypes = UserSession.getInstance(this.mContext).taskCodes;
        for (int i = 0; i < cells.length(); i++) {
            JSONObject obj = cells.optJSONObject(i);
            int celltype = obj.optInt("cell_type");
            boolean isExist = false;
            for (int item : cellTypes) {
                if (item == celltype) {
                    isExist = true;
                    break;
                }
            }
            // Cells whose cell_type is not in the session's taskCodes are skipped entirely.
            if (!isExist) continue;
            int time_length = obj.optInt("time_length");
            // 时间长度为5时按6处理
            if (time_length == 5) time_length = 6;
            // 带图片的单元格固定为3x2
            if (obj.has("cell_data")) {
                JSONObject cell_data = obj.optJSONObject("cell_data");
                if (cell_data.has("imgs")) {
                    JSONArray imgs = cell_data.optJSONArray("imgs");
                    if (imgs.length() > 0) {
                        time_length = 6;
                    }
                }
            }
            // A time_length of 1, 2, 3, 4 or 6 picks that ItemInfo shape; a missing value reads as
            // 0 and gives one slot.
            ItemInfo item = new ItemInfo(time_length);
            // A type 19 cell starts its search at the lowest top row reached so far rather than
            // row 0, so it never lands above any placed cell's top row.
            if (celltype == 19) Yi = maxRow;//强制位置
            int x = mListMargin + (mItemNomalSize + mItemMargin) * Xi;//x轴跨格子数*个格尺寸+格子间隔尺寸+list左边距尺寸
            int y = mItemMargin + (mItemNomalSize + mItemMargin) * Yi;
            item.x = x;
            item.y = y;
            // Retry loop: on overlap the column moves right by one, and when the span no longer
            // fits in three columns the search drops a row and returns to column 0. Either change
            // re-runs the same cell through i--. The first placed cell is taken where it starts.
            if (mItemInfos.size() != 0) {
                boolean isReCreate = false;
                if (isIntersect(mItemInfos, item)) {
                    Xi++;
                    isReCreate = true;
                }
                if (Xi + item.typeWidth > WIDTH) {//超过了3格跨度
                    Yi++;
                    if (celltype == 19) maxRow = Yi;//强制位置
                    Xi = 0;
                    isReCreate = true;
                }
                if (isReCreate) {
                    i--;
                    continue;
                }
            }
            item.jsObj = obj;
            mItemInfos.add(item);
            maxRow = Math.max(maxRow, Yi);
            rowEnd = Math.max(rowEnd, Yi + item.typeHeight);
            // Only the row resets after placing; Xi keeps its value, so the next search restarts
            // at row 0 in the column this cell took. Example with four 1x1 cells: they land at
            // (0,0), (1,0) and (2,0), then the fourth steps to column 3, wraps, and lands at
            // (0,1).
            Yi = 0;
        }
        // maxRow is the top row of the lowest placed cell. Rows down to the bottom of the lowest
        // placed cell are scanned for free slots.
        int rowNum = Math.max(maxRow+1, rowEnd);
        // Free slots are rebuilt from scratch by testing each 1x1 slot in rows 0 to rowNum - 1
        // against the placed cells.
        mInvalibItemInfos = new ArrayList<>();
        System.out.println("----"+mItemInfos.size()+",,");
        for (int i = 0; i < rowNum; i++) {
            for (int j = 0; j < WIDTH; j++) {
                ItemInfo item = new ItemInfo(1);
                int x = mListMargin + (mItemNomalSize + mItemMargin) * j;
                int y = mItemMargin + (mItemNomalSize + mItemMargin) * i;
                item.x = x;
                item.y = y;
                if(!isIntersect(mItemInfos,item)){
                    mInvalibItemInfos.add(item);
                }
            }
        }
    }

    private JSONObject mDayInfo;

    /**
     * Lays out the raw cells with no added date, mood or category cells, after copying the other
     * keys as day info; mJSONObject is left as it was.
     */
    public void createCellData(JSONObject jsonObject) {
        JSONArray cells = jsonObject.optJSONArray("cell");
        mCount = cells.length();
        JSONObject dayinfos = new JSONObject();
        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (!key.equalsIgnoreCase("cell")) {
                try {
                    dayinfos.put(key, jsonObject.opt(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        mDayInfo = dayinfos;
        createCellArr(cells);
    }

    /**
     * The only path that clears placed cells before a new layout; calling createCellData or
     * createCellAddData directly appends to the earlier layout.
     */
    public void updateCellData(JSONObject jsonObject) {
        mItemInfos.clear();
        createCellData(jsonObject);
    }

    /**
     * Returns the number of slot rows down to the bottom of the lowest placed cell.
     */
    public int getRowNum() {
        int num = 0;
        if (mItemInfos!=null&&mItemInfos.size()>0){
            for (ItemInfo item : mItemInfos) {
                // Recovers each cell's top row by inverting y = margin + (slot + margin) * row,
                // then adds its height. Example: with slot 330 and margin 15, a cell two slots
                // tall at y 705 is in row 2, giving 4.
                num = Math.max(num, (item.y - mItemMargin) / (mItemNomalSize + mItemMargin) + item.typeHeight);
            }
        }
        return num;
    }

    public int getCount() {
        return mCount;
    }

    public ArrayList<ItemInfo> getContentList() {
        // Returns the live list rather than a copy, so a caller's changes affect later layouts.
        return mItemInfos;
    }

    public JSONObject getJS() {
        return mJSONObject;
    }

    public JSONObject getDayInfo() {
        return mDayInfo;
    }

    /**
     * 判断接入的点是否在现有的区域?true->Intersect
     */
    public boolean isIntersect(ArrayList<ItemInfo> placedItems, ItemInfo item) {
        // Checks the newest placements first and stops at the first overlap; an empty list never
        // overlaps.
        for (int i = placedItems.size() - 1; i >= 0; i--) {
            if (placedItems.get(i).intersect(item)) {
                return true;
            }
        }
        return false;
    }

    public int getItemNomalSize() {
        return mItemNomalSize;
    }

    public int getItemMargin() {
        return mItemMargin;
    }

    /**
     * Plain holders for a source object and a comment array; the layout code does not read them.
     */
    public void setSrcJson(JSONObject src) {
        this.mSrcJson = src;
    }

    public JSONObject getSrcJson() {
        return this.mSrcJson;
    }

    public void setCommentJson(JSONArray array) {
        this.mCommentJson = array;
    }

    public JSONArray getCommentJson() {
        return this.mCommentJson;
    }

    public ArrayList<ItemInfo> getInvalibList(){
        // The live list of free slots from the last non-empty layout.
        return mInvalibItemInfos;
    }

}
