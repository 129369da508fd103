/*
 * Fetches a list of car dealers from the server and shows it in a single-column RecyclerView, with
 * a header row holding the service and location filter buttons. onViewCreated sets up the
 * loading/error view helper, the header, the filter dialogs and the search box, then calls
 * setupCarDealersStoreLayout and then carDealers. Every filter choice, search-icon tap or keyboard
 * search action calls carDealers again. carDealers posts the search text and both filter ids, then
 * refills the shared carDealers list in place so the adapter that holds the same list can redraw.
 */
package `in`.torrefen.gogarages.ui.carDealers

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.NetworkError
import com.android.volley.Request
import com.android.volley.Response

import `in`.torrefen.gogarages.R
import `in`.torrefen.gogarages.sync.GsonRequest
import `in`.torrefen.gogarages.ui.activities.BaseActivity
import `in`.torrefen.gogarages.ui.fragment.BaseFragment
import `in`.torrefen.gogarages.ui.localStores.FilterbyLocationDialog
import `in`.torrefen.gogarages.ui.localStores.FilterbyServiceDialog
import `in`.torrefen.gogarages.ui.localStores.StoreDetailsFragment
import `in`.torrefen.gogarages.utils.AppUtils
import `in`.torrefen.gogarages.utils.EELViewUtils
import `in`.torrefen.gogarages.utils.Utils
import `in`.torrefen.gogarages.utils.screenQueue
import `in`.torrefen.gogarages.views.itemdecorations.GridSpacingItemDecoration

class CarDealersFragment : BaseFragment() {

    /**
     * lateinit, so onViewCreated must assign it before carDealers runs, because carDealers starts
     * by showing its loading view.
     */
    lateinit internal var mEELViewUtils:EELViewUtils
    /**
     * Added to 1 to form the instance number given to each StoreDetailsFragment pushed from a list
     * click.
     */
    internal var fragCount: Int = 0

    /**
     * This same list object is handed to the adapter, so responses clear and refill it rather than
     * replacing it. Otherwise the adapter would keep showing the old list.
     */
    var carDealers: ArrayList<CarDealerResponse> = ArrayList()
    /**
     * Must be set before setupCarDealersStoreLayout runs, because that method passes it to the
     * adapter as its header.
     */
    var headerContainer: View? = null
    /**
     * Holds the iD of the chosen service, or "" when the dialog returns null. It is sent as the
     * "service" parameter on every fetch.
     */
    var filterServiceId = ""
    var filterPlaceId = ""
    private val queue by screenQueue()


    companion object {
        // Stores the instance number in the arguments under ARGS_INSTANCE.
        fun newInstance(instance: Int): CarDealersFragment {
            val fragment = CarDealersFragment()
            val args = Bundle().apply {
                putInt(ARGS_INSTANCE, instance)
            }
            fragment.arguments = args
            return fragment
        }
    }

    override  fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // attachToRoot is false because the fragment system adds the returned view to the
        // container.
        return inflater.inflate(R.layout.fragment_car_dealers, container,false)


    }


    override  fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)



        (activity as BaseActivity).supportActionBar!!.hide()
        (activity as BaseActivity).initToolbar(getView()!!.findViewById<Toolbar>(R.id.toolbar),true)

        (activity as BaseActivity).supportActionBar!!.setDisplayShowTitleEnabled(false)


        mEELViewUtils= EELViewUtils(getView()!!.findViewById<FrameLayout>(R.id.flCarDealer),
            getView()!!.findViewById<LinearLayout>(R.id.llCarDealer))
        // The retry button rebuilds the list layout and then fetches again with the current search
        // text and filters.
        mEELViewUtils.setErrorButtonText(object:View.OnClickListener{
            override fun onClick(v: View?) {
                setupCarDealersStoreLayout()
                carDealers()
            }
        })
        val ivLogin = view.findViewById<ImageView>(R.id.ivLogin)
        ivLogin.visibility = View.GONE
        // Inflated with no parent, and only handed to the adapter as its header row.
        val headerView = this.layoutInflater.inflate(R.layout.view_car_dealers_header, null, false)
        headerView.findViewById<LinearLayout>(R.id.llFilterService)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    // The dialog is given the current id so it can show the existing selection. A
                    // null result clears the filter before the list is fetched again.
                    FilterbyServiceDialog.newInstance(filterServiceId,
                        { selectedService ->
                            filterServiceId = selectedService?.iD ?: ""
                            carDealers()
                        }).show(
                        childFragmentManager, FilterbyServiceDialog.TAG)
                }
            })
        headerView.findViewById<LinearLayout>(R.id.llFilterLocation)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    FilterbyLocationDialog.newInstance(filterPlaceId,
                        { selectedArea ->
                            filterPlaceId = selectedArea?.iD ?: ""
                            carDealers()
                        }).show(
                        childFragmentManager, FilterbyLocationDialog.TAG)
                }
            })
        headerContainer = headerView
        // Setup runs before the first fetch, because the response handler only notifies whatever
        // adapter is already attached.
        setupCarDealersStoreLayout()
        carDealers()

       val iv= getView()!!.findViewById<RelativeLayout>(R.id.view_search)?.findViewById<ImageView>(R.id.ivHomeSearch)
        iv?.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                carDealers()
                AppUtils.hideKeyboard(getActivity()!!)
            }
        })

        val etHomeSearch=getView()!!.findViewById<RelativeLayout>(R.id.view_search)?.findViewById<EditText>(R.id.etHomeSearch)
        etHomeSearch!!.setOnEditorActionListener(object:TextView.OnEditorActionListener{
            override fun onEditorAction(
                v: TextView?,
                actionId: Int,
                event: KeyEvent?
            ): Boolean {
                // The keyboard's search key reuses the search icon's click, so both paths fetch
                // and hide the keyboard. Returning true consumes the action, and other actions
                // fall through to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Search action
                    val iv = getView()!!.findViewById<RelativeLayout>(R.id.view_search)
                        ?.findViewById<ImageView>(R.id.ivHomeSearch)
                    iv?.callOnClick()
                    return true
                }
                return false
            }
        })
    }


    private fun setupCarDealersStoreLayout() {
        // With spanCount 1, getSpanSize returns 1 for the header (position 0) and for every other
        // position, so each row takes the full width.
        val spanCount = 1
        val spacing = Utils.dpToPx(8).toInt()
        val includeEdge = true

        val layoutManager = GridLayoutManager(activity, spanCount)
        // The header row spans the full width
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (position == 0) {
                    spanCount
                } else 1
            }
        }
        getView()!!.findViewById<RecyclerView>(R.id.rvCarDealers).layoutManager = layoutManager
        getView()!!.findViewById<RecyclerView>(R.id.rvCarDealers).addItemDecoration(
            GridSpacingItemDecoration(spanCount, spacing, includeEdge, 1)
        )

        // A tapped dealer pushes its detail screen, with instance fragCount + 1 and the item's id.
        val carDealerAdapter = CarDealerAdapter(this.activity!!, carDealers,{ companyItem ->
            mFragmentNavigation.pushFragment(StoreDetailsFragment.newInstance(fragCount + 1,companyItem.id))
        })
        carDealerAdapter.header = headerContainer
        getView()!!.findViewById<RecyclerView>(R.id.rvCarDealers).adapter = carDealerAdapter
        carDealerAdapter.notifyDataSetChanged()
    }

    fun carDealers() {

        mEELViewUtils.showLoadingView()
        // Sends a POST with the search text, service and place as form parameters, and parses the
        // reply as an array of CarDealerResponse.
        val url = AppUtils.API_URL + "app/App_list_all_companies.php"
        val params = HashMap<String, String>()
        // The search field is read at call time, so filter callbacks also apply whatever text is
        // currently typed. The !! throws if the field is not found.
        params["search"] = getView()!!.findViewById<RelativeLayout>(R.id.view_search)
            ?.findViewById<EditText>(R.id.etHomeSearch)!!.text.toString()
        params["service"] = filterServiceId
        params["place"] = filterPlaceId

        val carDealersRequest = GsonRequest(
            Request.Method.POST, url, Array<CarDealerResponse>::class.java, params,
            Response.Listener { response ->

                carDealers.clear()
                carDealers.addAll(response.toList())
                // Notifies the adapter attached in setupCarDealersStoreLayout, and only then swaps
                // from the loading view to the content.
                getView()!!.findViewById<RecyclerView>(R.id.rvCarDealers).adapter?.notifyDataSetChanged()

                mEELViewUtils.showContentView()
            },
            Response.ErrorListener { error ->

                mEELViewUtils.showErrorView()


                // A server reply with status 500 shows the error view plus a toast. Any other
                // status shows only the error view with its current text. No reply at all, when
                // the error is a NetworkError, sets the network error title and message before
                // showing the error view.
                val networkResponse = error?.networkResponse
                if (networkResponse != null) {
                    if (networkResponse.statusCode == 500)
                        Toast.makeText(getContext(),
                            "Please Try Again Later", Toast.LENGTH_LONG).show()
                } else if (error is NetworkError) {
                    mEELViewUtils.setErrorText1(getString(R.string.network_error_title))
                    mEELViewUtils.setErrorText2(getString(R.string.network_error_msg))

                    mEELViewUtils.showErrorView()
                }
            })

        // Queued on the screen's request queue, and the response listeners update this fragment's
        // views.
        queue.add(carDealersRequest)
    }

}
