/*
 * Shows the account menu screen and pushes a detail screen for whichever row is tapped. After the
 * view is inflated, onViewCreated replaces the activity's action bar with the layout's own
 * toolbar. It then wires five rows to mFragmentNavigation.pushFragment. The personal info and
 * change password screens are built through newInstance with fragCount + 1 as their instance
 * argument. The three history screens are created with no arguments.
 */
package `in`.torrefen.gogarages.ui.myaccount

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import `in`.torrefen.gogarages.R
import `in`.torrefen.gogarages.ui.activities.BaseActivity
import `in`.torrefen.gogarages.ui.fragment.BaseFragment

class MyAccountFragment : BaseFragment() {

    private var mParam1: String? = null
    private var mParam2: String? = null
    private var mListener: OnFragmentInteractionListener? = null
    /**
     * Starts at 0, so with that value the personal info and change password screens are pushed
     * with instance 1.
     */
    internal var fragCount: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_my_account, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val baseActivity = activity as BaseActivity
        // The activity's own action bar is hidden before initToolbar sets up the layout toolbar.
        // The !! throws if the host activity has no support action bar.
        baseActivity.getSupportActionBar()!!.hide()
        val toolbar = requireView().findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        baseActivity.initToolbar(toolbar, true)

        // Runs after initToolbar, so the title is turned off on the action bar that is in place
        // once the toolbar has been set up.
        baseActivity.getSupportActionBar()!!.setDisplayShowTitleEnabled(false)

        requireView().findViewById<LinearLayout>(R.id.llMyPersonalInfo).setOnClickListener {
            mFragmentNavigation.pushFragment(MyPersonalInfoFragment.newInstance(fragCount + 1))
        }

        requireView().findViewById<LinearLayout>(R.id.llChangePassword).setOnClickListener {
            mFragmentNavigation.pushFragment(ChangePasswordFragment.newInstance(fragCount + 1))
        }

        requireView().findViewById<LinearLayout>(R.id.llMakeAnOderDetails).setOnClickListener {
            mFragmentNavigation.pushFragment(MakeAnOrderHistoryDetailsFragment())
        }
        requireView().findViewById<LinearLayout>(R.id.llQuickSplashDetails).setOnClickListener {
            mFragmentNavigation.pushFragment(QuickSplashHistoryFragment())
        }
        requireView().findViewById<LinearLayout>(R.id.llTruckBookingDetails).setOnClickListener {
            mFragmentNavigation.pushFragment(TruckBookingHistoryDetailsFragment())
        }
    }


    fun onButtonPressed(uri: Uri) {
        if (mListener != null) {
            mListener!!.onFragmentInteraction(uri)
        }
    }


    override fun onDetach() {
        super.onDetach()
        mListener = null
    }


    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {

        /**
         * Stores instance under ARGS_INSTANCE in the arguments bundle, which the system keeps when
         * it re-creates the fragment. The wrapper screen creates this fragment with 0.
         */
        fun newInstance(instance: Int): MyAccountFragment {
            val bundle = Bundle()
            bundle.putInt(ARGS_INSTANCE, instance)
            val fragment = MyAccountFragment()
            fragment.arguments = bundle
            return fragment

        }
    }
}
