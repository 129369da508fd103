/*
 * Base class for the app's activities. It routes the context through LocaleManager.setLocale
 * before the activity attaches it, and it sets up a Toolbar as the support action bar, with an
 * optional back arrow. It also manages one shared progress dialog held in progressDialog.
 * showProgress and hideProgress work as a pair: hideProgress cancels the dialog and clears the
 * reference, so the next showProgress builds a fresh one.
 */
package `in`.torrefen.gogarages.ui.activities

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import `in`.torrefen.gogarages.R
import `in`.torrefen.gogarages.utils.LocaleManager

open class BaseActivity : AppCompatActivity() {

    internal var progressDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
    override fun attachBaseContext(newBase: Context?) {
        Log.i("LocaleManager", "attachBaseContext")
        // newBase is force-unwrapped, so a null context throws here. Whatever Context
        // LocaleManager.setLocale returns becomes this activity's base context.
        super.attachBaseContext(LocaleManager.setLocale(newBase!!))
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    fun initToolbar(
        toolbar: Toolbar,
        isBackEnabled: Boolean
    ) {
        setSupportActionBar(toolbar)
        if (isBackEnabled) {
            // supportActionBar is only populated once setSupportActionBar has run above, which is
            // why these calls follow it.
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_arrow_back)
        }
    }

    fun initToolbar(
        toolbar: Toolbar,
        title: String,
        isBackEnabled: Boolean
    ) {
        setSupportActionBar(toolbar)
        if (isBackEnabled) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
            // The title display is switched off only in the back-enabled case, but the title is
            // still assigned below in both cases.
            supportActionBar!!.setDisplayShowTitleEnabled(false)
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_arrow_back)
        }
        supportActionBar!!.title = title
    }

    fun showProgress() {
        showProgress("loading")
    }

    fun showProgress(message: String) {
        // While a dialog is visible, the call returns early, so a second call with another message
        // keeps the old text.
        if (progressDialog != null && progressDialog!!.isShowing) {
            return
        }
        // A dialog that exists but is not showing is cancelled before a new one replaces it.
        if (progressDialog != null) progressDialog!!.cancel()
        progressDialog = ProgressDialog.show(this, null, message, true)

    }

    fun hideProgress() {
        if (progressDialog != null && progressDialog!!.isShowing) {
            if (progressDialog != null) progressDialog!!.hide()
        }
        // Cancel runs whether or not the dialog was showing. Clearing the reference lets the next
        // showProgress create a new dialog.
        if (progressDialog != null) progressDialog!!.cancel()
        progressDialog = null
    }

}
