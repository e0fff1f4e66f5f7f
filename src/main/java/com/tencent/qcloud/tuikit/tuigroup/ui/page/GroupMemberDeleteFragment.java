/*
 * Screen for removing members from a group. It inflates a layout that holds
 * GroupMemberDeleteLayout and links that view to a new GroupInfoPresenter built on it. It then
 * loads the group passed in the fragment arguments and makes the title bar's left button go back.
 */
package com.tencent.qcloud.tuikit.tuigroup.ui.page;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.tencent.qcloud.tuicore.component.fragments.BaseFragment;
import com.tencent.qcloud.tuikit.tuigroup.R;
import com.tencent.qcloud.tuikit.tuigroup.bean.GroupInfo;
import com.tencent.qcloud.tuikit.tuigroup.presenter.GroupInfoPresenter;
import com.tencent.qcloud.tuikit.tuigroup.ui.view.GroupMemberDeleteLayout;

public class GroupMemberDeleteFragment extends BaseFragment {
    private View mBaseView;
    private GroupMemberDeleteLayout mMemberDelLayout;

    /**
     * This must run only after onCreateView has assigned mMemberDelLayout, or every call here
     * fails on null.
     */
    private void init() {
        GroupInfoPresenter groupInfoPresenter = new GroupInfoPresenter(mMemberDelLayout);
        mMemberDelLayout.setPresenter(groupInfoPresenter);
        // The caller must supply arguments holding a Serializable GroupInfo under "groupInfo".
        // Without an arguments Bundle, the next line throws.
        Bundle bundle = getArguments();
        mMemberDelLayout.onGroupInfoChanged((GroupInfo) bundle.getSerializable("groupInfo"));
        mMemberDelLayout.getTitleBar().setOnLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backward();
            }
        });

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        mBaseView = inflater.inflate(R.layout.group_fragment_del_members, container, false);
        mMemberDelLayout = mBaseView.findViewById(R.id.group_member_del_layout);
        // init runs before the view is returned, so the layout is populated when the fragment
        // first shows.
        init();
        return mBaseView;
    }
}
