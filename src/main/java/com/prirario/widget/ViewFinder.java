/*
 * Caches child lookups in a SparseArray stored as the parent's tag, so each id is searched with
 * findViewById once per parent. A tag of any other type makes the cast throw.
 */
package com.prirario.widget;

import android.util.SparseArray;
import android.view.View;

public class ViewFinder {

    /**
     * 查询视图，View.tag必须是SparseArray结构
     * @param view 父布局视图
     * @param id 子布局视图Id
     * @return View 寻找到的子布局视图
     * */
    @SuppressWarnings("unchecked")
	public static <T extends View> T findCachedView(View view, int id) {
        SparseArray sparseArray = (SparseArray) view.getTag();
        if (null == sparseArray) {
        	sparseArray = new SparseArray();
            view.setTag(sparseArray);
        }
        View childView = (View) sparseArray.get(id);
        if (null == childView) {
            childView = view.findViewById(id);
            // A child that is not found is stored as null and searched again on the next call.
            sparseArray.put(id, childView);
        }
        return (T) childView;
    }

}
