package hk.calberio.kdg.widget.gridpassword;

/**
 * 密码框类型
 */
public enum PasswordType {
    /**
     * Passed to PasswordController.setPasswordType to choose the keyboard shown.
     */
    NUMBER,//只有数字键盘
    TEXT, //全英文键盘
    TEXTVISIBLE,//英文键盘(可视)
    TEXTWEB//网站密码键盘
}
