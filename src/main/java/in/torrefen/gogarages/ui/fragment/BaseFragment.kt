/*
 * Base for screens hosted by an activity that moves between fragments. It picks up the host's
 * FragmentNavigation when attached, and clears its Rx subscriptions each time its view is
 * destroyed.
 */
package `in`.torrefen.gogarages.ui.fragment

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import io.reactivex.disposables.CompositeDisposable

open class BaseFragment : Fragment() {

    companion object {
        val ARGS_INSTANCE = "com.f22labs.instalikefragmenttransaction"
    }

    /**
     * The host must implement FragmentNavigation. Otherwise this lateinit stays unset, and reading
     * it throws UninitializedPropertyAccessException.
     */
    internal lateinit var mFragmentNavigation: FragmentNavigation
    val compositeDisposable = CompositeDisposable()

    public interface FragmentNavigation {
        fun pushFragment(fragment: Fragment?)

        fun popFragment()

        fun popFragments(popDepth: Int)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is FragmentNavigation) {
            mFragmentNavigation = context
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        compositeDisposable.clear()
    }
}
