/*
 * Dialog that fetches a list of dealers with a GET request and shows them in a two-column grid.
 * Tapping a dealer passes it to the caller's callback and closes the dialog. The two-argument
 * newInstance stores the callback and isChange on the instance. onViewCreated then builds the
 * grid, starts the request and uses isChange to show or hide the close button. EELViewUtils shows
 * the loading view while the request runs and switches back to content on success and on error
 * alike.
 */
package `in`.torrefen.gogarages.ui.truckService

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.GridLayoutManager

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError

import `in`.torrefen.gogarages.R
import `in`.torrefen.gogarages.sync.GsonRequest
import `in`.torrefen.gogarages.utils.AppUtils
import `in`.torrefen.gogarages.utils.EELViewUtils
import `in`.torrefen.gogarages.utils.Utils
import `in`.torrefen.gogarages.utils.screenQueue
import `in`.torrefen.gogarages.views.itemdecorations.GridSpacingItemDecoration

import kotlinx.android.synthetic.main.fragment_make_an_order_dealer_dialog.*

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [MakeAnOrderDialogFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class MakeAnOrderDialogFragment : DialogFragment() {
    /**
     * Built in onViewCreated from llContent and the grid, so it exists only after the view is
     * created.
     */
    internal lateinit var mEELViewUtils: EELViewUtils
    /**
     * Refilled in place by each successful response, so it always holds the latest list.
     */
    var dealers: ArrayList<MakeAnOrderResponse> = ArrayList()
    /**
     * Receives the tapped dealer; when it is unset, onViewCreated dismisses the dialog before
     * anything else runs.
     */
    internal lateinit var callback: (MakeAnOrderResponse) -> Unit
    /**
     * Must be non-null before onViewCreated, because the close-button line dereferences it with
     * !!. Only the two-argument newInstance sets it, with callback; without them the dialog closes
     * in onViewCreated before this is read.
     */
    var isChange : Boolean? = null
    private val queue by screenQueue()


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_make_an_order_dealer_dialog, container, false)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        // The callback is not kept when the system recreates this dialog, so a recreated dialog closes.
        if (!::callback.isInitialized) return dismiss()

        mEELViewUtils = EELViewUtils(llContent, rvMakeAnOrderDialogDialog)

        setupDealersLayout()
        dealers()
        special_deals_close.visibility = if (isChange!!) View.VISIBLE else View.GONE

        special_deals_close.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                dismiss()
            }
        })
    }

    private fun setupDealersLayout() {
        // Every item returns span 1 out of 2, so dealers fill two equal columns row by row.
        val manager = GridLayoutManager(context, 2)
        manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return 1
            }
        }
        rvMakeAnOrderDialogDialog.layoutManager = manager
        val itemDecoration = GridSpacingItemDecoration(2, Utils.dpToPx(8).toInt(), true, 2)
        rvMakeAnOrderDialogDialog.addItemDecoration(itemDecoration)
    }

    fun dealers(){
        mEELViewUtils.showLoadingView()
        // Plain GET with no query or body, so every call fetches the same full dealer list.
        val url = AppUtils.API_URL + "app/App_make_an_order_dealers.php"

        val request = GsonRequest(Request.Method.GET, url, Array<MakeAnOrderResponse>::class.java,
            null, object : Response.Listener<Array<MakeAnOrderResponse>> {
                override fun onResponse(response: Array<MakeAnOrderResponse>?) {
                    response?.let {
                        // Clearing first means the response replaces the old entries rather than
                        // adding to them.
                        dealers.clear()
                        dealers.addAll(it)

                        // A new adapter is attached for each response; a tap first hands the
                        // dealer to callback, then closes the dialog.
                        val adapter = TruckServiceDialogAdapter(dealers, context!!) { dealer ->
                            callback.invoke(dealer)
                            dismiss()
                        }
                        rvMakeAnOrderDialogDialog.adapter = adapter
                        adapter!!.notifyDataSetChanged()
                    }
                    // Also runs when the response is null, so loading never stays on screen.
                    mEELViewUtils.showContentView()
                }
            }, object : Response.ErrorListener {
                override fun onErrorResponse(error: VolleyError?) {
                    // On error only the loading view is removed; whatever dealers were there
                    // before stay shown, and no message appears.
                    mEELViewUtils.showContentView()
                }
            })

        queue.add(request)
    }

    companion object {

        @JvmStatic
        fun newInstance() =
            MakeAnOrderDialogFragment().apply {
                // This overload sets neither callback nor isChange, so a dialog made with it
                // closes as soon as its view is created.
                arguments = Bundle()
            }

        fun newInstance(
            isChange : Boolean,
            callback: (MakeAnOrderResponse) -> Unit
        ) =
            MakeAnOrderDialogFragment().apply {
                arguments = Bundle()
                this.callback = callback
                this.isChange = isChange
            }
    }
}
