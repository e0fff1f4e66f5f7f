/*
 * Shows the diary questions of one category group as a swipeable list and returns the question the
 * user picks to the calling activity. onCreate builds the views and requests the questions. The
 * reply is kept in sourceList, a nested array of categories, each holding a "questions" array.
 * buildDisplayList flattens it into questionList, in which each header row is followed by its
 * question rows, and the adapter reads that field directly. Row actions (mark, delete, edit)
 * record an id or start the editor. onTaskResult and onActivityResult then change both lists, so
 * that later rebuilds from sourceList keep the change.
 */
package hk.calberio.kdg.diary;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirario.widget.ViewHolder;
import com.prirario.widget.swipe.DragEdge;
import com.prirario.widget.swipe.ShowMode;
import com.prirario.widget.swipe.SwipeAdapter;
import com.prirario.widget.swipe.SwipeListView;
import com.prirario.widget.swipe.ZSwipeItem;

import de.greenrobot.event.EventBus;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.BlankActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.widget.dialog.CustomerMsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.UserSession;
import hk.beldelix.widget.ChangeTopView;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

public class DiaryQuestionActivity extends BaseActivity
{
	/**
	 * Stays hidden until the first questions result arrives. Its record button returns "random" in
	 * place of a question.
	 */
	private View footView;
	private SwipeListView listView;
	private SwipeAdapter adapter;
	/**
	 * Flat rows, one per header or question, each carrying item_type. Adapter positions and click
	 * positions index it directly.
	 */
	private JSONArray questionList;
	/**
	 * Nested server data kept so questionList can be rebuilt after an edit. Changes to marks,
	 * deletions and edits are written here too.
	 */
	private JSONArray sourceList;
	private String cateId;
	/**
	 * Gathers every id deleted while this activity lives. The whole list is posted after each
	 * deletion, not just the newest id.
	 */
	private ArrayList<String> deletedIds;

	private ChangeTopView topView;

	/**
	 * Builds a new array and leaves the input as it is. Header rows are kept whatever their id,
	 * and other rows are dropped when their id matches, ignoring case. Example: [header "5",
	 * question "5", question "7"] with id "5" gives [header "5", question "7"]. Null entries are
	 * skipped, and empty or null input gives an empty array.
	 */
	private  JSONArray removeItemFromList(JSONArray sourceList, String id) {
		JSONArray newList = new JSONArray();
		if (sourceList == null || sourceList.length() == 0)
		{
			return newList;
		}
		for (int i = 0; i < sourceList.length(); i++) {
			JSONObject itemObject = sourceList.optJSONObject(i);
			if (itemObject == null) {
				continue;
			}
			if (itemObject.optInt("item_type") == QuestionViewHolder.TYPE_HEADER) {
				newList.put(itemObject);
			} else if (!itemObject.optString("id").equalsIgnoreCase(id)) {
				newList.put(itemObject);
			}
		}
		return newList;
	}

	/**
	 * Flattens categories into display rows. Example: {id:"3", questions:[q1,q2]} becomes [header
	 * "3", q1 with parentId "3", q2 with parentId "3"]. Top-level keys are copied into new
	 * objects, so item_type and parentId never land on the sourceList objects, though nested
	 * values such as the questions array are the same instances.
	 */
	private JSONArray buildDisplayList(JSONArray sourceList) {
		JSONArray displayList = new JSONArray();
		if (sourceList == null || sourceList.length() <= 0) {
			return displayList;
		}
		for (int i = 0; i < sourceList.length(); i++) {
			JSONObject item = sourceList.optJSONObject(i);
			if (item == null) {
				continue;
			}
			JSONObject newCate = new JSONObject();
			Iterator<String> it = item.keys();
			try {
				while (it.hasNext()) {
					String key = it.next();
					newCate.put(key, item.opt(key));
				}
				// The header row keeps every key of its category, its "questions" array included.
				newCate.put(QuestionViewHolder.KEY_ITEM_TYPE, QuestionViewHolder.TYPE_HEADER);
				displayList.put(newCate);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A category with no questions still yields its header row.
			JSONArray subList = item.optJSONArray("questions");
			if (subList == null || subList.length() <= 0) {
				continue;
			}
			for (int j = 0; j < subList.length(); j ++) {
				JSONObject subItem = subList.optJSONObject(j);
				if (subItem == null) {
					continue;
				}
				JSONObject obj = new JSONObject();
				it = subItem.keys();
				try {
					while (it.hasNext()) {
						String key = it.next();
						obj.put(key, subItem.opt(key));
					}
					obj.put(QuestionViewHolder.KEY_ITEM_TYPE, QuestionViewHolder.TYPE_QUESTION);
					// Tags each question with its owning category. The edit action later sends
					// this as "typeId".
					obj.put("parentId", item.optString("id"));
					displayList.put(obj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return displayList;
	}

	private void initListView()
	{
		listView = new SwipeListView(this);
		listView.setDividerHeight(0);
		// The 45dp top padding equals the height given to the title bar in initTopView.
		listView.setPadding(0, DensityUtils.dip2px(this, 45), 0, 0);
		listView.setBackgroundColor(Color.parseColor("#F7F7F7"));
		listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		listView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3)
			{
			}

			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1)
			{
				// Any change of scroll state closes every swiped-open row.
				adapter.closeAllItems();
			}
		});
		footView = View.inflate(DiaryQuestionActivity.this, R.layout.listcell_diary_question_footview, null);
		footView.setVisibility(View.GONE);
		footView.findViewById(R.id.btn_record).setOnClickListener(v-> {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("question", "random");
			intent.putExtra("bundle", bundle);
			setResult(RESULT_OK, intent);
			DiaryQuestionActivity.this.finish();
		});
		// The footer is added before setAdapter, which older ListView versions require.
		listView.addFooterView(footView);
		adapter = new QuestionListAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
			{
				// The list has no header views, so position maps straight to questionList. A tap
				// on the footer gives position == length, where optJSONObject returns null and
				// nothing happens.
				if (questionList == null || questionList.length() == 0) {
					return;
				}
				JSONObject questionItem = questionList.optJSONObject(position);
				// Only question rows end the activity, and taps on header rows are ignored.
				if (questionItem != null && questionItem.optInt(QuestionViewHolder.KEY_ITEM_TYPE) == QuestionViewHolder.TYPE_QUESTION)
				{
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					// Sends the whole display row, with the item_type and parentId added by
					// buildDisplayList.
					bundle.putString("question", questionItem.toString());
					intent.putExtra("bundle", bundle);
					setResult(RESULT_OK, intent);
					DiaryQuestionActivity.this.finish();
					return;
				}
			}
		});
	}

	/**
	 * Unlike removeItemFromList, keeps no header rows. It is used on a category's own questions
	 * array, which holds only questions.
	 */
	private JSONArray removeQuestionById(String id, JSONArray source) {
		JSONArray array = new JSONArray();
		if (source == null || source.length() == 0) {
			return array;
		}
		for (int i = 0; i < source.length(); i ++) {
			JSONObject object = source.optJSONObject(i);
			if (object != null && !object.optString("id").equalsIgnoreCase(id)) {
				array.put(object);
			}
		}
		return array;
	}

	/**
	 * Writes the new mark into each matching question in sourceList, so a later rebuild does not
	 * undo the toggle. Null categories and missing arrays are skipped.
	 */
	private void setSourceMark(String id, int mark) throws JSONException {
		for (int i = 0; sourceList != null && i < sourceList.length(); i++) {
			JSONObject cate = sourceList.optJSONObject(i);
			JSONArray questions = cate == null ? null : cate.optJSONArray("questions");
			for (int j = 0; questions != null && j < questions.length(); j++) {
				JSONObject q = questions.optJSONObject(j);
				if (q != null && q.optString("id").equalsIgnoreCase(id)) {
					q.put("mark", mark);
				}
			}
		}
	}

	private void initView()
	{
		// The list must exist before initTopView, which hands it to topView.addContent.
		initListView();
		initTopView();
		setContentView(topView);
		topView.setFocusable(false);
		topView.setFocusableInTouchMode(false);
		listView.setFocusable(true);
		listView.setFocusableInTouchMode(true);
	}

	protected void initTopView()
	{
		// The list is placed in topView as its content. The 45dp bar below is set as its top bar.
		topView = new ChangeTopView(this);
		topView.addContent(listView);
		View titleView = View.inflate(DiaryQuestionActivity.this, R.layout.navbar_top, null);
		titleView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dip2px(this, 45)));
		titleView.findViewById(R.id.go_back).setBackgroundResource(R.drawable.icon_prev_light);
		titleView.findViewById(R.id.bottom_driver_line).setVisibility(View.VISIBLE);
		titleView.setBackgroundColor(Color.parseColor("#50ffffff"));
		topView.setTopBar(titleView);
		((TextView) titleView.findViewById(R.id.navbar_top_title)).setText(getString(R.string.addquestion_question));
		TextView rightTextView = (TextView) titleView.findViewById(R.id.navbar_top_right_text);
		rightTextView.setText(getString(R.string.addquestion_add));
		rightTextView.setTextColor(Color.parseColor("#77B6FF"));
		titleView.findViewById(R.id.go_back).setBackgroundResource(R.drawable.icon_prev);
		// Pull-to-refresh sends the same questions request as onCreate. The reply arrives through
		// onTaskResult.
		topView.setOnListener(new ChangeTopView.TopListener() {

			@Override
			public void onRefresh() {
				String userId = "" + UserSession.getInstance(DiaryQuestionActivity.this).getUserId();
				UserSession.getInstance(DiaryQuestionActivity.this).executeTask(UserSession.buildDiaryQuestionsParams(userId, cateId), DiaryQuestionActivity.this);
			}

			@Override
			public void onScrollToTop() {

			}

			@Override
			public void onScrollAway() {

			}
		});
	}

	@Override
	public void onTaskResult(ApiTask.TaskType taskType, Object obj) {
		super.onTaskResult(taskType, obj);
		// The loading dialog is dismissed for every task result, before any null or error check.
		removeDialog(DIALOG_LOADING);
		// The refresh indicator is cleared for every questions result, including empty or failed ones.
		if (taskType == ApiTask.TaskType.TaskType_DiaryQuestions) {
			topView.setRefreshing(false);
		}
		if (obj == null) {
			return;
		}
		// Error results only show their message, and the lists stay as they were.
		if (obj instanceof Error) {
			showMsgDialog(((Error) obj).getMessage(), null, null);
			return;
		}
		JSONObject resultObject = null;
		if (obj instanceof JSONObject) {
			resultObject = (JSONObject) obj;
		}
		switch (taskType) {
			case TaskType_DiaryQuestions: {
				if (resultObject != null) {
					// A new reply replaces both lists. The footer is first shown here, once data
					// exists.
					sourceList = resultObject.optJSONArray("data");
					questionList = buildDisplayList(sourceList);
					footView.setVisibility(View.VISIBLE);
					// Open rows are closed before the rows under them change.
					adapter.closeAllItems();
					adapter.notifyDataSetChanged();
				}
				topView.setRefreshing(false);
				break;
			}
			case TaskType_DiaryQuestionMark:{
				// Applies the mark change locally instead of reloading. It flips with the same
				// rule used when the request was sent: 1 becomes 2, and any other value becomes 1
				// (0 becomes 1).
				if (questionList == null || questionList.length() <= 0) {
					break;
				}
				for (int i = 0; i < questionList.length(); i ++)
				{
					JSONObject item = questionList.optJSONObject(i);
					if (item == null) {
						continue;
					}
					// A header whose id equals markingId is passed over by the item_type check
					// below.
					if (item.optString("id").equalsIgnoreCase(markingId))
					{
						if (item.optInt("item_type") == QuestionViewHolder.TYPE_QUESTION) {
							try {
								int newMark = item.optInt("mark") == 1 ? 2 : 1;
								item.put("mark", newMark);
								// Kept in step with sourceList so that refresh-free rebuilds, such
								// as after an edit, keep the new mark.
								setSourceMark(markingId, newMark);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
				adapter.notifyDataSetChanged();
				break;
			}
			case TaskType_DiaryQuestionDel:{
				if (deletedIds == null) {
					deletedIds = new ArrayList<>();
				}
				// deletingId was set in the confirm listener just before the delete request was
				// sent.
				deletedIds.add(deletingId);
				EventBus.getDefault().post(new EventMessage(EventType.Event_Del_Diary_Question, deletedIds));
				// Removes the question row. Its category header stays, even if it now has no
				// questions.
				questionList = removeItemFromList(questionList, deletingId);
				// The source list is cleared too, so a later rebuild does not bring the question back.
				for (int i = 0; sourceList != null && i < sourceList.length(); i++) {
					JSONObject cate = sourceList.optJSONObject(i);
					if (cate != null && cate.has("questions")) {
						try { cate.put("questions", removeItemFromList(cate.optJSONArray("questions"), deletingId)); } catch (JSONException e) { e.printStackTrace(); }
					}
				}
				adapter.closeAllItems();
				adapter.notifyDataSetChanged();
				break;
			}
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only replies with RESULT_OK are handled.
		if (resultCode == RESULT_OK)
		{
			if (resultCode == RESULT_CANCELED)
			{
				return;
			}
			switch (requestCode)
			{
				// This request code is used both by onRightTextClick and by the edit action in
				// bind.
				case 10022:
					if (data != null)
					{
						try
						{
							// The editor returns the question as a JSON string plus
							// "questionCateId", its target category. Bad JSON throws here and is
							// caught below, and then nothing changes.
							JSONObject questionObject = new JSONObject(data.getStringExtra("question"));
							String typeId = data.getStringExtra("questionCateId");
							if (sourceList != null && sourceList.length() > 0) {
								for (int i = 0; i < sourceList.length(); i ++)
								{
									JSONObject cateObject = sourceList.optJSONObject(i);
									if (cateObject == null) {
										continue;
									}
									JSONArray questions = cateObject.optJSONArray("questions");
									if (questions == null) {
										continue;
									}
									boolean find = false;
									// For each category, a matching question is replaced in place
									// if this is the target category. Otherwise it is removed,
									// since the question has moved, and the loop for this category
									// stops because the array was replaced.
									if (questions.length() > 0) {
										for (int j = 0; j < questions.length(); j ++) {
											JSONObject obj = questions.optJSONObject(j);
											if (obj != null && obj.optString("id").equalsIgnoreCase(questionObject.optString("id"))) {
												if (cateObject.optString("id").equalsIgnoreCase(typeId)) {
													questions.put(j, questionObject);
													find = true;
												} else {
													// the question moved to another category
													questions = removeQuestionById(obj.optString("id"), questions);
													cateObject.put("questions", questions);
													break;
												}
											}
										}
									}
									// No match in the target category means the question is
									// appended there. This covers new questions and ones moved in.
									// Example: moving question 9 from A to B removes it from A,
									// and B, lacking it, gets it at the end.
									if (!find) {
										if (cateObject.optString("id").equalsIgnoreCase(typeId)) {
											questions.put(questionObject);
										}
									}
								}
							}
							// The display rows are rebuilt from the changed sourceList, so the
							// headers and parentId stay correct.
							questionList = buildDisplayList(sourceList);
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
					break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Views and the adapter must exist before any task result can arrive.
		initView();
		// cateId is read before it is used in the first questions request.
		cateId = getIntent().getStringExtra("cateId");
		String userId = "" + UserSession.getInstance(this).getUserId();
		UserSession.getInstance(this).executeTask(UserSession.buildDiaryQuestionsParams(userId, cateId), this);
	}

	/**
	 * Collects header names and ids in display order as parallel arrays for the editor. Nothing
	 * happens when no categories are loaded.
	 */
	public void onRightTextClick(View v)
	{
		if (questionList == null || questionList.length() == 0) {
			return;
		}
		ArrayList<String> questionTypes = new ArrayList<>();
		ArrayList<String> ids = new ArrayList<>();
		for (int i = 0; i < questionList.length(); i ++) {
			JSONObject obj = questionList.optJSONObject(i);
			if (obj == null) {
				continue;
			}
			if (obj.optInt(QuestionViewHolder.KEY_ITEM_TYPE) == QuestionViewHolder.TYPE_HEADER) {
				questionTypes.add(obj.optString("name"));
				ids.add(obj.optString("id"));
			}
		}
		if (questionTypes.size() > 0) {
			Intent intent = new Intent(this, BlankActivity.class);
			intent.putExtra("type", BlankActivity.TYPE_QUESTION_ADD);
			intent.putExtra("cateId", cateId);
			intent.putExtra("questionCateName", getIntent().getStringExtra("questionCateName"));
			intent.putExtra("questionTypes", questionTypes.toArray(new String[questionTypes.size()]));
			intent.putExtra("questionTypeIds", ids.toArray(new String[ids.size()]));
			startActivityForResult(intent, 10022);
		}
	}

	/**
	 * Reads the activity's questionList field on every call, so replacing the field and calling
	 * notifyDataSetChanged is enough to refresh.
	 */
	class QuestionListAdapter extends SwipeAdapter
	{
		Context context;

		public QuestionListAdapter(Context c)
		{
			context = c;
		}

		@Override
		public void fillValues(int position, View view)
		{
			JSONObject item = questionList.optJSONObject(position);
			if (item == null) {
				return;
			}
			int type = item.optInt(QuestionViewHolder.KEY_ITEM_TYPE);
			((QuestionViewHolder)view.getTag()).bind(position, item, getItemViewType(position + 1) == type);
		}

		@Override
		public View generateView(int position, ViewGroup parent)
		{
			JSONObject item = questionList.optJSONObject(position);
			if (item == null) {
				// A missing row still gets a view, built from the header layout.
				return new QuestionViewHolder(context, R.layout.item_list_header).getItemView();
			}
			int type = item.optInt(QuestionViewHolder.KEY_ITEM_TYPE);
			switch (type) {
				case QuestionViewHolder.TYPE_HEADER: {
					// The header view is built in code: a text view between two grey lines of
					// 0.5dp.
					LinearLayout itemView = new LinearLayout(DiaryQuestionActivity.this);
					itemView.setOrientation(LinearLayout.VERTICAL);
					View lineView = new View(this.context);
					lineView.setBackgroundColor(Color.parseColor("#cccccc"));
					itemView.addView(lineView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dip2px(context, 0.5f)));
					TextView headerView = new TextView(this.context);
					// the holder looks the header text up by this tag
					headerView.setTag(123123);
					headerView.setTextSize(14);
					headerView.setTextColor(Color.parseColor("#808084"));
					headerView.setBackgroundColor(Color.parseColor("#F7F7F7"));
					headerView.setGravity(Gravity.CENTER_VERTICAL);
					int horizontalPadding = DensityUtils.dip2px(context, 10);
					int verticalPadding = DensityUtils.dip2px(context, 5);
					headerView.setPadding(horizontalPadding, verticalPadding, 0, verticalPadding);
					itemView.addView(headerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					lineView = new View(this.context);
					lineView.setBackgroundColor(Color.parseColor("#cccccc"));
					itemView.addView(lineView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dip2px(context, 0.5f)));
					return new QuestionViewHolder(context, itemView).getItemView();
				}
				case QuestionViewHolder.TYPE_QUESTION:
					return new QuestionViewHolder(context, R.layout.listcell_diary_question).getItemView();
				default:
					return new QuestionViewHolder(context, R.layout.item_list_header).getItemView();
			}
		}

		@Override
		public int getItemType(int position) {
			JSONObject item = questionList.optJSONObject(position);
			if (item == null) {
				return 0;
			}
			return item.optInt(QuestionViewHolder.KEY_ITEM_TYPE);
		}

		@Override
		public int getCount()
		{
			return (questionList == null) ? 0 : questionList.length();
		}

		@Override
		public Object getItem(int p)
		{
			return p;
		}

		/**
		 * Positions past the end return 0, so fillValues can safely ask about position + 1 for the
		 * final row.
		 */
		@Override
		public int getItemViewType(int p) {
			if (questionList == null) {
				return 0;
			}
			if (p >= questionList.length()) {
				return 0;
			}
			JSONObject item = questionList.optJSONObject(p);
			if (item == null) {
				return 0;
			}
			return item.optInt(QuestionViewHolder.KEY_ITEM_TYPE);
		}

		@Override
		public int getItemTypeCount()
		{
			// Covers type 0 for missing rows plus header 1 and question 2. Android requires view
			// types to lie below this count.
			return 3;
		}

		@Override
		public int getSwipeLayoutResourceId(int pos)
		{
			return R.id.swipe_item;
		}

		@Override
		public long getItemId(int p)
		{
			// Ids are positions, so they are not stable when rows are removed or rebuilt.
			return p;
		}

	}

	/**
	 * Ids of the latest mark and delete requests, which onTaskResult reads to know which row to
	 * update. Each click overwrites the value.
	 */
	private String markingId;
	private String deletingId;
	class QuestionViewHolder extends ViewHolder {

		public static final String KEY_ITEM_TYPE = "item_type";
		public static final int TYPE_HEADER = 1;
		public static final int TYPE_QUESTION = 2;

		public QuestionViewHolder(Context context, int layout) {
			super(context, layout);
		}

		public QuestionViewHolder(Context context, View itemView) {
			super(context, itemView);
		}

		/**
		 * Runs again each time a view is reused, so the click listeners are set again and capture
		 * the current item.
		 */
		public void bind(int position, JSONObject item, boolean last) {
			if (item == null) {
				return;
			}
			int type = item.optInt(KEY_ITEM_TYPE);
			switch (type) {
				case TYPE_HEADER:
					TextView headerView = (TextView) itemView.findViewWithTag(123123);
					headerView.setText(item.optString("name"));
					break;
				case TYPE_QUESTION: {
					TextView numView = (TextView) itemView.findViewById(R.id.text_num);
					if (item.optInt("answer_num") > 0) {
						// Counts above 99 show as "99+" in blue, so 120 shows "99+" and 5 shows
						// "5". Zero or below shows the raw number in grey.
						numView.setText(item.optInt("answer_num") > 99 ? "99+" : "" + item.optInt("answer_num"));
						numView.setBackgroundResource(R.drawable.bg_diary_question_num_blue);
						numView.setTextColor(Color.parseColor("#77B6FF"));
					} else {
						numView.setText("" + item.optInt("answer_num"));
						numView.setBackgroundResource(R.drawable.bg_diary_question_num);
						numView.setTextColor(Color.parseColor("#CCCCCC"));
					}

					((TextView) itemView.findViewById(R.id.text_name)).setText(item.optString("question"));
					// The selected icon is used only when mark is 1.
					int icon = item.optInt("mark") == 1 ? R.drawable.path_sel : R.drawable.path_nor;
					itemView.findViewById(R.id.view_mark).setBackgroundResource(icon);
					itemView.findViewById(R.id.layout_mark).setOnClickListener(v -> {
						markingId = item.optString("id");
						String userId = "" + UserSession.getInstance(DiaryQuestionActivity.this).getUserId();
						showLoadingDialog(DIALOG_LOADING);
						// Asks for the flipped mark: 1 becomes 2, and anything else becomes 1.
						// onTaskResult applies the same flip locally once the reply arrives.
						UserSession.getInstance(DiaryQuestionActivity.this).executeTask(UserSession.buildDiaryQuestionMarkParams(userId, markingId, item.optInt("mark") == 1 ? 2 : 1), DiaryQuestionActivity.this);
					});
					// The edit icon is hidden for questions of type 1. The edit click area below
					// is still wired.
					itemView.findViewById(R.id.view_edit).setVisibility(item.optInt("type") == 1 ? View.GONE : View.VISIBLE);
					// Starts the same editor as onRightTextClick, adding the row's JSON and its
					// parentId as "typeId" so the editor knows the current category.
					itemView.findViewById(R.id.layout_edit).setOnClickListener(v -> {
						ArrayList<String> questionTypes = new ArrayList<>();
						ArrayList<String> ids = new ArrayList<>();
						for (int i = 0; i < questionList.length(); i ++) {
							JSONObject obj = questionList.optJSONObject(i);
							if (obj == null) {
								continue;
							}
							if (obj.optInt(KEY_ITEM_TYPE) == TYPE_HEADER) {
								questionTypes.add(obj.optString("name"));
								ids.add(obj.optString("id"));
							}
						}
						if (questionTypes.size() > 0) {
							Intent intent = new Intent(DiaryQuestionActivity.this, BlankActivity.class);
							intent.putExtra("type", BlankActivity.TYPE_QUESTION_ADD);
							intent.putExtra("cateId", cateId);
							intent.putExtra("itemObj", item.toString());
							intent.putExtra("typeId", item.optString("parentId"));
							intent.putExtra("questionCateName", getIntent().getStringExtra("questionCateName"));
							intent.putExtra("questionTypes", questionTypes.toArray(new String[questionTypes.size()]));
							intent.putExtra("questionTypeIds", ids.toArray(new String[ids.size()]));
							startActivityForResult(intent, 10022);
						}
					});
					itemView.findViewById(R.id.view_line).setVisibility(last ? View.VISIBLE : View.INVISIBLE);
					// The ll area holds the delete action. Only type 2 questions get an 80dp width
					// and a right-edge pull-out swipe; others get width 0, so swiping reveals
					// nothing.
					FrameLayout.LayoutParams llp = (FrameLayout.LayoutParams) itemView.findViewById(R.id.ll).getLayoutParams();
					if (item.optInt("type") == 2) {
						llp.width = DensityUtils.dip2px(context, 80);

						ZSwipeItem swipeItem = (ZSwipeItem)itemView.findViewById(R.id.swipe_item);
						swipeItem.setShowMode(ShowMode.PullOut);
						swipeItem.setDragEdge(DragEdge.Right);
						itemView.findViewById(R.id.ll).setOnClickListener(v -> {
							// The listener set below sends the delete request and records
							// deletingId for onTaskResult.
							CustomerMsgDialog dialog = new CustomerMsgDialog(context, null, getString(R.string.confirm), getString(R.string.cancel), getString(R.string.addquestion_del_tip));
							dialog.setCancelListener(new CustomerMsgDialog.CancelListener() {

								@Override
								public void onClick() {
									String userId = "" + UserSession.getInstance(DiaryQuestionActivity.this).getUserId();
									showLoadingDialog(DIALOG_LOADING);
									deletingId = item.optString("id");
									UserSession.getInstance(DiaryQuestionActivity.this).executeTask(UserSession.buildDiaryQuestionDelParams(deletingId, userId), DiaryQuestionActivity.this);
								}
							});
							dialog.showCentered();
						});
					} else {
						llp.width = 0;
					}
					itemView.findViewById(R.id.ll).setLayoutParams(llp);
					break;
				}
				default:
					break;
			}

		}
	}
}
