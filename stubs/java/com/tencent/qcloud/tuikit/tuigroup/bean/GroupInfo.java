// Stand-in for TUIKit's TUIGroup (cannot be had here): a group, handed between screens in a Bundle. The IM
// stand-in keeps one-to-one chats only, so it carries no members.
package com.tencent.qcloud.tuikit.tuigroup.bean;

import java.io.Serializable;

public class GroupInfo implements Serializable {
}
