/*
 * Shows a special-deal booking form as a dialog and posts the user's enquiry to the server. The
 * caller builds it through newInstance, which stores the shop image, description, title and shop
 * name in the arguments, and onViewCreated reads them back. onViewCreated then fills the header,
 * wires the close, date and book buttons, and starts a GET that fills the car-type spinner.
 * Tapping book runs validate, which calls specialDealsEnquiry only when four fields are filled.
 * Both requests go through the queue field, and myCalendar holds the picked date between picker
 * openings.
 */
package `in`.torrefen.gogarages.ui.specialDeal

import android.app.DatePickerDialog
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.DialogFragment

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.bumptech.glide.Glide

import `in`.torrefen.gogarages.R
import `in`.torrefen.gogarages.sync.GsonRequest
import `in`.torrefen.gogarages.ui.activities.BaseActivity
import `in`.torrefen.gogarages.ui.auth.LoginResponse
import `in`.torrefen.gogarages.utils.AppUtils
import `in`.torrefen.gogarages.utils.screenQueue

import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Calendar
import java.util.Locale

class SpecialDealsDialog : DialogFragment() {
    var selectCarType: String? = null
    var shopnameEnglish: String? = null
    var promoTitleEnglish: String? = null
    /**
     * listTypeCars appends to this list on each successful load, and only the entry at index 0
     * feeds the spinner adapter.
     */
    var typeCar: ArrayList<TypeCarResponse> = ArrayList()
    private val queue by screenQueue()



    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_special_deals_dialog, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // arguments is set by newInstance, and the !! below throws if the dialog was created
        // without a bundle. A key that was never put reads back as null.
        val arg = arguments
        val shopThumbimage = arg!!.getString("shopThumbimage")
        val promoDescriptionEnglish = arg.getString("promoDescriptionEnglish")
        promoTitleEnglish = arg.getString("promoTitleEnglish")
        shopnameEnglish = arg.getString("shopnameEnglish")

        Glide.with(this)
            .load(shopThumbimage)
            .into(view.findViewById<ImageView>(R.id.ivSpecialDeals))

        val tvDescription = view.findViewById<TextView>(R.id.tvDescription)
        tvDescription.text = promoDescriptionEnglish

        val tvPromoTitle = view.findViewById<TextView>(R.id.tvPromoTitile)
        tvPromoTitle.text = promoTitleEnglish

        view.findViewById<AppCompatImageView>(R.id.special_deals_close).setOnClickListener(
            object : View.OnClickListener{
                override fun onClick(v: View?) {
                    dismiss()
                }
            }
        )


        view.findViewById<FrameLayout>(R.id.flBookNow).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                validate()
            }
        })

        val etDate = view.findViewById<View>(R.id.etSpecialDealDate) as EditText
        // DatePicker counts months from 0, the same base as Calendar.MONTH, so the values are
        // stored unchanged. Month index 2 is the third month, and updateLabel prints it as 03.
        val dateSetListener = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            myCalendar.set(Calendar.YEAR, year)
            myCalendar.set(Calendar.MONTH, monthOfYear)
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            updateLabel()
        }
        etDate.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // The picker opens on the date in myCalendar, which is today until the user first
                // picks a date and the last pick after that.
                DatePickerDialog(
                    requireActivity(), dateSetListener, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                    myCalendar.get(Calendar.DAY_OF_MONTH)
                ).show()

            }
        })
        // This runs after the views exist, because its callback finds the spinner through view.
        listTypeCars()
    }

    /**
     * The calendar starts at the current date and time, and the picker overwrites only year, month
     * and day.
     */
    var myCalendar = Calendar.getInstance()

    private fun updateLabel() {
        // The pattern gives day first and a two-digit year, and this text is what gets posted as
        // date. Locale.US keeps the digits ASCII whatever the device language.
        val myFormat = "dd/MM/yy"
        val sdf = SimpleDateFormat(myFormat, Locale.US)
        view!!.findViewById<EditText>(R.id.etSpecialDealDate).setText(sdf.format(myCalendar.time))
    }

    /**
     * The checks stop at the first empty field, so one tap shows at most one toast, and remarks
     * are optional. TextUtils.isEmpty tests only for length zero, so a field holding spaces
     * passes.
     */
    fun validate() {
        val date = view!!.findViewById<EditText>(R.id.etSpecialDealDate).text.toString()
        val name = view!!.findViewById<EditText>(R.id.etSpecialDealName).text.toString()
        val phone = view!!.findViewById<EditText>(R.id.etSpecialDealsPhone).text.toString()
        val email = view!!.findViewById<EditText>(R.id.etSpecialDealsEmail).text.toString()
        if (TextUtils.isEmpty(date)) {
            Toast.makeText(context, "Date Required", Toast.LENGTH_SHORT).show()
        } else if (TextUtils.isEmpty(name)) {
            Toast.makeText(context, "Name Required", Toast.LENGTH_SHORT).show()
        } else if (TextUtils.isEmpty(phone)) {
            Toast.makeText(context, "Phone Required", Toast.LENGTH_SHORT).show()
        } else if (TextUtils.isEmpty(email)) {
            Toast.makeText(context, "Email Required", Toast.LENGTH_SHORT).show()
        } else {
            specialDealsEnquiry()
        }

    }


    /**
     * On a non-null reply, this first adds a local entry whose list is the prompt, SUV and SEDAN,
     * then adds the parsed reply. The adapter is built from typeCar[0].typeCars, so the spinner
     * shows those three strings with the prompt at position 0.
     */
    fun listTypeCars(){
        val url: String = AppUtils.API_URL + "app/App_get_types_cars.php"

        val gsonRequest = GsonRequest(
            Request.Method.GET, url, Array<TypeCarResponse>::class.java, null,
            object : Response.Listener<Array<TypeCarResponse>> {
                override fun onResponse(response: Array<TypeCarResponse>?) {
                    if (response != null) {
                        val typeCars = TypeCarResponse()
                        typeCars.typeCars = Arrays.asList(*arrayOf("Select your Car", "SUV", "SEDAN"))
                        typeCar.add(typeCars)
                        typeCar.addAll(response.toList())
                        val typecarAdapter = object : TypeCarAdapter(context!!,
                            typeCar[0].typeCars!!
                        ) {
                        }
                        val acsTypeCars = view!!.findViewById<AppCompatSpinner>(R.id.acsTypeCars)
                        acsTypeCars.adapter = typecarAdapter
                    }
                }
            },
            object :Response.ErrorListener{
                override fun onErrorResponse(error: VolleyError?) {

                }

            }
        )
        queue.add(gsonRequest)

    }

    /**
     * Progress is shown before sending and hidden in both listeners. A null reply hides it without
     * a toast and leaves the dialog open. The reply is parsed as LoginResponse only to read its
     * message.
     */
    fun specialDealsEnquiry(){
        (activity as BaseActivity).showProgress()
        val url: String = AppUtils.API_URL + "app/App_Speals_Deals_Enquiry.php"

        val params: MutableMap<String, String> = HashMap()

        params["date"] = view!!.findViewById<EditText>(R.id.etSpecialDealDate).text.toString()
        // If the user never changes the spinner, position 0 is still selected and its text is what
        // gets sent. A spinner left empty by a failed load sends no type.
        params["typeofcar"] =
            view!!.findViewById<AppCompatSpinner>(R.id.acsTypeCars).selectedItem?.toString() ?: ""
        params["name"] = view!!.findViewById<EditText>(R.id.etSpecialDealName).text.toString()
        params["phone"] = view!!.findViewById<EditText>(R.id.etSpecialDealsPhone).text.toString()
        params["email"] = view!!.findViewById<EditText>(R.id.etSpecialDealsEmail).text.toString()
        params["remarks"] = view!!.findViewById<EditText>(R.id.etSpecialDealsRemarks).text.toString()
        params["storename"] = shopnameEnglish!!
        params["dealtitle"] = promoTitleEnglish!!

        val gsonRequest = GsonRequest(
            Request.Method.POST, url, LoginResponse::class.java,params,
            object : Response.Listener<LoginResponse> {
                override fun onResponse(response: LoginResponse?) {
                    if (response != null) {
                        // Any non-null reply counts as done: its message is shown and the dialog
                        // closes.
                        Toast.makeText(context, response.message, Toast.LENGTH_SHORT).show()
                        dismiss()
                    }
                    (activity as BaseActivity).hideProgress()

                }
            },
            object :Response.ErrorListener{
                override fun onErrorResponse(error: VolleyError?) {
                    (activity as BaseActivity).hideProgress()

                }

            }
        )
        queue.add(gsonRequest)
    }

    companion object {
        /**
         * These keys must match the getString keys in onViewCreated exactly. Values may be null,
         * but a null shop name or title makes the !! in specialDealsEnquiry throw.
         */
        fun newInstance(
            shopThumbimage: String?,
            promoDescriptionEnglish: String?,
            promoTitleEnglish: String?,
            shopnameEnglish:String?
        ): SpecialDealsDialog{
            val specialDealDialog = SpecialDealsDialog()
            val bundle = Bundle()
            bundle.putString("shopThumbimage", shopThumbimage)
            bundle.putString("promoDescriptionEnglish", promoDescriptionEnglish)
            bundle.putString("promoTitleEnglish", promoTitleEnglish)
            bundle.putString("shopnameEnglish",shopnameEnglish)
            specialDealDialog.arguments = bundle
            return specialDealDialog

        }
    }


}
