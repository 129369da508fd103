/*
 * Holds one order-history record that Gson reads from JSON keys such as "Date_time". Every field
 * is a nullable string. The dateObject property turns the raw date text into a Date only when it
 * is read.
 */
package `in`.torrefen.gogarages.ui.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class MakeAnOrderHistoryResponse {

    @SerializedName("ID")
    @Expose
    var id: String? = null
    @SerializedName("Garage")
    @Expose
    var garage: String? = null
    @SerializedName("yourlocation")
    @Expose
    var yourlocation: String? = null
    @SerializedName("Toplace")
    @Expose
    var toplace: String? = null
    @SerializedName("Amount")
    @Expose
    var amount: String? = null
    @SerializedName("Date_time")
    @Expose
    var dateTime: String? = null
    @SerializedName("Typeofcar")
    @Expose
    var typeofcar: String? = null
    @SerializedName("Remarks")
    @Expose
    var remarks: String? = null
    @SerializedName("Method")
    @Expose
    var method: String? = null

    /**
     * This is parsed again on each read. It returns null when dateTime is null or does not match
     * the day-month-year hours:minutes pattern, so callers must handle null. The text is taken as
     * UTC rather than device time.
     */
    val dateObject: Date?
        get() {
            if (dateTime == null) return null
            val simpleDateFormat = SimpleDateFormat("dd-MM-yyy HH:mm", Locale.getDefault())
            simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
            try {
                return simpleDateFormat.parse(dateTime!!)
            } catch (e: ParseException) {
                e.printStackTrace()
                return null
            }
        }
}
