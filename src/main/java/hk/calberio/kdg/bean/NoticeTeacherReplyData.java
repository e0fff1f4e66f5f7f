/*
 * Like NoticeReplyData, but the question id is an int named question.
 */
package hk.calberio.kdg.bean;

public class NoticeTeacherReplyData {
	
	public int question;//questionid
	public String answer;
	public String remark;//备注：
	
}
