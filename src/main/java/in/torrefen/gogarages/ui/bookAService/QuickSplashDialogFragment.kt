/*
 * Shows a dialog with a two-column grid of quick splash dealers loaded from the server, and hands
 * the tapped dealer back to the caller. The caller builds it through newInstance(isChange,
 * callback), which stores the callback in a field. onViewCreated then builds the loading/content
 * helper, sets up the grid and starts the request in dealers(). A reply refills the shared dealers
 * list and attaches an adapter whose click handler runs the callback and closes the dialog. A
 * failed request only restores the content view.
 */
package `in`.torrefen.gogarages.ui.bookAService

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import `in`.torrefen.gogarages.R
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

class QuickSplashDialogFragment : DialogFragment() {
    /**
     * Emptied and refilled on each successful reply; the adapter is given this same list instance.
     */
    var dealers: ArrayList<MakeAnOrderResponse> = ArrayList()
    internal lateinit var callback: (MakeAnOrderResponse) -> Unit
    var isChange: Boolean? = null
    internal lateinit var mEELViewUtils: EELViewUtils
    private val queue by screenQueue()

    override fun onCreateView (
      inflater: LayoutInflater, container: ViewGroup?,
      savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_quick_splash_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The callback is not kept when the system recreates this dialog, so a recreated dialog closes.
        if (!::callback.isInitialized) return dismiss()
        // Must be created before dealers() runs, because dealers() starts by calling showLoadingView
        // on it.
        mEELViewUtils = EELViewUtils(requireView().findViewById<LinearLayout>(R.id.llContent), requireView().findViewById<RecyclerView>(R.id.rvQuickSplashDialog))
        // Sets the layout manager and spacing before the request starts, so the adapter attached
        // later lays out as a grid at once.
        setupDealersLayout()
        dealers()

        val closeDialog = requireView().findViewById<AppCompatImageView>(R.id.quick_splash_close)
        closeDialog.setOnClickListener {
            dismiss()
        }

    }
    private fun setupDealersLayout() {
        val spanSize = 2
        val layoutManager =
            GridLayoutManager(context, spanSize)
        layoutManager.spanSizeLookup = object :
            GridLayoutManager.SpanSizeLookup() {

            override fun getSpanSize(position: Int): Int {
                // Every item takes one of the two spans, so each row holds two dealers.
                return 1
            }
        }
        requireView().findViewById<RecyclerView>(R.id.rvQuickSplashDialog).layoutManager = layoutManager
        // include decoration for spacing
        val spacingInPixels = Utils.dpToPx(8)
        val itemDecoration =
            GridSpacingItemDecoration(
                spanSize,
                spacingInPixels.toInt(),
                true,
                spanSize
            )
        // Decorations accumulate on the RecyclerView, so this runs only once per onViewCreated.
        requireView().findViewById<RecyclerView>(R.id.rvQuickSplashDialog).addItemDecoration(itemDecoration)
    }

    fun dealers() {
        mEELViewUtils.showLoadingView()
        var url = AppUtils.API_URL + "app/App_quick_splash_dealers.php"
        queue.add(
            GsonRequest(Request.Method.GET, url, Array<MakeAnOrderResponse>::class.java, null, {
                // A null body leaves the list and adapter unchanged, but the loading view is still
                // replaced below.
                it?.let {
                    dealers.clear()
                    dealers.addAll(it.toList())

                    // context!! and requireView() hold: onDestroyView cancels the reply of a
                    // closed dialog.
                    val truckServiceAdapter = TruckServiceDialogAdapter(dealers,context!!,  {
                            dealer ->
                        run {
                            // The callback runs before dismiss, while the fragment is still
                            // attached.
                            callback(dealer)
                            dismiss()
                        }
                    })
                    requireView().findViewById<RecyclerView>(R.id.rvQuickSplashDialog).adapter = truckServiceAdapter
                    truckServiceAdapter.notifyDataSetChanged()
                }
                // Runs whether or not the body was null, so the loading view never stays up after
                // a successful reply.
                mEELViewUtils.showContentView()
            }, {
                // On a network or parse error the content view is shown as it is, without
                // retrying.
                mEELViewUtils.showContentView()}));
    }



    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            QuickSplashDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }

        /**
         * The arguments bundle stays empty. callback and isChange live only in fields, so they are
         * lost if the dialog is recreated.
         */
        fun newInstance(isChange: Boolean,callback: (MakeAnOrderResponse) -> Unit) : QuickSplashDialogFragment {
            val args = Bundle()
            val dialog = QuickSplashDialogFragment()
            dialog.arguments = args
            dialog.callback = callback
            dialog.isChange = isChange
            return dialog


        }

    }
}
