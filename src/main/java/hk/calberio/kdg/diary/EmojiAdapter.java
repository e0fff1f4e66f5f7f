/*
 * Feeds the comment bar's emoji grid from a JSON array of image strings, with no cells when the
 * array is null. Each cell loads its image, shows the check mark only when its string equals the
 * activity's replyId, and gets an EmojiClickListener for that string.
 */
package hk.calberio.kdg.diary;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.beldelix.widget.BaseListAdapter;

import org.json.JSONArray;

class EmojiAdapter extends BaseListAdapter{
	final DiaryDetailActivity activity;
	final JSONArray emojis;
	EmojiAdapter(DiaryDetailActivity activity,JSONArray emojis){
		this.activity=activity;
		this.emojis=emojis;
	}
	@Override
	public int getCount() {
		return emojis==null?0:emojis.length();
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView==null)
			convertView=View.inflate(activity, R.layout.listcell_diary_reply_emoji, null);
		String emoji=emojis.optString(position);
		ImageLoaderHelper.displayDefault(emoji, (ImageView)convertView.findViewById(R.id.imageView));
		View view=convertView.findViewById(R.id.view_check);
		// Reset first, because a recycled cell may still carry the mark from another emoji.
		view.setVisibility(View.INVISIBLE);
		if(emoji.equals(activity.replyId)){
			view.setVisibility(View.VISIBLE);
		}
		convertView.setOnClickListener(new EmojiClickListener(this, emoji));
		return convertView;
	}
}
