// Stand-in for the Tencent IM SDK v2 (cannot be had here): what a local message search looks for.
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.List;

public class V2TIMMessageSearchParam {
    List<String> keywordList = new ArrayList<>();
    int pageIndex;
    int pageSize = 100;

    public void setKeywordList(List<String> keywordList) {
        this.keywordList = keywordList;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
