/*
 * A node with an id, counters and a child list cates, which the constructor creates empty.
 */
package hk.calberio.kdg.bean;

import java.util.ArrayList;

public class Select {
    public int id;
    public String name;
    public int num;
    public int selectNum;
    public int type,userType;
    public ArrayList<Select> cates;

    public Select(int id) {
        this.id = id;
        cates = new ArrayList<>();
    }
}
