package `in`.torrefen.gogarages.ui.localStores

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError

import `in`.torrefen.gogarages.R
import `in`.torrefen.gogarages.sync.GsonRequest
import `in`.torrefen.gogarages.utils.AppUtils
import `in`.torrefen.gogarages.utils.EELViewUtils
import `in`.torrefen.gogarages.utils.screenQueue

/**
 * Loads places and lets the user pick one. The choice goes to callback and the dialog then closes.
 * callback must already be set by newInstance(placeId, callback) before any row is tapped.
 */
class FilterbyLocationDialog : DialogFragment() {

    internal lateinit var mEELViewUtils: EELViewUtils

    internal lateinit var callback: (Area?) -> Unit

    private val queue by screenQueue()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A transparent window lets the inflated layout draw its own background.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return inflater.inflate(R.layout.dialog_filter_by_places, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The callback is not kept when the system recreates this dialog, so a recreated dialog closes.
        if (!::callback.isInitialized) return dismiss()

        mEELViewUtils = EELViewUtils(
            requireView().findViewById<FrameLayout>(R.id.llMainContent),
            requireView().findViewById<RecyclerView>(R.id.rvList)
        )


        filterLayout()

        fetchPlaces()

        requireView().findViewById<AppCompatImageView>(R.id.ivClose).setOnClickListener {
            dismiss()
        }

        // The request is already queued, but Volley delivers its response later on the main
        // thread, so placeId is set before onResponse reads it.
        placeId = if (arguments != null) arguments?.getString("service")?:"" else ""


    }

    private var placeId = ""
    private fun filterLayout() {
        val linearLayoutManager = LinearLayoutManager(requireContext())
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        requireView().findViewById<RecyclerView>(R.id.rvList) .layoutManager = linearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.rvList).addItemDecoration(
            DividerItemDecoration(
                requireContext(),
                DividerItemDecoration.VERTICAL
            )
        )

    }

    private fun fetchPlaces() {
        mEELViewUtils.showLoadingView()
        val url = AppUtils.API_URL + "app/App_get_places.php"
        val request = GsonRequest(Request.Method.GET, url, PlacesResponse::class.java,
            null, object : Response.Listener<PlacesResponse> {
                override fun onResponse(response: PlacesResponse?) {
                    if (response != null) {
                        // A null areas list still produces a list holding just the All row.
                        val areas = response.areas ?: emptyList()
                            val areaList = ArrayList<Area>(areas)
                            // All is inserted at index 0 with an empty ID, which is also
                            // placeId's default when no "service" argument is given.
                            areaList.add(0, Area("", "All", "All"))
                            val adapter = FilterbyLocationAdapter(requireContext(),
                                areaList, listener = {

                                    callback.invoke(it)
                                    dismiss()
                                })

                            // An ID that matches no entry gives -1, which the adapter treats as
                            // nothing checked.
                            adapter.selectedPosition = areaList
                                .indexOfFirst { it.iD == placeId }
                            requireView().findViewById<RecyclerView>(R.id.rvList).adapter = adapter

                    }
                    // The loading view is cleared on both success and error. After an error or a
                    // null response, no adapter is set and the list stays empty.
                    mEELViewUtils.showContentView()
                }
            }, object : Response.ErrorListener {
                override fun onErrorResponse(error: VolleyError?) {
                    mEELViewUtils.showContentView()
                }
            })

        queue.add(request)
    }

    companion object {
        @JvmStatic
        fun newInstance() = FilterbyServiceDialog().apply {
            arguments = Bundle().apply {
            }
        }

        const val TAG = "FilterbyLocationDialog"

        /**
         * placeId goes into the arguments, while callback is assigned straight to the instance.
         */
        fun newInstance(
            placeId: String,
            callback: (Area?) -> Unit): FilterbyLocationDialog =

            FilterbyLocationDialog().apply {
            arguments = Bundle().apply {
                putString("service",placeId)
            }
            this.callback = callback
        }
    }

}
