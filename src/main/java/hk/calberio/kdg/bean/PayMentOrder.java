/*
 * Plain holder of order fields, all Strings, total amount included; each starts null.
 */
package hk.calberio.kdg.bean;

public class PayMentOrder {
    public String authcode;

	public String tradeno;
	public String subject;
	public String payerid;
	public String itemsno;
	public String body;
	public String itemsbody;
	public String totalamount;

	public String notifyurl;
	public String appid;
	public String timestamp;
}
