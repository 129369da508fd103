package `in`.torrefen.gogarages

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.Response
import `in`.torrefen.gogarages.sync.GsonRequest
import `in`.torrefen.gogarages.ui.truckService.MakeAnOrderResponse
import `in`.torrefen.gogarages.ui.truckService.TruckServiceDialogAdapter
import `in`.torrefen.gogarages.utils.AppUtils
import `in`.torrefen.gogarages.utils.EELViewUtils
import `in`.torrefen.gogarages.utils.Utils
import `in`.torrefen.gogarages.utils.screenQueue
import `in`.torrefen.gogarages.views.itemdecorations.GridSpacingItemDecoration

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [TruckServiceDialogFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class TruckServiceDialogFragment : DialogFragment() {
    var dealers = ArrayList<MakeAnOrderResponse>()
    var isChange:Boolean?=null
    internal lateinit var callback: (MakeAnOrderResponse) -> Unit
    internal lateinit var mEELViewUtils: EELViewUtils
    private val queue by screenQueue()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_truck_service_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The callback is not kept when the system recreates this dialog, so a recreated dialog closes.
        if (!::callback.isInitialized) return dismiss()
        // Must exist before dealers(), which switches it to the loading view.
        mEELViewUtils = EELViewUtils(requireView().findViewById(R.id.llContent), requireView().findViewById(R.id.rvTruckServiceDialog))
        setupDealersLayout()
        dealers()

        requireView().findViewById<AppCompatImageView>(R.id.special_deals_close).setOnClickListener {
            dismiss()
        }
    }
    private fun setupDealersLayout() {
        val gridLayoutManager = GridLayoutManager(context, 2)

        // Every item takes one of the two spans, so each row holds two items.
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return 1
            }
        }
        requireView().findViewById<RecyclerView>(R.id.rvTruckServiceDialog).layoutManager = gridLayoutManager
        // The first 2 matches the grid's span count; 8 dp is converted to pixels.
        requireView().findViewById<RecyclerView>(R.id.rvTruckServiceDialog).addItemDecoration(GridSpacingItemDecoration(2, Utils.dpToPx(8).toInt(), true, 2))
    }

    fun dealers() {
        mEELViewUtils.showLoadingView()
        val url =
            AppUtils.API_URL + "app/App_truck_service_dealers.php"
        val jsonObjReq = GsonRequest(
            Request.Method.GET,
            url,
            Array<MakeAnOrderResponse>::class.java,
            null,
            Response.Listener { response ->
                if(response!=null) {
                    // Clearing first makes a repeated call replace the list instead of appending
                    // to it.
                    dealers.clear()
                    dealers.addAll(response.toList())
                    val adapter = TruckServiceDialogAdapter(dealers, context!!) {
                        // The selection reaches the caller before the dialog closes.
                        callback(it)
                        dismiss()
                    }
                    requireView().findViewById<RecyclerView>(R.id.rvTruckServiceDialog).adapter = adapter
                    adapter.notifyDataSetChanged()
                }
                // Content is shown on success, on a null body and on error, so loading never stays
                // visible; on error the list keeps its previous items.
                mEELViewUtils.showContentView()
            },
            Response.ErrorListener {

                mEELViewUtils.showContentView()
            })

        queue.add(jsonObjReq)

    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment TruckServiceDialogFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            TruckServiceDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }

        /**
         * Only this factory sets callback; a fragment built another way closes when its view is
         * created.
         */
        fun newInstance(isChange: Boolean, callback: (MakeAnOrderResponse) -> Unit): TruckServiceDialogFragment {
            var frag = TruckServiceDialogFragment()
            val args = Bundle()
            frag.arguments = args
            frag.callback = callback
            frag.isChange = isChange
            return frag
        }

    }
}
