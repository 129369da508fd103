/*
 * Shows a dialog that lists companies or garages from the server in a two-column grid and passes
 * the one the user taps to the caller's callback, then closes. Callers create it with a
 * newInstance overload, which stores the callback and either the close-button flag or the list
 * type in fields. onViewCreated builds the EELViewUtils and the grid, then calls dealers().
 * dealers() picks the endpoint by type, sends a GET whose JSON array becomes MakeAnOrderResponse
 * objects, refills the dealers list and attaches a new adapter. Both success and error switch back
 * to the content view.
 */
package `in`.torrefen.gogarages.ui.makeAnOrder

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response

import `in`.torrefen.gogarages.R
import `in`.torrefen.gogarages.sync.GsonRequest
import `in`.torrefen.gogarages.utils.AppUtils
import `in`.torrefen.gogarages.utils.EELViewUtils
import `in`.torrefen.gogarages.utils.Utils
import `in`.torrefen.gogarages.utils.screenQueue
import `in`.torrefen.gogarages.views.itemdecorations.GridSpacingItemDecoration

import java.util.ArrayList

import kotlin.jvm.JvmStatic

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class MakeAnOrderDialogFragment : DialogFragment() {

    /**
     * Cleared and refilled on each non-null response, and passed to the adapter.
     */
    var dealers = ArrayList<MakeAnOrderResponse>()
    internal lateinit var callback: (dealer: MakeAnOrderResponse) -> Unit
    /**
     * Controls whether the close button is shown and defaults to true. Like callback and type, it
     * lives only in a field; a recreated fragment, which has no callback, closes before reading it.
     */
    var isChange: Boolean? = true
    /**
     * Read only in dealers(): TYPE_GARAGES selects the garages endpoint and any other value
     * selects the companies endpoint.
     */
    var type = TYPE_COMPANIES
    internal lateinit var mEELViewUtils: EELViewUtils
    private val queue by screenQueue()

    companion object {
        val TYPE_COMPANIES = 0
        var TYPE_GARAGES = 1
        // No callback is set here, so a dialog made this way closes as soon as its view is
        // created.
        @JvmStatic
        fun newInstance() =
            MakeAnOrderDialogFragment().apply {
                arguments = Bundle().apply {
                }
            }

        // Leaves type at TYPE_COMPANIES, so this overload always lists companies.
        fun newInstance(change: Boolean, callback: (dealer: MakeAnOrderResponse) -> Unit) =
                MakeAnOrderDialogFragment().apply {
                    arguments = Bundle().apply {
                    }
                    this.callback = callback
                    isChange = change
                }
        // Leaves isChange at true, so the close button is shown.
        fun newInstance(type: Int, callback: (dealer: MakeAnOrderResponse) -> Unit) =
                MakeAnOrderDialogFragment().apply {
                    arguments = Bundle().apply {
                    }
                    this.callback = callback
                    this.type = type
                }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_make_an_order_dealer_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The callback is not kept when the system recreates this dialog, so a recreated dialog closes.
        if (!::callback.isInitialized) return dismiss()

        // This must run before dealers(), which shows the loading view through it.
        mEELViewUtils = EELViewUtils(
            requireView().findViewById(R.id.llContent),
            requireView().findViewById(R.id.rvMakeAnOrderDialogDialog)
        )

        setupDealersLayout()
        dealers()

        requireView().findViewById<AppCompatImageView>(R.id.special_deals_close).visibility = if(isChange!!) View.VISIBLE else View.GONE
        requireView().findViewById<AppCompatImageView>(R.id.special_deals_close).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                dismiss()
            }

        })
    }

    private fun setupDealersLayout(){
        val mGridLayoutManager = GridLayoutManager(context, 2)
        // Every item takes a single column
        mGridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return 1
            }
        }
        requireView().findViewById<RecyclerView>(R.id.rvMakeAnOrderDialogDialog).layoutManager = mGridLayoutManager
        // Adds 8 dp of spacing, converted to pixels, around the items of the two-column grid.
        requireView().findViewById<RecyclerView>(R.id.rvMakeAnOrderDialogDialog).addItemDecoration(GridSpacingItemDecoration(2, Utils.dpToPx(8).toInt(), true, 2))
    }

    public fun dealers(){
        mEELViewUtils.showLoadingView()

        // For example, with type TYPE_GARAGES the request goes to API_URL followed by
        // app/App_make_order_garages.php.
        var url="${AppUtils.API_URL}app/App_make_order_companies.php"
        if (type== TYPE_GARAGES){
            url="${AppUtils.API_URL}app/App_make_order_garages.php"
        }

        // The body argument is null. The response is parsed as an array, so a JSON object at the
        // top level would reach the error listener instead.
        val jsonRequest = GsonRequest(Request.Method.GET, url, Array<MakeAnOrderResponse>::class.java , null, Response.Listener { response ->
            if (response!=null){
                dealers.clear()
                dealers.addAll(response.asList())
                // A new adapter is built for each response. Tapping an item sends that dealer to
                // callback before dismiss, so the caller receives it before the dialog closes.
                val adapter= MakeAnOrderDialogAdapter(dealers, context!!,{

                    callback(it)
                    dismiss()

                })
                requireView().findViewById<RecyclerView>(R.id.rvMakeAnOrderDialogDialog).adapter = adapter
                adapter.notifyDataSetChanged()
            }
            // Runs even when the response is null, so the loading view never stays visible.
            mEELViewUtils.showContentView()

        }, Response.ErrorListener {
            // The error is only logged. Whatever dealers and adapter were present before remain on
            // screen.
            it.printStackTrace()
            mEELViewUtils.showContentView()
        })
        // Add the request to the RequestQueue.
        queue.add(jsonRequest)
    }

}
