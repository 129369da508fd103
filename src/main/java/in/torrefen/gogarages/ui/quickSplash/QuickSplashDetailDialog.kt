/*
 * Shows one QuickSplashVehicle in a dialog. newInstance stores the vehicle in the fragment
 * arguments under ARG_VEHICLE, onCreateView inflates the layout, and onViewCreated reads the
 * vehicle back to fill the name, price and description. The English or Arabic text for each field
 * is picked through LocaleManager, and the close icon dismisses the dialog.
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
import `in`.torrefen.gogarages.utils.LocaleManager

class QuickSplashDetailDialog : DialogFragment() {
    companion object {
        const val ARG_VEHICLE = "vehicle"

        fun newInstance(vehicle: QuickSplashVehicle): QuickSplashDetailDialog {
            val args = Bundle()
            args.putParcelable(ARG_VEHICLE, vehicle)
            val fragment = QuickSplashDetailDialog()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Clears the window's default background so only the inflated layout is drawn; the dialog
        // already exists at this point because DialogFragment creates it before onCreateView.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        return inflater.inflate(R.layout.dialog_quick_splash_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // If the argument is absent, vehicle is null and the string templates below render the
        // literal text "null".
        val vehicle: QuickSplashVehicle? = arguments?.getParcelable(ARG_VEHICLE)
        requireView().findViewById<TextView>(R.id.tvName).text = LocaleManager.getText(
            requireContext(),
            "${vehicle?.servicesName} (${vehicle?.veichleName})",
            "${vehicle?.servicesNameArabic} (${vehicle?.veichleNameArabic})"
        )
        // The currency suffix has no space, so a price of 5 shows as "5KD".
        requireView().findViewById<TextView>(R.id.tvPrice).text = "${vehicle?.price}KD"
        requireView().findViewById<TextView>(R.id.tvDescription).text = LocaleManager.getText(
            requireContext(),
            vehicle?.description,
            vehicle?.descriptionArabic
        )

        requireView().findViewById<AppCompatImageView>(R.id.ivClose).setOnClickListener {
            dismiss()
        }
    }
}
