/*
 * Hosts either the account screen or the login screen and switches between them as the saved login
 * state changes. Once the view exists, showFragment uses AppUtils.isLogin to pick a child and
 * replaces the container with it. While the fragment is resumed it listens to the default shared
 * preferences, and a change to AppUtils.KEY_LOGIN runs showFragment again.
 */
package `in`.torrefen.gogarages.ui.myaccount

import android.content.SharedPreferences
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.preference.PreferenceManager

import `in`.torrefen.gogarages.R
import `in`.torrefen.gogarages.ui.auth.LoginFragment
import `in`.torrefen.gogarages.ui.fragment.BaseFragment
import `in`.torrefen.gogarages.utils.AppUtils

class MyAccountWrapperFragment : BaseFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Child now placed in the container. showFragment checks its type to skip the replace when the
     * right screen is already shown.
     */
    var fragment:BaseFragment? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_my_account_wrapper, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showFragment()
    }

    override fun onResume() {
        super.onResume()
        PreferenceManager.getDefaultSharedPreferences(context)
            .registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        PreferenceManager.getDefaultSharedPreferences(context)
            .unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so that the next onViewCreated places a new child instead of returning early on
        // the old type check.
        fragment = null
    }


    private fun showFragment() {
        val isLogin = AppUtils.isLogin(context!!)
        if(isLogin) {
            if(fragment !is MyAccountFragment) {
                fragment = MyAccountFragment.newInstance(0)
            } else {
                return
            }
        } else {
            if(fragment !is LoginFragment) {
                fragment = LoginFragment.newInstance()
            } else {
                return
            }
        }

        // fragment!! cannot be null here, because both branches that reach this line assign it.
        // The commit is queued rather than run at once.
        fragmentManager?.beginTransaction()?.replace(R.id.container, fragment!!)?.commit()

    }
    override fun onSharedPreferenceChanged(
        sharedPreferences: SharedPreferences?,
        key: String?
    ) {
        // TextUtils.equals accepts a null key and treats it as not matching, so only a change to
        // the login key swaps the screen.
        if(TextUtils.equals(key, AppUtils.KEY_LOGIN)) {
            showFragment()
        }
    }


    companion object {

        fun newInstance(): MyAccountWrapperFragment {
            return MyAccountWrapperFragment()
        }
    }
}
