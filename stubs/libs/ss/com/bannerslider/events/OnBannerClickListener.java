// Stand-in for BannerSlider's OnBannerClickListener (library not served here): told the position
// of a tapped banner.
package ss.com.bannerslider.events;

public interface OnBannerClickListener {
    void onClick(int position);
}
