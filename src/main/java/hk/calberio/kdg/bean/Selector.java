/*
 * Keeps one shared selection state: a tree of Select categories built from JSON, a flat list of
 * chosen users, an optional array of search results, and listeners told about check changes.
 * setSelecter with a JSON array builds the tree recursively, getSelecterByid searches it
 * depth-first, and updateListSelectNum pushes a check or uncheck down a branch and drops the users
 * of unchecked groups. Every caller reaches the same data through getInstance. cleanSelect empties
 * the categories, users and search result but keeps the listeners, so a new tree must follow it or
 * new roots are appended to the old ones.
 */
package hk.calberio.kdg.bean;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class Selector {
    /**
     * Created by getInstance on its first call and reused afterwards.
     */
    private static Selector mSelector;
    private ArrayList<Select> mSelecters=new ArrayList<>();
    private ArrayList<User> mUsers=new ArrayList<>();
    /**
     * Starts null, and each listener method creates it on first use.
     */
    private ArrayList<CheckChangeListener> mCheckListeners;
    /**
     * Whatever setSearchUser last stored, and null after cleanSelect.
     */
    private JSONArray mSearchUsers;

    public static Selector getInstance(){
        if (mSelector == null) {
            mSelector = new Selector();
        }
        return mSelector;
    }
    public void addSelecter(Select cate){
        if (mSelecters==null) {
            mSelecters = new ArrayList<>();
        }
        mSelecters.add(cate);
    }

    public void addUser(int groupID,int userID,int userType){
        // A repeated (group, user, type) triple is ignored, so this method never adds the same
        // user twice.
        if(!hasUser(groupID,userID,userType)){
            mUsers.add(new User(groupID,userID,userType));
        }
    }

    public void cleanSelect(){
        mSelecters.clear();
        mUsers.clear();
        mSearchUsers=null;
    }

    public JSONArray getSearchUser(){
        return mSearchUsers;
    }

    /**
     * 普通通知中，没有分paren，则直接遍历
     */
    public Select getSelecterByid(Select parent,int cateID,int userType){
        // The search is pre-order: each node is tested before its children, so the first match in
        // list order wins, and null is returned when nothing matches. A null parent starts at the
        // top-level list; otherwise only the parent's descendants are tested, never the parent
        // itself. Example: root A (id 1) with child B (id 2, type 0); searching (null, 2, 0) tests
        // A, recurses into A and returns B.
        if(parent==null){
            for(Select cate:mSelecters){
                if (cate.id==cateID&&userType==cate.userType) {
                    return cate;
                }
                Select find=getSelecterByid(cate,cateID,userType);
                if(find!=null){
                    return find;
                }
            }
        }else {
            for(Select cate:parent.cates){
                if(cate.id==cateID&&userType==cate.userType){
                    return cate;
                }
                Select find=getSelecterByid(cate,cateID,userType);
                if(find!=null){
                    return find;
                }
            }
        }
        return null;
    }
    public ArrayList<Select> getSelecterList(){
        if (mSelecters==null) {
            mSelecters=new ArrayList<>();
        }
        return mSelecters;
    }

    public ArrayList<User> getUserList(){
        if (mUsers==null) {
            mUsers=new ArrayList<>();
        }
        return mUsers;
    }

    public boolean hasUser(int groupID,int userID,int userType){
        for(User user:mUsers){
            if(user.groupId==groupID&&user.userId==userID&&user.userType==userType){
                return true;
            }
        }
        return false;
    }

    public void removeCheckChangeListener(CheckChangeListener listener){
        if (mCheckListeners==null) {
            mCheckListeners=new ArrayList<>();
        }
        if(listener!=null) {
            mCheckListeners.remove(listener);
        }
    }

    public void removeUser(int groupID,int userID,int userType){
        // Stops at the first match, which is enough while users come only through addUser.
        Iterator<User> userIterator=mUsers.iterator();
        while (userIterator.hasNext()){
            User user=userIterator.next();
            if(user.groupId==groupID&&user.userId==userID&&user.userType==userType){
                userIterator.remove();
                break;
            }
        }
    }

    public void sendCheckChangeMsg(int type){
        if (mCheckListeners==null) {
            mCheckListeners=new ArrayList<>();
        }
        // Listeners are called in the order they were added, and a listener added twice is called
        // twice. Adding or removing a listener inside check throws
        // ConcurrentModificationException.
        for(CheckChangeListener listener:mCheckListeners){
            listener.check(type);
        }
    }

    public void setCheckChangeListener(CheckChangeListener listener){
        if (mCheckListeners==null) {
            mCheckListeners=new ArrayList<>();
        }
        mCheckListeners.add(listener);
    }

    public void setSearchUser(JSONArray searchUser){
        mSearchUsers=searchUser;
    }
    public void setSelecter(Select cate){
        mSelecters.add(cate);
    }

    /**
     * 点击多选时
     */
    public void updateListSelectNum(Select select,boolean check,int userType){
        if(select==null){
            return;
        }
        // Checking marks the node fully selected (selectNum = num); unchecking sets it to 0.
        select.selectNum=check?select.num:0;
        if (!check) {
            // On uncheck, every user whose groupId equals this node's id is removed, whatever its
            // user type.
            Iterator<User> userIterator=getInstance().getUserList().iterator();
            while (userIterator.hasNext()){
                User user=userIterator.next();
                if (user.groupId==select.id) {
                    userIterator.remove();
                }
            }
        }
        // The same flag is pushed through every descendant. Example: unchecking node 5 with child
        // 7 removes group 5's users, then group 7's users in the recursive call, and then calls
        // removeUser(7, userType).
        for(Select item:select.cates){
            item.selectNum=check?item.num:0;
            updateListSelectNum(item,check,userType);
            if(!check){
                removeUser(item.id,userType);
            }
        }
    }

    /**
     * 初始化数据的时候
     */
    public void setSelecter(Select cate, JSONArray cates,boolean seleted){
        // A null or empty array adds nothing.
        if(cates==null||cates.length()<=0){
            return;
        }
        for(int i=0;i<cates.length();i++){
            JSONObject item=cates.optJSONObject(i);
            if(item!=null){
                // Missing keys fall back to optInt's 0 and optString's empty string.
                Select current=new Select(item.optInt("id"));
                current.name=item.optString("name");
                current.userType=item.optInt("user_type");
                if (item.has("num")) {
                    current.num=item.optInt("num");
                }else {
                    // Without "num", the count becomes the size of this sibling array, so three
                    // such entries each get num 3.
                    current.num=cates.length();
                }
                current.selectNum=0;
                current.type=item.optInt("type");
                // With seleted true the whole subtree is built as fully selected.
                if (seleted) {
                    current.selectNum=current.num;
                }
                // A null parent puts the node at the top level; otherwise it goes under the
                // parent.
                if(cate==null){
                    //第一层
                    mSelecters.add(current);
                }else {
                    cate.cates.add(current);
                }
                if(item.has("cates")){
                    // Children are built with the same seleted flag, one level deeper.
                    setSelecter(current,item.optJSONArray("cates"),seleted);
                }
            }
        }
    }
    public void setSelecter(Select cate, JSONArray cates){
        // Builds the tree with nothing selected.
        this.setSelecter(cate,cates,false);
    }

    public void removeUser(int groupID,int userType){
        // Removes every user of the group with that type, where the three-argument removeUser
        // stops after one.
        Iterator<User> userIterator=mUsers.iterator();
        while (userIterator.hasNext()){
            User user=userIterator.next();
            if (user.groupId==groupID&&user.userType==userType) {
                userIterator.remove();
            }
        }
        System.out.println("=====removeUser s");
    }


    public interface CheckChangeListener {
        void check(int type);
    }
}
