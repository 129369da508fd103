/*
 * Shows a dialog that fetches deal filter labels from the server, lists them in the language
 * LocaleManager reports, and hands the tapped label to a callback supplied by the caller before
 * closing. newInstance puts the preselected label in the arguments and the callback in a field.
 * onViewCreated then sets up the list, starts the request and reads the label back. The response
 * listener builds a FilterAdapter over the filter list and marks the stored label as selected.
 * EELViewUtils switches between the loading view and the content view around the request.
 */
package `in`.torrefen.gogarages.ui.specialDeal

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.Response

import `in`.torrefen.gogarages.R
import `in`.torrefen.gogarages.sync.GsonRequest
import `in`.torrefen.gogarages.utils.AppUtils
import `in`.torrefen.gogarages.utils.EELViewUtils
import `in`.torrefen.gogarages.utils.LocaleManager
import `in`.torrefen.gogarages.utils.screenQueue

class FilterDialogFragment : DialogFragment() {
    internal lateinit var mEELViewUtils: EELViewUtils
    /**
     * Filled from the response and handed to FilterAdapter as its backing list.
     */
    var filter = arrayListOf<String>()
    var category: String = " "
    internal lateinit var callback: (item: String) -> Unit
    private val queue by screenQueue()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_filter_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The callback is not kept when the system recreates this dialog, so a recreated dialog closes.
        if (!::callback.isInitialized) return dismiss()
        mEELViewUtils = EELViewUtils(
            this.view!!.findViewById<LinearLayout>(R.id.llMainContent),
            this.view!!.findViewById<RecyclerView>(R.id.rvFilterDialog)
        )
        filterLayout()
        filterBy()
        this.view!!.findViewById<AppCompatImageView>(R.id.sort_close).setOnClickListener {
            dismiss()
        }
        // filterBy does not read category while it enqueues the request; only the response
        // listener reads it.
        category = arguments?.getString("service") ?: ""
    }

    fun filterLayout() {
        val mLayoutManager = LinearLayoutManager(context)
        mLayoutManager.orientation = RecyclerView.VERTICAL
        view!!.findViewById<RecyclerView>(R.id.rvFilterDialog).layoutManager = mLayoutManager
        view!!.findViewById<RecyclerView>(R.id.rvFilterDialog).addItemDecoration(
            DividerItemDecoration(
                context,
                DividerItemDecoration.VERTICAL
            )
        )


    }

    fun filterBy() {
        mEELViewUtils.showLoadingView()
        val url = AppUtils.API_URL + "app/App_get_Deals_filters.php"

        val request = GsonRequest(
            Request.Method.GET,
            url,
            FilterResponse::class.java,
            null,
            Response.Listener<FilterResponse> { response ->
                if (response != null) {
                    // Any language other than "en" selects the Arabic list, and the chosen list is
                    // appended to filter.
                    if (LocaleManager.getLanguage(context!!) == "en") {
                        filter.addAll(response.filterEnglish!!.toList())
                    } else {
                        filter.addAll(response.filterArabic!!.toList())
                    }
                    // Tapping a row passes its text to the caller's callback, then closes the
                    // dialog.
                    val mAdapter = FilterAdapter(context!!, filter) { item ->
                        callback(item)
                        dismiss()
                    }
                    view!!.findViewById<RecyclerView>(R.id.rvFilterDialog).adapter = mAdapter
                    // RecyclerView binds rows in a later layout pass, so setting selectedCategory
                    // after the adapter is attached still reaches bindItems and checks the row
                    // equal to category.
                    mAdapter.selectedCategory = category
                }
                mEELViewUtils.showContentView()
            },
            Response.ErrorListener {
                // On failure the content view is shown with whatever filter already holds, which
                // is empty on the first load.
                mEELViewUtils.showContentView()
            }
        )

        queue.add(request)

    }

    companion object {

        @JvmStatic
        fun newInstance(): FilterDialogFragment {
            // No callback is set here, so onViewCreated finds callback uninitialized and the
            // dialog dismisses itself.
            return FilterDialogFragment().apply {
                arguments = Bundle()
            }
        }

        fun newInstance(category: String, callback: (item: String) -> Unit): FilterDialogFragment {
            return FilterDialogFragment().apply {
                arguments = Bundle().apply {
                    // Stored under "service" and read back into category in onViewCreated.
                    putString("service", category)
                }
                this.callback = callback
            }
        }
    }
}
