/*
 * Shows local stores in a one-column list and reloads them from a POST endpoint when the search
 * icon is tapped, when a filter dialog returns a choice, or when the error view's button is
 * pressed. onViewCreated sets up the loading/error/content switcher, the toolbar and a header
 * holding the two filter buttons. It then builds the list and makes the first request. stores()
 * sends the search text and both filter ids, then refills the shared stores list that the adapter
 * reads, in place. The latest request is kept so onDestroyView can cancel it.
 */
package `in`.torrefen.gogarages.ui.localStores

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager

import com.android.volley.NetworkError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError

import `in`.torrefen.gogarages.R
import `in`.torrefen.gogarages.sync.GsonRequest
import `in`.torrefen.gogarages.ui.activities.BaseActivity
import `in`.torrefen.gogarages.ui.fragment.BaseFragment
import `in`.torrefen.gogarages.utils.AppUtils
import `in`.torrefen.gogarages.utils.EELViewUtils
import `in`.torrefen.gogarages.utils.Utils
import `in`.torrefen.gogarages.utils.screenQueue
import `in`.torrefen.gogarages.views.itemdecorations.GridSpacingItemDecoration

import kotlinx.android.synthetic.main.fragment_stores.*

class StoresFragment : BaseFragment() {
    companion object {
        /**
         * The number is stored in the arguments bundle under BaseFragment.ARGS_INSTANCE.
         */
        fun newInstance(num: Int): StoresFragment {
            val fragmentFirst = StoresFragment()
            val args = Bundle()
            args.putInt(BaseFragment.ARGS_INSTANCE, num)
            fragmentFirst.arguments = args
            return fragmentFirst
        }
    }

    // Stays 0 in this file, so every details screen pushed from here gets instance number 1.
    internal var fragCount = 0
    var headerContainer: View? = null
    internal lateinit var mEELViewUtils: EELViewUtils
    // Each stores() call overwrites this, so only the most recent request can be cancelled.
    var request: GsonRequest<Array<LocalStoreResponse>>? = null
    // This same list object is given to each adapter and is cleared and refilled rather than
    // reassigned, so the adapter sees every new result.
    var stores = ArrayList<LocalStoreResponse>()
    // An empty string means no filter and is sent to the server as is.
    var filterServiceId: String = ""
    var filterPlaceId: String = ""
    private val queue by screenQueue()


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_stores, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mEELViewUtils = EELViewUtils(flLocalStores, llLocalStores)
        // Retry rebuilds the layout and adapter before fetching again.
        mEELViewUtils.setErrorButtonText(
            View.OnClickListener {
                setupProductsStoreLayout()
                stores()
            }
        )
        var mBaseActivity = (activity as BaseActivity)
        mBaseActivity.supportActionBar!!.hide()
        mBaseActivity.initToolbar(toolbar, true)
        mBaseActivity.supportActionBar!!.setDisplayShowTitleEnabled(false)
        ivLogin.visibility = View.GONE

        // The header is inflated without a parent and handed to the adapter as its header row.
        val headerView = layoutInflater.inflate(R.layout.view_stores_header, null, false)

        headerView.findViewById<LinearLayout>(R.id.llFilterService)
            .setOnClickListener {
                FilterbyServiceDialog.newInstance(
                    filterServiceId,
                    { service ->
                        filterServiceId = service?.iD ?: ""
                        stores()
                    })
                    .show(childFragmentManager, FilterbyServiceDialog.TAG)
            }

        headerView.findViewById<LinearLayout>(R.id.llFilterLocation)
            .setOnClickListener {
                FilterbyLocationDialog.newInstance(
                    filterPlaceId,
                    { area ->
                        filterPlaceId = area?.iD ?: ""
                        stores()
                    })
                    .show(childFragmentManager, FilterbyLocationDialog.TAG)
            }

        // This must be set before setupProductsStoreLayout, which passes it to the adapter.
        headerContainer = headerView
        setupProductsStoreLayout()
        stores()

        view_search.apply {
            findViewById<ImageView>(R.id.ivHomeSearch)?.setOnClickListener({ v ->
                stores()
                AppUtils.hideKeyboard(activity!!)
            })
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancelling here keeps a late response from touching rvStores after the view is gone.
        if (request != null && !request!!.isCanceled()) {
            request!!.cancel()
        }
    }

    private fun setupProductsStoreLayout() {

        val mLayoutManager = GridLayoutManager(activity, 1)
        // Every position gets span 1 out of a span count of 1, so each row, the header included,
        // takes the full width.
        mLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                when (position) {
                    0 -> return 1
                    else -> return 1
                }
            }
        }

        rvStores.setLayoutManager(mLayoutManager)
        val spacingInPixels = Utils.dpToPx(8).toInt()

        rvStores.addItemDecoration(GridSpacingItemDecoration(1, spacingInPixels, true, 1))

        // A tapped store opens its details screen using that store's id.
        val adapter = StoresAdapter(activity!!, stores,
            {
                mFragmentNavigation.pushFragment(StoreDetailsFragment.newInstance(fragCount + 1, it.id))
            })
        adapter.header = headerContainer
        rvStores.setAdapter(adapter)
        adapter.notifyDataSetChanged()
    }

    fun stores() {
        // Success ends in the content view and failure ends in the error view.
        mEELViewUtils.showLoadingView()

        val url = AppUtils.API_URL + "app/App_list_all_stores.php"
        val map = HashMap<String, String>()
        map["search"] = "" + view_search.findViewById<EditText>(R.id.etHomeSearch).getText().toString()
        map["service"] = "" + filterServiceId
        map["place"] = "" + filterPlaceId

        request = GsonRequest(
            Request.Method.POST,
            url,
            Array<LocalStoreResponse>::class.java,
            map,
            Response.Listener { responses ->
                if (responses != null) {
                    stores.clear()
                    stores.addAll(responses.toList())
                    rvStores.getAdapter()?.notifyDataSetChanged()
                }
                mEELViewUtils.showContentView()
            },
            Response.ErrorListener { error: VolleyError? ->
                mEELViewUtils.showErrorView()
                // The error view is always shown. Network texts are set only for a NetworkError
                // with no response, and a 500 also shows a toast. Any other status keeps whatever
                // error text was there before.
                if (error == null || error.networkResponse == null) {
                    if (error is NetworkError) {
                        mEELViewUtils.setErrorText1(getString(R.string.network_error_title))
                        mEELViewUtils.setErrorText2(getString(R.string.network_error_msg))
                        mEELViewUtils.showErrorView()
                    }
                } else if (error.networkResponse.statusCode == 500) {
                    Toast.makeText(context, "Please Try Again Later", Toast.LENGTH_LONG).show()
                }
            })

        queue.add(request)
    }
}
