/*
 * Wraps the JSON "times" list of ScheduleTiming days, or null if absent.
 */
package `in`.torrefen.gogarages.ui.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class TimingResponse {

    @SerializedName("times")
    @Expose
    var times: List<ScheduleTiming>? = null

}
