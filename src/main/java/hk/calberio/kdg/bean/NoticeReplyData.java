/*
 * Plain holder with a String question id; all fields start null.
 */
package hk.calberio.kdg.bean;

public class NoticeReplyData {
	public String question_id;//questionid
	public String answer;
    public String remark;//备注：
}
