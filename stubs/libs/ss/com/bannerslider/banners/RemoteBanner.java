// Stand-in for BannerSlider's RemoteBanner (library not served here): a banner whose image is
// loaded from a URL.
package ss.com.bannerslider.banners;

public class RemoteBanner extends Banner {

    private final String url;

    public RemoteBanner(String url) {
        this.url = url;
    }

    @Override
    public String getUrl() {
        return url;
    }
}
