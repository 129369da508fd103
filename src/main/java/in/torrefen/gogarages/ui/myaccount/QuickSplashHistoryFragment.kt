/*
 * Shows the current user's quick splash order history in a vertical list. On view creation it sets
 * up the toolbar and an EELViewUtils state holder over two views, then sets the layout manager and
 * posts the user id to the history endpoint. A non-empty reply fills a shared list and puts a new
 * adapter on the list, while an empty reply shows the empty view. Errors either show a toast for
 * status 500 or, for network failures, an error view whose Retry button runs the same two load
 * steps again.
 */
package `in`.torrefen.gogarages.ui.myaccount

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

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

import kotlinx.android.synthetic.main.fragment_quick_splash_history.*

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [QuickSplashHistoryFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class QuickSplashHistoryFragment : Fragment() {

    /**
     * quickSplashHistory sends its request through this queue.
     */
    private val queue by screenQueue()


    /**
     * The adapter holds this same list, so each successful load refills it rather than replacing
     * it.
     */
    var makeAnOrderHistory = ArrayList<MakeAnOrderHistoryResponse>()

    /**
     * It is set in onViewCreated and must be set before quickSplashHistory runs, because that
     * method starts by calling showLoadingView on it.
     */
    internal lateinit var mEELViewUtils: EELViewUtils
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_quick_splash_history, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as BaseActivity).supportActionBar!!.hide()
        (activity as BaseActivity).apply {
            initToolbar(toolbar, true)
            supportActionBar!!.setDisplayShowTitleEnabled(false)
        }
        // It is built before the first load, because the load switches between its loading,
        // content, empty and error views.
        mEELViewUtils = EELViewUtils(flQuickSplashHistoryDetails,
            llQuickSplashHistoryDetails)
        // The error view's Retry button repeats the first load: set the layout manager, then send
        // the request.
        mEELViewUtils.setErrorButtonText(View.OnClickListener {
            quickSplashHistoryLayout()
            quickSplashHistory()
        })
        // The layout manager is set before the request goes out, so it is already on the list when
        // the reply sets the adapter.
        quickSplashHistoryLayout()
        quickSplashHistory()
    }


    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            QuickSplashHistoryFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }

    /**
     * Calling this again, as Retry does, puts a fresh vertical LinearLayoutManager in place of the
     * old one.
     */
    fun quickSplashHistoryLayout() {
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = RecyclerView.VERTICAL
        rvQuickSplashHistoryDetails.layoutManager = layoutManager
    }


    fun quickSplashHistory() {
        // The loading view stays up until one of the two listeners below switches to another view.
        mEELViewUtils.showLoadingView()
        val url = AppUtils.API_URL + "app/App_Quick_Splash_cutosmer_history.php"

        val params = HashMap<String, String>()
        // The user id comes from stored preferences and is read with context!!, so the fragment
        // must be attached when this runs.
        params["Userid"] = PreferenceUtils.getRegisterId(context!!)

        queue.add(GsonRequest<Array<MakeAnOrderHistoryResponse>>(Request.Method.POST,
            url, Array<MakeAnOrderHistoryResponse>::class.java, params,
            Response.Listener { response ->
                if (!response.isNullOrEmpty()) {
                    // Clearing before adding keeps a repeated load, such as one from Retry, from
                    // listing the same orders twice.
                    makeAnOrderHistory.clear()
                    makeAnOrderHistory.addAll(response.toList())
                    // Each successful load puts a new adapter on the list, built over the same
                    // shared list.
                    val adapter = OrderHistoryDetailsAdpater(context!!, makeAnOrderHistory)
                    { quickSplashHistoryDetails: MakeAnOrderHistoryResponse ->

                        }
                    rvQuickSplashHistoryDetails.adapter = adapter
                    adapter.notifyDataSetChanged()
                    mEELViewUtils.showContentView()

                } else {
                    // A null or empty response (no orders) shows the empty view.
                    mEELViewUtils.showEmptyView()

                }
            },
            Response.ErrorListener { error ->
                mEELViewUtils.showContentView()
                // Only status 500 shows a toast, and a 404, for example, just leaves the content
                // view showing. An error with no network response gets the error view only when it
                // is a NetworkError.
                if (error?.networkResponse != null) {
                    if (error.networkResponse.statusCode == 500) {
                        Toast.makeText(context, "Please Try Again Later", Toast.LENGTH_LONG).show()
                    }
                } else if (error is NetworkError) {
                    // Both texts are set before showErrorView, so the error view opens with the
                    // network title and message.
                    mEELViewUtils.setErrorText1(getString(R.string.network_error_title))
                    mEELViewUtils.setErrorText2(getString(R.string.network_error_msg))
                    mEELViewUtils.showErrorView()
                }
            }))

    }

}
