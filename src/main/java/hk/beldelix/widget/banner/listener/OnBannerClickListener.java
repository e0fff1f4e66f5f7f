package hk.beldelix.widget.banner.listener;

/**
 * Told which banner page (0-based, in the order of the image list) was tapped.
 */
public interface OnBannerClickListener {
    void onBannerClick(int position);
}
