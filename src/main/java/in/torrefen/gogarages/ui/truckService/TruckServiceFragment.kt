/*
 * Shows a truck-service booking form for one store and posts the booking to the server. The store
 * and its chosen services come in through the fragment arguments. onViewCreated fills the store
 * header, the service list and the total price, starts the car-type request, wires the form's
 * controls and asks for location permission. Listeners fill the shared fields date, time, toPlace,
 * paymentType, shopName and location. The "pay now" click runs validate, which calls truckService
 * only when every check passes. truckService combines those fields with the text fields into one
 * POST, and its response either opens a KNET payment page or shows the server message and pops
 * back.
 */
package `in`.torrefen.gogarages.ui.truckService

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.bumptech.glide.Glide
import com.google.android.gms.location.places.ui.PlaceAutocomplete
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.CompositePermissionListener
import com.karumi.dexter.listener.single.DialogOnDeniedPermissionListener
import com.karumi.dexter.listener.single.PermissionListener

import `in`.torrefen.gogarages.R
import `in`.torrefen.gogarages.services.LocationProvider
import `in`.torrefen.gogarages.sync.GsonRequest
import `in`.torrefen.gogarages.ui.activities.BaseActivity
import `in`.torrefen.gogarages.ui.fragment.BaseFragment
import `in`.torrefen.gogarages.ui.fragment.PaymentFragment
import `in`.torrefen.gogarages.ui.locationpicker.LocationPickerActivity
import `in`.torrefen.gogarages.ui.makeAnOrder.AddressChooseView
import `in`.torrefen.gogarages.ui.makeAnOrder.ScheduleTimingsDialog
import `in`.torrefen.gogarages.ui.more.WebViewDialogFragment
import `in`.torrefen.gogarages.ui.myaccount.MyAccountWrapperFragment
import `in`.torrefen.gogarages.ui.specialDeal.TypeCarAdapter
import `in`.torrefen.gogarages.ui.specialDeal.TypeCarResponse
import `in`.torrefen.gogarages.utils.AppUtils
import `in`.torrefen.gogarages.utils.LocaleManager
import `in`.torrefen.gogarages.utils.PreferenceUtils
import `in`.torrefen.gogarages.utils.Util
import `in`.torrefen.gogarages.utils.screenQueue

import io.nlopez.smartlocation.SmartLocation
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

/**
 * Build it through newInstance, because onViewCreated reads the "store" and "services" arguments
 * with a non-null assertion on arguments.
 */
class TruckServiceFragment : BaseFragment() {

    internal var fragCount = 0
    internal lateinit var cbOne: RadioButton
    internal lateinit var cbTwo: RadioButton
    internal lateinit var mCredit: RadioButton
    internal lateinit var mCash: RadioButton
    /**
     * Set from the store's shop name in the current language, and replaced by dialog. truckService
     * asserts it is non-null twice, so it must be set before a booking is sent.
     */
    var shopName: String? = null
    var myCalendar = Calendar.getInstance()
    /**
     * Credit leaves this as "knet" and cash sets it to "Cash on Delivery". The response handler
     * opens the payment page only when the value equals "knet".
     */
    var paymentType = "knet"
    /**
     * Holds the value of whichever of cbOne or cbTwo was checked last. The default equals cbOne's
     * value.
     */
    var toPlace: String? = "Destination to Location"
    var typeCar: ArrayList<TypeCarResponse> = ArrayList()

    var store: TruckServiceResponse? = null;
    var services: ArrayList<TruckStoreService>? = null
    /**
     * Set by the one-shot SmartLocation fix in fetchLocation. While it is still null, lat and long
     * are sent as empty strings.
     */
    var location: Location? = null
    private lateinit var addressChooseView: AddressChooseView
    var garageToId: String? = null
    /**
     * date and time are written only by the ScheduleTimingsDialog callback (and updateLabel for
     * date). truckService sends these fields, while validate checks only the date text box.
     */
    var date: String = ""
    var time: String = ""
    /**
     * Both listTypeCars and truckService add their requests to this screen-scoped queue.
     */
    private val queue by screenQueue()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_truck, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // store may be null, so every read of it below uses safe calls and leaves the views empty
        // in that case.
        store = arguments!!.getParcelable("store")
        services = arguments!!.getParcelableArrayList("services")
        Glide.with(requireContext()).load(store?.logo).into(requireView().findViewById<ImageView>(R.id.ivStoreLogo))
        requireView().findViewById<AppCompatTextView>(R.id.tvStorePhone)
                .text = store?.phone

        // Only "en" picks the English address and name. Any other language falls through to the
        // Arabic ones.
        if (LocaleManager.getLanguage(requireContext()) == "en") {
            requireView().findViewById<AppCompatTextView>(R.id.tvStoreLocation)
                    .text = store?.addressEnglish
            shopName = store?.shopnameEnglish
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.tvStoreLocation)
                    .text = store?.addressArabic
            shopName = store?.shopnameArabic
        }
        garageToId = store?.shopID

        // The adapter copies the list at construction, and null services give an empty list.
        requireView().findViewById<RecyclerView>(R.id.rvList).adapter = Adapter(services)

        // listTypeCars fills the car spinner asynchronously. truckServicePrice sets the total
        // right away from services.
        listTypeCars()
        truckServicePrice()

        // AddressChooseView is given the lifecycle and also registered as its observer. Its
        // selectedId is later sent as "sid".
        addressChooseView = AddressChooseView(
                requireView().findViewById(R.id.rlAddress),
                requireFragmentManager(),
                mFragmentNavigation, lifecycle
        )
        lifecycle.addObserver(addressChooseView)

        requireView().findViewById<AppCompatImageView>(R.id.ivLogin).setOnClickListener {
            mFragmentNavigation.pushFragment(MyAccountWrapperFragment.newInstance())
        }


        // The click only validates; the request goes out from validate when every field passes.
        requireView().findViewById<FrameLayout>(R.id.flTruckServicePayNow).setOnClickListener {
            validate()
        }

        (activity as BaseActivity).supportActionBar!!.hide()
        (activity as BaseActivity).initToolbar(requireView().findViewById<View>(R.id.toolbar) as Toolbar, false)
        (activity as BaseActivity).supportActionBar!!.setDisplayShowTitleEnabled(false)

        // The listeners below uncheck the partner button, so within each pair at most one stays
        // checked.
        cbOne = view.findViewById(R.id.cbTruckService)
        cbTwo = view.findViewById(R.id.cbTruckServiceTwo)

        mCredit = view.findViewById(R.id.cbTruckCredit)
        mCash = view.findViewById(R.id.cbTruckCash)

        // Each row works as a larger tap target. Checking the button fires its listener, which
        // unchecks the other one and sets paymentType.
        view.findViewById<LinearLayout>(R.id.llPayByCreditss).setOnClickListener { mCredit.isChecked = true }
        view.findViewById<LinearLayout>(R.id.llPayByCashss).setOnClickListener { mCash.isChecked = true }

        // The row toggles the terms box, and validate refuses to submit while that box is
        // unchecked.
        view.findViewById<LinearLayout>(R.id.terms_conditions).setOnClickListener { requireView().findViewById<CheckBox>(R.id.cbTerms_conditons).isChecked = !requireView().findViewById<CheckBox>(R.id.cbTerms_conditons).isChecked }

        requireView().findViewById<TextView>(R.id.tvTermsAndConditions).setOnClickListener {
            WebViewDialogFragment.newPageInstance(requireContext(), "3", "terms").show(childFragmentManager, "WebViewDialogFragment")
        }

        // Example: tapping cbTwo unchecks cbOne, whose listener sees false and does nothing, and
        // toPlace becomes "Destination to Garage".
        cbOne.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {

                cbTwo.isChecked = false
                toPlace = "Destination to Location"
            }
        }

        cbTwo.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {

                cbOne.isChecked = false
                toPlace = "Destination to Garage"
            }
        }

        // After this runs, paymentType is "knet", the value the response handler compares against.
        mCredit.setOnCheckedChangeListener { compoundButton, b ->
            if (b) {
                mCash.isChecked = false
                paymentType = "Pay by KNET Card"
                paymentType = "knet"
            }
        }
        mCash.setOnCheckedChangeListener { compoundButton, b ->
            if (b) {
                mCredit.isChecked = false
                paymentType = "Cash on Delivery"
            }
        }

        // The dialog gets garageToId. Its callback maps null date or time to "" and shows both
        // joined by two spaces; for date D and time T the box reads "D  T".
        val etDate = view.findViewById<EditText>(R.id.etTruckServiceDate)
        etDate.setOnClickListener {
            ScheduleTimingsDialog.newInstance(garageToId) { date, time ->
                this.date = date ?: ""
                this.time = time ?: ""
                etDate.setText("$date  $time")
            }.show(childFragmentManager, "ScheduleTimingsDialog")
        }
        // The time spinner is hidden because the time now comes from the schedule dialog.
        requireView().findViewById<AppCompatSpinner>(R.id.spTruckServiceTime).visibility = View.GONE

        requireView().findViewById<FrameLayout>(R.id.flTruckServiceChangeLocation).setOnClickListener {
            // Request code 2 is the one matched in onActivityResult.
            startActivityForResult(Intent(requireContext(), LocationPickerActivity::class.java), 2)
        }

        // Runs on every view creation, so permission is checked again each time.
        fetchLocation()

    }

    private fun fetchLocation() {
        // Shows an explanatory dialog with an OK button when the permission is denied.
        val denialResponse = DialogOnDeniedPermissionListener.Builder
                .withContext(context)
                .withTitle("Location permission")
                .withMessage("Location permission is needed to fetch your current location")
                .withButtonText(android.R.string.ok)
                .build()

        val permissionListener = object : PermissionListener {
            @SuppressLint("MissingPermission")
            override fun onPermissionGranted(response: PermissionGrantedResponse?) {
                // The readable location text is loaded on the io scheduler and written to the
                // location box on the main thread. On error, only a toast is shown.
                compositeDisposable.add(
                        LocationProvider(requireContext()).getLastLocation()
                                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                                .subscribe({
                                    requireView().findViewById<EditText>(R.id.etTruckServiceLocation).setText(it)
                                }, {
                                    Util.showToast(requireContext(), it.message)
                                })
                )

                // A separate single fix supplies the Location object used for lat and long. The
                // text and the coordinates therefore come from two independent sources.
                SmartLocation.with(context).location().oneFix().start {
                    location = it
                }
            }

            override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest, token: PermissionToken) {
            }

            override fun onPermissionDenied(response: PermissionDeniedResponse) {}
        }

        // The composite hands each result to both listeners, so a denial shows the dialog and a
        // grant starts the two location lookups.
        val multiplePermissionsListener = CompositePermissionListener(denialResponse, permissionListener)

        // Only coarse location is requested, which is what the lookups above run under.
        Dexter.withActivity(requireActivity())
                .withPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                .withListener(multiplePermissionsListener)
                .check()

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A code 1 result reads a Places autocomplete pick. A null place leaves the location box
        // unchanged.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            val place = PlaceAutocomplete.getPlace(requireContext(), data)
            if (place != null) requireView().findViewById<EditText>(R.id.etTruckServiceLocation).setText(place.name)
        }

        // A code 2 result writes the picker's returned text into the location box. A cancelled
        // result is ignored.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            val place = LocationPickerActivity.getLocation(requireContext(), data)
            requireView().findViewById<EditText>(R.id.etTruckServiceLocation).setText(place)
        }
    }

    private fun updateLabel() {
        // Locale.US keeps the digits ASCII whatever the device locale is.
        date = SimpleDateFormat("dd/MM/yy", Locale.US).format(myCalendar.time)
        requireView().findViewById<EditText>(R.id.etTruckServiceDate).setText(date)
    }

    /**
     * Checks run in a fixed order, and only the first failure is reported as a toast; nothing is
     * sent in that case.
     */
    fun validate() {
        val date: String = requireView().findViewById<EditText>(R.id.etTruckServiceDate).text.toString()
        val location: String = requireView().findViewById<EditText>(R.id.etTruckServiceLocation).text.toString()
        val name: String = requireView().findViewById<EditText>(R.id.etTruckServiceName).text.toString()
        val phone: String = requireView().findViewById<EditText>(R.id.etTruckServicePhone).text.toString()
        val email: String = requireView().findViewById<EditText>(R.id.etTruckServiceEmail).text.toString()
        val remarks: String = requireView().findViewById<EditText>(R.id.etTruckServiceRemarks).text.toString()
        // Position 0 is the "select your car" placeholder added by listTypeCars, so choosing it
        // counts as empty.
        val type_of_car: String = requireView().findViewById<AppCompatSpinner>(R.id.acsTruckServiceTypeOfCars).let { if (it.selectedItemPosition > 0) it.selectedItem.toString() else "" }

        if (TextUtils.isEmpty(date)) {
            Toast.makeText(context, "Date Required", Toast.LENGTH_SHORT).show()
        } else if (TextUtils.isEmpty(type_of_car)) {
            Toast.makeText(context, "Choose a Car", Toast.LENGTH_SHORT).show()
        } else if (TextUtils.isEmpty(location)) {
            Toast.makeText(context, "Location Required", Toast.LENGTH_SHORT).show()
        } else if (TextUtils.isEmpty(name)) {
            Toast.makeText(context, "Name Required", Toast.LENGTH_SHORT).show()
        } else if (TextUtils.isEmpty(phone)) {
            Toast.makeText(context, "Phone Required", Toast.LENGTH_SHORT).show()
        } else if (TextUtils.isEmpty(email)) {
            Toast.makeText(context, "Email Required", Toast.LENGTH_SHORT).show()
        } else if (TextUtils.isEmpty(remarks)) {
            Toast.makeText(context, "Remarks Required", Toast.LENGTH_SHORT).show()
        } else if (!requireView().findViewById<CheckBox>(R.id.cbTerms_conditons).isChecked) {
            Toast.makeText(context, "Terms & Conditons Required", Toast.LENGTH_SHORT).show()
        } else {


            truckService()
        }

    }

    fun truckService() {

        (activity as BaseActivity).showProgress()
        // The parameters below are sent as a form-encoded POST body through getParams.
        val url = AppUtils.API_URL + "app/App_Truck_Service.php"
        val params = HashMap<String, String>()
        params["uid"] = PreferenceUtils.getRegisterId(requireContext())
        // These come from the schedule dialog fields, not from the date text box.
        params["date"] = date
        params["ship_hour"] = time
        params["ship_min"] = time
        // validate has already ensured a real car type, not the placeholder, is selected.
        params["typeofcar"] = requireView().findViewById<AppCompatSpinner>(R.id.acsTruckServiceTypeOfCars).selectedItem.toString()
        // Both values must be non-null here. shopName comes from the store's shop name in
        // onViewCreated, or from dialog.
        params["toplace"] = toPlace!!
        params["yourlocation"] = requireView().findViewById<EditText>(R.id.etTruckServiceLocation).text.toString()
        params["garagaesto"] = shopName!!
        params["name"] = requireView().findViewById<EditText>(R.id.etTruckServiceName).text.toString()
        params["phone"] = requireView().findViewById<EditText>(R.id.etTruckServicePhone).text.toString()
        params["email"] = requireView().findViewById<EditText>(R.id.etTruckServiceEmail).text.toString()
        params["remarks"] = requireView().findViewById<EditText>(R.id.etTruckServiceRemarks).text.toString()
        params["payment_method"] = paymentType
        params["garages"] = shopName!!
        // joinToString defaults to ", ". Services "Tow" priced "5" and "Jump" priced "2.5" give
        // "Tow, Jump" and amount "7.5", and null services send "" for both.
        params["services"] = services?.joinToString { it.name } ?: ""
        params["amount"] = services?.sumByDouble { it.price.toDouble() }?.toString() ?: ""

        // Sends "" when no saved address is selected.
        params["sid"] = addressChooseView.selectedId ?: ""
        params["lat"] = location?.latitude?.toString() ?: ""
        params["long"] = location?.longitude?.toString() ?: ""
        Log.e("params", "params = $params")

        // The response is delivered on the main thread, and progress is hidden before any other
        // step so every return path clears it.
        val sr = object : StringRequest(Request.Method.POST, url, Response.Listener { sResponse ->
            Log.d("TruckServiceFragment", "sResponse = $sResponse")
            (activity as BaseActivity).hideProgress()
            // An empty body ends the handling with the form left as it was and the screen still
            // shown.
            if (TextUtils.isEmpty(sResponse)) return@Listener
            // A body that is not JSON, such as an error page, is shown as a failed booking.
            val obj = try { JSONObject(sResponse) } catch (e: JSONException) {
                Toast.makeText(context, "Error while sending SMS, Please try later", Toast.LENGTH_SHORT).show()
                return@Listener
            }

            // The "message" key clears the text boxes but not the car spinner, the radio choices
            // or the terms box.
            if (obj.has("message")) {
                requireView().findViewById<EditText>(R.id.etTruckServiceDate).setText("")
                requireView().findViewById<EditText>(R.id.etTruckServiceLocation).setText("")
                requireView().findViewById<EditText>(R.id.etTruckServiceName).setText("")
                requireView().findViewById<EditText>(R.id.etTruckServicePhone).setText("")
                requireView().findViewById<EditText>(R.id.etTruckServiceEmail).setText("")
                requireView().findViewById<EditText>(R.id.etTruckServiceRemarks).setText("")
            }

            // Example: KNET with a non-empty pay_url pushes PaymentFragment. Cash, or a missing
            // pay_url, shows any message and pops back even when there was no message.
            if (TextUtils.equals(paymentType, "knet") &&
                    obj.has("pay_url") && !TextUtils.isEmpty(obj.getString("pay_url"))) {
                mFragmentNavigation.pushFragment(PaymentFragment.newInstance(PaymentFragment.TYPE_TRUCK_SERVICE, obj.getString("pay_url")))
            } else {

                val result = obj.optString("message")
                if (!TextUtils.isEmpty(result)) {
                    Toast.makeText(context, result, Toast.LENGTH_SHORT).show()
                }
                mFragmentNavigation.popFragment()
            }

        }, Response.ErrorListener { error ->
            error.printStackTrace()
            (activity as BaseActivity).hideProgress()

            // Only HTTP 422 gets a toast; any other failure just hides progress and keeps the
            // form.
            if (error.networkResponse != null && error.networkResponse.statusCode == 422) {
                Toast.makeText(context, "Error while sending SMS, Please try later", Toast.LENGTH_SHORT).show()
            }
        }) {
            override fun getParams(): Map<String, String> {
                return params
            }

        }
        // Each attempt may wait 120000 ms (two minutes) before Volley retries with the default
        // count and backoff.
        sr.retryPolicy = DefaultRetryPolicy(
                120000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        queue.add(sr)

    }

    /**
     * The chosen garage replaces shopName with its English shop name, whatever the app
     * language.
     */
    fun dialog(isChange: Boolean) {
        // isChange is passed straight to the dialog. The callback sets the dealer image, address
        // and phone from the chosen garage.
        MakeAnOrderDialogFragment.newInstance(isChange) { truckServiceDialogResponse: MakeAnOrderResponse ->
            Glide.with(requireContext()).load(truckServiceDialogResponse.image).into(requireView().findViewById<ImageView>(R.id.ivTruckServiceDealer))
            requireView().findViewById<TextView>(R.id.tvTruckServiceAddress).text = truckServiceDialogResponse.shopaddressEnglish
            requireView().findViewById<TextView>(R.id.tvTruckServicePhone).text = truckServiceDialogResponse.phone
            shopName = truckServiceDialogResponse.shopnameEnglish
        }.show(requireActivity().supportFragmentManager, "MakeAnOrderDialogFragment")
    }

    /**
     * Shows progress until the GET for car types finishes, whether it succeeds or fails.
     */
    fun listTypeCars() {
        (activity as BaseActivity).showProgress()

        val url = AppUtils.API_URL + "app/App_get_types_cars.php"

        queue.add(GsonRequest(Request.Method.GET, url, Array<TypeCarResponse>::class.java, null,
                Response.Listener {
                    // A null response leaves the spinner without an adapter. Otherwise only the
                    // first array element's typeCars are read, so the response needs at least one
                    // element.
                    it?.let {
                        // The placeholder goes first so that validate can treat position 0 as no
                        // choice.
                        val spinnerArray = mutableListOf(getString(R.string.select_your_car))
                        spinnerArray.addAll(it[0].typeCars ?: listOf())
                        val spinnerArrayAdapter = object : TypeCarAdapter(requireContext(), spinnerArray) {}
                        requireView().findViewById<AppCompatSpinner>(R.id.acsTruckServiceTypeOfCars)
                                .adapter = spinnerArrayAdapter
                    }

                    (activity as BaseActivity).hideProgress()
                },
                Response.ErrorListener { error ->
                    (activity as BaseActivity).hideProgress()
                }
        ))
    }

    fun truckServicePrice() {
        // Prices "5" and "2.5" show "7.5 KD". Null services show "0 KD", and an empty list shows
        // "0.0 KD".
        requireView().findViewById<TextView>(R.id.tvTruckServicePrice).text = (services?.sumByDouble { it.price.toDouble() }?.toString()
                ?: "0") + " KD"
    }

    /**
     * An inner class, so it can use the fragment's layoutInflater. Items are copied once, and
     * later changes to the passed list are not shown.
     */
    inner class Adapter(val services: ArrayList<TruckStoreService>?) : RecyclerView.Adapter<Adapter.ViewHolder>() {
        val items = ArrayList<TruckStoreService>()

        init {
            services?.let { items.addAll(it) }
        }

        override fun onCreateViewHolder(container: ViewGroup, viewType: Int): Adapter.ViewHolder {
            return ViewHolder(layoutInflater.inflate(R.layout.list_item_quick_splash_store_vehicles, container, false))
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: Adapter.ViewHolder, position: Int) {
            holder.bind(items[position])
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            init {
                // Set once per holder in init rather than per bind, so every row shows no detail
                // button and a checked box.
                itemView.findViewById<AppCompatButton>(R.id.btnDetail).visibility = View.GONE
                itemView.findViewById<AppCompatCheckBox>(R.id.cbActive).isChecked = true
            }

            fun bind(item: TruckStoreService) {
                itemView.findViewById<TextView>(R.id.tvName).text = item.name
                // The price string is joined to "KD" without a space, so "5" shows as "5KD".
                itemView.findViewById<TextView>(R.id.tvPrice).text = item.price + "KD"
            }
        }
    }

    companion object {
        /**
         * The keys written here are the same ones onViewCreated reads, and either value may be
         * null.
         */
        fun newInstance(store: TruckServiceResponse?, services: ArrayList<TruckStoreService>?): TruckServiceFragment {
            val args = Bundle()
            args.putParcelable("store", store)
            args.putParcelableArrayList("services", services)
            val fragment = TruckServiceFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
