/*
 * Shows a customer's truck service booking history, fetched from the server, in a RecyclerView
 * that switches between loading, empty, content and error states through EELViewUtils. Once the
 * view exists, onViewCreated builds that state helper, wires the retry action, queues the POST
 * request, sets the list's layout manager and replaces the activity's action bar with the layout's
 * own toolbar. On success the response replaces the shared list, a new adapter is attached and the
 * list's size picks the state. On failure the empty or error state is shown instead.
 */
package `in`.torrefen.gogarages.ui.myaccount

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.NetworkError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import `in`.torrefen.gogarages.R
import `in`.torrefen.gogarages.sync.GsonRequest
import `in`.torrefen.gogarages.ui.activities.BaseActivity
import `in`.torrefen.gogarages.ui.models.MakeAnOrderHistoryResponse
import `in`.torrefen.gogarages.utils.AppUtils
import `in`.torrefen.gogarages.utils.EELViewUtils
import `in`.torrefen.gogarages.utils.PreferenceUtils
import `in`.torrefen.gogarages.utils.screenQueue

/**
 * Bundle keys that newInstance writes its two strings under.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class TruckBookingHistoryDetailsFragment : Fragment() {
    /**
     * Queue that every history request from truckBookingHistoryDetails is added to.
     */
    private val queue by screenQueue()
    /**
     * Holds the entries from the last successful response and is handed to the adapter; it is
     * cleared before each refill, so a retry does not pile up duplicate entries.
     */
    var makeAnOrderHistory = ArrayList<MakeAnOrderHistoryResponse>()

    /**
     * Assigned in onViewCreated, so truckBookingHistoryDetails must not run before then or this
     * lateinit access throws.
     */
    internal lateinit var mEELViewUtils: EELViewUtils

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_truck_booking_history_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mEELViewUtils = EELViewUtils(requireView().findViewById<FrameLayout>(R.id.flTruckBookingHistoryDetails), requireView().findViewById<LinearLayout>(R.id.llTruckBookingHistoryDetails))
        // The error view's Retry button retries: it sends the history request again and resets the
        // list's layout manager.
        mEELViewUtils.setErrorButtonText(object : View.OnClickListener {
            override fun onClick(view: View) {
                truckBookingHistoryDetails()
                truckBookingHistoryLayout()

            }
        })

        // The request is only queued here and its response arrives later, so the layout manager
        // set on the next line is already in place when the adapter is attached.
        truckBookingHistoryDetails()
        truckBookingHistoryLayout()

        //toolbar
        val baseActivity = (activity as BaseActivity)
        // Throws if the activity has no support action bar.
        baseActivity.supportActionBar!!.hide()
        // Toolbar Initialization
        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
        baseActivity.initToolbar(toolbar, true)
        baseActivity.supportActionBar!!.setDisplayShowTitleEnabled(false)

    }

    /**
     * Builds a fresh vertical manager on each call, so a retry replaces the one set earlier.
     */
    fun truckBookingHistoryLayout() {
        val layoutmanager = LinearLayoutManager(context)
        layoutmanager.orientation = LinearLayoutManager.VERTICAL

        val rvTruckBookingHistoryDetails = requireView().findViewById<RecyclerView>(R.id.rvTruckBookingHistoryDetails)
        rvTruckBookingHistoryDetails.layoutManager = layoutmanager
    }


    fun truckBookingHistoryDetails() {

        mEELViewUtils.showLoadingView()
        val requestURL = AppUtils.API_URL + "app/App_Truck_Service_customer_history.php"

        val detailsHashMap = HashMap<String, String>()
        // The server identifies the customer by the stored register id; context!! throws if the
        // fragment is detached.
        detailsHashMap["Userid"] = PreferenceUtils.getRegisterId(context!!)

        val request = GsonRequest(
                Request.Method.POST, requestURL, Array<MakeAnOrderHistoryResponse>::class.java,
                detailsHashMap,
                Response.Listener<Array<MakeAnOrderHistoryResponse>> { response ->

                    if (response != null) {
                        makeAnOrderHistory.clear()
                        makeAnOrderHistory.addAll(response.toList())

                        // A new adapter is made on every successful response, with a listener that
                        // does nothing.
                        val adpater = OrderHistoryDetailsAdpater(context!!,makeAnOrderHistory,
                        listener = {} )
                        val myOrdersListRecyclerView = requireView().findViewById<RecyclerView>(R.id.rvTruckBookingHistoryDetails)
                        myOrdersListRecyclerView.adapter = adpater
                        adpater.notifyDataSetChanged()

                    } else {
                        mEELViewUtils.showEmptyView()
                    }

                    // The list's size decides the final state: for example, three entries show the
                    // content view and an empty array shows the empty view.
                    if (makeAnOrderHistory.isEmpty()) mEELViewUtils.showEmptyView() else mEELViewUtils.showContentView()

                },
                Response.ErrorListener { error ->
                    mEELViewUtils.showEmptyView()

                    // A server reply with status 500 shows a toast on top of the empty view. Any
                    // other status leaves only the empty view. With no reply, a NetworkError
                    // switches to the error view with the network texts and its Retry button;
                    // other errors stay on the empty view.
                    if (error?.networkResponse != null) {
                        if (error.networkResponse.statusCode == 500) {
                            Toast.makeText(context, "Please Try Again Later", Toast.LENGTH_LONG).show()
                        }
                    } else if (error is NetworkError) {
                        mEELViewUtils.setErrorText1(getString(R.string.network_error_title))
                        mEELViewUtils.setErrorText2(getString(R.string.network_error_msg))
                        mEELViewUtils.showErrorView()
                    }
                }

        )
        queue.add(request)

    }


    /**
     * Packs the two strings into the fragment's arguments under the keys declared above.
     */
    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
                TruckBookingHistoryDetailsFragment().apply {
                    arguments = Bundle().apply {
                        putString(ARG_PARAM1, param1)
                        putString(ARG_PARAM2, param2)
                    }
                }
    }
}
