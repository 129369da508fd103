/*
 * Shows one truck store service as a dialog, with its name, price and description in the language
 * LocaleManager picks. A close icon dismisses it. newInstance stores the service in the fragment
 * arguments, which survive fragment recreation. onViewCreated reads the service back from those
 * arguments, so the dialog should be built through newInstance.
 */
package `in`.torrefen.gogarages.ui.quickSplash

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.DialogFragment

import `in`.torrefen.gogarages.R
import `in`.torrefen.gogarages.ui.truckService.TruckStoreService
import `in`.torrefen.gogarages.utils.LocaleManager

class TruckStoreServiceDetailDialog : DialogFragment() {

    companion object {
        fun newInstance(service: TruckStoreService) =
            TruckStoreServiceDetailDialog().apply {
                arguments = Bundle().apply{
                    putParcelable(ARG_SERVICE, service)
                }
            }


        const val ARG_SERVICE = "service"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Clears the window background so only the layout's own drawing shows behind the content.
        // DialogFragment creates its dialog before inflating the view.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return inflater.inflate(R.layout.dialog_quick_splash_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The service must be Parcelable for putParcelable and this lookup to work.
        val service = arguments?.getParcelable<TruckStoreService>(ARG_SERVICE)

        requireView().findViewById<TextView>(R.id.tvName).text =
            LocaleManager.getText(requireContext(), service?.name, service?.nameArabic)
        // The price gets a plain "KD" suffix with no space, so a price of 12 shows as "12KD".
        requireView().findViewById<TextView>(R.id.tvPrice).text = "${service?.price}KD"
        requireView().findViewById<TextView>(R.id.tvDescription).text =
            LocaleManager.getText(
                requireContext(),
                service?.description,
                service?.descriptionArabic
            )

        requireView().findViewById<AppCompatImageView>(R.id.ivClose)
            .setOnClickListener {
                dismiss()
            }
    }
}
