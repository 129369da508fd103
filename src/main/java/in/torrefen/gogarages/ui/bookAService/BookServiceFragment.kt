/*
 * Runs a form for booking a service. The user checks one of three services, picks a dealer from
 * the picker that service opens, fills in location, contact details, date, time and a message, and
 * submits. The three radio listeners keep one service checked and route to dialog, truckDialog or
 * quickSplashDialog, whose dealer callbacks fill the shared fields shopId and shopName and show
 * the dealer card. Date and time pickers write into myCalendar and into the date, hour and minute
 * fields, and a location picker started for a result fills the location field through
 * onActivityResult. Submitting runs validate, which shows one toast for the first missing value or
 * calls bookAService, and bookAService posts the field texts with the dealer and service and
 * clears the form on a reply.
 */
package `in`.torrefen.gogarages.ui.bookAService

import android.app.Activity.RESULT_OK
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.Nullable
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.android.volley.Request
import com.android.volley.Response
import com.bumptech.glide.Glide
import com.google.android.gms.location.places.ui.PlaceAutocomplete
import `in`.torrefen.gogarages.R
import `in`.torrefen.gogarages.TruckServiceDialogFragment
import `in`.torrefen.gogarages.sync.GsonRequest
import `in`.torrefen.gogarages.ui.activities.BaseActivity
import `in`.torrefen.gogarages.ui.auth.LoginResponse
import `in`.torrefen.gogarages.ui.fragment.BaseFragment
import `in`.torrefen.gogarages.ui.locationpicker.LocationPickerActivity
import `in`.torrefen.gogarages.ui.truckService.MakeAnOrderDialogFragment
import `in`.torrefen.gogarages.utils.AppUtils
import `in`.torrefen.gogarages.utils.LocaleManager
import `in`.torrefen.gogarages.utils.screenQueue
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap
import java.util.Locale

class BookServiceFragment : Fragment() {
    /**
     * Shared by the date and time pickers: each opens at the values held here and writes the
     * chosen ones back, so reopening a picker shows the last choice. It starts at the current date
     * and time.
     */
    var myCalendar = Calendar.getInstance()
    /**
     * Label of the service button checked last. It starts empty, is never cleared, and is posted
     * as services.
     */
    var services: String = ""
    /**
     * Both fields stay null until a dealer picker returns a dealer. After that they hold the
     * dealer picked last from any of the three pickers, whichever service is now checked.
     */
    var shopName: String? =null
    var shopId: String?= null
    private val queue by screenQueue()
    companion object {
        // Stores instance in the arguments under BaseFragment.ARGS_INSTANCE; nothing in this class
        // reads it back.
        fun newInstance(instance: Int) = BookServiceFragment().apply {
            arguments = Bundle().apply {
                putInt(BaseFragment.ARGS_INSTANCE, instance)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, @Nullable container: ViewGroup?, @Nullable savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment

        return inflater.inflate(R.layout.fragment_book, container, false)
    }

    /**
     * Every call to the host casts activity to BaseActivity, so the fragment must be hosted by one
     * or the cast throws ClassCastException.
     */
    override fun onViewCreated(view: View, @Nullable savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as BaseActivity).supportActionBar!!.hide()
        (activity as BaseActivity).initToolbar(requireView().findViewById<Toolbar>(R.id.toolbar), true)
        (activity as BaseActivity).supportActionBar!!.setDisplayShowTitleEnabled(false)

        requireView().findViewById<FrameLayout>(R.id.flBookServiceSubmit).setOnClickListener {
            validate()
        }

        requireView().findViewById<RadioButton>(R.id.cbBookServiceOne).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // Checking a service opens its dealer picker. The dealer chosen there fills
                // shopId, shopName and the dealer card.
                dialog(false)
                // Unchecking the other two fires their listeners with isChecked false, which do
                // nothing, so one check opens one picker. Tapping an already checked radio button
                // fires no change, so picking a new dealer for the same service takes checking
                // another service first.
                requireView().findViewById<RadioButton>(R.id.cbBookServiceTwo).isChecked = false
                requireView().findViewById<RadioButton>(R.id.cbBookServiceThree).isChecked = false
                // The posted service is the button's shown text, so it follows whatever string the
                // layout gives that button.
                services = requireView().findViewById<RadioButton>(R.id.cbBookServiceOne).text.toString()
            }
        }


        requireView().findViewById<RadioButton>(R.id.cbBookServiceTwo).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // Same steps as the first service, but the dealer comes from the truck picker.
                truckDialog(false)
                requireView().findViewById<RadioButton>(R.id.cbBookServiceOne).isChecked = false
                requireView().findViewById<RadioButton>(R.id.cbBookServiceThree).isChecked = false
                services = requireView().findViewById<RadioButton>(R.id.cbBookServiceTwo).text.toString()
            }
        }

        requireView().findViewById<RadioButton>(R.id.cbBookServiceThree).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // Same steps again, with the dealer coming from QuickSplashDialogFragment.
                quickSplashDialog(false)
                requireView().findViewById<RadioButton>(R.id.cbBookServiceOne).isChecked = false
                requireView().findViewById<RadioButton>(R.id.cbBookServiceTwo).isChecked = false
                services = requireView().findViewById<RadioButton>(R.id.cbBookServiceThree).text.toString()
            }
        }

        // monthOfYear is zero-based like Calendar.MONTH, so it is stored as given, and updateLabel
        // shows it one-based. For example, index 0 is shown as "01".
        val date = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            myCalendar.set(Calendar.YEAR, year)
            myCalendar.set(Calendar.MONTH, monthOfYear)
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            updateLabel()
        }

        var etBookServiceHour = view.findViewById<EditText>(R.id.etBookServiceHour)
        var etBookServiceMinute = view.findViewById<EditText>(R.id.etBookServiceMinute)
        // The picker opens at the date in myCalendar, which is today until a date has been set.
        requireView().findViewById<EditText>(R.id.etBookServiceDate).setOnClickListener {
            DatePickerDialog(requireActivity(), date,
                    myCalendar.get(Calendar.YEAR),
                    myCalendar.get(Calendar.MONTH),
                    myCalendar.get(Calendar.DAY_OF_MONTH)).show()

        }

        // hour runs from 0 to 23 even though the dialog is in 12-hour mode, so 3 PM gives 15 and
        // the hour field reads "  15". Minutes are not zero-padded, so 5 reads "  5". The two
        // leading spaces stay in the field text and are posted as hours and mins.
        val time = TimePickerDialog.OnTimeSetListener { view, hour, minute ->
            myCalendar.set(Calendar.HOUR_OF_DAY, hour)
            myCalendar.set(Calendar.MINUTE, minute)
            etBookServiceHour!!.setText("  " + hour.toString())
            etBookServiceMinute!!.setText("  " + minute.toString())
        }
        // Only the hour field opens the time picker, and the picker fills both fields. The last
        // argument, false, opens it in 12-hour mode.
        etBookServiceHour!!.setOnClickListener {
            TimePickerDialog(activity, time,
                myCalendar.get(Calendar.HOUR_OF_DAY),
                myCalendar.get(Calendar.MINUTE), false).show()
        }


        requireView().findViewById<FrameLayout>(R.id.flBookServiceChangeLocation).setOnClickListener {
            // Request code 2 is the one onActivityResult reads through LocationPickerActivity.getLocation.
            startActivityForResult(Intent(requireContext(), LocationPickerActivity::class.java), /*LOCATION*/2)
        }
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Request code 1 reads a Places autocomplete result and keeps only the place name. A null
        // place leaves the field unchanged.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                val place = PlaceAutocomplete.getPlace(context, data)
                if (place != null) {
                    requireView().findViewById<EditText>(R.id.etBookServiceLocation).setText(place.name.toString())
                }
            }
        }
        if (requestCode == 2) {
            // Any result other than RESULT_OK, such as a cancelled pick, leaves the location field
            // as it was.
            if (resultCode == RESULT_OK) {
                val location = LocationPickerActivity.getLocation(requireContext(), data)
                requireView().findViewById<EditText>(R.id.etBookServiceLocation).setText(location)
            }
        }
    }

    private fun updateLabel() {
        // Gives a two-digit day, month and year separated by slashes. Locale.US keeps the output
        // the same whatever the device language, and this text is what bookAService posts as date.
        val myFormat = "dd/MM/yy"
        val sdf = SimpleDateFormat(myFormat, Locale.US)

        requireView().findViewById<EditText>(R.id.etBookServiceDate).setText(sdf.format(myCalendar.time))

    }

    /**
     * Checks run in a fixed order, and a toast appears only for the first failure. For example,
     * with both location and email empty, only "Location Required" shows. bookAService runs only
     * when every check passes. TextUtils.isEmpty treats a field holding only spaces as filled.
     */
    fun validate() {
        val date = requireView().findViewById<EditText>(R.id.etBookServiceDate).text.toString()
        val email = requireView().findViewById<EditText>(R.id.etBookServiceEmail).text.toString()
        val phone = requireView().findViewById<EditText>(R.id.etBookServicePhone).text.toString()
        val location = requireView().findViewById<EditText>(R.id.etBookServiceLocation).text.toString()
        val hour = requireView().findViewById<EditText>(R.id.etBookServiceHour).text.toString()
        val minute = requireView().findViewById<EditText>(R.id.etBookServiceMinute).text.toString()
        val message = requireView().findViewById<EditText>(R.id.etBookServiceMessage).text.toString()
         val cbBookServiceOne = requireView().findViewById<RadioButton>(R.id.cbBookServiceOne)
         val cbBookServiceTwo = requireView().findViewById<RadioButton>(R.id.cbBookServiceTwo)
         val cbBookServiceThree = requireView().findViewById<RadioButton>(R.id.cbBookServiceThree)



        // checkBoxs becomes 1 if any of the three buttons is checked. Its check comes last, after
        // the services and shopId check.
        var checkBoxs = 0
        if (cbBookServiceOne.isChecked) {
            checkBoxs = 1
        } else if (cbBookServiceTwo.isChecked) {
            checkBoxs = 1
        } else if (cbBookServiceThree.isChecked) {
            checkBoxs = 1
        }
        if (TextUtils.isEmpty(location)) {
            Toast.makeText(context, "Location Required", Toast.LENGTH_SHORT).show()
        }
        else if (TextUtils.isEmpty(services) || shopId == null) {
            Toast.makeText(context, "Service Required", Toast.LENGTH_SHORT).show()
        }
        else if (TextUtils.isEmpty(email)) {
            Toast.makeText(context, "Email Required", Toast.LENGTH_SHORT).show()
        }
        else if (TextUtils.isEmpty(phone)) {
            Toast.makeText(context, "Phone Required", Toast.LENGTH_SHORT).show()
        }
        else if (TextUtils.isEmpty(date)) {
            Toast.makeText(context, "Date Required", Toast.LENGTH_SHORT).show()
        }
        else if (TextUtils.isEmpty(hour)) {
            Toast.makeText(context, "Hour Required", Toast.LENGTH_SHORT).show()
        }
        else if (TextUtils.isEmpty(minute)) {
            Toast.makeText(context, "Minute Required", Toast.LENGTH_SHORT).show()
        }
        else if (TextUtils.isEmpty(message)) {
            Toast.makeText(context, "Message Required", Toast.LENGTH_SHORT).show()
        }
        else if (checkBoxs == 0) {
            Toast.makeText(context, "Select a Service ", Toast.LENGTH_SHORT).show()
        }  else {
            bookAService()
        }


    }

    /**
     * Shows the host's progress indicator and posts the form to AppUtils.API_URL plus the booking
     * path. The field texts are read again here, so they are posted as they stand when this runs.
     * The reply is parsed as LoginResponse, and only its message is used.
     */
    fun bookAService() {
        (activity as BaseActivity).showProgress()
        val url = AppUtils.API_URL + "app/App_service_book.php"

        val params = HashMap<String, String>()
        // shopId and shopName are set only by the dealer callbacks in dialog, truckDialog and
        // quickSplashDialog; validate asks for a service until a dealer has been picked.
        params["shopid"] = this.shopId!!
        params["email"] = requireView().findViewById<EditText>(R.id.etBookServiceEmail).text.toString()

        params["phone"] = requireView().findViewById<EditText>(R.id.etBookServicePhone).text.toString()
        params["yourlocation"] = requireView().findViewById<EditText>(R.id.etBookServiceLocation).text.toString()
        params["date"] = requireView().findViewById<EditText>(R.id.etBookServiceDate).text.toString()
        params["hours"] = requireView().findViewById<EditText>(R.id.etBookServiceHour).text.toString()
        params["mins"] = requireView().findViewById<EditText>(R.id.etBookServiceMinute).text.toString()
        params["message"] = requireView().findViewById<EditText>(R.id.etBookServiceMessage).text.toString()
        params["storename"] = this.shopName!!
        params["services"] = services

        // Progress is hidden in both the success listener and the error listener. On an error, the
        // form stays filled and no message is shown.
        queue.add(
                GsonRequest(
                        Request.Method.POST,
                        url,
                        LoginResponse::class.java,
                        params,
                        Response.Listener { response ->
                            if (response != null) {
                                // The fields are cleared only for a non-null response. The
                                // selected service, dealer card, shopId, shopName and
                                // myCalendar are kept for the next booking.
                                Toast.makeText(context, response.message, Toast.LENGTH_SHORT).show()
                                requireView().findViewById<EditText>(R.id.etBookServiceEmail).setText("")
                                requireView().findViewById<EditText>(R.id.etBookServicePhone).setText("")
                                requireView().findViewById<EditText>(R.id.etBookServiceLocation).setText("")
                                requireView().findViewById<EditText>(R.id.etBookServiceDate).setText("")
                                requireView().findViewById<EditText>(R.id.etBookServiceHour).setText("")
                                requireView().findViewById<EditText>(R.id.etBookServiceMinute).setText("")
                                requireView().findViewById<EditText>(R.id.etBookServiceMessage).setText("")

                            }
                            (activity as BaseActivity).hideProgress()
                        },
                        Response.ErrorListener {
                            (activity as BaseActivity).hideProgress()
                        }
                )
        )
    }
    /**
     * isChange is passed straight to the picker. The callback stores shopID and shows the dealer
     * card. When the language is "en" it uses the English name and address, otherwise the Arabic
     * ones. The name goes into shopName and is posted as storename.
     */
    fun dialog(isChange:Boolean) {

        MakeAnOrderDialogFragment.newInstance(isChange) { dealer ->
            shopId= dealer.shopID
            // Glide loads the dealer image into the card asynchronously, while the texts and
            // shopName are set at once.
            Glide.with(context!!).load(dealer.image).into(requireView().findViewById<ImageView>(R.id.ivBookServiceDealer))
            // The language check runs on each pick, so switching language later does not change a
            // name already stored in shopName.
            if (LocaleManager.getLanguage(context!!) == "en") {
                requireView().findViewById<TextView>(R.id.tvBookServiceAddress).setText(dealer.shopaddressEnglish)
                shopName= dealer.shopnameEnglish
            } else {
                requireView().findViewById<TextView>(R.id.tvBookServiceAddress).setText(dealer.shopaddressArabic)
                shopName = dealer.shopnameArabic
            }
            requireView().findViewById<TextView>(R.id.tvBookServicePhone).setText(dealer.phone)
            // Each pick makes both dealer containers visible, and nothing in this class hides them
            // again.
            requireView().findViewById<LinearLayout>(R.id.llServiceDealer).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.llServiceDealerContent).visibility = View.VISIBLE


        }.show((activity!!).supportFragmentManager, "MakeAnOrderDialogFragment")
    }
    /**
     * Works like dialog, but picks from TruckServiceDialogFragment under its own tag. Its dealer
     * fills the same shopId, shopName and card, replacing any earlier pick.
     */
    fun truckDialog(isChange:Boolean) {

        TruckServiceDialogFragment.newInstance(isChange) { dealer ->
            shopId= dealer.shopID
            Glide.with(context!!).load(dealer.image).into(requireView().findViewById<ImageView>(R.id.ivBookServiceDealer))
            if (LocaleManager.getLanguage(context!!) == "en") {
                requireView().findViewById<TextView>(R.id.tvBookServiceAddress).setText(dealer.shopaddressEnglish)
                shopName= dealer.shopnameEnglish
            } else {
                requireView().findViewById<TextView>(R.id.tvBookServiceAddress).setText(dealer.shopaddressArabic)
                shopName = dealer.shopnameArabic
            }
            requireView().findViewById<TextView>(R.id.tvBookServicePhone).setText(dealer.phone)
            requireView().findViewById<LinearLayout>(R.id.llServiceDealer).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.llServiceDealerContent).visibility = View.VISIBLE


        }.show((activity!!).supportFragmentManager, "TruckServiceDialogFragment")
    }
    /**
     * Works like dialog, but picks from QuickSplashDialogFragment under its own tag, and its
     * dealer likewise replaces any earlier pick in shopId, shopName and the card.
     */
    fun quickSplashDialog(isChange:Boolean) {

        QuickSplashDialogFragment.newInstance(isChange) { dealer ->
            shopId= dealer.shopID
            Glide.with(context!!).load(dealer.image).into(requireView().findViewById<ImageView>(R.id.ivBookServiceDealer))
            if (LocaleManager.getLanguage(context!!) == "en") {
                requireView().findViewById<TextView>(R.id.tvBookServiceAddress).setText(dealer.shopaddressEnglish)
                shopName= dealer.shopnameEnglish
            } else {
                requireView().findViewById<TextView>(R.id.tvBookServiceAddress).setText(dealer.shopaddressArabic)
                shopName = dealer.shopnameArabic
            }
            requireView().findViewById<TextView>(R.id.tvBookServicePhone).setText(dealer.phone)
            requireView().findViewById<LinearLayout>(R.id.llServiceDealer).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.llServiceDealerContent).visibility = View.VISIBLE


        }.show((activity!!).supportFragmentManager, "QuickSplashDialogFragment")
    }
}
