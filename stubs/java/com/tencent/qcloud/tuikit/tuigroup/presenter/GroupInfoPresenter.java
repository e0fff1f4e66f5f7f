// Stand-in for TUIKit's TUIGroup (cannot be had here): links a group screen to the view it reports to.
package com.tencent.qcloud.tuikit.tuigroup.presenter;

import com.tencent.qcloud.tuikit.tuigroup.ui.view.GroupMemberDeleteLayout;

public class GroupInfoPresenter {
    private final GroupMemberDeleteLayout layout;

    public GroupInfoPresenter(GroupMemberDeleteLayout layout) {
        this.layout = layout;
    }
}
