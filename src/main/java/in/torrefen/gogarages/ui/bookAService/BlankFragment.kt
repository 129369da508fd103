/*
 * Shows a booking form for one shop, fills its header (image, address, phone) and shopName from
 * the fragment arguments, and posts the filled form as a service booking. Checking one of three
 * radio buttons opens a dealer-picker dialog, and the dialog's callback rewrites shopId, shopName
 * and the header. The checked button's label becomes services. The date and time pickers write
 * into the shared myCalendar and into the form fields, and a place picker fills the location field
 * through onActivityResult. Submit runs validate, which calls bookAService only when every field
 * is non-empty, and a non-null reply clears the form.
 */
package `in`.torrefen.gogarages.ui.bookAService

import android.app.Activity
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

import androidx.fragment.app.Fragment

import com.android.volley.Request
import com.android.volley.Response
import com.bumptech.glide.Glide
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.location.places.ui.PlaceAutocomplete

import `in`.torrefen.gogarages.R
import `in`.torrefen.gogarages.TruckServiceDialogFragment
import `in`.torrefen.gogarages.sync.GsonRequest
import `in`.torrefen.gogarages.ui.activities.BaseActivity
import `in`.torrefen.gogarages.ui.auth.LoginResponse
import `in`.torrefen.gogarages.ui.fragment.BaseFragment
import `in`.torrefen.gogarages.ui.fragment.GaragesListResponse
import `in`.torrefen.gogarages.ui.truckService.MakeAnOrderDialogFragment
import `in`.torrefen.gogarages.ui.truckService.MakeAnOrderResponse
import `in`.torrefen.gogarages.utils.AppUtils
import `in`.torrefen.gogarages.utils.LocaleManager
import `in`.torrefen.gogarages.utils.screenQueue

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.Locale

class BlankFragment : Fragment() {
   var isChange: Boolean? = null
   var shopId: String? = null
   var shopName: String? = null
   /**
    * Shared by the date and time pickers. It starts at the current moment, so both pickers first
    * open on today and now, and each later opening starts from the last value picked.
    */
   var myCalendar = Calendar.getInstance()
   /**
    * Sent as "services" when no radio button has been checked. Otherwise it holds the label of the
    * most recently checked button.
    */
   var services: String = "Make an Order"
   var garageList = ArrayList<GaragesListResponse>()
   /**
    * Comes from the screenQueue delegate. bookAService adds its POST request here.
    */
   private val queue by screenQueue()

   override fun onCreateView(
      inflater: LayoutInflater, container: ViewGroup?,
      savedInstanceState: Bundle?
   ): View? {
      // Inflate the layout for this fragment
      return inflater.inflate(R.layout.fragment_book, container, false)
   }

   override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
      super.onViewCreated(view, savedInstanceState)

      // Each key matches one written by the seven-argument newInstance. Bundle.getString gives
      // null for a key that was never put.
      var image: String? = arguments!!.getString("image")
      var shopaddressEnglish: String? = arguments!!.getString("shopaddressEnglish")
      var shopaddressArabic: String? = arguments!!.getString("shopaddressArabic")
      var phone: String? = arguments!!.getString("phone")
      var shopnameArabic: String? = arguments!!.getString("shopnameArabic")
      var shopnameEnglish: String? = arguments!!.getString("shopnameEnglish")
      // Stays the shop that is booked unless a dealer dialog's callback later replaces it.
      shopId = arguments!!.getString("shopId")

      Glide.with(context!!)
         .load(image)
         .into(requireView().findViewById<ImageView>(R.id.ivBookServiceDealer))

      // Any language other than "en" takes the Arabic address and name. The dialog callbacks
      // repeat this same rule, so the header stays consistent whichever path set it.
      if (LocaleManager.getLanguage(context!!) == "en") {
         requireView().findViewById<TextView>(R.id.tvBookServiceAddress).text = shopaddressEnglish
         shopName = shopnameEnglish
      } else {
         requireView().findViewById<TextView>(R.id.tvBookServiceAddress).text = shopaddressArabic
         shopName = shopnameArabic

      }

      requireView().findViewById<TextView>(R.id.tvBookServicePhone).text = phone
      // The dealer header sections are made visible here and again in every dialog callback.
      requireView().findViewById<LinearLayout>(R.id.llServiceDealer).visibility = View.VISIBLE
      requireView().findViewById<LinearLayout>(R.id.llServiceDealerContent).visibility = View.VISIBLE



      (activity as BaseActivity).supportActionBar!!.hide()
      (activity as BaseActivity).initToolbar(requireView().findViewById(R.id.toolbar), true)
      (activity as BaseActivity).supportActionBar!!.setDisplayShowTitleEnabled(false)

      // Submit goes through validate first. The network request only starts from there.
      requireView().findViewById<FrameLayout>(R.id.flBookServiceSubmit)
         .setOnClickListener { validate() }

      // The three radio buttons are kept mutually exclusive by hand. Checking one opens its
      // dialog, unchecks the other two and copies its own label into services. The unchecks fire
      // the other listeners with checked false, and those do nothing.
      requireView().findViewById<RadioButton>(R.id.cbBookServiceOne)
         .setOnCheckedChangeListener { cb, checked ->
            if (checked) {
               // The button's label is copied into services right after this call, whatever the
               // user then does in the dialog.
               dialog(false)
               requireView().findViewById<RadioButton>(R.id.cbBookServiceTwo).isChecked = false
               requireView().findViewById<RadioButton>(R.id.cbBookServiceThree).isChecked = false

               services = requireView().findViewById<RadioButton>(R.id.cbBookServiceOne).text.toString()
            }
         }

      requireView().findViewById<RadioButton>(R.id.cbBookServiceTwo)
         .setOnCheckedChangeListener { cb, checked ->
            if (checked) {
               truckDialog(false)
               requireView().findViewById<RadioButton>(R.id.cbBookServiceOne).isChecked = false
               requireView().findViewById<RadioButton>(R.id.cbBookServiceThree).isChecked = false

               services = requireView().findViewById<RadioButton>(R.id.cbBookServiceTwo).text.toString()
            }
         }
      requireView().findViewById<RadioButton>(R.id.cbBookServiceThree)
         .setOnCheckedChangeListener { cb, checked ->
            if (checked) {
               quickSplashDialog(false)
               requireView().findViewById<RadioButton>(R.id.cbBookServiceOne).isChecked = false
               requireView().findViewById<RadioButton>(R.id.cbBookServiceTwo).isChecked = false

               services = requireView().findViewById<RadioButton>(R.id.cbBookServiceThree).text.toString()
            }
         }


      // DatePicker gives a zero-based month, and Calendar.MONTH uses the same convention, so it is
      // stored as is. The label is then rebuilt from the whole calendar.
      val date =
         DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            // Display Selected date in textbox
            myCalendar[Calendar.YEAR] = year
            myCalendar[Calendar.MONTH] = monthOfYear
            myCalendar[Calendar.DAY_OF_MONTH] = dayOfMonth
            updateLabel()

         }
      // The date field opens the picker on click instead of being typed into, so its text normally
      // comes from updateLabel.
      val etDate = view.findViewById<View>(R.id.etBookServiceDate) as EditText


      etDate!!.setOnClickListener(object : View.OnClickListener {
         override fun onClick(v: View?) {
            // The picker is seeded from myCalendar, so reopening it shows the last chosen date.
            DatePickerDialog(
               requireActivity(),
               date,
               myCalendar[Calendar.YEAR],
               myCalendar[Calendar.MONTH],
               myCalendar[Calendar.DAY_OF_MONTH]
            ).show()
         }
      })
      //Time Picker
      val etHour = view.findViewById<EditText>(R.id.etBookServiceHour)
      val etMinute = view.findViewById<EditText>(R.id.etBookServiceMinute)

      // Hour and minute get two leading spaces and no zero padding, so 9:05 shows "  9" and "  5".
      // bookAService sends these strings, spaces included, as "hours" and "mins".
      val time = TimePickerDialog.OnTimeSetListener { view, hourOfDay, minute ->
         // Display Selected time in textbox
         myCalendar[Calendar.HOUR_OF_DAY] = hourOfDay
         myCalendar[Calendar.MINUTE] = minute
         etHour.setText("  " + hourOfDay)
         etMinute.setText("  " + minute)

      }
      // Passing false asks for a 12-hour picker, but the listener still receives hourOfDay from 0
      // to 23. For example, 3 PM arrives as 15.
      etHour.setOnClickListener {
         TimePickerDialog(
            activity,
            time,
            myCalendar[Calendar.HOUR_OF_DAY],
            myCalendar[Calendar.MINUTE],
            false
         ).show()
      }

      // Locations
      requireView().findViewById<FrameLayout>(R.id.flBookServiceChangeLocation)
         .setOnClickListener {

            // Request code 1 must match the check in onActivityResult. If Play services throws
            // either exception, the catch blocks do nothing and the click has no visible effect.
            try {
               val intent =
                  PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN)
                     .build(activity)
               startActivityForResult(intent, 1)
            } catch (e: GooglePlayServicesRepairableException) {
            } catch (e: GooglePlayServicesNotAvailableException) {
            }
         }
   }


   override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
      super.onActivityResult(requestCode, resultCode, data)
      // Only request code 1 with RESULT_OK is handled. A cancelled picker leaves the location
      // field as it was.
      if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
         val place = PlaceAutocomplete.getPlace(context, data)
         if (place != null) {
            // Only the place name goes into the field and later into "yourlocation". No address or
            // coordinates are kept.
            requireView().findViewById<EditText>(R.id.etBookServiceLocation).setText(place.name.toString())
         }
      }
   }

   companion object {
      /**
       * Stores only the instance number under BaseFragment.ARGS_INSTANCE. None of the shop keys
       * that onViewCreated reads are put.
       */
      fun newInstance(instance: Int): BlankFragment {
         val fragment = BlankFragment()
         val args = Bundle()
         args.putInt(BaseFragment.ARGS_INSTANCE, instance)
         fragment.arguments = args
         return fragment
      }

      /**
       * These keys must stay identical to the ones read in onViewCreated. Renaming one here
       * without changing it there leaves that value null on screen.
       */
      fun newInstance(
         image: String?,
         shopaddressEnglish: String?,
         shopaddressArabic: String?,
         phone: String?,
         shopnameArabic: String?,
         shopnameEnglish: String?,
         shopId: String?
      ): BlankFragment {
         val fragment = BlankFragment()
         val args = Bundle()
         args.putString("image", image)
         args.putString("shopaddressEnglish", shopaddressEnglish)
         args.putString("shopaddressArabic", shopaddressArabic)
         args.putString("phone", phone)
         args.putString("shopnameArabic", shopnameArabic)
         args.putString("shopnameEnglish", shopnameEnglish)
         args.putString("shopId", shopId)
         fragment.arguments = args
         return fragment
      }
   }

   private fun updateLabel() {
      // Locale.US keeps the output independent of the device language. The pattern gives a
      // two-digit day, a 1-based two-digit month and a two-digit year, separated by slashes.
      val format = SimpleDateFormat("dd/MM/yy", Locale.US)
      requireView().findViewById<EditText>(R.id.etBookServiceDate).setText(format.format(myCalendar.time))
   }


   /**
    * The checks run in a fixed order and stop at the first empty field, so only one toast shows.
    * For example, with both date and email empty, only "Date Required" appears. Only emptiness is
    * checked, so a field holding just spaces passes.
    */
   private fun validate() {
      val date = requireView().findViewById<EditText>(R.id.etBookServiceDate).text.toString()
      val email = requireView().findViewById<EditText>(R.id.etBookServiceEmail).text.toString()
      val phone = requireView().findViewById<EditText>(R.id.etBookServicePhone).text.toString()
      val location = requireView().findViewById<EditText>(R.id.etBookServiceLocation).text.toString()
      val hour = requireView().findViewById<EditText>(R.id.etBookServiceHour).text.toString()
      val minute = requireView().findViewById<EditText>(R.id.etBookServiceMinute).text.toString()
      val message = requireView().findViewById<EditText>(R.id.etBookServiceMessage).text.toString()


      // The date is required and checked first, before any contact details.
      if (TextUtils.isEmpty(date)) {
         Toast.makeText(context, "Date Required", Toast.LENGTH_SHORT).show()
      } else if (TextUtils.isEmpty(email)) {
         Toast.makeText(context, "Email Required", Toast.LENGTH_SHORT).show()

      } else if (TextUtils.isEmpty(phone)) {
         Toast.makeText(context, "Phone Required", Toast.LENGTH_SHORT).show()

      } else if (TextUtils.isEmpty(location)) {
         Toast.makeText(context, "Location Required", Toast.LENGTH_SHORT).show()

      } else if (TextUtils.isEmpty(hour)) {
         Toast.makeText(context, "Hour Required", Toast.LENGTH_SHORT).show()


      } else if (TextUtils.isEmpty(minute)) {
         Toast.makeText(context, "Minute Required", Toast.LENGTH_SHORT).show()

      } else if (TextUtils.isEmpty(message)) {
         Toast.makeText(context, "Message Required", Toast.LENGTH_SHORT).show()

      } else {
         bookAService()

      }
   }

   /**
    * The progress indicator goes up before the request, and both the success and error listeners
    * take it down. Every field is read again here, so the values sent are whatever the fields hold
    * at this moment, not the ones validate saw.
    */
   fun bookAService() {
      (activity as BaseActivity).showProgress()
      val url = AppUtils.API_URL + "app/App_service_book.php"
      val params = HashMap<String, String>()
      // shopId is the store's, or the one picked through one of the radio buttons.
      params["shopid"] = shopId!!
      params["email"] = requireView().findViewById<EditText>(R.id.etBookServiceEmail).text.toString()
      params["phone"] = requireView().findViewById<EditText>(R.id.etBookServicePhone).text.toString()
      params["yourlocation"] = requireView().findViewById<EditText>(R.id.etBookServiceLocation).text.toString()
      params["date"] = requireView().findViewById<EditText>(R.id.etBookServiceDate).text.toString()
      params["hours"] = requireView().findViewById<EditText>(R.id.etBookServiceHour).text.toString()
      params["mins"] = requireView().findViewById<EditText>(R.id.etBookServiceMinute).text.toString()
      params["message"] = requireView().findViewById<EditText>(R.id.etBookServiceMessage).text.toString()
      // shopName holds the shop name in the language chosen when the shop was last set.
      params["storename"] = shopName!!
      // This is the label of the last checked radio button, or the default if none was checked.
      params["services"] = services

      // The request is built as a POST of params with LoginResponse as the reply class. The
      // listeners below receive the parsed object or an error.
      val jsonObjReq = GsonRequest(
         Request.Method.POST,
         url,
         LoginResponse::class.java,
         params,
         Response.Listener { response ->
            if (response != null) {


               // After a non-null reply, its message is shown and the seven text fields are
               // cleared. The chosen shop, services and myCalendar are kept, so a second booking
               // goes to the same shop unless another is picked.
               Toast.makeText(context, response?.message, Toast.LENGTH_SHORT).show()
               requireView().findViewById<EditText>(R.id.etBookServiceEmail).setText("")
               requireView().findViewById<EditText>(R.id.etBookServicePhone).setText("")
               requireView().findViewById<EditText>(R.id.etBookServiceLocation).setText("")
               requireView().findViewById<EditText>(R.id.etBookServiceDate).setText("")
               requireView().findViewById<EditText>(R.id.etBookServiceHour).setText("")
               requireView().findViewById<EditText>(R.id.etBookServiceMinute).setText("");
               requireView().findViewById<EditText>(R.id.etBookServiceMessage).setText("")
            }
            (activity as BaseActivity).hideProgress()
         },
         Response.ErrorListener { error ->
            (activity as BaseActivity).hideProgress()
         })

      queue.add(jsonObjReq)
   }

   /**
    * The callback replaces the shown shop: id, image, address, phone and the name later sent as
    * "storename".
    */
   fun dialog(isChange: Boolean) {
      // isChange is passed on to the dialog unchanged, and the fragment's own isChange field is
      // left alone. The callback sets shopId first, then redraws the header with the same language
      // rule as onViewCreated.
      MakeAnOrderDialogFragment.newInstance(isChange) { dealer: MakeAnOrderResponse ->
         shopId = dealer.shopID
         Glide.with(context!!)
            .load(dealer.image)
            .into(requireView().findViewById<ImageView>(R.id.ivBookServiceDealer))

         if (LocaleManager.getLanguage(context!!) == "en") {
            requireView().findViewById<TextView>(R.id.tvBookServiceAddress).text =
               dealer.shopaddressEnglish
            shopName = dealer.shopnameEnglish
         } else {
            requireView().findViewById<TextView>(R.id.tvBookServiceAddress).text =
               dealer.shopaddressArabic
            shopName = dealer.shopnameArabic

         }


         requireView().findViewById<TextView>(R.id.tvBookServicePhone).text = dealer.phone
         requireView().findViewById<LinearLayout>(R.id.llServiceDealer).visibility = View.VISIBLE
         requireView().findViewById<LinearLayout>(R.id.llServiceDealerContent).visibility = View.VISIBLE
      }.show(requireActivity().supportFragmentManager, "MakeAnOrderDialogFragment")
   }

   /**
    * Works like dialog but opens TruckServiceDialogFragment. The callback body is identical, so
    * any change to how a picked dealer fills the header has to be made in all three dialog
    * methods.
    */
   fun truckDialog(isChange: Boolean) {
      TruckServiceDialogFragment.newInstance(isChange) { dealer: MakeAnOrderResponse ->
         shopId = dealer.shopID
         // Glide loads the picked dealer's image into the same view the argument image used,
         // replacing it.
         Glide.with(context!!)
            .load(dealer.image)
            .into(requireView().findViewById<ImageView>(R.id.ivBookServiceDealer))

         if (LocaleManager.getLanguage(context!!) == "en") {
            requireView().findViewById<TextView>(R.id.tvBookServiceAddress).text =
               dealer.shopaddressEnglish
            shopName = dealer.shopnameEnglish
         } else {
            requireView().findViewById<TextView>(R.id.tvBookServiceAddress).text =
               dealer.shopaddressArabic
            shopName = dealer.shopnameArabic

         }


         requireView().findViewById<TextView>(R.id.tvBookServicePhone).text = dealer.phone
         requireView().findViewById<LinearLayout>(R.id.llServiceDealer).visibility = View.VISIBLE
         requireView().findViewById<LinearLayout>(R.id.llServiceDealerContent).visibility = View.VISIBLE
      }.show(requireActivity().supportFragmentManager, "TruckServiceDialogFragment")
   }

   /**
    * Works like dialog but opens QuickSplashDialogFragment, and the callback body is again
    * identical.
    */
   fun quickSplashDialog(isChange: Boolean) {
      QuickSplashDialogFragment.newInstance(isChange) { dealer: MakeAnOrderResponse ->
         shopId = dealer.shopID
         // The dealer's image replaces whatever the header showed before.
         Glide.with(context!!)
            .load(dealer.image)
            .into(requireView().findViewById<ImageView>(R.id.ivBookServiceDealer))

         if (LocaleManager.getLanguage(context!!) == "en") {
            requireView().findViewById<TextView>(R.id.tvBookServiceAddress).text =
               dealer.shopaddressEnglish
            shopName = dealer.shopnameEnglish
         } else {
            requireView().findViewById<TextView>(R.id.tvBookServiceAddress).text =
               dealer.shopaddressArabic
            shopName = dealer.shopnameArabic

         }


         // The phone is replaced whether or not the dealer has one, so a null phone leaves the
         // header phone empty.
         requireView().findViewById<TextView>(R.id.tvBookServicePhone).text = dealer.phone
         requireView().findViewById<LinearLayout>(R.id.llServiceDealer).visibility = View.VISIBLE
         requireView().findViewById<LinearLayout>(R.id.llServiceDealerContent).visibility = View.VISIBLE
      }.show(requireActivity().supportFragmentManager, "QuickSplashDialogFragment")
   }
}
