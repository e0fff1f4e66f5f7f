/*
 * Plays one media item in a cloud VOD player with its own controls, and can save the remote video
 * to the gallery. Page visibility and onResume call startPlayback, which plays a local file
 * directly or requests a play sign. onTaskResult then either starts signed playback or, when
 * downloadMedia set isDownloading, fetches play info over HTTP, picks a video URL from the JSON
 * and hands it to DownloadTask. The player listener drives the loading spinner, play buttons, seek
 * bar and time labels, while onStop, hiding and onDestroy stop the player.
 */
package hk.calberio.kdg.belvaria.photoviewer;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.liteav.demo.play.utils.TCTimeUtil;
import com.tencent.liteav.demo.play.view.TCPointSeekBar;
import com.tencent.rtmp.ITXVodPlayListener;
import com.tencent.rtmp.TXPlayInfoParams;
import com.tencent.rtmp.TXVodPlayer;
import com.tencent.rtmp.ui.TXCloudVideoView;

import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.belvaria.bean.DSMediaBean;
import hk.calberio.kdg.photoview.PhotoView;
import hk.calberio.kdg.widget.LoadingDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.FileHelper;
import hk.welrolor.TaskParams;
import hk.beldelix.Logger;
import hk.beldelix.MediaSaver;
import hk.beldelix.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 腾讯云点播 播放器
 * 使用自定义UI
 *
 */
public class TencentVodFragment extends BaseFragment2 {

	/**
	 * Created in initView and stopped in onDestroy; startPlayback calls initView again if it is
	 * still null.
	 */
	private TXVodPlayer vodPlayer;

	private DSMediaBean mediaBean;

	/**
	 * Filled from sign responses. appId and sign start signed playback, while appId, psign and
	 * fileId build the play-info URL used for saving.
	 */
	private String fileId;
	private String psign;
	private String sign;
	private int appId;
	private PhotoView photoView;
	private TXCloudVideoView videoView;

	private RelativeLayout controlLayout;
	private ImageView playImg, playBarImg;
	private TextView currentTimeView, durationView;
	private TCPointSeekBar progressSeekBar;
	private ProgressBar loadingProgress;

	private OkHttpClient httpClient;
	private LoadingDialog loadingDialog;
	/**
	 * Set by downloadMedia and cleared by requestPlaySign. onTaskResult reads it to decide whether
	 * a sign result means play or save, because both requests return the same task types.
	 */
	private boolean isDownloading = false;

	/**
	 * Turns player event codes into UI changes; any code not listed falls to default and is
	 * ignored.
	 */
	private ITXVodPlayListener vodPlayListener = new ITXVodPlayListener() {
		@Override
		public void onPlayEvent(TXVodPlayer player, int event, Bundle bundle) {
			switch (event) {
				case 2004:
					// 开始播放：关闭loading、播放按钮
					loadingProgress.setVisibility(View.GONE);
					playImg.setVisibility(View.GONE);
					playBarImg.setImageResource(R.drawable.superplayer_ic_vod_pause_normal_blue);
					break;
				case 2005:
					// 播放进度
					int duration = bundle.getInt("EVT_PLAY_DURATION_MS");
					int currentTime = bundle.getInt("EVT_PLAY_PROGRESS_MS");

					// The player reports milliseconds, which are cut to whole seconds so the seek
					// bar works in seconds. For example, 65432 ms gives 65, which becomes the
					// bar's max, and both labels are formatted from those seconds.
					int duration_s = duration / 1000;
					int currentTime_s = currentTime / 1000;

					progressSeekBar.setMax(duration_s);
					progressSeekBar.setProgress(currentTime_s);

					currentTimeView.setText(TCTimeUtil.formattedTime(currentTime_s));
					durationView.setText(TCTimeUtil.formattedTime(duration_s));
					break;
				case 2006:
					//播放结束显示播放按钮
					playImg.setVisibility(View.VISIBLE);
					playBarImg.setImageResource(R.drawable.superplayer_ic_vod_play_normal_blue);
					break;
				case 2007:
					 // 显示 loading
                    loadingProgress.setVisibility(View.VISIBLE);
					break;
				case 2014:
					// 隐藏 loading
					loadingProgress.setVisibility(View.GONE);
					break;
				// These remaining cases only write a log line; they neither change the UI nor stop
				// playback.
				case -2301:
					Logger.log("網絡多次斷開，重連失敗");
					break;
				case -2304:
					Logger.log("h265 解码失败");
					break;
				case -2305:
					Logger.log("HLS 解密 key 获取失败");
					break;
				case -5:
					Logger.log("license 不合法");
					break;
				case 2106:
					Logger.log("硬解启动失败，采用软解");
					break;
				case 2010:
					Logger.log("返回成功");
					break;
				default:
					break;
			}
		}

		// Network status updates are received but ignored.
		@Override
		public void onNetStatus(TXVodPlayer tXVodPlayer, Bundle bundle) {

		}
	};

	/**
	 * Each call starts a new DownloadTask with its own timestamped target file.
	 */
	private void downloadVideo(String url) {
		new DownloadTask(url).execute();
	}

	//下载视频
	public class DownloadTask extends AsyncTask {

		/**
		 * downloaded is written on the background thread and read in onPostExecute to choose
		 * between the failure toast and the gallery save.
		 */
		boolean downloaded = false;
		String url;
		/**
		 * The target path is fixed when the task is constructed: the download directory, a
		 * millisecond timestamp and the .mp4 extension.
		 */
		String filePath = FileHelper.getDownloadDir(activity)+"/"+System.currentTimeMillis() + ".mp4";

		public DownloadTask(String url) {
			this.url = url;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Streams the response body into the file in 1024-byte chunks, with connect and read
		 * timeouts of 30 * 1000 = 30000 ms. On success it returns from inside try with downloaded
		 * true. Any exception skips that return, so after finally closes the streams and
		 * disconnects, downloaded is set false. The returned value carries no result.
		 */
		@Override
		protected Object doInBackground(Object[] params) {

			HttpURLConnection conn = null;
			InputStream inputStream = null;
			FileOutputStream out = null;
			try {
				URL url1 = new URL(url);

				//打开连接
				conn = (HttpURLConnection) url1.openConnection();
				conn.setConnectTimeout(30 * 1000);
				conn.setReadTimeout(30 * 1000);
				conn.setRequestMethod("GET");
				//得到输入流
				inputStream = conn.getInputStream();

				File fileNew = new File(filePath);
				if(!fileNew.exists()){
					fileNew.createNewFile();
				}

				out = new FileOutputStream(fileNew);
				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len = inputStream.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
				out.flush();
				out.close();
				inputStream.close();
				downloaded = true;
				return params;

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (out != null) out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					if (inputStream != null) inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (conn != null) conn.disconnect();
			}
			downloaded = false;

			return params;

		}

		/**
		 * On failure it dismisses the dialog and shows the save-failed string. On success it hands
		 * the file to MediaSaver with type argument 2 and dismisses the dialog, but only while the
		 * fragment still has its activity.
		 */
		@Override
		protected void onPostExecute(Object o) {
			if (!downloaded) {
				loadingDialog.dismiss();
				ToastUtils.showToastMessage(getString(R.string.img_save_fail));

			} else {
				if (activity != null) {
					File filenew =new File(filePath);
					MediaSaver.saveToGallery(activity, filenew, 2);
					loadingDialog.dismiss();
					super.onPostExecute(o);
				}
			}
		}

	}

	/**
	 * Stores the bean under the key readArguments reads, so getArguments is non-null for fragments
	 * built here.
	 */
	public static TencentVodFragment newInstance(DSMediaBean dsMediaBean) {
		TencentVodFragment fragment = new TencentVodFragment();
		Bundle args = new Bundle();
		args.putParcelable("mediaBean", dsMediaBean);
		fragment.setArguments(args);
		return fragment;
	}

	private void readArguments() {
		mediaBean = getArguments().getParcelable("mediaBean");
	}

	/**
	 * Used for saving rather than playback. It returns at once until a sign response has filled
	 * psign, pauses any running playback and resets both buttons, shows the saving dialog, then
	 * requests play info built from appId, fileId and psign.
	 */
	public void fetchPlayUrlAndPlay() {
		if (TextUtils.isEmpty(psign)) {
			return;
		}

		if (vodPlayer.isPlaying()) {
			vodPlayer.pause();
			playImg.setVisibility(View.VISIBLE);
			playBarImg.setImageResource(R.drawable.superplayer_ic_vod_play_normal_blue);

		}
		loadingDialog.show();
		String getPlayInfoUrl = "https://playvideo.qcloud.com/getplayinfo/v4/" + appId + "/" + fileId + "?psign=" + psign;

		Request.Builder builder = new Request.Builder();
		builder.url(getPlayInfoUrl);
		builder.get();
		httpClient.newCall(builder.build()).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				loadingDialog.dismiss();
				ToastUtils.showToastMessage(e.getMessage());
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// If the fragment has lost its activity, the response is closed and nothing is
				// downloaded.
				if (activity == null) {
					response.close();
					return;
				}
				String str = response.body().string();

				try {
					JSONObject json = new JSONObject(str);
					// When the JSON holds both objects, the media.originalInfo URL overwrites the
					// videoInfo.sourceVideo one. An empty URL only closes the dialog, and a JSON
					// error is logged after closing it.
					String url = "";
					if (json.optJSONObject("videoInfo") != null) {
						url = json.optJSONObject("videoInfo").optJSONObject("sourceVideo").optString("url");
					}
					if (json.optJSONObject("media") != null) {
						url = json.optJSONObject("media").optJSONObject("originalInfo").optString("url");
					}
					if (!TextUtils.isEmpty(url)) {
						downloadVideo(url);
					} else {
						loadingDialog.dismiss();
					}

				} catch (Exception e) {
					loadingDialog.dismiss();
					e.printStackTrace();
				}
				response.close();
			}
		});
	}

	/**
	 * Clears isDownloading so the sign result starts playback, then shows the spinner. AI albums
	 * request the sign by the bean's URL and other albums by its id; the cast requires the host to
	 * be a PhotoViewerActivity.
	 */
	private void requestPlaySign() {
		isDownloading = false;
		loadingProgress.setVisibility(View.VISIBLE);
		if (((PhotoViewerActivity) activity).isAiAlbum()) {
			HashMap<String, Object> params = TaskParams.buildPlaySignParams(mediaBean.getUrl());
			TaskParams.getInstance(activity).executeTask(params, this);
		} else {
			HashMap<String, Object> params = TaskParams.buildDslaPlaySignParams(mediaBean.getId());
			TaskParams.getInstance(activity).executeTask(params, this);
		}
	}

	/**
	 * The file id comes from the bean's URL, and appId and sign come from the response. The player
	 * resolves the stream itself from these three values, and the big play button is hidden before
	 * it starts.
	 */
	private void startPlayWithSign(JSONObject jsonObject) {
		fileId = mediaBean.getUrl();
		appId = jsonObject.optInt("appId");
		sign = jsonObject.optString("sign");
		TXPlayInfoParams p = new TXPlayInfoParams(appId, fileId, sign);
		playImg.setVisibility(View.GONE);
		vodPlayer.startVodPlay(p);
	}

	/**
	 * Plays the URL found in the play-info JSON directly, with the same media-over-videoInfo
	 * preference as fetchPlayUrlAndPlay. It relies on appId and psign having been set by an
	 * earlier sign response.
	 */
	private void fetchPlayInfo() {
		fileId = mediaBean.getUrl();
		String getPlayInfoUrl = "https://playvideo.qcloud.com/getplayinfo/v4/" + appId + "/" + fileId + "?psign=" + psign;
		Logger.log("播放：=" + getPlayInfoUrl);
		Request.Builder builder = new Request.Builder();
		builder.url(getPlayInfoUrl);
		builder.get();
		httpClient.newCall(builder.build()).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				loadingDialog.dismiss();
				ToastUtils.showToastMessage(e.getMessage());
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if (activity == null) {
					return;
				}
				String str = response.body().string();

				try {
					JSONObject json = new JSONObject(str);
					String url = "";
					if (json.optJSONObject("videoInfo") != null) {
						url = json.optJSONObject("videoInfo").optJSONObject("sourceVideo").optString("url");
					}
					if (json.optJSONObject("media") != null) {
						url = json.optJSONObject("media").optJSONObject("originalInfo").optString("url");
					}
					if (!TextUtils.isEmpty(url)) {
						Logger.log("播放地址：=" + url);
						vodPlayer.startVodPlay(url);
					}

				} catch (Exception e) {
					loadingDialog.dismiss();
					e.printStackTrace();
				}
				response.close();
			}
		});
	}

	/**
	 * Sends the same two sign requests as requestPlaySign, with params_isDownload set to 1.
	 * isDownloading is set first so onTaskResult sends the answer on to fetchPlayUrlAndPlay.
	 */
	public void downloadMedia() {
		isDownloading = true;
		loadingDialog.show();
		if (((PhotoViewerActivity) activity).isAiAlbum()) {
			HashMap<String, Object> params = TaskParams.buildPlaySignParams(mediaBean.getUrl());
			params.put("params_isDownload", 1);
			TaskParams.getInstance(activity).executeTask(params, this);
		} else {
			HashMap<String, Object> params = TaskParams.buildDslaPlaySignParams(mediaBean.getId());
			params.put("params_isDownload", 1);
			TaskParams.getInstance(activity).executeTask(params, this);
		}
	}

	/**
	 * The dialog, HTTP client and player are all created here, before any request or startPlayback
	 * can use them. The player is bound to videoView and given the listener so that events update
	 * these controls.
	 */
	private void initView() {
		loadingDialog = new LoadingDialog(activity);
		loadingDialog.setMessage("正在儲存中...");
		httpClient = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
		photoView = rootView.findViewById(R.id.photoview);
		if (mediaBean.getLocalMedia() == null) {
			ImageLoaderHelper.displayByType(mediaBean.getCoverImg(), photoView, 1);
		} else {
			ImageLoaderHelper.displayByType(mediaBean.getLocalMedia().getAvailablePath(), photoView, 1);
		}
		controlLayout = rootView.findViewById(R.id.control_layout);
		playImg = rootView.findViewById(R.id.play_img);
		playBarImg = rootView.findViewById(R.id.play_bar_img);
		currentTimeView = rootView.findViewById(R.id.current_tv);
		durationView = rootView.findViewById(R.id.duration_tv);
		progressSeekBar = rootView.findViewById(R.id.seekbar_progress);
		loadingProgress = rootView.findViewById(R.id.loading_progress);
		// A tap anywhere on the control layout pauses and shows the big play button, which resumes
		// playback. The bar button toggles between pause and resume according to isPlaying.
		controlLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				vodPlayer.pause();
				playImg.setVisibility(View.VISIBLE);
				playBarImg.setImageResource(R.drawable.superplayer_ic_vod_play_normal_blue);
			}
		});

		playImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				vodPlayer.resume();
				playImg.setVisibility(View.GONE);
				playBarImg.setImageResource(R.drawable.superplayer_ic_vod_pause_normal_blue);
			}
		});
		playBarImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (vodPlayer.isPlaying()) {
					vodPlayer.pause();
					playBarImg.setImageResource(R.drawable.superplayer_ic_vod_play_normal_blue);
				} else {
					vodPlayer.resume();
					playBarImg.setImageResource(R.drawable.superplayer_ic_vod_pause_normal_blue);
				}
			}
		});
		progressSeekBar.setOnSeekBarChangeListener(new TCPointSeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(TCPointSeekBar seekBar, int progress, boolean fromUser) {
				// The time label follows the thumb during a drag, but the player only seeks when
				// the drag ends, using the bar's value in seconds.
				currentTimeView.setText(TCTimeUtil.formattedTime(progress));
			}

			@Override
			public void onStartTrackingTouch(TCPointSeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(TCPointSeekBar seekBar) {
				vodPlayer.seek(seekBar.getProgress());
			}
		});
		videoView = (TXCloudVideoView) rootView.findViewById(R.id.video_view);
		vodPlayer = new TXVodPlayer(getActivity());
		vodPlayer.setPlayerView(videoView);
		vodPlayer.setRenderMode(1);
		vodPlayer.setRenderRotation(0);
		vodPlayer.setVodListener(vodPlayListener);
		rootView.findViewById(R.id.down_tv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
	}

	/**
	 * Both sign task types share one branch, and isDownloading decides whether the sign is stored
	 * for the play-info download or used to start playback at once. Errors also hide the spinner,
	 * and a non-JSON result is ignored after the dialog is dismissed.
	 */
	@Override
	public void onTaskResult(ApiTask.TaskType taskType, Object object) {
		super.onTaskResult(taskType, object);
		loadingDialog.dismiss();
		if (object instanceof Error) {
			Error error = (Error) object;
			loadingProgress.setVisibility(View.GONE);
			showMessage(error.getMessage());
			return;
		}
		JSONObject jsonObject = null;
		if (object instanceof JSONObject)
			jsonObject = (JSONObject) object;
		if (jsonObject == null) {
			return;
		}
		switch (taskType) {
			case TaskType_Video_V2_GetPlaySign:
			case TaskType_DSLA_Activity_getDslaPlaySign:
				if (isDownloading) {

					appId = jsonObject.optInt("appId");
					psign = jsonObject.optString("sign");
					fetchPlayUrlAndPlay();

				} else {
					startPlayWithSign(jsonObject);
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflating here and running initView means the player and views exist before any
		// visibility or lifecycle callback tries to use them.
		rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_location_video, null);
		readArguments();
		initView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The player is stopped before videoView is destroyed so it no longer renders into a
		// released view.
		vodPlayer.stopPlay(true);
		videoView.onDestroy();
	}

	/**
	 * Only the visible page restarts, and since onStop stopped the player, a remote item requests
	 * a new sign each time.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (videoView != null) {
			if (vodPlayer != null) {
				if (getUserVisibleHint()) {
					startPlayback();
				}
			}
		}
	}

	@Override
	public void onStop() {
		// Playback is stopped completely rather than paused, which is why onResume starts it again
		// from startPlayback.
		super.onStop();
		if (videoView != null) {
			if (vodPlayer != null)
				vodPlayer.stopPlay(true);
		}
	}

	/**
	 * Local media plays from its real path with no request at all, while remote media goes through
	 * requestPlaySign. initView runs again only if the player was never created.
	 */
	private void startPlayback() {
		if (vodPlayer == null) {
			initView();
		}
		if (mediaBean.getLocalMedia() != null) {
			String url = mediaBean.getLocalMedia().getRealPath();
			vodPlayer.startVodPlay(url);

		} else {
			requestPlaySign();
		}
	}

	/**
	 * Called from outside this fragment; it does nothing until initView has created both the view
	 * and the player, and it pauses only while playing.
	 */
	public void pauseVideo() {
		if (videoView != null) {
			if (vodPlayer != null) {

				if (vodPlayer.isPlaying()) {
					vodPlayer.pause();
				}
			}
		}
	}

	/**
	 * Same guard as pauseVideo; resume is sent even when nothing is paused.
	 */
	public void resumeVideo() {
		if (videoView != null) {
			if (vodPlayer != null) {
				vodPlayer.resume();
			}
		}
	}

	/**
	 * mediaBean stays null until onCreate reads the arguments, so a visible hint arriving earlier
	 * is ignored and onResume handles the first start.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			if (mediaBean != null) {
				startPlayback();
			}
		} else {
			// A hidden page stops playback. The video view is kept for the page's return and
			// released in onDestroy.
			if (vodPlayer != null) {
				vodPlayer.stopPlay(true);
			}
		}
	}
}
