/*
 * Holds eleven public boolean flags, one per named screen or feature, each with an is/set accessor
 * pair. The accessors only read and write their field, so reading a public field directly gives
 * the same value. Accessor names keep the field names exactly, underscores and spelling included,
 * so any lookup by accessor name must use that exact spelling.
 */
package hk.calberio.kdg.bean;

public class AdvertiseBean {
    /**
     * Every flag starts true, so a new instance reports all of them as true until a setter or a
     * direct assignment clears one.
     */
    public boolean Comunity_Index = true;
    public boolean Plaza_Index = true;
    public boolean Shop_Cart = true;
    public boolean Growth = true;
    public boolean School_Service = true;
    public boolean Register = true;
    public boolean Payment = true;
    public boolean Payment_Service = true;
    public boolean Payment_Final = true;
    public boolean My_Coupon = true;
    public boolean Bind_Cart = true;

    /**
     * Getters come first, in alphabetical order of field name, then setters in the same order;
     * each getter is a plain read with no side effect.
     */
    public boolean isBind_Cart() {
        return Bind_Cart;
    }

    public boolean isComunity_Index() {
        return Comunity_Index;
    }

    public boolean isGrowth() {
        return Growth;
    }

    public boolean isMy_Coupon() {
        return My_Coupon;
    }

    public boolean isPayment() {
        return Payment;
    }

    public boolean isPayment_Final() {
        return Payment_Final;
    }

    public boolean isPayment_Service() {
        return Payment_Service;
    }

    public boolean isPlaza_Index() {
        return Plaza_Index;
    }

    public boolean isRegister() {
        return Register;
    }

    public boolean isSchool_Service() {
        return School_Service;
    }

    public boolean isShop_Cart() {
        return Shop_Cart;
    }

    /**
     * Setters store the value as given; nothing else in the class reacts to the change.
     */
    public void setBind_Cart(boolean bind_Cart) {
        Bind_Cart = bind_Cart;
    }

    public void setComunity_Index(boolean comunity_Index) {
        Comunity_Index = comunity_Index;
    }

    public void setGrowth(boolean growth) {
        Growth = growth;
    }

    public void setMy_Coupon(boolean my_Coupon) {
        My_Coupon = my_Coupon;
    }

    public void setPayment(boolean payment) {
        Payment = payment;
    }

    public void setPayment_Final(boolean payment_Final) {
        Payment_Final = payment_Final;
    }

    public void setPayment_Service(boolean payment_Service) {
        Payment_Service = payment_Service;
    }

    public void setPlaza_Index(boolean plaza_Index) {
        Plaza_Index = plaza_Index;
    }

    public void setRegister(boolean register) {
        Register = register;
    }

    public void setSchool_Service(boolean school_Service) {
        School_Service = school_Service;
    }

    public void setShop_Cart(boolean shop_Cart) {
        Shop_Cart = shop_Cart;
    }


}
