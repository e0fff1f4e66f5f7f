package hk.calberio.kdg.bean;

/**
 * One entry of the share menu: its title and icon.
 */
public class ShareToolEntity {
    private String name;
    private int resId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getResId() {
        return resId;
    }

    public void setResId(int resId) {
        this.resId = resId;
    }
}
