// Stand-in for TUIKit's TUIChat (cannot be had here): the emoji panel; the stand-in chat has none, so there are
// no emoji filters to set.
package com.tencent.qcloud.tuikit.tuichat.component.face;

public class FaceManager {
    public static void setEmojiFiltersValues() {
    }
}
