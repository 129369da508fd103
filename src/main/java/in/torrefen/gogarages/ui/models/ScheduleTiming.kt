/*
 * Pairs a day title with the time-slot strings offered for that day.
 */
package `in`.torrefen.gogarages.ui.models

import com.google.gson.annotations.SerializedName

data class ScheduleTiming(
        @SerializedName("Date_title")
        var dateTitle: String?,
        @SerializedName("time_slots")
        var timeSlots: List<String>?
)
