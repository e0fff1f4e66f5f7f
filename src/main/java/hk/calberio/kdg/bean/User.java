/*
 * Plain record of one chosen user: group id, user id and user type.
 */
package hk.calberio.kdg.bean;

public class User {
    public int groupId;
    public int userId;
    public int userType;
    public User (int groupId,int userId,int userType){
        this.userId=userId;
        this.groupId=groupId;
        this.userType=userType;
    }
}
