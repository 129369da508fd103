/*
 * Shows a dialog that creates a new saved address or edits an existing one, then posts the form to
 * a backend. newInstance stores an optional Address in the arguments and keeps the onSaved
 * callback in a field. onActivityCreated calls bindUI, which wires the close button, the
 * house/building toggle and the save button, then fills the form from the address. saveAddress
 * validates first, picks the save or update endpoint depending on whether an address was passed,
 * and queues a Volley POST. A success flag of "1" invokes onSaved and dismisses the dialog.
 */
package `in`.torrefen.gogarages.ui.makeAnOrder

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import `in`.torrefen.gogarages.R
import `in`.torrefen.gogarages.ui.activities.BaseActivity
import `in`.torrefen.gogarages.ui.models.Address
import `in`.torrefen.gogarages.utils.AppUtils
import `in`.torrefen.gogarages.utils.PreferenceUtils
import `in`.torrefen.gogarages.utils.screenQueue
import kotlinx.android.synthetic.main.fragment_save_address_dialog.*
import org.json.JSONException
import org.json.JSONObject

class SaveAddressDialog : DialogFragment() {

    /**
     * Set only by newInstance and not stored in the arguments bundle, so an instance built any
     * other way has no callback.
     */
    private var onSaved: (() -> Unit)? = null

    /**
     * A null result means a new address, which selects the save endpoint and sends an empty sid.
     */
    private val address by lazy { arguments?.getParcelable<Address>(ARG_ADDRESS) }

    private val queue by screenQueue()

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_save_address_dialog, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Binding runs here, after onCreateView has inflated the layout that the synthetic view
        // references read from.
        bindUI()
    }

    private fun bindUI() {
        ivClose.setOnClickListener { dismiss() }
        // Building addresses show building/floor/flat fields, houses show house number/avenue
        rgType.setOnCheckedChangeListener { _, i ->
            if (i == R.id.rbBuilding) {
                llBuildingNumber.visibility = View.VISIBLE
                llFloorNumberAndFlatLabel.visibility = View.VISIBLE
                llFloorNumberAndFlatInput.visibility = View.VISIBLE
                llHouseNumberAndAvenueLabel.visibility = View.GONE
                llHouseNumberAndAvenueInput.visibility = View.GONE
            } else {
                llBuildingNumber.visibility = View.GONE
                llFloorNumberAndFlatLabel.visibility = View.GONE
                llFloorNumberAndFlatInput.visibility = View.GONE
                llHouseNumberAndAvenueLabel.visibility = View.VISIBLE
                llHouseNumberAndAvenueInput.visibility = View.VISIBLE
            }
        }
        flSave.setOnClickListener { saveAddress() }
        // Runs after the group listener is attached, so checking a radio button in bindAddress
        // also fires that listener and sets the matching field visibility.
        bindAddress(address)
    }

    private fun bindAddress(address: Address?) {
        // With no address this is false, so a new address starts on House with the house number
        // and avenue fields shown.
        val isBuilding = address?.isBuilding ?: false
        rbBuilding.isChecked = isBuilding
        rbHouse.isChecked = !isBuilding
        etName.setText(address?.name)
        etArea.setText(address?.area)
        etBlock.setText(address?.block)
        etStreet.setText(address?.street)
        etBuildingNumber.setText(address?.buildingNumber)
        etFloorNumber.setText(address?.floorNumber)
        etFlat.setText(address?.flat)
        etHouseNumber.setText(address?.houseNumber)
        etAvenue.setText(address?.avenue)
        etLandmark.setText(address?.landmark)
    }

    /**
     * Checks run in order and stop at the first empty field with a toast, so a form missing both
     * name and street only reports the name. Avenue, flat and landmark are never required.
     */
    private fun validate(): Boolean {
        if (etName.text.isNullOrEmpty()) {
            Toast.makeText(context, "Name is required", Toast.LENGTH_SHORT).show()
            return false
        }
        if (etArea.text.isNullOrEmpty()) {
            Toast.makeText(context, "Area is required", Toast.LENGTH_SHORT).show()
            return false
        }
        if (etBlock.text.isNullOrEmpty()) {
            Toast.makeText(context, "Block is required", Toast.LENGTH_SHORT).show()
            return false
        }
        if (etStreet.text.isNullOrEmpty()) {
            Toast.makeText(context, "Street is required", Toast.LENGTH_SHORT).show()
            return false
        }
        if (rbHouse.isChecked) {
            if (etHouseNumber.text.isNullOrEmpty()) {
                Toast.makeText(context, "House Number is required", Toast.LENGTH_SHORT).show()
                return false
            }
        }
        if (rbBuilding.isChecked) {
            if (etBuildingNumber.text.isNullOrEmpty()) {
                Toast.makeText(context, "Building Number is required", Toast.LENGTH_SHORT).show()
                return false
            }
            if (etFloorNumber.text.isNullOrEmpty()) {
                Toast.makeText(context, "Floor Number is required", Toast.LENGTH_SHORT).show()
                return false
            }
        }
        return true
    }

    private fun saveAddress() {
        if (!validate()) {
            return
        }

        // For example, newInstance() with no address posts to API_URL plus
        // "app/App_save_address.php", while passing an address posts to the update endpoint.
        val url = AppUtils.API_URL + if (address == null) "app/App_save_address.php" else "app/App_update_savedaddress.php"

        // Every field is sent whatever the type, so an edited House still posts any building
        // number that was left in the now hidden building field.
        val params: HashMap<String, String?> = HashMap()
        // Throws if the dialog is no longer attached to a context when Save is tapped.
        params["uid"] = PreferenceUtils.getRegisterId(context!!)
        params["name"] = etName.text.toString()
        params["area"] = etArea.text.toString()
        params["block"] = etBlock.text.toString()
        params["street"] = etStreet.text.toString()
        params["house_number"] = etHouseNumber.text.toString()
        params["avenue"] = etAvenue.text.toString()
        params["landmark"] = etLandmark.text.toString()
        params["house_building"] = if (rbBuilding.isChecked) "Building" else "House"
        params["building_number"] = etBuildingNumber.text.toString()
        params["floor_number"] = etFloorNumber.text.toString()
        params["flat"] = etFlat.text.toString()
        params["sid"] = address?.sid ?: ""

        Log.e("params", "params" + params.toString())
        val sr: StringRequest = object : StringRequest(Method.POST, url,
                Response.Listener { response: String ->
                    Log.d("MakeAnOrderFragment", "sResponse = $response")
                    (activity as BaseActivity).hideProgress()
                    // An empty body ends the request with no toast, and the dialog stays open.
                    if (TextUtils.isEmpty(response)) {
                        return@Listener
                    }
                    // A body that is not JSON, such as an error page, is shown as a failed save.
                    val mainObject = try { JSONObject(response) } catch (e: JSONException) {
                        Toast.makeText(context, "Error while sending SMS, Please try later", Toast.LENGTH_SHORT).show()
                        return@Listener
                    }
                    // The key is read exactly as spelled here, and only the string "1" counts as
                    // success. Any other value leaves the dialog open.
                    if (mainObject.has("sucess") && TextUtils.equals(mainObject.getString("sucess"), "1")) {
                        onSaved?.invoke()
                        dismiss()
                    }
                    // The server message is shown on success and on failure alike, after a
                    // successful save has already dismissed the dialog.
                    val message = mainObject.optString("message")
                    if (!TextUtils.isEmpty(message)) {
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                    }
                }, Response.ErrorListener { error: VolleyError ->
            error.printStackTrace()
            (activity as BaseActivity).hideProgress()
            // Only a 422 status shows a toast. Timeouts, other status codes and errors with no
            // response just hide the progress indicator.
            if (error.networkResponse != null) {
                val statusCode = error.networkResponse.statusCode
                if (statusCode == 422) {
                    Toast.makeText(context, "Error while sending SMS, Please try later", Toast.LENGTH_SHORT).show()
                }
            }
        }) {
            // Volley sends this map as the form-encoded POST body.
            override fun getParams(): Map<String, String?> {
                return params
            }
        }
        // Allows 120000 ms, which is two minutes, per attempt, with Volley's default retry count
        // and backoff multiplier.
        sr.setRetryPolicy(DefaultRetryPolicy(120000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
        queue.add(sr)
    }

    companion object {

        const val TAG = "SaveAddressDialog"

        private const val ARG_ADDRESS = "address"

        /**
         * Both arguments default to null, so newInstance() opens an empty form that adds a new
         * address.
         */
        fun newInstance(address: Address? = null, onSaved: (() -> Unit)? = null): SaveAddressDialog {
            val fragment = SaveAddressDialog()
            val args = Bundle()
            args.putParcelable(ARG_ADDRESS, address)
            fragment.arguments = args
            fragment.onSaved = onSaved
            return fragment
        }
    }
}
