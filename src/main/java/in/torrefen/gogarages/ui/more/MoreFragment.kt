/*
 * Shows the "More" menu screen and routes each entry to another screen through
 * mFragmentNavigation.pushFragment. Views are looked up from the layout each time they are needed,
 * and no references are cached. onViewCreated wires the navigation links and shows or hides the
 * logout row from the login state at that moment. onResume attaches the logout confirmation, which
 * clears the stored session and restarts MainActivity in a new task. The language picker saves the
 * chosen locale through LocaleManager and then restarts MainActivity the same way, so the new
 * language is applied across the app.
 */
package `in`.torrefen.gogarages.ui.more

import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import `in`.torrefen.gogarages.R
import `in`.torrefen.gogarages.ui.activities.MainActivity
import `in`.torrefen.gogarages.ui.bookAService.BookServiceFragment
import `in`.torrefen.gogarages.ui.carDealers.CarDealersFragment
import `in`.torrefen.gogarages.ui.fragment.BaseFragment
import `in`.torrefen.gogarages.ui.localStores.StoresFragment
import `in`.torrefen.gogarages.ui.myaccount.MyAccountWrapperFragment
import `in`.torrefen.gogarages.ui.specialDeal.SpecialDealsFragment
import `in`.torrefen.gogarages.utils.AppUtils
import `in`.torrefen.gogarages.utils.LocaleManager
import `in`.torrefen.gogarages.utils.PreferenceUtils

/**
 * A simple [Fragment] subclass.
 * Use the [MoreFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class MoreFragment : BaseFragment() {
    internal var fragCount: Int = 0

    companion object {

        /**
         * The arguments Bundle is empty, so the fragment carries no input state.
         */
        fun newInstance(): MoreFragment {
            val fragment = MoreFragment()
            val args = Bundle()
            fragment.setArguments(args)
            return fragment
        }
    }
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_more, container, false)
    }

    /**
     * Each listener creates a new fragment on every tap, so tapping twice pushes two instances.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<AppCompatImageView>(R.id.ivLogin).setOnClickListener {
            mFragmentNavigation.pushFragment(MyAccountWrapperFragment.newInstance())
        }
        requireView().findViewById<TextView>(R.id.tvSpecialDeals).setOnClickListener {
            mFragmentNavigation.pushFragment(SpecialDealsFragment())
        }
        requireView().findViewById<TextView>(R.id.tvLocalStores).setOnClickListener {
            mFragmentNavigation.pushFragment(StoresFragment())
        }
        requireView().findViewById<TextView>(R.id.tvCarDealers).setOnClickListener {
            mFragmentNavigation.pushFragment(CarDealersFragment())
        }
        requireView().findViewById<TextView>(R.id.tvBookService).setOnClickListener {
            mFragmentNavigation.pushFragment(BookServiceFragment())
        }
        requireView().findViewById<TextView>(R.id.tvAboutUs).setOnClickListener {
            // The four information links share one screen type and differ only by the number and
            // tag pair passed in.
            mFragmentNavigation.pushFragment(WebViewFragment.newPageInstance(requireContext(), "1", "about"))
        }
        requireView().findViewById<TextView>(R.id.tvPrivacyPolicy).setOnClickListener {
            mFragmentNavigation.pushFragment(WebViewFragment.newPageInstance(requireContext(), "2","privacy"))
        }
        requireView().findViewById<TextView>(R.id.tvTermsOfUse).setOnClickListener {
            mFragmentNavigation.pushFragment(WebViewFragment.newPageInstance(requireContext(), "3","terms"))
        }
        requireView().findViewById<TextView>(R.id.tvContactUs).setOnClickListener {
            mFragmentNavigation.pushFragment(WebViewFragment.newPageInstance(requireContext(), "4","contact"))
        }
        requireView().findViewById<TextView>(R.id.tvBecomeAPartner).setOnClickListener {
            mFragmentNavigation.pushFragment(BecomeAPartnerFragment())
        }
        // Login state is read once here, so the logout row and its divider show or hide together
        // for the whole life of this view.
        if (AppUtils.isLogin(requireContext())) {
            requireView().findViewById<TextView>(R.id.tvLogout).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.vLogout).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.tvLogout).visibility = View.GONE
            requireView().findViewById<View>(R.id.vLogout).visibility = View.GONE
        }

        requireView().findViewById<TextView>(R.id.selectLanguage).setOnClickListener { changelangDialog() }
    }

    /**
     * setOnClickListener replaces any earlier listener, so running this on every resume leaves
     * exactly one logout handler.
     */
    override fun onResume() {
        super.onResume()
        requireView().findViewById<TextView>(R.id.tvLogout).setOnClickListener {
            val builder = AlertDialog.Builder(activity!!)
            val layout = LinearLayout(activity!!)
            val message = TextView(activity!!)

            message.setText("Do you want to Logout?")
            message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            layout.setOrientation(LinearLayout.VERTICAL)
            layout.addView(message)
            // setPadding takes raw pixels, so the spacing around the message changes with screen
            // density.
            layout.setPadding(50, 40, 50, 10)

            builder.setView(layout)

            // Cancel only closes the dialog, and the session is left as it was.
            builder.setNegativeButton(android.R.string.cancel) { dialog, which -> dialog.cancel() }
            // The stored session is cleared before MainActivity restarts, so the new task starts
            // logged out.
            builder.setPositiveButton(android.R.string.ok) { dialog, which ->
                PreferenceUtils.logout(activity!!)
                Toast.makeText(activity, "successfully logged out", Toast.LENGTH_SHORT).show()
                val intent = Intent(requireContext(), MainActivity::class.java)
                // CLEAR_TASK with NEW_TASK drops the whole back stack, so Back cannot return to
                // screens from the logged-in session.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        or Intent.FLAG_ACTIVITY_CLEAR_TOP
                        or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                context!!.startActivity(intent)
            }

            builder.create().show()
        }

    }

    /**
     * Builds a single-choice dialog whose checked row reflects the stored language.
     */
    private fun changelangDialog() {

        // Index 0 matches "en" and index 1 matches "ar", both in the preselection step and in the
        // click handler.
        val ss = arrayOf("English", "عربى")
        // If the stored language is neither "en" nor "ar", it stays -1 and no row starts checked.
        var select : Int = -1
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(resources.getString(R.string.language))

        when (LocaleManager.getLanguage(requireContext())) {
            "en" -> {
                select = 0
            }
            "ar" -> {
                select = 1
            }
        }

        // Any tap restarts the app, even a tap on the language that is already checked.
        builder.setSingleChoiceItems(ss, select) { dialog, which ->
            when (which) {
                0 -> LocaleManager.setNewLocale(activity!!, "en")
                1 -> LocaleManager.setNewLocale(activity!!, "ar")
            }
            val intent = Intent(requireContext(), MainActivity::class.java)
            // Restarting MainActivity in a cleared task rebuilds every screen under the newly
            // saved locale.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            context!!.startActivity(intent)
            // The dialog is dismissed after startActivity, while this fragment still has its
            // context.
            dialog.dismiss()
        }
        val dialog = builder.create()
        dialog.show()
    }
}
