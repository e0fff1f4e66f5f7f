/*
 * Displays one image bean in a zoomable PhotoView. newInstance stores the bean in the fragment
 * arguments. onCreate inflates the root view, reads the bean back and starts a Glide load into the
 * view, so the layout must exist before initView looks up the photo view.
 */
package hk.calberio.kdg.belvaria.photoviewer;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.calberio.kdg.belvaria.bean.DSMediaBean;
import hk.calberio.kdg.photoview.PhotoView;
import hk.beldelix.widget.ShapeDrawables;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

public class PhotoViewerFragment extends BaseFragment2 {

	private DSMediaBean mediaBean;
	private PhotoView photoView;

	private void loadArguments(){
		mediaBean = getArguments().getParcelable("mediaBean");
	}

	private void initView(){
		photoView = (PhotoView) rootView.findViewById(R.id.photoview);
		// Local media, when present, is loaded from its available path instead of the remote URL.
		String url = mediaBean.getLocalMedia() == null ? mediaBean.getUrl() : mediaBean.getLocalMedia().getAvailablePath();

		// The bean's thumbnail loads as a quick preview while the full image loads. Both images
		// are kept in Glide's disk cache.
		RequestBuilder builder = Glide.with(activity).load(url)
				.thumbnail(Glide.with(activity).load(mediaBean.getThumbnail()));
		((RequestBuilder) ((RequestBuilder) builder.placeholder(
				ShapeDrawables.createRoundedDrawable(activity, 0, DensityUtils.dpToPx(activity, 0))))
				.diskCacheStrategy(DiskCacheStrategy.ALL))
				.into(photoView);
	}

	public static PhotoViewerFragment newInstance(DSMediaBean mediaBean){
		PhotoViewerFragment fragment = new PhotoViewerFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable("mediaBean", mediaBean);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootView = (ViewGroup) View.inflate(activity, R.layout.photoview_cell, null);
		loadArguments();
		initView();
	}
}
