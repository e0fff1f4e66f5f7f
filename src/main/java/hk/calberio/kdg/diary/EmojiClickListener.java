/*
 * Toggles the activity's replyId between this cell's emoji string and null, then redraws the grid
 * so the check mark follows; the selected string is sent with the next comment.
 */
package hk.calberio.kdg.diary;

import android.view.View;
import android.view.View.OnClickListener;

class EmojiClickListener implements OnClickListener{
	final String emoji;
	final EmojiAdapter adapter;
	EmojiClickListener(EmojiAdapter adapter,String emoji){
		this.adapter=adapter;
		this.emoji=emoji;
	}
	@Override
	public void onClick(View v) {
		// tapping the selected emoji again clears the selection
		if(adapter.activity.replyId!=null&&adapter.activity.replyId.equals(emoji)){
			adapter.activity.replyId=null;
			adapter.notifyDataSetChanged();
		}else{
			adapter.activity.replyId=emoji;
			adapter.notifyDataSetChanged();
		}
	}
}
