/*
 * Shows the user's saved addresses in a RecyclerView where one row can be picked by radio button,
 * and exposes that choice as selectedPosition or selectedId. Addresses come from a POST to the
 * saved-address endpoint, keyed by the registered user id. Each fetch replaces the whole list. A
 * fetch runs on ON_START, at construction when the given lifecycle is already started, and after
 * the add or edit dialog saves. The addresses list and selectedPosition are shared between this
 * class and its inner adapter, which reads and updates both.
 */
package `in`.torrefen.gogarages.ui.makeAnOrder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.Volley

import `in`.torrefen.gogarages.R
import `in`.torrefen.gogarages.sync.GsonRequest
import `in`.torrefen.gogarages.ui.auth.AuthBaseFragment
import `in`.torrefen.gogarages.ui.auth.LoginFragment
import `in`.torrefen.gogarages.ui.fragment.BaseFragment
import `in`.torrefen.gogarages.ui.models.Address
import `in`.torrefen.gogarages.utils.AppUtils
import `in`.torrefen.gogarages.utils.PreferenceUtils

class AddressChooseView(
    private val view: View,
    private val fragmentManager: FragmentManager,
    private val fragmentNavigation: BaseFragment.FragmentNavigation? = null,
    private val lifecycle: Lifecycle?=null
) : LifecycleObserver {

    /**
     * Context of the hosting view, used for the login check, preferences and the request queue.
     */
    private val context = view.context

    private val addresses = ArrayList<Address>()
    private val adapter = Adapter()
    // One queue for this view's requests, stopped when the lifecycle it follows is destroyed.
    private val queue by lazy { Volley.newRequestQueue(context) }
    /**
     * Index into addresses, with -1 meaning nothing is chosen; a fetch that replaces the list does
     * not reset it.
     */
    var selectedPosition = -1

    /**
     * Maps the selected position to the address sid and back. For example, with 2 addresses and
     * selectedPosition 3 the getter returns null, and setting an sid that is not in the list gives
     * -1 from indexOfFirst.
     */
    var selectedId: String?
        get() {
            if (selectedPosition < 0) return null
            if (selectedPosition >= addresses.size) return null
            return addresses[selectedPosition].sid
        }
        set(value) {
            selectedPosition = addresses.indexOfFirst { it.sid == value }
        }

    init {
        view.findViewById<RecyclerView>(R.id.rvAddressList).adapter = adapter
        view.findViewById<Button>(R.id.btnAddNewAddress).setOnClickListener {
            // Users who are not logged in get LoginFragment instead of the save dialog, with the
            // backOnSuccess flag set before the push.
            if (!AppUtils.isLogin(context)) {
                AuthBaseFragment.backOnSuccess = true
                fragmentNavigation?.pushFragment(LoginFragment.newInstance())
                return@setOnClickListener
            }
            // The dialog's callback refetches so that a newly saved address appears in the list.
            SaveAddressDialog.newInstance {
                fetchAddresses()
            }.show(fragmentManager, SaveAddressDialog.TAG)
        }
        // Fetches at once if the passed lifecycle is already started; with a null lifecycle the
        // first fetch waits for onStart or a dialog save.
        if(lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED)==true){
            fetchAddresses()
        }
    }

    /**
     * Refetches every time the observed lifecycle starts, so coming back to the screen shows
     * current addresses.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart(){
        fetchAddresses()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        // Stops the queue's dispatching after destroy; because the queue is lazy, this call
        // creates it if no fetch ever ran.
        queue.stop()
    }

    internal fun fetchAddresses() {
        // The loading overlay is shown here and hidden again in both the success listener and the
        // error listener.
        view.findViewById<LinearLayout>(R.id.llLoading).visibility = View.VISIBLE
        val url = "${AppUtils.API_URL}app/App_get_all_savedaddress.php"
        queue.add(GsonRequest(Request.Method.POST, url,
            Array<Address>::class.java, hashMapOf(
                "uid" to PreferenceUtils.getRegisterId(context)
            ), Response.Listener {
                // The list is cleared first, so an empty or null response leaves no rows instead
                // of the previous ones.
                addresses.clear()
                if (it?.isNotEmpty() == true) {
                    addresses.addAll(it)
                }
                adapter.notifyDataSetChanged()
                view.findViewById<LinearLayout>(R.id.llLoading).visibility = View.GONE
            }, Response.ErrorListener {
                // On error the previously shown addresses stay in place; only the overlay is
                // hidden.
                it.printStackTrace()
                view.findViewById<LinearLayout>(R.id.llLoading).visibility = View.GONE
            }))
    }

    inner class Adapter : RecyclerView.Adapter<Adapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.list_item_address, parent, false)
            )
        }

        override fun getItemCount(): Int = addresses.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(addresses[position])
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

            fun bind(address: Address) {
                itemView.findViewById<TextView>(R.id.tvName).text = address.name
                itemView.findViewById<TextView>(R.id.tvAddress).text = address.addressFormatted
                // The listener is detached before isChecked is set, so a recycled row's
                // programmatic check does not run the selection code below.
                itemView.findViewById<RadioButton>(R.id.rbSelect).setOnCheckedChangeListener(null)
                itemView.findViewById<RadioButton>(R.id.rbSelect).isChecked = selectedPosition == adapterPosition
                itemView.findViewById<RadioButton>(R.id.rbSelect).setOnCheckedChangeListener { buttonView, isChecked ->
                    val old = selectedPosition
                    selectedPosition = adapterPosition
                    notifyItemChanged(old)
                }
                itemView.findViewById<Button>(R.id.btnEdit).setOnClickListener {
                    // Edit opens the same dialog prefilled with this address, and a refetch
                    // follows the save.
                    SaveAddressDialog.newInstance(address) {
                        fetchAddresses()
                    }.show(fragmentManager, SaveAddressDialog.TAG)
                }
            }
        }

    }
}
