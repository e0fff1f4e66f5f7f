/*
 * Declares what a grid password view offers: setting, reading, clearing and resetting its text,
 * visibility, input type and change listener.
 */
package hk.calberio.kdg.widget.gridpassword;

interface PasswordController {

     void setOnPasswordChangedListener(GridPasswordView.OnPasswordChangedListener listener);

     void setPassword(String password);

     void setPasswordVisibility(boolean passwordVisibility);

     void setPasswordType(PasswordType passwordType);

     String getPassWord();

     void reset();

     void clear();
}
