/*
 * Shows a dialog where the user picks one service to filter by, then reports the choice through a
 * callback. Once the view exists, the list is set up as a vertical list with dividers and the
 * service list is requested over the network. The response gets an "All" entry placed first, the
 * row matching serviceId is marked as selected, and tapping a row passes that Service to the
 * callback and closes the dialog. The callback must be set through the two-argument newInstance,
 * otherwise the dialog closes as soon as its view is created.
 */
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

import `in`.torrefen.gogarages.R
import `in`.torrefen.gogarages.sync.GsonRequest
import `in`.torrefen.gogarages.utils.AppUtils
import `in`.torrefen.gogarages.utils.EELViewUtils
import `in`.torrefen.gogarages.utils.screenQueue

class FilterbyServiceDialog : DialogFragment() {

    internal lateinit var mEELViewUtils: EELViewUtils

    /**
     * Id of the service currently in use. An empty string matches the "All" entry, so "All" is
     * shown as selected.
     */
    var serviceId = ""

    /**
     * Receives the tapped Service. It is set only in memory by newInstance(serviceId, callback)
     * and is not kept in the arguments bundle.
     */
    internal lateinit var callback: (Service?) -> Unit

    private val queue by screenQueue()

    companion object {
        const val TAG = "FilterbyServiceDialog"

        // Sets no callback, so a dialog made this way hits the isInitialized check in
        // onViewCreated and dismisses itself.
        @JvmStatic
        fun newInstance() = FilterbyServiceDialog().apply { arguments = Bundle() }

        // Puts the id under the "service" key, which onViewCreated reads back into serviceId.
        fun newInstance(serviceId: String, callback: (Service?) -> Unit) =
            FilterbyServiceDialog().apply {
                arguments = Bundle().apply {
                    putString("service", serviceId)
                }
                this.callback = callback
            }

    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A transparent window lets the inflated layout's own background and shape show instead of
        // the default dialog frame.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return inflater.inflate(R.layout.dialog_filter_by_service, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The callback is not kept when the system recreates this dialog, so a recreated dialog closes.
        if (!::callback.isInitialized) return dismiss()
        // Wraps the content container and the list so fetchServices can switch between the loading
        // state and the content state.
        mEELViewUtils = EELViewUtils(
            requireView().findViewById<FrameLayout>(R.id.llMainContent),
            requireView().findViewById<RecyclerView>(R.id.rvList)
        )
        filterLayout()
        fetchServices()
        view.findViewById<AppCompatImageView>(R.id.ivClose).setOnClickListener {
            dismiss()
        }

        // This runs after the request is queued, but the selection is worked out only inside the
        // response handler, which runs later. By then serviceId already holds this value.
        serviceId = arguments?.getString("service") ?: ""
    }

    private fun filterLayout() {
        val linearLayoutManager = LinearLayoutManager(context)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        requireView().findViewById<RecyclerView>(R.id.rvList).layoutManager = linearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.rvList).addItemDecoration(
            DividerItemDecoration(
                context,
                DividerItemDecoration.VERTICAL
            )
        )
    }


    /**
     * Shows the loading state and then sends a GET for the services. Both the success handler and
     * the error handler return to the content state. On an error no adapter is set, so the list
     * stays empty.
     */
    private fun fetchServices() {
        mEELViewUtils.showLoadingView()
        val url = "${AppUtils.API_URL}app/App_get_services.php"
        queue.add(
            GsonRequest(
                Request.Method.GET,
                url,
                ServicesResponse::class.java,
                null,
                {
                    it?.let {
                        // A null services list becomes empty, so the list always holds at least
                        // the "All" entry. Copying into an ArrayList makes it mutable for the
                        // insert below.
                        val list = ArrayList(it.services ?: emptyList())
                        // "All" entry with an empty id clears the filter
                        list.add(0, Service("", "All", "All"))
                        val adapter = FilterbyServiceAdapter(
                            requireContext(),
                            list
                        ) {
                            // Here "it" is the tapped Service, which can be the "All" entry with
                            // an empty id.
                            callback(it)
                            dismiss()
                        }
                        // For example, with serviceId "" this gives 0 ("All"). With an id not
                        // present in the list it gives -1, so no row matches.
                        adapter.selectedPosition = list.indexOfFirst {
                            it.iD == serviceId
                        }
                        requireView().findViewById<RecyclerView>(R.id.rvList).adapter =
                            adapter
                    }
                    // This is also reached when the response is null, which leaves the list
                    // without an adapter.
                    mEELViewUtils.showContentView()
                },
                {
                    mEELViewUtils.showContentView()
                }
            )
        )
    }


}
