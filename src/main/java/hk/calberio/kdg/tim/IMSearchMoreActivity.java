/*
 * Shows a paged list of people matching a search keyword, in one of two modes set by the launching
 * intent. The remote mode asks the app's API for a user list. The local mode searches messages
 * stored by the Tencent IM SDK, then asks the API for the profile of each matched conversation
 * partner. Pull-to-refresh resets pageIndex to 1 and sets refreshing, load-more increments
 * pageIndex, and both go through showLoadingDeferred to the mode's search; API replies arrive in
 * onTaskResult, which replaces or appends rows and decides whether more pages can load.
 */
package hk.calberio.kdg.tim;

import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMMessageSearchParam;
import com.tencent.imsdk.v2.V2TIMMessageSearchResult;
import com.tencent.imsdk.v2.V2TIMMessageSearchResultItem;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.qcloud.tuicore.TUICore;
import com.tencent.qcloud.tuicore.util.DateTimeUtil;
import com.prirario.AndroidUtils;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.welrolor.ApiTask;
import hk.welrolor.TaskParams;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.ShapeDrawables;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IMSearchMoreActivity extends BaseActivity {

	//页面类型：远程搜索和本地搜索
	public static final int PAGE_TYPE_REMOTE = 1;
	public static final int PAGE_TYPE_LOCAL = 2;

	/**
	 * Chosen once from the intent; showLoadingDeferred uses it to send each search either to the
	 * API or to the IM SDK's local message store.
	 */
	private int pageType;
	/**
	 * 1-based page number. searchRemote sends it unchanged, while searchLocal subtracts one for
	 * the SDK's 0-based page index.
	 */
	private int pageIndex = 1;
	private int pageSize = 20;
	/**
	 * Rows bound to the adapter; replaced on refresh and extended with MiscUtils.mergeJsonArrays
	 * on load-more.
	 */
	private JSONArray resultList;
	/**
	 * True for a refresh request, false for load-more; read when the reply arrives, so it tells
	 * onTaskResult and loadCachedResults whether to replace or append.
	 */
	private boolean refreshing;
	private String keyword;
	private String messageId;
	/**
	 * Only set by the local search, from the SDK's total count; stays 0 until the first local
	 * reply.
	 */
	private int totalPages;
	/**
	 * One page of local hits, each object holding userId, message and messageId; the users reply
	 * in onTaskResult writes profile fields into these same objects.
	 */
	private JSONArray localResults;

	private EditText searchEdit;
	private TextView searchButton;
	private FullListView listView;
	private BaseAdapter adapter;
	public static final String CELL_VIEW_TYPE = "CellViewType";
	public static final String ITEMS_TITLE = "items_title";

	public static final String ITEM_TITLE_MORE = "item_title_more";
	private String replyEndDate;
	private String replyConfigJson;
	private String selfId;

	/**
	 * A missing pageType extra falls back to the remote search.
	 */
	private void readIntentExtras() {

		pageType = getIntent().getIntExtra("pageType", PAGE_TYPE_REMOTE);

		// Prefix that is joined with a row's userId to form the chat id passed on tap.
		selfId = TaskParams.getChatIdPrefix();
		keyword = getIntent().getStringExtra("keyword");

		messageId = getIntent().getStringExtra("messageId");

		replyEndDate = getIntent().getStringExtra("replyEndDate");

		replyConfigJson = getIntent().getStringExtra("replyConfigJson");
	}

	private void setupListView() {

		listView = findViewById(R.id.listView);
		listView.setScrollbarFadingEnabled(false);
		listView.setVerticalScrollBarEnabled(false);
		listView.setReadmoreText(getString(R.string.refresh_more));
		listView.setReadmoreResource(R.drawable.refresh_animation_list);
		listView.setOnListener(new FullListView.FullListListener() {

			@Override
			public void onStateChanged(int state) {
			}

			@Override
			public void onRefresh() {
				resetAndReload();
			}

			@Override
			public void onLoadMore() {
				loadNextPage();
			}

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {

			}
		});

		adapter = new BaseAdapter(IMSearchMoreActivity.this) {

			@Override
			public View getView(int i, View view, ViewGroup viewGroup) {

				// A row is inflated only when no recycled view is offered; the code below rebinds
				// every field, so recycled rows show the new item.
				if (view == null) {
					view = LayoutInflater.from(activityContext).inflate(
							R.layout.item_conversation_list, null);
				}

				final JSONObject item = items.optJSONObject(i);

				ImageView imageView = view.findViewById(R.id.head_img);
				TextView nameTv = view.findViewById(R.id.name_tv);
				TextView classNoTv = view.findViewById(R.id.classno_tv);
				TextView identityTv = view.findViewById(R.id.identity_tv);
				TextView dateTv = view.findViewById(R.id.date_tv);
				TextView messageTv = view.findViewById(R.id.message_tv);
				TextView readDot = view.findViewById(R.id.read_dot);
				ImageView arrowImg = view.findViewById(R.id.arrow_img);
				View line = view.findViewById(R.id.line);
				line.setVisibility(View.GONE);

				readDot.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#1c84ec"), 40));

				ImageLoaderHelper.displayByType(item.optString("headImg"),imageView,3);

				nameTv.setText(item.optString("name"));
				// timestamp is in seconds, hence the multiplication by 1000 for Date; 0, which
				// optLong also returns for a missing key, leaves the date blank.
				if(item.optLong("timestamp") == 0){
					dateTv.setText("");
				}else {
					dateTv.setText(DateTimeUtil.getTimeFormatText(new Date(item.optLong("timestamp") * 1000)));
				}
				messageTv.setText(item.optString("message"));
				arrowImg.setVisibility(View.GONE);
				// Both labels are made visible before the switch so that a recycled row hidden for
				// an earlier teacher or unknown type shows them again.
				classNoTv.setVisibility(View.VISIBLE);
				identityTv.setVisibility(View.VISIBLE);

				// Types 2 and 3 show class plus a student or parent label, 1 shows only a teacher
				// label, and any other value, including 0 from a missing key, hides both.
				switch (item.optInt("type")) {
					case 2:
						classNoTv.setText(item.optString("classShortName") + item.optString("classNo"));
						identityTv.setText(R.string.identify_student);
						identityTv.setTextColor(Color.parseColor("#13C2C2"));
						break;
					case 3:
						classNoTv.setText(item.optString("classShortName") + item.optString("classNo"));
						identityTv.setText(R.string.identify_parent);
						identityTv.setTextColor(Color.parseColor("#5790E5"));
						break;
					case 1:
						classNoTv.setVisibility(View.GONE);
						identityTv.setText(R.string.account_set_teacher);
						identityTv.setTextColor(Color.parseColor("#1890FF"));
						break;
					default:
						identityTv.setVisibility(View.GONE);
						classNoTv.setVisibility(View.GONE);
						break;
				}

				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle param = new Bundle();
						param.putInt("chatType", 1);
						param.putString("chatId", selfId + item.optString("userId"));
						param.putString("chatName", item.optString("name"));
						param.putString("message_id", messageId);
						param.putString("class_no", item.optString("classShortName") + item.optString("classNo"));
						param.putInt("user_type", item.optInt("type"));
						param.putString("user_img", item.optString("headImg"));
						param.putString("mine_img", TaskParams.getInstance(activityContext).getUserHeadImg());

						param.putString("mine_name",TaskParams.getInstance(activityContext).getUserName());

						// Passes the label text the switch wrote, so the chat screen gets the same
						// identity text as the row.
						param.putString("user_type_name", identityTv.getText().toString());
						param.putBoolean("is_talking",true);
						param.putInt("im_status",item.optInt("imStatus"));
						param.putInt("banStatus",item.optInt("banStatus"));
						param.putString("replyEndDate",replyEndDate);
						param.putString("replyConfigJson",replyConfigJson);
						param.putInt("im_push",item.optInt("imPush"));
						TUICore.startActivity("IMC2CChatActivity", param);
					}
				});


				return view;
			}
		};
		listView.setAdapter(adapter);

	}

	private void onBackClick(View view) {

		finish();

	}

	/**
	 * Handles the keyboard's search action; it returns true to consume that action even when the
	 * trimmed text is empty, and false for other actions so they get default handling.
	 */
	private boolean onSearchEditorAction(TextView v, int i, KeyEvent event) {

		if (i == EditorInfo.IME_ACTION_SEARCH) {

			AndroidUtils.hideSoftInput(this);
			String content = searchEdit.getText().toString().trim();
			if (TextUtils.isEmpty(content)) {
				return true;
			}
			keyword = searchEdit.getText().toString().trim();
			// The trimmed text replaces the keyword before the list is asked to refresh.
			listView.startRefresh();
			return true;
		}
		return false;
	}

	/**
	 * Same as the keyboard search action: blank input is ignored, otherwise the keyword is
	 * replaced and the list refreshed.
	 */
	private void onSearchClick(View view) {

		AndroidUtils.hideSoftInput(this);
		String content = searchEdit.getText().toString().trim();
		if (TextUtils.isEmpty(content)) {
			return;
		}
		keyword = searchEdit.getText().toString().trim();
		listView.startRefresh();

	}

	private void initView() {

		findViewById(R.id.back_btn).setOnClickListener(v -> {
			IMSearchMoreActivity.this.onBackClick(v);
		});

		searchEdit = findViewById(R.id.search_edit);
		searchEdit.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#ECECEC"), 20));
		searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		searchEdit.setOnEditorActionListener((v, i, event) -> IMSearchMoreActivity.this.onSearchEditorAction(v, i,
				event));
		searchButton = findViewById(R.id.search_btn);
		searchButton.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.WHITE, 20));
		searchButton.setOnClickListener(v -> {
			IMSearchMoreActivity.this.onSearchClick(v);
		});

		setupListView();

		// A keyword passed in the intent starts a search at once, without user input.
		if (!TextUtils.isEmpty(keyword)) {
			searchEdit.setText(keyword);
			listView.startRefresh();
		}

	}

	private void resetAndReload() {

		// A refresh always restarts from the first page and marks the reply for replacing the
		// list.
		pageIndex = 1;
		refreshing = true;
		showLoadingDeferred();

	}


	/**
	 * Advances the page before searching, so a failed request must undo it; onTaskResult does that
	 * when a non-refresh reply is not a JSONObject.
	 */
	private void loadNextPage() {

		pageIndex++;
		refreshing = false;
		showLoadingDeferred();

	}

	/**
	 * Second step of a local search: with no hits it ends loading, disables load-more and, on
	 * refresh only, empties the list; otherwise it sends the hits' JSON to the API to fetch their
	 * profiles.
	 */
	private void loadCachedResults() {
		if (localResults == null || localResults.length() == 0) {
			listView.resetState();
			listView.setRemoreable(false);
			if (refreshing) {
				resultList = new JSONArray();
				adapter.setData(resultList);
			}
			return;
		}
		loadFromJson(localResults.toString());
	}

	@Override
	public void onTaskResult(ApiTask.TaskType taskType, Object resultObj) {
		super.onTaskResult(taskType, resultObj);

		listView.resetState();
		// Rolls back the page advance of a failed load-more; a refresh leaves pageIndex at 1.
		if (!(resultObj instanceof JSONObject) && !refreshing) {
			pageIndex--;
		}

		if (resultObj instanceof Error) {
			showSimpleMessage(((Error) resultObj).getMessage());
		} else {
			JSONObject resultJson = null;
			if (resultObj instanceof JSONObject) {
				resultJson = (JSONObject) resultObj;
			}
			// Results that are neither Error nor JSONObject end here after the loading state is
			// reset.
			if (resultJson == null) {
				return;
			}
			switch (taskType) {
				case TaskType_IM_User_List:
					JSONArray newList = resultJson.optJSONArray("list");

					if (refreshing) {
						this.resultList = newList;
					} else {
						this.resultList = MiscUtils.mergeJsonArrays(this.resultList, newList);
					}

					// A full page means more may follow: 20 rows with pageSize 20 enable
					// load-more, 13 rows disable it.
					if (newList != null && newList.length() == pageSize) {
						listView.setRemoreable(true);
					} else {
						listView.setRemoreable(false);
					}

					adapter.setData(this.resultList);

					break;
				case TaskType_IM_Get_Users:
					JSONArray userList = resultJson.optJSONArray("list");

					if (userList != null && userList.length() > 0) {
						for (int i = 0; i < userList.length(); i++) {
							// Matches each returned profile to local hits by userId read as an
							// int, so a receiverId string "42" matches a numeric 42; every
							// matching hit is updated in place.
							for (int d = 0; d < localResults.length(); d++) {
								if (userList.optJSONObject(i).optInt("userId") == localResults.optJSONObject(d).optInt("userId")) {
									try {
										JSONObject item = localResults.optJSONObject(d);
										item.put("name", userList.optJSONObject(i).optString("name"));
										item.put("userId", userList.optJSONObject(i).optString("userId"));
										item.put("classShortName", userList.optJSONObject(i).optString("classShortName"));
										item.put("classNo", userList.optJSONObject(i).optString("classNo"));
										item.put("type", userList.optJSONObject(i).optInt("type"));
										item.put("headImg", userList.optJSONObject(i).optString("headImg"));
										item.put("imStatus", userList.optJSONObject(i).optString("imStatus"));
										item.put("banStatus", userList.optJSONObject(i).optString("banStatus"));
										item.put("timestamp", userList.optJSONObject(i).optLong("timestamp"));

									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}

					if (refreshing) {
						this.resultList = localResults;
					} else {
						this.resultList = MiscUtils.mergeJsonArrays(this.resultList, localResults);
					}

					// 0-based index of the page that searchLocal would request next.
					int nextIndex = pageIndex;
					// With totalCount 45, totalPages is 3, so load-more stays on after page 1 or 2
					// and turns off on page 3.
					if (nextIndex < totalPages) {
						listView.setRemoreable(true);
					} else {
						listView.setRemoreable(false);
					}

					adapter.setData(this.resultList);

					break;

			}
		}

	}

	@Override
	public void showLoadingDeferred() {
		// Any value other than PAGE_TYPE_REMOTE, including an unexpected extra, leads to the local
		// search.
		if (pageType == PAGE_TYPE_REMOTE) {
			searchRemote();
		} else {
			searchLocal();
		}
	}

	/**
	 * Sends the local hits as JSON text to the API, with this activity receiving the reply through
	 * onTaskResult.
	 */
	public void loadFromJson(String json) {
		HashMap<String, Object> args = TaskParams.buildGetUsersParams(json);
		TaskParams.getInstance(this).executeTask(args, this);
	}

	public void searchRemote() {

		// Requests one page of users for messageId and keyword at the current pageIndex and
		// pageSize.
		HashMap<String, Object> args = TaskParams.buildUserListParams(messageId, 0, keyword, "", 0, pageIndex, pageSize);
		TaskParams.getInstance(this).executeTask(args, this);

	}

	public void searchLocal() {

		// SDK pages are 0-based, so pageIndex 1 asks for page 0. Page 0 is always requested,
		// because totalPages is unknown before the first reply; later pages are requested only
		// while below totalPages.
		int nextIndex = pageIndex - 1;
		if (nextIndex == 0 || nextIndex < totalPages) {
			List<String> keywordList = new ArrayList<>();
			keywordList.add(keyword);

			V2TIMMessageSearchParam param = new V2TIMMessageSearchParam();

			param.setKeywordList(keywordList);

			param.setPageSize(pageSize);
			param.setPageIndex(nextIndex);

			V2TIMManager.getMessageManager().searchLocalMessages(param, new V2TIMValueCallback<V2TIMMessageSearchResult>() {
				@Override
				public void onSuccess(V2TIMMessageSearchResult v2TIMMessageSearchResult) {
					int totalCount = v2TIMMessageSearchResult.getTotalCount();
					// Each successful reply builds a fresh array, so localResults holds only the
					// current page.
					localResults = new JSONArray();
					for (V2TIMMessageSearchResultItem result : v2TIMMessageSearchResult.getMessageSearchResultItems()) {
						String conversationId = result.getConversationID();
						String[] split = new String[3];
						// An empty conversation id leaves split as three nulls, making receiverId
						// null.
						if(!TextUtils.isEmpty(conversationId)){
							split = conversationId.split("_");
						}
						// The third underscore-separated part of the conversation id is used as
						// the other user's id.
						String receiverId = split[2];

						int resultCount = result.getMessageCount();

						// Pages are counted in pageSize: a totalCount of 25 gives 2, and 20
						// gives 1. It is reassigned for every item but depends
						// only on totalCount. With no items it keeps its previous value.
						totalPages = totalCount % pageSize == 0 ? totalCount / pageSize : totalCount / pageSize + 1;
						List<V2TIMMessage> messages = result.getMessageList();

						String message;
						// Several matches in one conversation show a count, such as 3 followed by
						// the chat records text; a single match shows a summary of that message.
						if (resultCount > 1) {
							message = resultCount + " " + getString(R.string.chat_records);
						} else {
							V2TIMMessage v2TIMMessage = messages.get(0);
							String content;
							switch (v2TIMMessage.getElemType()) {
								case V2TIMMessage.V2TIM_ELEM_TYPE_TEXT:
									HashMap<String, Object> param = new HashMap<>();
									param.put("v2TIMMessage", v2TIMMessage);
									// Text messages get their display string from the chat service
									// through TUICore.
									content = (String) TUICore.callService("TUIChatService",
											"getDisplayString",
											param);
									break;
								case V2TIMMessage.V2TIM_ELEM_TYPE_CUSTOM:
									content = getString(R.string.custom_msg);
									break;
								case V2TIMMessage.V2TIM_ELEM_TYPE_IMAGE:
									content = getString(R.string.picture_extra);
									break;
								case V2TIMMessage.V2TIM_ELEM_TYPE_SOUND:
									content = getString(R.string.audio_extra);
									break;
								case V2TIMMessage.V2TIM_ELEM_TYPE_VIDEO:
									content = getString(R.string.video_extra);
									break;
								case V2TIMMessage.V2TIM_ELEM_TYPE_FILE:
									content = getString(R.string.file_extra) + " " + v2TIMMessage.getFileElem().getFileName();
									break;
								case V2TIMMessage.V2TIM_ELEM_TYPE_FACE:
									content = getString(R.string.custom_emoji);
									break;
								default:
									content = "";
									break;
							}
							message = content;
						}
						JSONObject item = new JSONObject();
						try {
							item.put("userId", receiverId);
							item.put("message", message);
							// Every hit carries the page's messageId from the intent, not an id of
							// the matched message.
							item.put("messageId", messageId);

						} catch (JSONException e) {
							e.printStackTrace();
						}

						localResults.put(item);

					}
					loadCachedResults();
				}

				@Override
				public void onError(int i, String s) {
					// An SDK error is handled like a page with no hits, so loadCachedResults ends
					// loading and, on refresh, clears the list.
					localResults = new JSONArray();
					loadCachedResults();
				}
			});
		} else {
			// Past the last known page no request is made; loading ends and load-more is turned
			// off.
			listView.resetState();
			listView.setRemoreable(false);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_more);

		// Extras must be read before initView, because initView may start a search with the
		// intent's keyword.
		readIntentExtras();
		initView();

	}

}
