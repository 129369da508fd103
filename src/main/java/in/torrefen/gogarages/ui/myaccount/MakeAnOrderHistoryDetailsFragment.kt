/*
 * Loads the customer's make-an-order history for the stored register id and shows it in a
 * RecyclerView. `mEELViewUtils` switches the screen between loading, content, empty and error
 * views. `onViewCreated` sets up the toolbar, wires the retry action, sets the layout manager and
 * starts the request. The retry action repeats those last two steps. Each successful reply
 * replaces the contents of `makeAnOrderHistory` and installs a new adapter over it.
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

import `in`.torrefen.gogarages.R
import `in`.torrefen.gogarages.sync.GsonRequest
import `in`.torrefen.gogarages.ui.activities.BaseActivity
import `in`.torrefen.gogarages.ui.models.MakeAnOrderHistoryResponse
import `in`.torrefen.gogarages.utils.AppUtils
import `in`.torrefen.gogarages.utils.EELViewUtils
import `in`.torrefen.gogarages.utils.PreferenceUtils
import `in`.torrefen.gogarages.utils.screenQueue

import java.util.ArrayList
import java.util.HashMap

/**
 * These keys are written only by `newInstance`; nothing in this class reads them back.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [MakeAnOrderHistoryDetailsFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class MakeAnOrderHistoryDetailsFragment : Fragment() {
    private val queue by screenQueue()

    /**
     * Assigned in `onViewCreated` before the first load, so the retry callback and the request
     * listeners can rely on it being initialised.
     */
    internal lateinit var mEELViewUtils: EELViewUtils
    /**
     * Backing list for the adapter. Each successful load replaces its content with the response.
     */
    var makeAnOrderHistory = ArrayList<MakeAnOrderHistoryResponse>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_make_an_order_history_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Wraps the frame and linear layouts that the loading, content, empty and error states are
        // switched between.
        mEELViewUtils = EELViewUtils(
            requireView().findViewById<FrameLayout>(R.id.flMakeAnOrderHistory),
            requireView().findViewById<LinearLayout>(R.id.llMakeAnOrderHistory)
        )

        (activity as BaseActivity).supportActionBar!!.hide()
        (activity as BaseActivity).initToolbar(requireView().findViewById<Toolbar>(R.id.toolbar), true)
        (activity as BaseActivity).supportActionBar!!.setDisplayShowTitleEnabled(false)

        // The error view's Retry button retries the load. It sets the layout manager again and
        // repeats the request.
        mEELViewUtils.setErrorButtonText {
            makeAnOrderHistoryLayout()
            makeAnOrderHistory()
        }

        makeAnOrderHistoryLayout()
        makeAnOrderHistory()
    }

    /**
     * Builds a new vertical `LinearLayoutManager` on every call, including each retry.
     */
    fun makeAnOrderHistoryLayout() {

        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        requireView().findViewById<RecyclerView>(R.id.rvMakeAnOrderHistory).layoutManager =
            layoutManager
    }

    /**
     * Shows the loading view first; one of the listeners always replaces it. A null reply leaves
     * the list unchanged, so the empty or content choice below then reflects earlier data. For
     * example, a 3-item array gives a list of size 3 and the content view, while an empty array
     * gives the empty view.
     */
    fun makeAnOrderHistory() {
        mEELViewUtils.showLoadingView()
        val URL = AppUtils.API_URL + "app/App_make_order_customer_history.php"
        val params: MutableMap<String, String> = HashMap()
        params["Userid"] = PreferenceUtils.getRegisterId(context!!)

        val req: GsonRequest<Array<MakeAnOrderHistoryResponse>?> = GsonRequest(
            Request.Method.POST, URL,
            Array<MakeAnOrderHistoryResponse>::class.java, params, Response.Listener { response ->
                if (response != null) {

                    makeAnOrderHistory.clear()
                    makeAnOrderHistory.addAll(response!!.toList())

                    // A new adapter over the same list is created and set on every successful
                    // load.
                    val adpater = OrderHistoryDetailsAdpater(context!!, makeAnOrderHistory) { orderHistory ->

                    }

                    requireView().findViewById<RecyclerView>(R.id.rvMakeAnOrderHistory).adapter =
                        adpater
                    adpater.notifyDataSetChanged()
                }
                // Decided from the list rather than the raw reply, so this branch also runs when
                // the reply is null.
                if (makeAnOrderHistory.isEmpty()) mEELViewUtils.showEmptyView() else mEELViewUtils.showContentView()
            },
            Response.ErrorListener { error ->
                mEELViewUtils.showEmptyView()

                if (error?.networkResponse != null) {
                    if (error.networkResponse.statusCode == 500) {
                        Toast.makeText(context, "Please Try Again Later", Toast.LENGTH_LONG)
                            .show()
                    }
                } else if (error is NetworkError) {
                    mEELViewUtils.setErrorText1(getString(R.string.network_error_title))
                    mEELViewUtils.setErrorText2(getString(R.string.network_error_msg))

                    mEELViewUtils.showErrorView()
                }


            })
        queue.add(req)
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment MakeAnOrderHistoryDetailsFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            MakeAnOrderHistoryDetailsFragment().apply {
                // Stores both strings in the arguments bundle under the two file-level keys.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
