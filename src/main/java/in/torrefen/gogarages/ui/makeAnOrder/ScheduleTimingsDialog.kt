/*
 * Shows a dialog that lists a garage's schedule dates, each with tappable time slots, fetched by
 * one POST request. onCreate reads the garage id from the arguments. onViewCreated attaches the
 * adapter and starts listTimings, which clears the list, shows the spinner and fills the adapter
 * when the response arrives. Tapping a slot passes that row's date title and the slot text to
 * callback, then closes the dialog. onDestroyView cancels any pending request, because both
 * listeners call requireView.
 */
package `in`.torrefen.gogarages.ui.makeAnOrder

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.Response
import com.google.android.flexbox.FlexboxLayout

import `in`.torrefen.gogarages.R
import `in`.torrefen.gogarages.sync.GsonRequest
import `in`.torrefen.gogarages.ui.models.ScheduleTiming
import `in`.torrefen.gogarages.utils.AppUtils
import `in`.torrefen.gogarages.utils.screenQueue

class ScheduleTimingsDialog : DialogFragment() {

    /**
     * The in-flight request, kept so onDestroyView can cancel it; it is null before loading starts
     * and after the view is destroyed.
     */
    private var request: GsonRequest<Array<ScheduleTiming>>? = null
    /**
     * Set in onCreate from the arguments; it stays null when no id was passed, and listTimings
     * then sends an empty id.
     */
    private var garageToId: String? = null
    /**
     * Called with the tapped slot's date title and slot text. newInstance sets it on the instance
     * only and does not put it in the arguments bundle.
     */
    var callback: ((date: String?, time: String?) -> Unit)? = null
    private val queue by screenQueue()

    companion object {
        private const val ARG_GARAGE_ID = "ARG_GARAGE_ID"

        // Only the garage id goes into the arguments bundle; onCreate reads it back under
        // ARG_GARAGE_ID.
        fun newInstance(
            garageId: String?,
            callback: ((date: String?, time: String?) -> Unit)? = null
        ): ScheduleTimingsDialog {
            val args = Bundle()
            args.putString(ARG_GARAGE_ID, garageId)
            val fragment = ScheduleTimingsDialog()
            fragment.arguments = args
            fragment.callback = callback
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle takes effect only before the dialog is built, so it is called here rather than
        // in onCreateView.
        setStyle(STYLE_NO_TITLE, R.style.Theme_AppCompat_Light_Dialog_MinWidth)
        garageToId = arguments?.getString(ARG_GARAGE_ID)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A transparent window background leaves the inflated layout's own background as the only
        // visible frame.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return inflater.inflate(R.layout.dialog_schedule_timings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val rvList = requireView().findViewById<RecyclerView>(R.id.rvList)
        rvList.adapter = adapter
        listTimings()
        requireView().findViewById<AppCompatImageView>(R.id.ivClose).setOnClickListener {
            dismiss()
        }
    }

    /**
     * Shows the spinner and empties the list before sending. A non-null array is copied and bound,
     * while a null response leaves the list empty. Success and error both hide the spinner.
     */
    private fun listTimings() {
        requireView().findViewById<ContentLoadingProgressBar>(R.id.pbLoading).show()
        bindTimings(null)
        // A null id becomes an empty string, so the URL ends in "?garage=" and the body carries
        // garage = "".
        val garageId = garageToId ?: ""
        // The garage id is sent twice: in the query string and as the "garage" form parameter.
        val url = "${AppUtils.API_URL}app/App_schedules_timings.php?garage=$garageId"
        Log.d("MakeAnOrderFragment", "url = $url")
        request = GsonRequest(
            Request.Method.POST,
            url,
            Array<ScheduleTiming>::class.java,
            mapOf(
                "garage" to garageId,
            ),
            Response.Listener { response ->
                Log.d("response.times", "size = ${response?.size}")
                if (response != null) {
                    val timings = ArrayList<ScheduleTiming>()
                    timings.addAll(response)
                    bindTimings(timings)
                }
                // requireView throws once the view is gone, so this listener depends on
                // onDestroyView cancelling the request first.
                requireView().findViewById<ContentLoadingProgressBar>(R.id.pbLoading).hide()
            },
            Response.ErrorListener { error ->
                requireView().findViewById<ContentLoadingProgressBar>(R.id.pbLoading).hide()
            }
        )
        queue.add(request)

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancelling on the main thread stops Volley from delivering the response, so neither
        // listener runs against a destroyed view.
        request?.cancel()
        request = null
    }

    /**
     * A null list is bound as an empty one; listTimings uses this to clear old rows while loading.
     */
    private fun bindTimings(times: List<ScheduleTiming>?) {
        adapter.setItems(times ?: arrayListOf())
    }

    /**
     * Created with the fragment rather than the view, so the same adapter is reattached whenever
     * the view is recreated.
     */
    private val adapter = Adapter()

    inner class Adapter : RecyclerView.Adapter<Adapter.ViewHolder>() {

        private val items = ArrayList<ScheduleTiming>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_schedule_timings, parent, false)
            )
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(items[position])
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * Recycled holders still hold the previous row's slot views, so the flexbox is emptied
             * before new ones are added. A null timeSlots leaves the row with no slots.
             */
            fun bind(item: ScheduleTiming) {
                itemView.findViewById<TextView>(R.id.tvDate).text = item.dateTitle
                itemView.findViewById<FlexboxLayout>(R.id.flSlots).removeAllViews()
                item.timeSlots?.forEach { slot ->
                    val slotView = LayoutInflater.from(itemView.context)
                        .inflate(
                            R.layout.list_item_schedule_timing_slot,
                            itemView.findViewById<FlexboxLayout>(R.id.flSlots),
                            false
                        ) as TextView
                    slotView.text = slot
                    // Each slot view captures its own date and slot text, so the callback receives
                    // the tapped pair before the dialog closes.
                    slotView.setOnClickListener {
                        callback?.invoke(item.dateTitle, slot)
                        dismiss()
                    }
                    itemView.findViewById<FlexboxLayout>(R.id.flSlots).addView(slotView)
                }
            }
        }

        // Replaces all rows and redraws the whole list; it keeps no diff against the old contents.
        fun setItems(items: List<ScheduleTiming>) {
            Log.d("setItems", "size = ${items.size}")
            this.items.clear()
            this.items.addAll(items)
            notifyDataSetChanged()
        }
    }

}
