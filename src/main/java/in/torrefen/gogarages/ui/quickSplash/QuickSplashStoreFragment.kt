/*
 * Shows a searchable list of stores, with a header view, fetched by POSTing the search box text to
 * the splash-stores endpoint through Volley. onViewCreated sets up the toolbar, the login icon,
 * the search icon and the keyboard search action. It then builds the adapter over the shared
 * stores list and starts the first fetch. Each fetch refills that same list in place and notifies
 * whatever adapter is attached, so the adapter and the fragment must share one list instance.
 * Picking a store with selected services pushes QuickSplashFragment, and the adapter's second
 * callback opens QuickSplashDetailDialog.
 */
package `in`.torrefen.gogarages.ui.quickSplash

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.NetworkError
import com.android.volley.Request
import com.android.volley.Response

import `in`.torrefen.gogarages.R
import `in`.torrefen.gogarages.sync.GsonRequest
import `in`.torrefen.gogarages.ui.activities.BaseActivity
import `in`.torrefen.gogarages.ui.fragment.BaseFragment
import `in`.torrefen.gogarages.ui.myaccount.MyAccountWrapperFragment
import `in`.torrefen.gogarages.utils.AppUtils
import `in`.torrefen.gogarages.utils.EELViewUtils
import `in`.torrefen.gogarages.utils.screenQueue

class QuickSplashStoreFragment : BaseFragment() {

    /**
     * The adapter is built over this exact list, so fetches change it with clear and addAll rather
     * than reassigning it; a fresh list would leave the adapter showing old rows.
     */
    var stores: ArrayList<SplashStoreResponse> = arrayListOf()

    internal var fragCount: Int = 0
    var headerContainer: View? = null
    private val queue by screenQueue()

    /**
     * Assigned in onViewCreated, and stores() calls showLoadingView on it first, so no fetch may
     * start before onViewCreated runs.
     */
    internal lateinit var mEELViewUtils: EELViewUtils

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_quick_splash_store, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mEELViewUtils = EELViewUtils(requireView().findViewById<FrameLayout>(R.id.flLayout), requireView().findViewById<LinearLayout>(R.id.llLayout))
        // The error view's button rebuilds the adapter and then refetches with whatever text is in
        // the search box.
        mEELViewUtils.setErrorButtonText(View.OnClickListener {
            setupQuickSplashStoreLayout()
            stores()
        })

        (activity as BaseActivity).supportActionBar!!.hide()
        (activity as BaseActivity).initToolbar(view.findViewById<Toolbar>(R.id.toolbar), true)
        (activity as BaseActivity).supportActionBar!!.setDisplayShowTitleEnabled(false)

        val ivLogin = view.findViewById<ImageView>(R.id.ivLogin)
        ivLogin.setOnClickListener {
            mFragmentNavigation.pushFragment(MyAccountWrapperFragment.newInstance())
        }

        // Inflated with the RecyclerView as parent only for layout params and not attached
        // (false), because the adapter places it itself as row 0.
        headerContainer = layoutInflater.inflate(R.layout.view_quick_splash_header, view.findViewById<RecyclerView>(R.id.rvQuickSplash), false)

        setupQuickSplashStoreLayout()


        stores()

        // The search icon is the single search entry point: it refetches using the current text
        // and hides the keyboard.
        view.findViewById<RelativeLayout>(R.id.view_search).findViewById<ImageView>(R.id.ivHomeSearch)?.setOnClickListener {
            stores()
            AppUtils.hideKeyboard(activity!!)
        }

        // The keyboard's search action triggers the search button
        view.findViewById<RelativeLayout>(R.id.view_search).findViewById<EditText>(R.id.etHomeSearch).setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Clicking the icon programmatically makes the keyboard action run the same fetch
                // and keyboard hiding as a tap.
                requireView().findViewById<RelativeLayout>(R.id.view_search)
                        .findViewById<ImageView>(R.id.ivHomeSearch)?.callOnClick()
                // True consumes the search action; any other action returns false, so default
                // editor handling still applies.
                return@setOnEditorActionListener true
            }
            false
        }
    }

    private fun setupQuickSplashStoreLayout() {
        // The first callback gets a store plus the services ticked for it; the second gets the
        // store to show in the detail dialog.
        val quickSplashAdapter = QuickSplashStoreAdapter(activity!!, stores, { splashStoreResponse, checked ->

            if (checked.isEmpty()) {
                // An empty selection only shows a toast and stays on this screen.
                Toast.makeText(
                        context!!,
                        getString(R.string.please_select_service),
                        Toast.LENGTH_LONG
                ).show()
                return@QuickSplashStoreAdapter
            }

            val fragment = QuickSplashFragment.newInstance(splashStoreResponse, checked)
            mFragmentNavigation.pushFragment(fragment)
        }, {
            QuickSplashDetailDialog.newInstance(it).show(requireFragmentManager(), "QuickSplashDetailDialog")
        })
        // The header is set before the adapter is attached, so the first layout already counts it
        // as row 0.
        quickSplashAdapter.header = headerContainer
        requireView().findViewById<RecyclerView>(R.id.rvQuickSplash).addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))
        requireView().findViewById<RecyclerView>(R.id.rvQuickSplash).isNestedScrollingEnabled = true
        requireView().findViewById<RecyclerView>(R.id.rvQuickSplash).adapter = quickSplashAdapter
    }

    private fun stores() {

        mEELViewUtils.showLoadingView()

        val url = AppUtils.API_URL + "app/App_splash_stores.php"

        val params = HashMap<String, String>()

        // The field's text is sent exactly as typed, with no trimming.
        params["search"] = requireView().findViewById<RelativeLayout>(R.id.view_search).findViewById<EditText>(R.id.etHomeSearch).text.toString()

        val gsonRequest = GsonRequest(Request.Method.POST, url,
                Array<SplashStoreResponse>::class.java, params,
                Response.Listener { response ->
                    response?.let {
                        // A successful response replaces the whole list. A null response keeps the
                        // previous rows but still leaves the loading state.
                        stores.clear()
                        stores.addAll(it.toList())
                        requireView().findViewById<RecyclerView>(R.id.rvQuickSplash).adapter?.notifyDataSetChanged()
                    }
                    mEELViewUtils.showContentView()
                },
                Response.ErrorListener { error ->
                    error.printStackTrace()

                    mEELViewUtils.showContentView()
                    // With an HTTP response, only status 500 shows a toast, and other codes just
                    // return to the content. Without a response, only a NetworkError switches to
                    // the error view with its retry button; any other failure leaves the content
                    // as it was.
                    val networkResponse = error?.networkResponse
                    if(networkResponse != null) {
                        if (networkResponse.statusCode == 500) {
                            Toast.makeText(requireContext(), "Please Try Again Later", Toast.LENGTH_LONG).show()
                        }
                    } else error.let {
                        if (it is NetworkError) {
                            mEELViewUtils.setErrorText1(getString(R.string.network_error_title))
                            mEELViewUtils.setErrorText2(getString(R.string.network_error_msg))
                            mEELViewUtils.showErrorView()
                        }
                    }
                })

        queue.add(gsonRequest)
    }

    companion object {
        /**
         * The instance number is stored under BaseFragment.ARGS_INSTANCE in the arguments; this
         * class never reads it back.
         */
        fun newInstance(instance: Int): QuickSplashStoreFragment {
            return QuickSplashStoreFragment().apply {
                arguments = Bundle().apply {
                    putInt(BaseFragment.ARGS_INSTANCE, instance)
                }
            }
        }
    }

}
