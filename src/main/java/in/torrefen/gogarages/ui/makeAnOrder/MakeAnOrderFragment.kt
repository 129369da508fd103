/*
 * Collects the details of an order and posts it to the server: car type, destination kind, dealer,
 * arrival slot, pickup location, contact fields, payment method and acceptance of the terms. When
 * the view is created, it starts GET requests for the car types and the service price, wires the
 * radio buttons so they fill toPlace, shopName and paymentType, and asks for location permission
 * to prefill the pickup text. Picking a dealer sets garageToId, which ScheduleTimingsDialog uses
 * to offer slots, and every change of dealer or destination clears the chosen slot. Pay now runs
 * validate, which calls makeAnOrder only when every check passes. makeAnOrder builds the POST body
 * from the fields and the views at that moment, then opens a payment page for "knet" orders or
 * shows the server message.
 */
package `in`.torrefen.gogarages.ui.makeAnOrder

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.Toolbar

import butterknife.ButterKnife

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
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
import `in`.torrefen.gogarages.ui.models.ServicePriceResponse
import `in`.torrefen.gogarages.ui.more.WebViewDialogFragment
import `in`.torrefen.gogarages.ui.myaccount.MyAccountWrapperFragment
import `in`.torrefen.gogarages.ui.specialDeal.TypeCarAdapter
import `in`.torrefen.gogarages.ui.specialDeal.TypeCarResponse
import `in`.torrefen.gogarages.utils.AppUtils
import `in`.torrefen.gogarages.utils.EELViewUtils
import `in`.torrefen.gogarages.utils.LocaleManager
import `in`.torrefen.gogarages.utils.PreferenceUtils
import `in`.torrefen.gogarages.utils.Util
import `in`.torrefen.gogarages.utils.screenQueue

import io.nlopez.smartlocation.OnLocationUpdatedListener
import io.nlopez.smartlocation.SmartLocation
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

/**
 * The fields below are the shared state between the click listeners, the dialog callbacks and
 * makeAnOrder, which reads them when the order is sent.
 */
class MakeAnOrderFragment : BaseFragment() {

    /**
     * Set only when a dealer is picked in dialog. It stays null until then and is passed as is to
     * ScheduleTimingsDialog.
     */
    var garageToId: String? = null
    /**
     * Filled by a single SmartLocation fix after permission is granted. While it is null, the
     * order sends empty lat and long.
     */
    var location: Location ?= null
    internal lateinit var mEELViewUtils: EELViewUtils
    /**
     * Sent as "garagaesto". makeAnOrder unwraps it with !!, so it must never be set to null. Every
     * destination radio resets it to an empty string.
     */
    var shopName: String? = ""
    var typeCar = ArrayList<TypeCarResponse>()
    /**
     * Read only by updateLabel.
     */
    var myCalendar = Calendar.getInstance()
    /**
     * The default "knet" matches a credit payment. The same string decides, after the order
     * response, whether a pay_url is opened.
     */
    var paymentType = "knet"
    /**
     * Overwritten with one of three labels by the destination radios. This initial text is sent as
     * "toplace" if none was ever checked. makeAnOrder unwraps it with !!.
     */
    var toPlace: String? = "Destination to Location"
    /**
     * Written by setArrivalDateTime and updateLabel, and read by makeAnOrder.
     */
    var date = ""
    var time = ""
    internal lateinit var cbOne: RadioButton
    internal lateinit var cbTwo: RadioButton
    internal lateinit var cbPayByCredit: RadioButton
    internal lateinit var cbPayByCash: RadioButton
    internal var fragCount = 0
    /**
     * Its selectedId is sent as "sid". It is created in onViewCreated, so makeAnOrder must not run
     * before the view exists.
     */
    private lateinit var addressChooseView: AddressChooseView
    /**
     * The car types, price and order requests are all added to this queue.
     */
    private val queue by screenQueue()
    /**
     * Only inflates and binds. All lookups and listeners are set in onViewCreated, where
     * requireView is available.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.fragment_make_an_order, container, false)
        ButterKnife.bind(this, view)
        return view
    }

    /**
     * The two GET requests start before any listener is attached, and the location fetch comes
     * last. The radio listeners only touch fields, so the order of the wiring steps is free.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val llMakeAnOrder1 = requireView().findViewById<LinearLayout>(R.id.llMakeAnOrder1)
        val llMakeAnOrder2 = requireView().findViewById<LinearLayout>(R.id.llMakeAnOrder2)


        mEELViewUtils = EELViewUtils(llMakeAnOrder1, llMakeAnOrder2)
        (activity as BaseActivity).supportActionBar!!.hide()
        (activity as BaseActivity).initToolbar(requireView().findViewById<Toolbar>(R.id.toolbar), false)
        (activity as BaseActivity).supportActionBar!!.setDisplayShowTitleEnabled(false)

        // Shows the progress indicator. Both the success and the error listener of listTypeCars
        // hide it again.
        listTypeCars()
        makeAnOrderPrice()

        // Handed the address layout, the fragment manager, the navigation and the lifecycle. It is
        // then registered as an observer, so it receives this fragment's lifecycle events.
        addressChooseView = AddressChooseView(requireView().findViewById<RelativeLayout>(R.id.rlAddress),
                        requireFragmentManager(), mFragmentNavigation, lifecycle)
        lifecycle.addObserver(addressChooseView)

        // Nothing is sent directly from here. validate shows the first missing field, or calls
        // makeAnOrder.
        requireView().findViewById<FrameLayout>(R.id.flPayNow).setOnClickListener {
            validate()
        }
        requireView().findViewById<AppCompatImageView>(R.id.ivLogin).setOnClickListener {
            mFragmentNavigation.pushFragment(MyAccountWrapperFragment.newInstance())
        }
        //InitUI
        cbOne = view.findViewById<RadioButton>(R.id.cbOne)
        cbTwo = view.findViewById<RadioButton>(R.id.cbTwo)
        cbPayByCredit = view.findViewById<RadioButton>(R.id.cvPayByCredit)
        cbPayByCash = view.findViewById<RadioButton>(R.id.cvPayByCash)

        // Tapping the whole row checks the radio. The checked-change listeners below then uncheck
        // the other payment option, because these buttons are not grouped for each other.
        view.findViewById<LinearLayout>(R.id.llPayByCredit).setOnClickListener {
            cbPayByCredit.setChecked(true)
        }

        view.findViewById<LinearLayout>(R.id.llPayByCash).setOnClickListener {
            cbPayByCash.setChecked(true)
        }

        // The row flips the checkbox state, and validate refuses the order while it is unchecked.
        view.findViewById<LinearLayout>(R.id.terms_conditions).setOnClickListener{requireView().findViewById<CheckBox>(R.id.cbTerms_conditons).isChecked =
                !requireView().findViewById<CheckBox>(R.id.cbTerms_conditons).isChecked
        }
        requireView().findViewById<TextView>(R.id.tvTermsAndConditions).setOnClickListener {
            val dialog= WebViewDialogFragment.newPageInstance(requireContext(), "3", "terms")
            dialog.show(childFragmentManager, "WebViewDialogFragment")
        }


        // When checked, it unchecks the garage option, records the destination, drops any earlier
        // dealer name, hides the dealer card and blanks the slot, since slots belong to a dealer.
        cbOne.setOnCheckedChangeListener { compoundButton, b ->
            if (b) {
                cbTwo.isChecked = false
                toPlace = "To a Company"
                shopName = ""
                requireView().findViewById<LinearLayout>(R.id.llMakeAnOrderDealer).visibility=View.GONE

                setArrivalDateTime("","")
            }
        }

        // A CompoundButton toggles before it calls its click listener. So the checked handler
        // above has already cleared shopName, and the dialog's pick then sets it again.
        cbOne.setOnClickListener {
            dialog(MakeAnOrderDialogFragment.TYPE_COMPANIES)
        }

        // Same as cbOne, but for garages: it unchecks cbOne, sets the garage label, clears the
        // dealer and blanks the slot.
        cbTwo.setOnCheckedChangeListener { compoundButton, b ->
            if (b) {
                cbOne.isChecked = false
                toPlace = "To a Garage"
                shopName = ""
                requireView().findViewById<LinearLayout>(R.id.llMakeAnOrderDealer).visibility=View.GONE

                setArrivalDateTime("","")
            }
        }

        cbTwo.setOnClickListener {
            dialog(MakeAnOrderDialogFragment.TYPE_GARAGES)
        }

        // Choosing a place unchecks cbOne, sets the label and hides the dealer card. No dialog
        // opens, and the date and time are left as they were.
        requireView().findViewById<RadioButton>(R.id.cbThree).setOnCheckedChangeListener { compoundButton, b ->
            if (b) {
                cbOne.isChecked = false
                toPlace = "To a Place"
                shopName = ""
                requireView().findViewById<LinearLayout>(R.id.llMakeAnOrderDealer).visibility=View.GONE

            }
        }



        // The two payment listeners keep exactly one option checked. paymentType holds the value
        // later sent as "payment_method".
        cbPayByCredit.setOnCheckedChangeListener { compoundButton, b ->
            if (b) {
                cbPayByCash.isChecked = false
                paymentType = "knet"
            }
        }

        cbPayByCash.setOnCheckedChangeListener { compoundButton, b ->
            if (b) {
                cbPayByCredit.isChecked = false
                paymentType = "Cash on Delivery"
            }
        }

        (view.findViewById<View>(R.id.etMakeAnOrderDate) as EditText).setOnClickListener {
            // The dialog receives the current garageToId, which may be null. The chosen date and
            // time come back through setArrivalDateTime.
            val dialog = ScheduleTimingsDialog.newInstance(garageToId) { date, time ->
                setArrivalDateTime(date, time)
            }
            dialog.show(childFragmentManager, "ScheduleTimingsDialog")
        }
        // The time is chosen in ScheduleTimingsDialog, so the separate time spinner stays hidden.
        requireView().findViewById<AppCompatSpinner>(R.id.spMakeAnOrderTime).visibility = View.GONE

        requireView().findViewById<Button>(R.id.btnChangeLocation).setOnClickListener {
            try {
                val intent = Intent(requireContext(), LocationPickerActivity::class.java)
                // Request code 2 is the one onActivityResult matches to read the picked location
                // name.
                startActivityForResult(intent, 2)
            } catch (e: GooglePlayServicesRepairableException) {
            } catch (e: GooglePlayServicesNotAvailableException) {
            }
        }
        requireView().findViewById<Button>(R.id.btnMakeAnOrderChange).visibility=View.GONE


        // The pickup text may be filled later, asynchronously, once the permission is granted.
        fetchLocation()
    }

    /**
     * Null is stored as an empty string in the fields. The date field shows both values with two
     * spaces between them, and is left empty when both are cleared.
     */
    fun setArrivalDateTime(date: String?, time: String?) {
        this.date = date ?: ""
        this.time = time ?: ""
        // The parameters, not the fields, are joined. For example, ("", "10:00") becomes "
        // 10:00", which trims to "10:00".
        requireView().findViewById<EditText>(R.id.etMakeAnOrderDate).setText((date + "  " + time).trim())
    }

    @SuppressLint("CheckResult")
    private fun fetchLocation() {
        val dialogOnDeniedPermissionListener: PermissionListener
        dialogOnDeniedPermissionListener = DialogOnDeniedPermissionListener.Builder.withContext(context)
                .withTitle("Location permission")
                .withMessage("Location permission is needed to fetch your current location")
                .withButtonText(android.R.string.ok)
                .build()

        val compositePermissionListener = CompositePermissionListener(dialogOnDeniedPermissionListener, object : PermissionListener {
            override fun onPermissionGranted(permissionGrantedResponse: PermissionGrantedResponse) {
                val locationProvider = LocationProvider(requireContext())
                // The last location is read on an IO thread and delivered on the main thread. The
                // subscription is kept in compositeDisposable, and any error is shown as a toast
                // with its message.
                compositeDisposable.add(locationProvider
                        .getLastLocation()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            // The result is a display string written into the pickup field. The
                            // user can still replace it through the location picker.
                            requireView().findViewById<EditText>(R.id.etGetLocation).setText(it)
                        }, {
                            Util.showToast(requireContext(), it.message)
                        }))

                // Only one fix is taken. Until it arrives, location stays null and the order sends
                // empty coordinates.
                SmartLocation.with(context).location().oneFix().start(OnLocationUpdatedListener {
                    location = it
                })
            }
            override fun onPermissionDenied(permissionDeniedResponse: PermissionDeniedResponse) {

            }

            override fun onPermissionRationaleShouldBeShown(permissionRequest: PermissionRequest, permissionToken: PermissionToken) {

            }
        })
        // Only coarse location is requested. The composite listener receives the result, including
        // the denial dialog.
        Dexter.withActivity(requireActivity())
                .withPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                .withListener(compositePermissionListener)
                .check()
    }

    //OpenPlacePicker
    @SuppressLint("MissingSuperCall")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Code 1 reads a Places autocomplete result, and code 2 reads the LocationPickerActivity
        // result. Both only replace the pickup text, and location keeps the device fix used for
        // lat and long.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                val place = PlaceAutocomplete.getPlace(context, data)
                if (place != null) {
                    requireView().findViewById<EditText>(R.id.etGetLocation).setText(place.name.toString())
                }
            }
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            val locationName = LocationPickerActivity.getLocation(requireContext(), data)
            requireView().findViewById<EditText>(R.id.etGetLocation).setText(locationName)
        }
    }

    /**
     * Picking a dealer stores its name in the app language as shopName and its id as
     * garageToId. It also clears the date and time, because ScheduleTimingsDialog offers slots for
     * that garageToId.
     */
    fun dialog(type: Int) {
        // The id is stored the same way in both branches. Only the address and the stored name
        // depend on whether the app language is "en"; any other language takes the Arabic fields.
        val dialog = MakeAnOrderDialogFragment.newInstance(type) { dealer: MakeAnOrderResponse ->
            Glide.with(context!!)
                    .load(dealer.image)
                    .into(requireView().findViewById<ImageView>(R.id.ivMakeAnOrderDealer))
            if (LocaleManager.getLanguage(context!!) == "en") {
                requireView().findViewById<TextView>(R.id.tvMakeAnOrderAddress).text = dealer.addressEnglish
                shopName = dealer.nameEnglish
                garageToId=dealer.id
            } else {
                requireView().findViewById<TextView>(R.id.tvMakeAnOrderAddress).text = dealer.addressArabic
                shopName = dealer.nameArabic
                garageToId=dealer.id
            }
            requireView().findViewById<TextView>(R.id.tvMakeAnOrderPhone).text = dealer.phone
            requireView().findViewById<LinearLayout>(R.id.llMakeAnOrderDealer).visibility=View.VISIBLE

            setArrivalDateTime("","")
        }
        // Shown on the activity's fragment manager, unlike the other dialogs, which use
        // childFragmentManager.
        dialog.show(activity!!.supportFragmentManager, "MakeAnOrderDialogFragment")
    }


    /**
     * Formats myCalendar as two-digit day, two-digit month and four-digit year. Locale.US keeps
     * the digits Western whatever the app language is. Only the date is written, so the field
     * loses any time text.
     */
    private fun updateLabel() {
        val myFormat = "dd-MM-yyyy"
        val sdf = SimpleDateFormat(myFormat, Locale.US)
        date = sdf.format(myCalendar.time)
        requireView().findViewById<EditText>(R.id.etMakeAnOrderDate).setText(date)
    }

    /**
     * Only the typeCars list of the first array element is used. It is placed after a "select your
     * car" entry at index 0, which is why validate treats position 0 as no choice.
     */
    fun listTypeCars() {
        (activity as BaseActivity).showProgress()
        val url = AppUtils.API_URL + "app/App_get_types_cars.php"
        queue.add(GsonRequest(Request.Method.GET,
                url,
                Array<TypeCarResponse>::class.java,
                null,
                object : Response.Listener<Array<TypeCarResponse>> {
                    override fun onResponse(responses: Array<TypeCarResponse>?) {
                        if (responses != null) {
                            var list = mutableListOf<String>(getString(R.string.select_your_car))
                            list.addAll(responses[0].typeCars?:listOf())

                            val spinnerAdapter = object : TypeCarAdapter(context!!, list){

                            }
                            requireView().findViewById<AppCompatSpinner>(R.id.acsMakeAnOrderTypeOfCars).adapter=spinnerAdapter
                            spinnerAdapter.notifyDataSetChanged()
                        }
                        (activity as BaseActivity).hideProgress()
                    }
                },
                object : Response.ErrorListener {
                    override fun onErrorResponse(error: VolleyError) {
                        (activity as BaseActivity).hideProgress()
                    }
                }))


    }


    /**
     * Checks run in a fixed order, and only the first failure is toasted. For example, with a date
     * set but the placeholder car selected, only "Choose a Car" appears. The date check reads the
     * field text, so any reset of the slot forces the user to pick a slot again.
     */
    fun validate() {
        val date = requireView().findViewById<EditText>(R.id.etMakeAnOrderDate).text.toString()
        // Position 0 is the placeholder entry added by listTypeCars, so it maps to an empty string
        // and fails the car check.
        val typeCar = requireView().findViewById<AppCompatSpinner>(R.id.acsMakeAnOrderTypeOfCars).let { if (it.selectedItemPosition > 0) it.selectedItem.toString() else "" }
        val location = requireView().findViewById<EditText>(R.id.etGetLocation).text.toString()
        val name = requireView().findViewById<EditText>(R.id.etMakeAnOrderName).text.toString()
        val phone = requireView().findViewById<EditText>(R.id.etMakeAnOrderPhone).text.toString()
        val email = requireView().findViewById<EditText>(R.id.etMakeAnOrderEmail).text.toString()
        val remarks = requireView().findViewById<EditText>(R.id.etMakeAnOrderRemarks).text.toString()

        if (TextUtils.isEmpty(date)) {
            Toast.makeText(context, "Date Required", Toast.LENGTH_SHORT).show()
        } else if (TextUtils.isEmpty(typeCar)) {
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
            Toast.makeText(context, "Terms & Conditions Required", Toast.LENGTH_SHORT).show()
        } else {
            makeAnOrder()

        }
    }

    /**
     * Reads the fields and the views again when it is called, rather than reusing the values
     * validate read. toPlace and shopName are unwrapped with !!.
     */
    fun makeAnOrder() {
        (activity as BaseActivity).showProgress()
        // Request a string response from the provided URL.
        val url = AppUtils.API_URL + "app/App_make_Order.php"
        val params = HashMap<String, String>()
        // The user id stored in preferences identifies who places the order.
        params["uid"] = PreferenceUtils.getRegisterId(context!!)
        params["date"] = date
        // The single time string fills both ship_hour and ship_min.
        params["ship_hour"] = time
        params["ship_min"] = time
        // validate has already ensured that this is not the placeholder entry.
        params["typeofcar"] = requireView().findViewById<AppCompatSpinner>(R.id.acsMakeAnOrderTypeOfCars).selectedItem.toString()
        params["toplace"] = toPlace!!
        params["yourlocation"] = requireView().findViewById<EditText>(R.id.etGetLocation).text.toString()
        params["garagaesto"] = shopName!!
        params["name"] = requireView().findViewById<EditText>(R.id.etMakeAnOrderName).text.toString()
        params["phone"] = requireView().findViewById<EditText>(R.id.etMakeAnOrderPhone).text.toString()
        params["email"] = requireView().findViewById<EditText>(R.id.etMakeAnOrderEmail).text.toString()
        params["remarks"] = requireView().findViewById<EditText>(R.id.etMakeAnOrderRemarks).text.toString()
        params["payment_method"] = paymentType
        // An empty string is sent when no address was chosen in addressChooseView.
        params["sid"] = addressChooseView.selectedId?:""
        // Without a fix, both lat and long are sent as empty strings.
        params["lat"] = location?.latitude?.toString() ?: ""
        params["long"] = location?.longitude?.toString() ?: ""

        Log.e("params", "params = $params")

        val orderRequest: StringRequest = object : StringRequest(Method.POST, url,
                object : Response.Listener<String?> {
                    override fun onResponse(sResponse: String?) {
                        Log.d("MakeAnOrderFragment", "sResponse = $sResponse")
                        (activity as BaseActivity).hideProgress()
                        // An empty body is ignored apart from hiding progress, which has already
                        // happened above.
                        if (!TextUtils.isEmpty(sResponse)) {
                            // A body that is not JSON, such as an error page, is shown as a failed order.
                            val json = try { JSONObject(sResponse) } catch (e: JSONException) {
                                Toast.makeText(context, "Error while sending SMS, Please try later", Toast.LENGTH_SHORT).show()
                                return
                            }
                            // Any response with a "message" key clears the text inputs. The
                            // spinner, the radios and the terms checkbox keep their state.
                            if (json.has("message")) {
                                //clearing inputs
                                requireView().findViewById<EditText>(R.id.etMakeAnOrderDate).setText("")
                                requireView().findViewById<EditText>(R.id.etGetLocation).setText("")
                                requireView().findViewById<EditText>(R.id.etMakeAnOrderName).setText("")
                                requireView().findViewById<EditText>(R.id.etMakeAnOrderPhone).setText("")
                                requireView().findViewById<EditText>(R.id.etMakeAnOrderEmail).setText("")
                                requireView().findViewById<EditText>(R.id.etMakeAnOrderRemarks).setText("")
                            }

                            // A payment page opens only when paymentType is "knet" and pay_url is
                            // present and non-empty. A cash order that receives a pay_url still
                            // takes the else branch and only shows the message.
                            if(TextUtils.equals(paymentType, "knet") && json.has("pay_url") && !TextUtils.isEmpty(json.getString("pay_url"))) {
                                mFragmentNavigation
                                        .pushFragment(PaymentFragment.newInstance(PaymentFragment.TYPE_MAKE_AN_ORDER, json.getString("pay_url")))
                            } else {
                                val message = json.optString("message")
                                if (!TextUtils.isEmpty(message)) {
                                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    }
                }, object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError) {
                error.printStackTrace()
                (activity as BaseActivity).hideProgress()
                // Only status 422 produces a toast. Other failures, or failures with no network
                // response, end silently after hiding progress.
                if(error.networkResponse != null) {
                    if (error.networkResponse.statusCode == 422) {
                        Toast.makeText(context, "Error while sending SMS, Please try later", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }) {
            // Volley form-encodes this map as the POST body.
            override fun getParams(): Map<String, String> {
                return params
            }
        }
        // Volley's DefaultRetryPolicy takes a 120000 ms timeout, one retry and a multiplier of 1.
        // The retry's timeout grows by 120000 × 1 to 240000 ms.
        orderRequest.retryPolicy = DefaultRetryPolicy(120000,//2min
                1,
                1f)
        queue.add(orderRequest)
    }

    /**
     * No progress is shown for this request, and errors are ignored, so the price label keeps its
     * layout text when the request fails.
     */
    fun makeAnOrderPrice() {
        val url = AppUtils.API_URL + "app/App_get_Service_Price.php"
        queue.add(GsonRequest(Request.Method.GET, url, ServicePriceResponse::class.java, null,
                Response.Listener { response ->
                    if (response != null) {
                        // A missing price shows as "0 KD". A price of 15 shows as "15 KD".
                        requireView().findViewById<TextView>(R.id.tvMakeAnOrderPrice).text = (response.makeAnOrderPrice?:"0").toString() + " KD"
                    }
                },
                Response.ErrorListener {
                }))
    }
}
