/*
 * Hosts the app's bottom-tab screen: a TabLayout whose tabs each map to a root fragment run by
 * FragNavController, except the fourth tab, which switches the app language between English and
 * Arabic and recreates the activity. Tab positions become fragment indices by skipping position 3,
 * and FragmentHistory records the indices visited so back presses can walk back through earlier
 * tabs before leaving. The controller reports each transaction here, so the toolbar's up arrow
 * follows whether the current tab is at its root. onCreate also runs a remote version check that
 * can offer an update dialog.
 */
package `in`.torrefen.gogarages.ui.activities

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.github.javiersantos.appupdater.AppUpdaterUtils
import com.github.javiersantos.appupdater.enums.AppUpdaterError
import com.github.javiersantos.appupdater.enums.UpdateFrom
import com.github.javiersantos.appupdater.objects.Update
import com.google.android.material.tabs.TabLayout

import `in`.torrefen.gogarages.App
import `in`.torrefen.gogarages.R
import `in`.torrefen.gogarages.ui.fragment.BaseFragment
import `in`.torrefen.gogarages.ui.fragment.HomeFragment
import `in`.torrefen.gogarages.ui.more.BecomeAPartnerFragment
import `in`.torrefen.gogarages.ui.more.ContactUsFragment
import `in`.torrefen.gogarages.ui.more.MoreFragment
import `in`.torrefen.gogarages.utils.AppUtils
import `in`.torrefen.gogarages.utils.FragmentHistory
import `in`.torrefen.gogarages.utils.LocaleManager
import `in`.torrefen.gogarages.views.FragNavController

class MainActivity : BaseActivity(), BaseFragment.FragmentNavigation,
        FragNavController.TransactionListener, FragNavController.RootFragmentListener {

    /**
     * Filled from R.array.tab_name in onCreate before anything reads it; its size sets the tab
     * count and, minus the language tab, the root fragment count.
     */
    private var mTabTitleStrings: Array<out String>? = null

    /**
     * Indexed by tab position in getTabView, so the title array must not have more than these five
     * entries; position 3 is the language tab's icon.
     */
    private val mTabIconsSelected = intArrayOf(
            R.drawable.ic_tab_home,
            R.drawable.ic_tab_contact,
            R.drawable.ic_tab_join_us,
            R.drawable.ic_tab_arabic,
            R.drawable.ic_tab_more)

    /**
     * Stack of fragment indices, not tab positions, pushed on each content-tab selection and
     * consumed by onBackPressed.
     */
    private var fragmentHistory: FragmentHistory? = null

    private var mNavController: FragNavController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)
        mTabTitleStrings = resources.getStringArray(R.array.tab_name)

        initToolbar()
        initTab()


        fragmentHistory = FragmentHistory()

        // There is one root per tab except the language tab: five titles give four roots, indices
        // 0 to 3, matching getRootFragment. savedInstanceState is the same bundle that
        // onSaveInstanceState writes the controller's state into.
        mNavController = FragNavController.newBuilder(
                savedInstanceState,
                supportFragmentManager,
                R.id.content_frame)
                .transactionListener(this)
                .rootFragmentListener(this, mTabTitleStrings!!.size - 1)
                .build()

        // Shows Home first without touching fragmentHistory, so a back press at Home's root with
        // an empty history leaves the activity.
        switchTab(0)

        val tabLayout = findViewById<TabLayout>(R.id.bottom_tab_layout)
        // Attached after initTab, so the automatic selection of the first added tab does not fire
        // onTabSelected and push a history entry.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                var tabPosition = tab.position
                // Returns before the push, so the language tab never enters fragmentHistory;
                // recreate() runs onCreate again, which rereads the titles and starts on Home.
                if (tabPosition == 3) {
                    // Change Language
                    val currLang : String = LocaleManager.getLanguage(this@MainActivity)
                    LocaleManager.setNewLocale(this@MainActivity, if (currLang == "en") "ar" else "en")
                    this@MainActivity.recreate()
                    return
                } else {
                    // Maps tab position to fragment index: position 4, the last tab, becomes index
                    // 3.
                    if (tabPosition > 3) {
                        tabPosition--
                    }
                }
                fragmentHistory!!.push(tabPosition)
                switchTab(tabPosition)

            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {
                var tabPosition = tab.position
                if (tabPosition == 3) {
                    return
                } else {
                    if (tabPosition > 3) {
                        tabPosition--
                    }
                }
                // Reselecting a content tab drops everything pushed above its root and shows that
                // root again.
                mNavController!!.clearStack()
                switchTab(tabPosition)
            }
        })

        val objApp = App.instance
        // The flag lives on the App instance, so once a check succeeds it is not repeated when the
        // activity is recreated, such as after a language switch; a failed check leaves the flag
        // unset and runs again on the next onCreate.
        if (objApp == null || !objApp.shownVersionUpdate) {
            val appUpdaterUtils = AppUpdaterUtils(this)
                    .setUpdateFrom(UpdateFrom.JSON)
                    .setUpdateJSON(AppUtils.API_URL + "app/App_get_mobile_version.php ")
                    .withListener(object : AppUpdaterUtils.UpdateListener {
                        override fun onSuccess(update: Update?, isUpdateAvailable: Boolean?) {
                            if (isUpdateAvailable == true) {
                                AlertDialog.Builder(this@MainActivity)
                                        .setTitle(getString(R.string.version_update_title, update?.latestVersion))
                                        .setMessage(R.string.version_update_message)
                                        .setPositiveButton(R.string.version_update_update_buttom) { di, _ ->
                                            di.dismiss()
                                            // FLAG_ACTIVITY_NEW_TASK opens the download link in a
                                            // task of its own.
                                            val i = Intent(Intent.ACTION_VIEW, Uri.parse(update?.urlToDownload.toString()))
                                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                            startActivity(i)
                                        }
                                        .setNegativeButton(R.string.version_update_cancel_buttom) { di, _ -> di.dismiss() }
                                        .show()
                            }
                            val objApp = App.instance
                            if (objApp != null)
                                objApp.shownVersionUpdate = true
                        }

                        override fun onFailed(error: AppUpdaterError?) {

                        }
                    })
            appUpdaterUtils.start()
        }
    }

    private fun initToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
    }

    private fun initTab() {
        val tabLayout = findViewById<TabLayout>(R.id.bottom_tab_layout)
        if (tabLayout != null) {
            // One tab per title, each given a custom view from getTabView; updateTabSelection
            // later sets the isSelected state of these views.
            for (i in mTabTitleStrings!!.indices) {
                findViewById<TabLayout>(R.id.bottom_tab_layout)
                        .addTab(findViewById<TabLayout>(R.id.bottom_tab_layout).newTab())

                findViewById<TabLayout>(R.id.bottom_tab_layout).getTabAt(i)?.setCustomView(getTabView(i))
            }
        }
    }

    private fun getTabView(position: Int): View {
        // Inflated with no parent because the tab attaches the custom view itself.
        @SuppressLint("InflateParams")
        val v = LayoutInflater.from(this).inflate(R.layout.tab_item_bottom, null)
        val icon = v.findViewById<View>(R.id.tab_icon) as ImageView
        val text = v.findViewById<View>(R.id.tab_text) as TextView

        text.text = mTabTitleStrings!![position]
        icon.setImageResource(mTabIconsSelected[position])

        return v
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    private fun switchTab(position: Int) {
        mNavController!!.switchTab(position)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // Sends the toolbar up arrow through onBackPressed, so it follows the same tab-history
        // rules as the system back key.
        return if (id == android.R.id.home) {
            onBackPressed()
            true
        } else super.onOptionsItemSelected(item)
    }

    /**
     * Pops inside the current tab first. At a root it walks fragmentHistory back: with more than
     * one entry it returns to the previous index, and with one entry it goes Home and clears the
     * history, so the next back press at Home's root leaves the activity.
     */
    override fun onBackPressed() {
        if (!mNavController!!.isRootFragment) {
            mNavController!!.popFragment()
        } else {

            if (fragmentHistory!!.isEmpty) {
                super.onBackPressed()
            } else {
                if (fragmentHistory!!.stackSize > 1) {
                    val position = fragmentHistory!!.popPrevious()
                    switchTab(position)
                    updateTabSelection(position)
                } else {
                    switchTab(0)
                    updateTabSelection(0)
                    fragmentHistory!!.emptyStack()
                }
            }

        }
    }

    private fun updateTabSelection(currentTab: Int) {
        // currentTab is a fragment index: tab positions from 3 on are one higher (language tab).
        val tabPosition = if (currentTab >= 3) currentTab + 1 else currentTab
        // The custom views carry the highlighted look, so only the view at the matching position
        // is marked selected.
        for (i in mTabTitleStrings!!.indices) {
            val tab : TabLayout.Tab = findViewById<TabLayout>(R.id.bottom_tab_layout).getTabAt(i)!!
            val customView: View = tab.customView!!
            customView.isSelected = tabPosition == i
        }
        // Selects it in the TabLayout too; the listener's push and switch repeat the current tab.
        findViewById<TabLayout>(R.id.bottom_tab_layout).getTabAt(tabPosition)?.select()
    }

    /**
     * Called on tab switches; the null check covers callbacks that arrive before mNavController is
     * assigned or before the toolbar is set.
     */
    override fun onTabTransaction(fragment: Fragment, index: Int) {
        // If we have a backstack, show the back button
        if (supportActionBar != null && mNavController != null) {
            updateToolbar()
        }
    }

    /**
     * Only indices 0 to 3 exist, matching the root count given to the builder; any other index
     * throws.
     */
    override fun getRootFragment(index: Int): Fragment {
        when (index) {
            0 -> return HomeFragment()
            1 -> return ContactUsFragment()
            2 -> return BecomeAPartnerFragment()
            3 -> return MoreFragment()
        }
        throw IllegalStateException("Need to send an index that we know")
    }

    /**
     * Pushes onto the current tab's stack and does nothing while the controller is null.
     */
    override fun pushFragment(fragment: Fragment?) {
        if (mNavController != null) {
            mNavController!!.pushFragment(fragment)
        }
    }

    override fun onFragmentTransaction(fragment: Fragment, transactionType: FragNavController.TransactionType) {
        // If we have a backstack, show the back button
        if (supportActionBar != null && mNavController != null) {
            updateToolbar()
        }
    }

    /**
     * Relies on the action bar set by initToolbar, so it must not be called before onCreate has
     * run.
     */
    public fun updateToolbarTitle(title: String) {
        supportActionBar!!.title = title
    }

    /**
     * The up arrow shows only when the current tab has fragments above its root.
     */
    private fun updateToolbar() {
        supportActionBar!!.setDisplayHomeAsUpEnabled(!mNavController!!.isRootFragment)
        supportActionBar!!.setDisplayShowHomeEnabled(!mNavController!!.isRootFragment)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_arrow_back)
    }

    /**
     * Adds the controller's state to the same bundle the builder reads in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (mNavController != null) {
            mNavController!!.onSaveInstanceState(outState)
        }
    }

    override fun popFragment() {
        if (mNavController != null) {
            mNavController!!.popFragment()
        }
    }

    /**
     * Removes popDepth fragments from the current tab's stack in one call, and does nothing while
     * the controller is null.
     */
    override fun popFragments(popDepth: Int) {
        if (mNavController != null)
            mNavController!!.popFragments(popDepth)
    }

}
