/*
 * Shows one store's details and lets the user post a review for it. onViewCreated reads the store
 * id from the arguments, starts loading the map and sends a details request. The response fills
 * the text, banners, image and service list, and wires up the call, booking and navigation
 * buttons. The map and the response can arrive in either order, so each path stores its piece
 * (mMap or place) and calls setPlaceOnMap, which draws only once place is known. The review form
 * posts text and rating for the same store and the registered user, and the details request is
 * kept in a field so onDestroyView can cancel it.
 */
package `in`.torrefen.gogarages.ui.localStores

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.Response
import com.bumptech.glide.Glide
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.whinc.widget.ratingbar.RatingBar

import `in`.torrefen.gogarages.R
import `in`.torrefen.gogarages.sync.GsonRequest
import `in`.torrefen.gogarages.ui.activities.BaseActivity
import `in`.torrefen.gogarages.ui.auth.LoginResponse
import `in`.torrefen.gogarages.ui.bookAService.BlankFragment
import `in`.torrefen.gogarages.ui.fragment.BaseFragment
import `in`.torrefen.gogarages.utils.AppUtils
import `in`.torrefen.gogarages.utils.EELViewUtils
import `in`.torrefen.gogarages.utils.LocaleManager
import `in`.torrefen.gogarages.utils.PreferenceUtils
import `in`.torrefen.gogarages.utils.screenQueue

import ss.com.bannerslider.banners.RemoteBanner
import ss.com.bannerslider.views.BannerSlider

class StoreDetailsFragment : BaseFragment(), OnMapReadyCallback {
    internal var fragCount: Int = 0
    var storeId: String? = null
    /**
     * Holds the latest details request so onDestroyView can cancel it; the review request is local
     * and is not tracked here.
     */
    var request: GsonRequest<StoreDetailsResponse>? = null
    internal lateinit var mEELViewUtils: EELViewUtils
    private lateinit var mMapView: MapView
    /**
     * Null until the details response arrives; setPlaceOnMap does nothing while it is null.
     */
    var place: LatLng? = null
    /**
     * Null until onMapReady runs; the response handler checks it before drawing.
     */
    private var mMap: GoogleMap? = null
    /**
     * Used as the marker title; set from the English shop name in the response handler.
     */
    var shopTitle: String? = null
    private val adapter = ServiceAdapter()
    private val queue by screenQueue()

    companion object {
        // The id is stored under "id", which onViewCreated reads; a null id makes storeDetails and
        // addReviews throw on storeId!!.
        fun newInstance(instance: Int, id:String?) : StoreDetailsFragment {
            val frag = StoreDetailsFragment()
            val args = Bundle()
            args.putInt(ARGS_INSTANCE,instance)
            args.putString("id", id)
            frag.arguments = args
            return frag
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_store_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Wraps the shop container and content layout so the requests can switch between the
        // loading and content states.
        mEELViewUtils = EELViewUtils(
            requireView().findViewById<FrameLayout>(R.id.flShop),
            requireView().findViewById<LinearLayout>(R.id.llShop)
        )
        // arguments!! requires the fragment to be built with arguments, as newInstance does, and
        // storeId must be set before storeDetails runs below.
        storeId = arguments!!.getString("id")
        (activity as BaseActivity).supportActionBar!!.hide()
        (activity as BaseActivity).initToolbar(
            requireView().findViewById<Toolbar>(R.id.toolbar),
            true
        )
        (activity as BaseActivity).supportActionBar!!.setDisplayShowTitleEnabled(false)
        mMapView = view.findViewById<View>(R.id.mapFragment) as MapView
        // Asynchronous: onMapReady fires later, possibly before or after the details response.
        mMapView.getMapAsync(this)
        val rvStoreServices = requireView().findViewById<RecyclerView>(R.id.rvStoreServices)
        rvStoreServices.adapter = adapter
        // Runs after the adapter is attached, so setServices in the response updates a list that
        // is already on screen.
        storeDetails()
        requireView().findViewById<CardView>(R.id.flStoreDetailsSubmit).setOnClickListener {
            validate()
        }
    }

    /**
     * Posts shopID to the store details endpoint and parses the reply into StoreDetailsResponse.
     * The success listener fills every view, while the error listener only leaves the loading
     * state.
     */
    fun storeDetails() {
        mEELViewUtils.showLoadingView()
        val url = AppUtils.API_URL + "app/App_Store_Details.php"
        val params = HashMap<String, String>()
        // This relies on storeId being set in onViewCreated before this method runs.
        params["shopID"] = storeId!!
        request = GsonRequest(Request.Method.POST, url, StoreDetailsResponse::class.java, params, Response.Listener {
            if (it != null){
                // Only the language code "en" selects the English fields; any other language shows
                // the Arabic ones.
                if (LocaleManager.getLanguage(context!!) == "en") {
                    requireView().findViewById<TextView>(R.id.tvShopName).text = it.shopnameEnglish
                    requireView().findViewById<TextView>(R.id.tvShopDescription).text = it.shopdescriptionEnglish
                    // Address, phone and mobile are shown as one line joined by single spaces, for
                    // example "Main St 555 777".
                    requireView().findViewById<TextView>(R.id.tvShopAddress).text = it.shopaddressEnglish + " " + it.phone + " " + it.mobile
                } else {
                    requireView().findViewById<TextView>(R.id.tvShopName).text = it.shopnameArabic
                    requireView().findViewById<TextView>(R.id.tvShopDescription).text = it.shopdescriptionArabic
                    requireView().findViewById<TextView>(R.id.tvShopAddress).text = it.shopaddressArabic + " " + it.phone + " " + it.mobile
                }
                Log.d("StoreDetailsFragment", "response.shopServices.size ${it.shopServices?.size}")
                // A null service list clears the adapter rather than leaving old entries.
                adapter.setServices(it.shopServices)
                Log.d("StoreDetailsFragment", "adapter.itemCount ${adapter.itemCount}")
                // Each banner entry is wrapped in a RemoteBanner; if banners is null, null is
                // passed to the slider.
                val banners = it.banners?.map {
                    RemoteBanner(it)
                }
                requireView().findViewById<BannerSlider>(R.id.bsBanner).setBanners(banners)
                Glide.with(this)
                    .load(it.image)
                    .into(requireView().findViewById<ImageView>(R.id.ivShopImage))
                requireView().findViewById<TextView>(R.id.tvShopEmail).text = it.email
                requireView().findViewById<TextView>(R.id.tvShopWebSite).text = it.website

                // Both coordinates are required: the !! throws inside the listener if either is
                // missing.
                place = LatLng(it.shopLatitude!!.toDouble(), it.shopLongitude!!.toDouble())
                // If the map is already ready the marker is drawn now; otherwise onMapReady draws
                // it once the map arrives.
                if (mMap != null)
                    setPlaceOnMap()
                shopTitle = it.shopnameEnglish
                mMapView.onCreate(null)
                mMapView.onResume()
                // Drives the MapView lifecycle by hand, then requests the map again, which calls
                // onMapReady and so setPlaceOnMap a further time.
                mMapView.getMapAsync(this)
                requireView().findViewById<LinearLayout>(R.id.llShopCall).setOnClickListener { v ->
                    val call = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + it.phone))
                    startActivity(call)
                }
                // Passes both language variants of name and address, plus storeId, so the booking
                // screen receives both.
                requireView().findViewById<CardView>(R.id.cvBookAServiceButton).setOnClickListener { v ->
                    mFragmentNavigation.pushFragment(
                        BlankFragment.newInstance(it.image,
                            it.shopaddressEnglish,
                            it.shopaddressArabic, it.phone,
                            it.shopnameArabic, it.shopnameEnglish, storeId))
                }
                requireView().findViewById<LinearLayout>(R.id.llMap).setOnClickListener { v ->

                    val lat=it.shopLatitude!!.toDouble()
                    val long=it.shopLongitude?.toDouble()
                    val name=it.shopnameEnglish
                    // With lat 25.2, long 55.3 and name "Shop" this builds
                    // google.navigation:q=25.2,55.3?q=25.2%2C55.3(Shop)&z=16, because Uri.encode
                    // escapes the comma.
                    val gmmIntentUri = Uri.parse("google.navigation:q=$lat,$long" +
                            "?q=${Uri.encode("$lat,$long($name)")}&z=16")
                    val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                    startActivity(mapIntent)
                }
            }
            // Runs even when the response is null, so the loading view is always dismissed; the
            // views then keep their layout defaults.
            mEELViewUtils.showContentView()
        }, Response.ErrorListener {
            mEELViewUtils.showContentView()
        })
        queue.add(request)
    }

    /**
     * Stores the map and draws the marker if the response has already set place.
     */
    public override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        setPlaceOnMap()
    }

    /**
     * Adds the shop marker and centres the camera on it at zoom level 15; mMap?. skips both calls
     * if the map is not ready.
     */
    private fun setPlaceOnMap() {
        if (place != null) {
            mMap?.addMarker(
                MarkerOptions()
                    .position(place!!)
                    .title(shopTitle)
                    .icon(
                        BitmapDescriptorFactory
                            .fromResource(R.drawable.ic_map_marker)
                    )
            )
            mMap?.moveCamera(
                CameraUpdateFactory
                    .newLatLngZoom(place, 15f)
            )
        }
    }

    /**
     * An empty review shows a toast and sends nothing; the rating is not checked here.
     */
    fun validate() {
        if (TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.etReview).text.toString()))
            Toast.makeText(context, "Enter your Reviews", Toast.LENGTH_SHORT).show()
        else addReviews()
    }

    /**
     * Posts user id, store id, review text and rating, and reads the reply as a LoginResponse only
     * for its message. Progress is hidden in both the success and error listeners.
     */
    fun addReviews() {
        (activity as BaseActivity).showProgress()
        val url = AppUtils.API_URL + "app/App_Add_Review.php"
        val params = HashMap<String, String>()
        params["userid"] = PreferenceUtils.getRegisterId(requireContext())
        params["storeid"] = storeId!!
        params["review"] = requireView().findViewById<EditText>(R.id.etReview).text.toString()
        // The rating bar count is sent as a string, for example 4 stars becomes "4".
        params["rating"] = requireView().findViewById<RatingBar>(R.id.ratingBar).count.toString()
        val request = GsonRequest<LoginResponse>(Request.Method.POST, url, LoginResponse::class.java, params, Response.Listener {
            if (it != null) {
                Toast.makeText(context, it.getMessage(), Toast.LENGTH_SHORT).show()
                // The review box is cleared only when a response object arrives, so the text is
                // kept after an error.
                requireView().findViewById<EditText>(R.id.etReview).setText("")
            }
            (activity as BaseActivity).hideProgress()
        }, Response.ErrorListener {
            (activity as BaseActivity).hideProgress()
        })
        queue.add(request)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels the details request only if it exists and is not already cancelled.
        if (request != null) if (!request!!.isCanceled) request?.cancel()
    }

    /**
     * Keeps its own copy of the service names, so later changes to the caller's list do not affect
     * what is shown.
     */
    class ServiceAdapter: RecyclerView.Adapter<ServiceAdapter.ViewHolder>() {

        private val services: ArrayList<String> = ArrayList()

        /**
         * Replaces the whole list and redraws every row; null gives an empty list.
         */
        fun setServices(services: List<String>?) {
            this.services.clear()
            if (services != null) {
                this.services.addAll(services)
            }
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_local_store_service, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int {
            return services.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(services[position])
        }

        class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
            fun bind(service: String) {
                // Each row shows a single service name in its tvName view.
                itemView.findViewById<TextView>(R.id.tvName).text = service
            }
        }

    }

}
