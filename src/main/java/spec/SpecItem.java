/*
 * Holds one SKU's data in plain mutable fields with getters and setters and no checks. The setters
 * are independent, so nothing keeps codes and codeList in step: whoever sets one must set the
 * other.
 */
package spec;

import java.util.List;

/**
 * One sellable SKU from "specs_items": its id, the "-" joined choice codes (also split into
 * codeList, one code per spec group), image, stock, price and purchase limit.
 */
public class SpecItem {
    private String codes;
    private String id;
    private String img;
    /**
     * Primitive int, so this reads 0 until setInventory is called.
     */
    private int inventory;
    /**
     * Stored as text; this class does no arithmetic on the price.
     */
    private String salesPrice;
    /**
     * Also an int that stays 0 when never set.
     */
    private int purchaseLimits;
    private List<String> codeList;

    public String getCodes() {
        return codes;
    }

    public void setCodes(String codes) {
        this.codes = codes;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public int getInventory() {
        return inventory;
    }

    public void setInventory(int inventory) {
        this.inventory = inventory;
    }

    public String getSalesPrice() {
        return salesPrice;
    }

    public void setSalesPrice(String salesPrice) {
        this.salesPrice = salesPrice;
    }

    public int getPurchaseLimits() {
        return purchaseLimits;
    }

    public void setPurchaseLimits(int purchaseLimits) {
        this.purchaseLimits = purchaseLimits;
    }

    public List<String> getCodeList() {
        return codeList;
    }

    /**
     * Keeps the caller's list reference itself rather than a copy.
     */
    public void setCodeList(List<String> codeList) {
        this.codeList = codeList;
    }
}
