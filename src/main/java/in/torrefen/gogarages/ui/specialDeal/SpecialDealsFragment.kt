/*
 * Shows special deals in a one-column RecyclerView, loaded by POST from one server endpoint in
 * three ways: unfiltered when the view is created or on retry, with a "filter" parameter picked in
 * FilterDialogFragment, or with a "search" parameter from the search box. Each successful response
 * refills the shared specialDeals list, builds a new SpecialDealsAdapter with the same header and
 * footer views, and writes the result count into the header. EELViewUtils switches the screen
 * between loading, content and error states around each request. onViewCreated must run before any
 * load, because it creates mEELViewUtils and the header and footer that the callbacks use.
 */
package `in`.torrefen.gogarages.ui.specialDeal

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import butterknife.ButterKnife

import com.android.volley.NetworkError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError

import `in`.torrefen.gogarages.R
import `in`.torrefen.gogarages.sync.GsonRequest
import `in`.torrefen.gogarages.ui.activities.BaseActivity
import `in`.torrefen.gogarages.ui.fragment.BaseFragment
import `in`.torrefen.gogarages.utils.AppUtils
import `in`.torrefen.gogarages.utils.EELViewUtils
import `in`.torrefen.gogarages.utils.Utils
import `in`.torrefen.gogarages.utils.screenQueue
import `in`.torrefen.gogarages.views.itemdecorations.GridSpacingItemDecoration

class SpecialDealsFragment : BaseFragment() {

    /**
     * Starts as a single space and is passed to FilterDialogFragment.newInstance each time the
     * dialog opens. It is then replaced by whatever value the dialog returns.
     */
    var category = " "

    /**
     * The header and footer are inflated once and attached to every new adapter, so the count
     * TextView inside the header is the same view across reloads.
     */
    private var headerContainer: View? = null
    private var footerContainer: View? = null
    /**
     * Every request made by this fragment is added to this queue.
     */
    private val queue by screenQueue()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_special_deals, container, false)
        ButterKnife.bind(this, view)
        return view
    }

    internal lateinit var mEELViewUtils: EELViewUtils

    internal var fragCount = 0



    /**
     * The same list instance is handed to each adapter. It is cleared and refilled only when a
     * response arrives and is non-null.
     */
    var specialDeals = ArrayList<SpecialDealsResponse>()



    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Wraps the flSpecialDeals frame and llSpecialDeals layout for state switching. The error
        // button re-runs layout setup and the unfiltered load.
        mEELViewUtils = EELViewUtils(requireView().findViewById<View>(R.id.flSpecialDeals) as FrameLayout, requireView().findViewById<View>(R.id.llSpecialDeals) as LinearLayout)
        mEELViewUtils.setErrorButtonText(object : View.OnClickListener {
            override fun onClick(view: View?) {
                setupSpecialDealsLayout()
                specialDeals()
            }
        })

        (activity as BaseActivity).supportActionBar!!.hide()
        (activity as BaseActivity).initToolbar(requireView().findViewById<Toolbar>(R.id.toolbar), true)
        (activity as BaseActivity).supportActionBar!!.setDisplayShowTitleEnabled(false)

        requireView().findViewById<ImageView>(R.id.ivLogin).visibility = View.GONE

        // Inflated with a null parent, so these views stay detached until an adapter places them.
        headerContainer = layoutInflater.inflate(R.layout.view_special_deals_header, null, false)
        footerContainer = layoutInflater.inflate(R.layout.view_special_deals_footer, null, false)

        headerContainer?.findViewById<LinearLayout>(R.id.llFilterDeals)?.setOnClickListener {
            // The chosen value is stored before filtering, so the next dialog receives it.
            val dialog = FilterDialogFragment.newInstance(category) {
                category = it
                specialDealsFilter(it)
            }
            dialog.show(activity!!.supportFragmentManager, "FilterDialogFragment")
        }

        setupSpecialDealsLayout()
        specialDeals()

        requireView().findViewById<RelativeLayout>(R.id.view_search).findViewById<ImageView>(R.id.ivHomeSearch)?.setOnClickListener {
            searchSpecialDeals()
            AppUtils.hideKeyboard(activity!!)
        }
        // The keyboard's search action forwards to the search icon's click, so both take the same
        // search-and-hide-keyboard path. Any other action returns false and is left to the system.
        requireView().findViewById<RelativeLayout>(R.id.view_search).findViewById<EditText>(R.id.etHomeSearch).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                var handled = false
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    requireView().findViewById<RelativeLayout>(R.id.view_search).findViewById<ImageView>(R.id.ivHomeSearch)?.callOnClick()
                    handled = true
                }
                return handled
            }
        })
    }

    private fun setupSpecialDealsLayout() {
        // A grid with span 1 lays items out as a single column. The decoration turns 8 dp into
        // pixels for the spacing.
        val layoutManager = GridLayoutManager(activity, 1)
        requireView().findViewById<RecyclerView>(R.id.rv_special_deals).layoutManager = layoutManager
        val decoration = GridSpacingItemDecoration(1, Utils.dpToPx(8).toInt(), true, 1)
        requireView().findViewById<RecyclerView>(R.id.rv_special_deals).addItemDecoration(decoration)
    }

    /**
     * Unfiltered load: the request is sent with null params, so no filter or search key is posted.
     */
    private fun specialDeals() {
        mEELViewUtils.showLoadingView()
        val url = AppUtils.API_URL + "app/App_Special_Deals.php"
        // The response body is parsed as an array of SpecialDealsResponse.
        val gsonRequest = GsonRequest(Request.Method.POST, url, Array<SpecialDealsResponse>::class.java, null,
                Response.Listener { response ->

                    if (response != null) {
                        specialDeals.clear()
                        specialDeals.addAll(response.toList())
                        // A new adapter is built for each response instead of updating the old
                        // one. Its item-click lambda is empty.
                        val adapter = SpecialDealsAdapter(activity!!, specialDeals) {
                        }
                        adapter.header = headerContainer
                        adapter.footer = footerContainer
                        requireView().findViewById<RecyclerView>(R.id.rv_special_deals).adapter = adapter
                        adapter.notifyDataSetChanged()

                        val count = specialDeals.size

                        // With 5 deals, the text is "5" followed directly by the results_showing
                        // string, with no space added here.
                        headerContainer?.findViewById<TextView>(R.id.tvCount)?.text = "$count" + resources.getString(R.string.results_showing)
                    }
                    mEELViewUtils.showContentView()
                }, Response.ErrorListener { error: VolleyError? ->
            if (error?.networkResponse != null) {
                if (error.networkResponse.statusCode == 500) {
                    Toast.makeText(context, "Please Try Again Later", Toast.LENGTH_LONG).show()
                }
            } else if (error is NetworkError) {
                mEELViewUtils.setErrorText1(getString(R.string.network_error_title))
                mEELViewUtils.setErrorText2(getString(R.string.network_error_msg))
                mEELViewUtils.showErrorView()
                return@ErrorListener
            }
            mEELViewUtils.showContentView()
        })
        queue.add(gsonRequest)
    }

    /**
     * Called from the filter dialog callback. Unlike specialDeals(), any error here shows the
     * network error texts and the error view.
     */
    internal fun specialDealsFilter(filter: String) {
        mEELViewUtils.showLoadingView()
        val url = AppUtils.API_URL + "app/App_Special_Deals.php"
        val params = HashMap<String, String?>()
        params["filter"] = filter
        val gsonRequest = GsonRequest(Request.Method.POST, url, Array<SpecialDealsResponse>::class.java, params,
                Response.Listener { response ->

                    if (response != null) {
                        specialDeals.clear()
                        specialDeals.addAll(response.toList())
                        val adapter = SpecialDealsAdapter(activity!!, specialDeals) {
                        }
                        adapter.header = headerContainer
                        adapter.footer = footerContainer
                        requireView().findViewById<RecyclerView>(R.id.rv_special_deals).adapter = adapter
                        adapter.notifyDataSetChanged()

                        // On success the count is written the same way as in the unfiltered load.
                        headerContainer?.findViewById<TextView>(R.id.tvCount)?.text = "" + specialDeals.size + resources.getString(R.string.results_showing)
                    }
                    mEELViewUtils.showContentView()
                }, Response.ErrorListener {
            mEELViewUtils.setErrorText1(getString(R.string.network_error_title))
            mEELViewUtils.setErrorText2(getString(R.string.network_error_msg))
            mEELViewUtils.showErrorView()
        })

        queue.add(gsonRequest)
    }

    /**
     * Triggered by the search icon or the keyboard search action.
     */
    private fun searchSpecialDeals() {
        mEELViewUtils.showLoadingView()
        val url = AppUtils.API_URL + "app/App_Special_Deals.php"
        val params = HashMap<String, String?>()
        // The text is sent as typed, which may be an empty string. It goes under "search" with no
        // filter key, so any selected category is not sent.
        params["search"] = requireView().findViewById<RelativeLayout>(R.id.view_search).findViewById<EditText>(R.id.etHomeSearch).getText().toString()
        val gsonRequest = GsonRequest(Request.Method.POST, url, Array<SpecialDealsResponse>::class.java, params,
                Response.Listener { response ->
                    if (response != null) {
                        specialDeals.clear()
                        specialDeals.addAll(response.toList())
                        val adapter = SpecialDealsAdapter(activity!!, specialDeals) {
                        }
                        adapter.header = headerContainer
                        adapter.footer = footerContainer
                        requireView().findViewById<RecyclerView>(R.id.rv_special_deals).adapter = adapter
                        adapter.notifyDataSetChanged()

                        // The header count reflects the search results, not the whole list.
                        headerContainer?.findViewById<TextView>(R.id.tvCount)?.text = "" + specialDeals.size + resources.getString(R.string.results_showing)
                    }
                    mEELViewUtils.showContentView()
                }, Response.ErrorListener {
            mEELViewUtils.setErrorText1(getString(R.string.network_error_title))
            mEELViewUtils.setErrorText2(getString(R.string.network_error_msg))
            mEELViewUtils.showErrorView()
        })

        queue.add(gsonRequest)
    }
}
