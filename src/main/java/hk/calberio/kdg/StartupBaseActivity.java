/*
 * Shows a full-screen splash image and supplies the LoadTask that subclasses start to run their
 * loading hooks. The task calls onRetry before the work, onLoadStart on the background thread and
 * finishLoading afterwards; all three hooks do nothing here.
 */
package hk.calberio.kdg;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class StartupBaseActivity extends BaseActivity implements WebLoadListener {
	protected ImageView splashView = null;
	protected LoadTask loadTask = null;
	protected int loadingImageRes = -1;

	/**
	 * doInBackground returns null, so onPostExecute always receives a null Long.
	 */
	protected class LoadTask extends AsyncTask<Void, Integer, Long> {
		@Override
		protected Long doInBackground(Void... arg0) {
			onLoadStart();
			return null;
		}

		@Override
		protected void onPostExecute(Long result) {
			finishLoading();
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			onRetry();
			super.onPreExecute();
		}
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Finishes when the launching intent carries FLAG_ACTIVITY_BROUGHT_TO_FRONT; the splash is
		// then never built and splashView stays null.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) { //重复启动，注意马上会被停止
			finish();
			return;
		}
		loadingImageRes = R.drawable.bg_loading;
		ViewGroup frameLayout = new FrameLayout(this);

		ViewGroup.MarginLayoutParams buttonLayoutParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, // 宽
				ViewGroup.LayoutParams.MATCH_PARENT, // 高
				Gravity.CENTER);

		buttonLayoutParams.setMargins(0, 0, 0, 0);

		splashView = new ImageView(this);

		splashView.setLayoutParams(buttonLayoutParams);
		splashView.setBackgroundColor(Color.LTGRAY);
		// FIT_XY stretches bg_loading to fill the screen without keeping its aspect ratio; light
		// gray shows behind any transparent parts.
		splashView.setScaleType(ImageView.ScaleType.FIT_XY);
		splashView.setImageResource(loadingImageRes);

		frameLayout.addView(splashView);
		setContentView(frameLayout);
	}

	@Override
	public void finishLoading() {
	}

	@Override
	public void onLoadStart() {
	}

	@Override
	public void onRetry() {
	}
}
