/*
 * Shows a booking form for a quick splash service at one store, for a list of vehicle services
 * passed in as fragment arguments. onViewCreated fills the store header, the service rows through
 * the inner Adapter and the total price, loads car types into a spinner, and wires the radio pairs
 * into toPlace and paymentType and the schedule dialog into date and time. It also asks for coarse
 * location permission; if granted, it fills the location field and stores a one-time GPS fix. The
 * pay button runs validate, which calls quickSplash only when every check passes. quickSplash
 * posts the form and then either opens a KNET payment page or shows the server message and pops
 * the screen.
 */
package `in`.torrefen.gogarages.ui.quickSplash

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.Toast

import butterknife.ButterKnife

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.bumptech.glide.Glide
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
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

import io.nlopez.smartlocation.OnLocationUpdatedListener
import io.nlopez.smartlocation.SmartLocation
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.android.synthetic.main.fragment_quick_splash.*
import kotlinx.android.synthetic.main.list_item_quick_splash_store_vehicles.view.*

import org.json.JSONException
import org.json.JSONObject

/**
 * Build it through newInstance, because onViewCreated reads its arguments with a non-null
 * assertion.
 */
class QuickSplashFragment : BaseFragment() {

    private lateinit var addressChooseView: AddressChooseView
    /**
     * Read from the "store" argument in onViewCreated and used for the header, the shop name and
     * garageToId.
     */
    var store: SplashStoreResponse? = null
    /**
     * Read from the "services" argument; it drives the list rows, the displayed total and the
     * services and amount form fields.
     */
    var vehicles: ArrayList<QuickSplashVehicle>? = null
    /**
     * cbOne and cbTwo are bound in onViewCreated, and reading them before that throws because they
     * are lateinit.
     */
    internal lateinit var cbOne: RadioButton
    internal lateinit var cbTwo: RadioButton
    internal var fragCount: Int = 0
    var typeCar: ArrayList<TypeCarResponse> = ArrayList()
    /**
     * The default matches what the credit button sets, so an untouched payment choice still counts
     * as KNET in quickSplash.
     */
    var paymentType: String = "knet"
    internal lateinit var mCredit: RadioButton
    internal lateinit var mCash: RadioButton
    var myCalendar = Calendar.getInstance()
    /**
     * Set to the English or Arabic shop name from the current language, and sent as both
     * garagaesto and garages.
     */
    var shopName: String? = null
    var location: Location? = null
    /**
     * The default equals cbOne's value, so toplace is never empty even if neither destination
     * button is tapped.
     */
    var toPlace: String? = "Destination to Location"
    /**
     * Both the car type request and the booking request of this screen are added to this queue.
     */
    private val queue by screenQueue()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_quick_splash, container, false)
        ButterKnife.bind(this, view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Throws if the fragment was created without arguments, for example without newInstance.
        val bundle = arguments!!
        store = bundle.getParcelable("store")
        vehicles = bundle.getParcelableArrayList("services")

        Glide.with(context!!).load(store?.logo).into(ivStoreLogo)
        tvStorePhone.text = store?.phone
        // Only the "en" language takes the English address and name; every other language uses the
        // Arabic fields.
        if (LocaleManager.getLanguage(context!!) == "en") {
            tvStoreLocation.text = store?.addressEnglish
            shopName = store?.shopnameEnglish
        } else {
            tvStoreLocation.text = store?.addressArabic
            shopName = store?.shopnameArabic
        }
        // Passed to ScheduleTimingsDialog so the offered slots belong to this store.
        garageToId = store?.shopID

        // The adapter copies the list when it is built, so later changes to vehicles do not show
        // in the rows.
        rvList.adapter = this.Adapter(vehicles)
        (activity as BaseActivity).supportActionBar!!.hide()
        (activity as BaseActivity).initToolbar(toolbar, false)
        (activity as BaseActivity).supportActionBar!!.setDisplayShowTitleEnabled(false)

        // Loads asynchronously; the spinner is filled when the response arrives.
        listTypeCars()
        quickSplashPrice()

        // Registered as a lifecycle observer; its selectedId is sent later as the sid form field.
        addressChooseView = AddressChooseView(rlAddress, requireFragmentManager(), mFragmentNavigation, lifecycle)
        lifecycle.addObserver(addressChooseView)

        flQuickSplashPayNow.setOnClickListener { validate() }

        ivLogin.setOnClickListener {
            mFragmentNavigation.pushFragment(MyAccountWrapperFragment.newInstance())
        }

        cbOne = view.findViewById<View>(R.id.cbQuickSplash) as RadioButton
        cbTwo = view.findViewById<View>(R.id.cbQuickSplashTwo) as RadioButton
        mCredit = view.findViewById<View>(R.id.cbCredit) as RadioButton
        mCash = view.findViewById<View>(R.id.cbCash) as RadioButton

        // Tapping a whole row checks its radio button, and that button's listener then clears the
        // other one.
        view.findViewById<LinearLayout>(R.id.llPayByCredits).setOnClickListener { mCredit.isChecked = true }
        view.findViewById<LinearLayout>(R.id.llPayByCashs).setOnClickListener { mCash.isChecked = true }
        // Toggles the terms box, which validate requires to be checked before submitting.
        view.findViewById<LinearLayout>(R.id.terms_conditions).setOnClickListener {
            cbTerms_conditons.isChecked = !cbTerms_conditons.isChecked
        }

        tvTermsAndConditions.setOnClickListener {
            WebViewDialogFragment
                    .newPageInstance(requireContext(), "3", "terms")
                    .show(childFragmentManager, "WebViewDialogFragment")
        }
        // The two destination buttons clear each other when checked, so they act as one choice. An
        // unchecked event changes nothing, so toPlace keeps the last value chosen.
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
        // Only this branch sets "knet", the single value that can route the booking to the payment
        // page.
        mCredit.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                mCash.isChecked = false
                paymentType = "Pay by KNET Card"
                paymentType = "knet"
            }
        }
        // With cash, quickSplash never opens the payment page; it shows the message and pops the
        // screen.
        mCash.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                mCredit.isChecked = false
                paymentType = "Cash on Delivery"
            }
        }
        // The date field opens the schedule picker and keeps the chosen date and slot
        val edittext = view.findViewById<View>(R.id.etQuickSplashDate) as EditText
        edittext.setOnClickListener {
            ScheduleTimingsDialog.newInstance(garageToId) { date, selectedSlot ->
                this.date = date ?: ""
                this.time = selectedSlot ?: ""
                edittext.setText("$date  $selectedSlot")
            }.show(childFragmentManager, "ScheduleTimingsDialog")
        }
        // The time spinner stays hidden because the time comes from the slot chosen in the
        // schedule dialog.
        spQuickSplashTime.visibility = View.GONE
        flQuickSplashChangeLocation.setOnClickListener {
            try {
                val i = Intent(requireContext(), LocationPickerActivity::class.java)
                // Request code 2 is read back in onActivityResult through LocationPickerActivity.
                startActivityForResult(i, 2)
            } catch (ignored: GooglePlayServicesRepairableException) {
            } catch (ignored: GooglePlayServicesNotAvailableException) {
            }
        }
        // Runs on every view creation, so the permission check and location lookups repeat when
        // the view is rebuilt.
        fetchLocation()
    }

    /**
     * Asks for coarse location through Dexter. On denial, the dialog listener explains why the
     * permission is needed. On grant, two lookups start: one writes an address string into the
     * location field, and one stores a single fix whose coordinates become lat and long.
     */
    private fun fetchLocation() {
        val dialogPermissionListener = DialogOnDeniedPermissionListener.Builder.withContext(context)
                .withTitle("Location permission")
                .withMessage("Location permission is needed to fetch your current location")
                .withButtonText(android.R.string.ok)
                .build()
        val compositePermissionListener = CompositePermissionListener(dialogPermissionListener,
                object : PermissionListener {
                    override fun onPermissionGranted(response: PermissionGrantedResponse?) {
                        // The lookup runs on the io scheduler and delivers on the main thread,
                        // because it sets view text. An error shows its message as a toast.
                        val disposable: Disposable = LocationProvider(requireContext())
                                .getLastLocation()
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({
                                    etQuickSplashLocation.setText(it)
                                }, {
                                    Util.showToast(requireContext(), it.message)
                                })
                        compositeDisposable.add(disposable)
                        SmartLocation.with(context)
                                .location()
                                .oneFix()
                                .start(object : OnLocationUpdatedListener {
                                    // The fix may be null; quickSplash then sends empty lat and
                                    // long.
                                    override fun onLocationUpdated(location: Location?) {
                                        this@QuickSplashFragment.location = location
                                    }
                                })
                    }

                    override fun onPermissionDenied(response: PermissionDeniedResponse?) {
                    }

                    override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest?, token: PermissionToken?) {

                    }
                })
        Dexter.withActivity(requireActivity())
                .withPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                .withListener(compositePermissionListener)
                .check()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A place result with request code 1 puts the place name into the location field; a null
        // place leaves the field unchanged.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            val place = PlaceAutocomplete.getPlace(context, data)
            if (place != null) {
                etQuickSplashLocation.setText(place.name.toString())
            }
        }
        // The picker result text replaces whatever the location field held, including the text
        // from fetchLocation.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            etQuickSplashLocation.setText(LocationPickerActivity.getLocation(requireContext(), data))
        }
    }

    /**
     * date and time are filled by the schedule dialog callback and read by quickSplash when it
     * builds the form.
     */
    var date = ""
    var time = ""
    /**
     * Formats myCalendar as two-digit day, month and year with slashes. Locale.US keeps the digits
     * Western whatever the device language is.
     */
    private fun updateLabel() {
        val myFormat = "dd/MM/yy"
        val sdf = SimpleDateFormat(myFormat, Locale.US)
        date = sdf.format(myCalendar.time)
        etQuickSplashDate.setText(date)
    }

    /**
     * A display-only list with one row per service. Each row shows the service, its vehicle and
     * the price.
     */
    inner class Adapter(val vehicles: ArrayList<QuickSplashVehicle>?) : androidx.recyclerview.widget.RecyclerView.Adapter<Adapter.ViewHolder>() {

        val items = ArrayList<QuickSplashVehicle>()

        /**
         * A null list leaves items empty, so getItemCount returns zero.
         */
        init {
            if (vehicles != null)
                items.addAll(vehicles)
        }

        override fun onCreateViewHolder(container: ViewGroup, viewType: Int): ViewHolder {
            val view = layoutInflater.inflate(R.layout.list_item_quick_splash_store_vehicles, container, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            holder.bind(item)
        }

        inner class ViewHolder(view: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(view) {

            /**
             * Rows are display-only: the detail button is hidden and the check box starts checked.
             */
            init {
                itemView.btnDetail.visibility = View.GONE
                itemView.cbActive.isChecked = true
            }

            fun bind(item: QuickSplashVehicle) {
                itemView.tvName.text = item.servicesName + " (" + item.veichleName + ")"
                // The unit is appended without a space, so a price of "5" shows as "5KD".
                itemView.tvPrice.text = item.price + "KD"
            }

        }

    }

    /**
     * Fetches the car types and shows progress until either listener hides it. Only the first
     * array element's typeCars are used, after a placeholder string at position 0. For example,
     * ["Sedan","SUV"] becomes [placeholder, "Sedan", "SUV"]. validate treats position 0 as no car
     * chosen.
     */
    fun listTypeCars() {
        (activity as BaseActivity).showProgress()
        val url = AppUtils.API_URL + "app/App_get_types_cars.php"
        val jsonReq = GsonRequest<Array<TypeCarResponse>>(Request.Method.GET, url, Array<TypeCarResponse>::class.java, null,
                Response.Listener {
                    if (it != null) {
                        val selectTypeCar = mutableListOf(getString(R.string.select_your_car))

                        val rest = it[0].typeCars
                        // A null typeCars list leaves only the placeholder in the spinner.
                        selectTypeCar.addAll(rest ?: emptyList())

                        val spinnerAdapter = object : TypeCarAdapter(context!!, selectTypeCar) {}
                        acsQucikSplashTypeOfCar.adapter = spinnerAdapter
                    }
                    (activity as BaseActivity).hideProgress()
                },
                Response.ErrorListener {
                    (activity as BaseActivity).hideProgress()
                })
        queue.add(jsonReq)
    }

    var garageToId: String? = null

    /**
     * Checks the fields in a fixed order: date, car, location, name, phone, email, remarks and
     * terms. The first failure shows a toast and stops. Fields are tested only for emptiness, so a
     * single space passes.
     */
    fun validate() {
        val date = etQuickSplashDate.text.toString()
        val yourLocation = etQuickSplashLocation.text.toString()
        val name = etQuickSplashName.text.toString()
        val phone = etQuickSplashPhone.text.toString()
        val email = etQuickSplashEmail.text.toString()
        val remarks = etQuickSplashRemarks.text.toString()
        // Position 0 is the placeholder from listTypeCars, so choosing it yields an empty string
        // and fails the car check.
        val typeofcar = if (acsQucikSplashTypeOfCar.selectedItemPosition > 0) acsQucikSplashTypeOfCar.selectedItem.toString() else ""
        if (date.isEmpty()) {
            Toast.makeText(context, "Date Required", Toast.LENGTH_SHORT).show()
        } else if (typeofcar.isEmpty()) {
            Toast.makeText(context, "Choose a Car", Toast.LENGTH_SHORT).show()
        } else if (yourLocation.isEmpty()) {
            Toast.makeText(context, "Location Required", Toast.LENGTH_SHORT).show()
        } else if (name.isEmpty()) {
            Toast.makeText(context, "Name Required", Toast.LENGTH_SHORT).show()
        } else if (phone.isEmpty()) {
            Toast.makeText(context, "Phone Required", Toast.LENGTH_SHORT).show()
        } else if (email.isEmpty()) {
            Toast.makeText(context, "Email Required", Toast.LENGTH_SHORT).show()
        } else if (remarks.isEmpty()) {
            Toast.makeText(context, "Remarks Required", Toast.LENGTH_SHORT).show()
        } else if (!cbTerms_conditons.isChecked) {
            Toast.makeText(context, "Terms & Conditons Required", Toast.LENGTH_SHORT).show()
        } else {
            quickSplash()
        }
    }

    /**
     * Collects the form fields into a map and posts them as form data. The progress indicator
     * stays up until one of the listeners hides it.
     */
    fun quickSplash() {
        (activity as BaseActivity).showProgress()
        val url = AppUtils.API_URL + "app/App_Quick_Splash.php"
        val params = HashMap<String, String>()
        params["uid"] = PreferenceUtils.getRegisterId(context!!)
        params["date"] = date
        params["ship_hour"] = time
        params["ship_min"] = time
        params["typeofcar"] = acsQucikSplashTypeOfCar.selectedItem.toString()
        // Both values must be non-null or the submit throws. shopName is null when the store or
        // its shop name for the current language is missing.
        params["toplace"] = toPlace!!
        params["yourlocation"] = etQuickSplashLocation.text.toString()
        params["garagaesto"] = shopName!!
        params["name"] = etQuickSplashName.text.toString()
        params["phone"] = etQuickSplashPhone.text.toString()
        params["email"] = etQuickSplashEmail.text.toString()
        params["remarks"] = etQuickSplashRemarks.text.toString()
        params["payment_method"] = paymentType
        params["garages"] = shopName!!
        // joinToString uses ", " as the separator. For example, two vehicles give "Wash (Sedan),
        // Polish (SUV)".
        params["services"] = vehicles?.joinToString(transform = { "${it.servicesName} (${it.veichleName})" }) ?: ""
        // Sums the prices as doubles. For example, "2.5" and "3" give "5.5"; a null list sends an
        // empty string.
        params["amount"] = vehicles?.sumByDouble { it.price.toDouble() }?.toString() ?: ""
        // Missing values become empty strings rather than being left out of the form.
        params["sid"] = addressChooseView.selectedId ?: ""
        params["lat"] = location?.latitude?.toString() ?: ""
        params["long"] = location?.longitude?.toString() ?: ""
        Log.e("params", "params = " + params)
        val stringPostReq = object : StringRequest(Request.Method.POST, url,
                Response.Listener { sResponse ->
                    Log.d("QuickSplashFragment", "sResponse = $sResponse")
                    (activity as BaseActivity).hideProgress()
                    // An empty body only hides progress, and the form stays as filled.
                    if (!TextUtils.isEmpty(sResponse)) {
                        // A body that is not JSON, such as an error page, is shown as a failed booking.
                        val json = try { JSONObject(sResponse) } catch (e: JSONException) {
                            Toast.makeText(context, "Error while sending SMS, Please try later", Toast.LENGTH_SHORT).show()
                            return@Listener
                        }
                        // Any message key clears the text fields; the spinner, radio buttons and
                        // terms box keep their state.
                        if (json.has("message")) {
                            etQuickSplashDate.setText("")
                            etQuickSplashLocation.setText("")
                            etQuickSplashName.setText("")
                            etQuickSplashPhone.setText("")
                            etQuickSplashEmail.setText("")
                            etQuickSplashRemarks.setText("")
                        }
                        // The payment page opens only for knet with a non-empty pay_url. Cash, or
                        // knet without a URL, shows any message and leaves the screen.
                        if (TextUtils.equals(this@QuickSplashFragment.paymentType, "knet") && json.has("pay_url") && !TextUtils.isEmpty(json.getString("pay_url"))) {
                            mFragmentNavigation.pushFragment(PaymentFragment.newInstance(PaymentFragment.TYPE_QUICK_SPLASH, json.getString("pay_url")))
                        } else {
                            val message = json.optString("message")
                            if (!TextUtils.isEmpty(message)) {
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                            }
                            mFragmentNavigation.popFragment()
                        }
                    }
                },
                Response.ErrorListener { t ->
                    t.printStackTrace()
                    (activity as BaseActivity).hideProgress()
                    // Only status 422 shows a toast; other failures just hide progress, and the
                    // form is kept for another try.
                    if (t.networkResponse != null && t.networkResponse.statusCode == 422) {
                        Toast.makeText(context, "Error while sending SMS, Please try later", Toast.LENGTH_SHORT).show()
                    }
                }) {
            // Volley encodes this map as the form body of the POST.
            override fun getParams(): Map<String, String> {
                return params
            }
        }
        // Each attempt may take up to 120000 ms, which is two minutes, before Volley's default
        // retry count and backoff apply.
        stringPostReq.retryPolicy = DefaultRetryPolicy(
                120000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        queue.add(stringPostReq)
    }

    /**
     * Shows the sum of the vehicle prices with a space before the unit. For example, "2" and "3"
     * give "5.0 KD", and a null list gives "0 KD".
     */
    fun quickSplashPrice() {
        val totalPrice = vehicles?.sumByDouble { it.price.toDouble() }?.toString() ?: "0"
        tvQuickSplashPrice.text = "$totalPrice KD"
    }

    companion object {
        /**
         * Stores the arguments under the "store" and "services" keys that onViewCreated reads
         * back.
         */
        fun newInstance(store: SplashStoreResponse?, vehicles: ArrayList<QuickSplashVehicle>?): QuickSplashFragment {
            val args = Bundle()
            args.putParcelable("store", store)
            args.putParcelableArrayList("services", vehicles)
            val fragment = QuickSplashFragment()
            fragment.arguments = args
            return fragment
        }


    }
}
