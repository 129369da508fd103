/*
 * Builds the home screen: a set of service tiles whose texts come from a server list, and a bottom
 * banner slider fed by a separate ad request. When the view is created, it sets up the toolbar
 * through the host BaseActivity, sends both network requests on the screen's queue, and attaches
 * click handlers that push the next screen through the FragmentNavigation taken in BaseFragment.
 * Only the services request drives the loading, content and error states through EELViewUtils; the
 * ad request changes just the banner area. The instance number given to newInstance is passed on,
 * plus one, to the stores and car dealer screens.
 */
package `in`.torrefen.gogarages.ui.fragment

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import butterknife.ButterKnife
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import `in`.torrefen.gogarages.R
import `in`.torrefen.gogarages.sync.GsonRequest
import `in`.torrefen.gogarages.ui.activities.BaseActivity
import `in`.torrefen.gogarages.ui.activities.ImageViewerActivity
import `in`.torrefen.gogarages.ui.auth.AuthBaseFragment
import `in`.torrefen.gogarages.ui.bookAService.BookServiceFragment
import `in`.torrefen.gogarages.ui.carDealers.CarDealersFragment
import `in`.torrefen.gogarages.ui.localStores.StoresFragment
import `in`.torrefen.gogarages.ui.makeAnOrder.MakeAnOrderFragment
import `in`.torrefen.gogarages.ui.myaccount.MyAccountWrapperFragment
import `in`.torrefen.gogarages.ui.quickSplash.QuickSplashStoreFragment
import `in`.torrefen.gogarages.ui.specialDeal.SpecialDealsFragment
import `in`.torrefen.gogarages.ui.truckService.TruckServiceStoreFragment
import `in`.torrefen.gogarages.utils.AppUtils
import `in`.torrefen.gogarages.utils.EELViewUtils
import `in`.torrefen.gogarages.utils.LocaleManager
import `in`.torrefen.gogarages.utils.screenQueue
import org.json.JSONException
import org.json.JSONObject
import ss.com.bannerslider.banners.RemoteBanner
import ss.com.bannerslider.events.OnBannerClickListener
import ss.com.bannerslider.views.BannerSlider

class HomeFragment : BaseFragment() {

    companion object {
        val TAG = "HomeFragment"
        /**
         * Stores the instance number in the arguments, which the fragment keeps across
         * re-creation; onCreateView reads it back into fragCount.
         */
        fun newInstance(instance: Int): HomeFragment {
            val args = Bundle()
            args.putInt(BaseFragment.ARGS_INSTANCE, instance)
            val fragment = HomeFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Instance number from the arguments, 0 when none were given. Screens pushed from here get
     * fragCount + 1, so newInstance(0) leads to StoresFragment.newInstance(1).
     */
    internal var fragCount: Int = 0
    var eelViewUtils: EELViewUtils? = null
    private val queue by screenQueue()
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_home, container, false)
        ButterKnife.bind(this, view)
        val bundle = arguments
        if (bundle != null) {
            fragCount = bundle.getInt(BaseFragment.ARGS_INSTANCE)
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must exist before fetchMenus runs, because fetchMenus reaches it only through safe calls
        // and would otherwise show no loading, content or error view. The casts below need the
        // host to be a BaseActivity with a support action bar.
        eelViewUtils = EELViewUtils(
                requireView().findViewById<FrameLayout>(R.id.container),
                requireView().findViewById<ScrollView>(R.id.scrollView))
        (activity as BaseActivity).supportActionBar!!.hide()
        (activity as BaseActivity).initToolbar(requireView().findViewById<Toolbar>(R.id.toolbar), false)
        (activity as BaseActivity).supportActionBar!!.setDisplayShowTitleEnabled(false)
        // Both requests are sent now and may answer in either order; each touches different views,
        // so neither waits for the other.
        fetchImageAd()
        fetchMenus()
        requireView().findViewById<AppCompatImageView>(R.id.ivLogin).setOnClickListener {
            // The static flag is reset on every tap, just before the account screen is pushed.
            AuthBaseFragment.backOnSuccess = false
            mFragmentNavigation.pushFragment(MyAccountWrapperFragment.newInstance())
        }
        requireView().findViewById<RelativeLayout>(R.id.rlMakeAnOrder).setOnClickListener {
            mFragmentNavigation.pushFragment(MakeAnOrderFragment())
        }
        requireView().findViewById<RelativeLayout>(R.id.rlQuickSplash).setOnClickListener {
            mFragmentNavigation.pushFragment(QuickSplashStoreFragment())
        }
        requireView().findViewById<RelativeLayout>(R.id.rlTruckService).setOnClickListener {
            mFragmentNavigation.pushFragment(TruckServiceStoreFragment())
        }
        requireView().findViewById<RelativeLayout>(R.id.rlSpecialDeals).setOnClickListener {
            mFragmentNavigation.pushFragment(SpecialDealsFragment())
        }
        requireView().findViewById<RelativeLayout>(R.id.rlBookAService).setOnClickListener {
            mFragmentNavigation.pushFragment(BookServiceFragment())
        }
        requireView().findViewById<RelativeLayout>(R.id.rlStores).setOnClickListener {
            // fragCount + 1 gives the pushed screen the next instance number.
            mFragmentNavigation.pushFragment(StoresFragment.newInstance(fragCount + 1))
        }
        requireView().findViewById<RelativeLayout>(R.id.rlCarDealers).setOnClickListener {
            mFragmentNavigation.pushFragment(CarDealersFragment.newInstance(fragCount + 1))
        }
        requireView().findViewById<RelativeLayout>(R.id.rlCompanies).setOnClickListener {
            mFragmentNavigation.pushFragment(CarDealersFragment.newInstance(fragCount + 1))
        }
    }

    private fun fetchMenus() {
        // Runs on every call, including retries from the error button, so a retry first shows the
        // loading view again.
        eelViewUtils?.showLoadingView()
        val URL = AppUtils.API_URL + "app/App_home_Services.php"
        // The response is parsed into a HomeServicesResponse, whose services list fills the tile
        // texts.
        val gsonRequest = GsonRequest(URL, HomeServicesResponse::class.java,
                null,
                Response.Listener { servicesResponse ->
                    servicesResponse?.services?.let {
                        // A null response or null services list skips the loop but still reaches
                        // showContentView, so the tiles keep their layout texts.
                        for (service in it) {
                            var tvTitle: TextView? = null
                            var tvSubtitle: TextView? = null
                            // Ids "1" to "6" each name one tile's title and subtitle views. For
                            // example, id "3" fills tvTruckServiceTitle and
                            // tvTruckServiceSubtitle, while any other id leaves both null and is
                            // skipped below.
                            when (service.id) {
                                "1" -> {
                                    tvTitle = requireView().findViewById(R.id.tvMakeAnOrderTitle)
                                    tvSubtitle = requireView().findViewById(R.id.tvMakeAnOrderSubtitle)
                                }
                                "2" -> {
                                    tvTitle = requireView().findViewById(R.id.tvQuickSplashTitle)
                                    tvSubtitle = requireView().findViewById(R.id.tvQuickSplashSubtitle)
                                }
                                "3" -> {
                                    tvTitle = requireView().findViewById(R.id.tvTruckServiceTitle)
                                    tvSubtitle = requireView().findViewById(R.id.tvTruckServiceSubtitle)
                                }
                                "4" -> {
                                    tvTitle = requireView().findViewById(R.id.tvSpecialDealsTitle)
                                    tvSubtitle = requireView().findViewById(R.id.tvSpecialDealsSubtitle)
                                }
                                "5" -> {
                                    tvTitle = requireView().findViewById(R.id.tvLocalStoresTitle)
                                    tvSubtitle = requireView().findViewById(R.id.tvLocalStoresSubtitle)
                                }
                                "6" -> {
                                    tvTitle = requireView().findViewById(R.id.tvCompaniesTitle)
                                    tvSubtitle = requireView().findViewById(R.id.tvCompaniesSubtitle)
                                }
                            }
                            if (tvTitle != null) {
                                // LocaleManager.getText receives the context along with both the
                                // English and the Arabic field, and its result becomes the shown
                                // text.
                                tvTitle.text = LocaleManager.getText(context!!,
                                        service.serviceNameEnglish,
                                        service.serviceNameArabic)
                            }
                            if (tvSubtitle != null) {
                                tvSubtitle.text = LocaleManager.getText(context!!,
                                        service.subtitleEnglish,
                                        service.subtitleArabic)
                            }
                        }
                    }
                    // Reached after the loop whether or not any service id matched a tile.
                    eelViewUtils?.showContentView()
                },
                Response.ErrorListener {
                    // The retry listener calls fetchMenus again, which sends a fresh request with
                    // the same tag.
                    eelViewUtils?.setErrorText1(getString(R.string.network_error_title))
                    eelViewUtils?.setErrorText2(getString(R.string.network_error_msg))
                    eelViewUtils?.setErrorButtonText(View.OnClickListener { fetchMenus() })
                    eelViewUtils?.showErrorView()
                }
        )
        // The tag marks this request and the ad request as Home's.
        gsonRequest.tag = TAG
        // Volley delivers the listeners on the main thread, so they can set view text directly.
        queue.add(gsonRequest)
    }

    private fun fetchImageAd() {
        val reqUrl = AppUtils.API_URL + "app/App_home_Ad.php"
        // A POST with no body parameters. The answer is read as raw text and parsed by hand, and
        // it is ignored while the fragment is being removed, hidden or detached.
        val adRequest = StringRequest(Request.Method.POST, reqUrl,
                Response.Listener<String> { response ->
                    if (!isRemoving && !isHidden && !isDetached) {
                        Log.d(TAG, "response = $response")
                        // An empty body, or one that is not a JSON object, leaves the banner area
                        // exactly as it was.
                        if (!TextUtils.isEmpty(response)) {
                            // A body that is not a JSON object makes the listener return at once.
                            val jsonResponse = try { JSONObject(response) } catch (e: JSONException) { return@Listener }
                            // ad_image holds the banner URLs and alone sets how many banners there
                            // are; big_ad is optional and is read at the same positions.
                            val jsonArrayAds = jsonResponse.optJSONArray("ad_image")
                            val jsonArrayBigAds = jsonResponse.optJSONArray("big_ad")
                            // A missing ad_image array counts as 0 and takes the else branch,
                            // hiding the slider.
                            val size = jsonArrayAds?.length() ?: 0
                            if (size > 0) {
                                val bannersList = ArrayList<RemoteBanner>()
                                val imageList = ArrayList<String>()
                                // For an ad_image of three URLs and no big_ad, bannersList gets
                                // three banners and imageList holds the same three URLs.
                                for (i in 0 until size) {
                                    bannersList.add(RemoteBanner(jsonArrayAds?.getString(i)))
                                    // When "big_ad" is missing, the banner's own URL stands in, so
                                    // imageList keeps the same length as bannersList and click
                                    // positions still match.
                                    val image = jsonArrayBigAds?.getString(i) ?: bannersList[i].url
                                    imageList.add(image)
                                }
                                requireView().findViewById<BannerSlider>(R.id.bs_banner_bottom).setBanners(bannersList)
                                requireView().findViewById<BannerSlider>(R.id.bs_banner_bottom).setOnBannerClickListener(object : OnBannerClickListener {
                                    override fun onClick(position: Int) {
                                        // Works out the tapped position's URL the same way the
                                        // loop does, so the viewer opens only when a non-empty URL
                                        // exists.
                                        var url: String? = jsonArrayBigAds?.getString(position)
                                        if (url == null) {
                                            url = bannersList[position]?.url
                                        }
                                        if (!url.isNullOrEmpty()) {
                                            // The viewer receives the whole imageList and the
                                            // tapped index, not just the one URL.
                                            ImageViewerActivity.start(requireContext(), imageList, position)
                                        }
                                    }
                                })
                                requireView().findViewById<BannerSlider>(R.id.bs_banner_bottom).visibility = View.VISIBLE
                            } else {
                                // With no banners, the slider is taken out of the layout and the
                                // separate ad image is cleared.
                                requireView().findViewById<BannerSlider>(R.id.bs_banner_bottom).visibility = View.GONE
                                requireView().findViewById<ImageView>(R.id.ivAdImage).setImageBitmap(null)
                            }
                        }
                    }
                }, Response.ErrorListener {

        })
        // This request's error listener does nothing, so a failure leaves the banner area and the
        // rest of the screen as they were.
        adRequest.tag = TAG
        queue.add(adRequest)
    }

}
