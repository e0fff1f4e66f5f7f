// Stand-in for TUIKit's TUIGroup (cannot be had here): the "remove members" screen: a title bar over the group's
// member list (empty, as the IM stand-in keeps no groups).
package com.tencent.qcloud.tuikit.tuigroup.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.tencent.qcloud.tuicore.component.TitleBarLayout;
import com.tencent.qcloud.tuikit.tuigroup.bean.GroupInfo;
import com.tencent.qcloud.tuikit.tuigroup.presenter.GroupInfoPresenter;

public class GroupMemberDeleteLayout extends LinearLayout {
    private final TitleBarLayout titleBar;
    private GroupInfoPresenter presenter;
    private GroupInfo groupInfo;

    public GroupMemberDeleteLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        titleBar = new TitleBarLayout(context, null);
        addView(titleBar);
    }

    public void setPresenter(GroupInfoPresenter presenter) {
        this.presenter = presenter;
    }

    public void onGroupInfoChanged(GroupInfo groupInfo) {
        this.groupInfo = groupInfo;
    }

    public TitleBarLayout getTitleBar() {
        return titleBar;
    }
}
