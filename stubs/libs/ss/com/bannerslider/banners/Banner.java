// Stand-in for BannerSlider's Banner (library not served here): one banner, shown from its image URL.
package ss.com.bannerslider.banners;

public abstract class Banner {

    public abstract String getUrl();
}
