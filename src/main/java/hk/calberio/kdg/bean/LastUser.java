/*
 * Plain holder: String fields start null and userType starts at 0.
 */
package hk.calberio.kdg.bean;

public class LastUser {


    public String userName, pwd, phoneCode;
    public String th_code,th_type;
    public int userType;
    public String schoolName, schoolCode;

}
