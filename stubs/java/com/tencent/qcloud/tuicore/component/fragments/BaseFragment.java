// Stand-in for TUIKit's TUICore (cannot be had here): base of TUIKit's fragments.
package com.tencent.qcloud.tuicore.component.fragments;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {
    /** Goes back one fragment, or closes the activity when none is left. */
    public void backward() {
        if (getParentFragmentManager().getBackStackEntryCount() > 0) {
            getParentFragmentManager().popBackStack();
        } else if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
