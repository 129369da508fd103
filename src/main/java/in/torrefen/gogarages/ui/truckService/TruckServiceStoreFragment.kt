/*
 * Shows a searchable list of truck service stores loaded from the server, with a header view above
 * the list. onViewCreated sets up the loading and error wrapper, the header, the toolbar and the
 * search controls, then builds the adapter and starts the first load. A tap on the search icon or
 * the keyboard's search action reloads with the current search text, and so does the error view's
 * retry button. The stores list is shared: the adapter is built over it, and each successful
 * response clears and refills it before the adapter is notified. Tapping a store with selected
 * services opens TruckServiceFragment, and tapping it with none shows a toast.
 */
package `in`.torrefen.gogarages.ui.truckService

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.recyclerview.widget.DividerItemDecoration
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
import `in`.torrefen.gogarages.ui.myaccount.MyAccountWrapperFragment
import `in`.torrefen.gogarages.ui.quickSplash.TruckStoreServiceDetailDialog
import `in`.torrefen.gogarages.utils.AppUtils
import `in`.torrefen.gogarages.utils.EELViewUtils
import `in`.torrefen.gogarages.utils.Utils
import `in`.torrefen.gogarages.utils.screenQueue

class TruckServiceStoreFragment : BaseFragment() {

    /**
     * Instance value read from ARGS_INSTANCE; stays 0 when the fragment has no arguments.
     */
    internal var fragCount: Int = 0
    internal lateinit var mEELViewUtils: EELViewUtils
    var headerContainer : View? = null
    /**
     * Backing list handed to the adapter; stores() changes it in place, so the adapter shows new
     * results after notifyDataSetChanged without being replaced.
     */
    var stores: ArrayList<TruckServiceResponse> = ArrayList()



    private val dp1: Float = Utils.dpToPx(1)
    private val dp4: Float = Utils.dpToPx(4)
    private val queue by screenQueue()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_truck_service_store, container, false)
        ButterKnife.bind(this, view)
        if (arguments != null) {
            fragCount = requireArguments().getInt(BaseFragment.ARGS_INSTANCE)
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The wrapper switches between loading, content and error views; its retry button rebuilds
        // the adapter and reloads using whatever is in the search box.
        mEELViewUtils =
            EELViewUtils(requireView().findViewById(R.id.flTruckService), requireView().findViewById(R.id.llTruckService))
        mEELViewUtils.setErrorButtonText(View.OnClickListener {
            setupStoresLayout()
            stores()
        })

        // The header must be inflated before setupStoresLayout, because the adapter takes it
        // through setHeader.
        headerContainer = layoutInflater.inflate(R.layout.view_truck_header , requireView().findViewById(R.id.rvTruckService), false)

        (activity as BaseActivity).supportActionBar!!.hide()
        (activity as BaseActivity).initToolbar(requireView().findViewById(R.id.toolbar), false)
        (activity as BaseActivity).supportActionBar!!.setDisplayShowTitleEnabled(false)

        requireView().findViewById<ImageView>(R.id.ivLogin).setOnClickListener {
            mFragmentNavigation.pushFragment(MyAccountWrapperFragment.newInstance())
        }

        setupStoresLayout()
        stores()


        // The icon is null-checked; when present, a tap reloads with the typed term and hides the
        // keyboard.
        val v: View = requireView().findViewById<RelativeLayout>(R.id.view_search)
        val searchIcon = v.findViewById<ImageView>(R.id.ivHomeSearch)
        if (searchIcon != null) {
            searchIcon.setOnClickListener {
                stores()
                AppUtils.hideKeyboard(activity!!)
            }
        }
        val vs: View = requireView().findViewById<RelativeLayout>(R.id.view_search)
        val searchView = vs.findViewById<EditText>(R.id.etHomeSearch)
        // The keyboard's search action behaves like tapping the search icon
        searchView.setOnEditorActionListener { v, actionId, event ->
            var handled = false
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val vs: View = requireView().findViewById<RelativeLayout>(R.id.view_search)
                val searchIcon = vs.findViewById<ImageView>(R.id.ivHomeSearch)
                // Routing through the icon's click keeps both search triggers on one path; if the
                // icon is missing nothing loads, yet the action is still reported as handled.
                searchIcon?.callOnClick()
                handled = true
            }
            handled
        }
    }

    private fun setupStoresLayout() {
        // The first callback gets a store and its selected services and opens the service screen
        // only when at least one is selected; the second opens the detail dialog for the tapped
        // item.
        val storesAdapter = TruckServiceAdapter(requireContext(), stores, {store, selectedServices ->
            if(!selectedServices.isEmpty()){
                mFragmentNavigation.pushFragment(TruckServiceFragment.newInstance(store, selectedServices))
                }else{
                    Toast.makeText(requireContext(), getString(R.string.please_select_service), Toast.LENGTH_LONG).show()
                }
        }, {
            TruckStoreServiceDetailDialog.newInstance(it).show(requireFragmentManager(), "TruckStoreServiceDetailDialog")
        })
        // Set before the adapter is attached, so the header is in place for the first layout.
        storesAdapter.header = headerContainer
        requireView().findViewById<RecyclerView>(R.id.rvTruckService).addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))
        requireView().findViewById<RecyclerView>(R.id.rvTruckService).setNestedScrollingEnabled(true)
        requireView().findViewById<RecyclerView>(R.id.rvTruckService).adapter = storesAdapter

    }


    private fun stores() {
        // Loading shows first; both the success and error listeners switch back to the content
        // view, except where a network error leads to the error view.
        mEELViewUtils.showLoadingView()
        val url =
            AppUtils.API_URL + "app/App_truck_Stores.php"
        val param = HashMap<String, String>()
        val v: View = requireView().findViewById<RelativeLayout>(R.id.view_search)
        val searTerm = v.findViewById<EditText>(R.id.etHomeSearch)
        // The current search text goes in the POST body under "search", so each reload filters by
        // what is typed at that moment.
        param["search"] = searTerm.text.toString()

        val request = GsonRequest<Array<TruckServiceResponse>>(
            Request.Method.POST,
            url,
            Array<TruckServiceResponse>::class.java,
            param,
            Response.Listener { response: Array<TruckServiceResponse>? ->
                if (response != null) {
                    // A null response leaves the previous results in place but still shows the
                    // content view.
                    stores.clear()
                    stores.addAll(response)
                    requireView().findViewById<RecyclerView>(R.id.rvTruckService).adapter?.notifyDataSetChanged()
                }
                mEELViewUtils.showContentView()
            },
            Response.ErrorListener { error: VolleyError ->
                error.printStackTrace()
                mEELViewUtils.showContentView()
                // A 500 status gives a toast over the old content, and other status codes show the
                // content silently. With no response, only a NetworkError shows the error view
                // with its retry button.
                if (error.networkResponse != null) {
                    if (error.networkResponse.statusCode == 500) {
                        Toast.makeText(context, "Please Try Again Later", Toast.LENGTH_LONG).show()
                    }
                } else if (error is NetworkError) {
                    mEELViewUtils.setErrorText1(getString(R.string.network_error_title))
                    mEELViewUtils.setErrorText2(
                        getString(R.string.network_error_msg)
                    )
                    mEELViewUtils.showErrorView()
                }
            })
        queue.add(request)
    }

    companion object {
        /**
         * Stores the instance value under ARGS_INSTANCE, which onCreateView reads back into
         * fragCount.
         */
        fun newInstance(instance: Int): TruckServiceStoreFragment {
            val bundle = Bundle()
            bundle.putInt(BaseFragment.ARGS_INSTANCE, instance)
            val fragment = TruckServiceStoreFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
