/*
 * Lets a login screen sign users in through Facebook or Google and then through the app's own
 * backend. Subclasses get both buttons wired in onViewCreated; each provider's result comes back
 * through onActivityResult, and the provider identity is then posted to a server endpoint. A
 * server reply with success "1" saves the returned user id, marks the app as logged in and calls
 * onLoginSuccess, which subclasses override to move on. The provider session is cleared after each
 * attempt, so the next tap starts a fresh sign-in.
 */
package `in`.torrefen.gogarages.ui.auth

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Toast

import com.android.volley.Request
import com.android.volley.Response
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

import `in`.torrefen.gogarages.R
import `in`.torrefen.gogarages.sync.GsonRequest
import `in`.torrefen.gogarages.ui.activities.BaseActivity
import `in`.torrefen.gogarages.ui.fragment.BaseFragment
import `in`.torrefen.gogarages.utils.AppUtils
import `in`.torrefen.gogarages.utils.PreferenceUtils
import `in`.torrefen.gogarages.utils.screenQueue

abstract class AuthBaseFragment : BaseFragment() {
    /**
     * Both backend login requests go onto this queue.
     */
    protected val queue by screenQueue()

    /**
     * Assigned only in setupFBLogin during onViewCreated, and onActivityResult reads it, so a
     * result that arrives before the view exists would throw UninitializedPropertyAccessException.
     */
    private lateinit var callbackManager: CallbackManager
    private lateinit var mGoogleSignInClient: GoogleSignInClient

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupFBLogin(view)
        setupGoogleLogin(view)

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result goes to Facebook's callback manager first, which dispatches to the
        // registered FacebookCallback only when the result is Facebook's; the Google case is then
        // picked out by its request code.
        callbackManager.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
        }
    }

    private fun setupFBLogin(view: View) {
        callbackManager = CallbackManager.Factory.create()
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                // The profile comes back asynchronously as a JSON object, or null when the call
                // fails; only an object with an email key moves on to the backend.
                val request = GraphRequest.newMeRequest(
                        loginResult.accessToken
                ) { obj, response ->
                    if (obj == null) {
                        // The Graph request failed (no connection, say): told as a failed Facebook login.
                        if (context != null) Toast.makeText(context, getString(R.string.login_facebook_error), Toast.LENGTH_LONG).show()
                    } else if (obj.has("email")) {
                        val fbid = obj.getString("id")
                        val fullName = obj.getString("name")
                        val email = if (obj.has("email")) obj.getString("email") else ""
                        val phoneNumber = if (obj.has("phone")) obj.getString("phone") else ""
                        loginWithFacebook(fbid, fullName, email, phoneNumber)
                        // The Facebook session is dropped once its data is handed off, because
                        // login state is kept by the app itself through AppUtils.setLogin.
                        LoginManager.getInstance().logOut()
                    } else {
                        if (context != null) {
                            Toast.makeText(context, getString(R.string.login_facebook_email_or_phone_required), Toast.LENGTH_LONG).show()
                        }
                    }
                }
                val parameters = Bundle()
                // These are the profile fields asked of the Graph API; the callback reads id, name
                // and email from them.
                parameters.putString("fields", "picture,name,id,email,permissions")
                request.parameters = parameters
                request.executeAsync()
            }

            override fun onCancel() {
            }

            override fun onError(exception: FacebookException) {
                exception.printStackTrace()
                Toast.makeText(context, getString(R.string.login_facebook_error), Toast.LENGTH_LONG).show()
            }
        })
        // Asks for public_profile and email, which the Graph request needs to return an email.
        view.findViewById<View>(R.id.flLoginWithFBButton).setOnClickListener { LoginManager.getInstance().logInWithReadPermissions(this@AuthBaseFragment, listOf("public_profile", "email")) }
    }

    internal fun loginWithFacebook(fbid: String, name: String, email: String?, phone: String?) {
        // A null or empty email stops here, before the progress indicator is shown, so no request
        // is sent.
        if (TextUtils.isEmpty(email)) {
            return
        }
        (activity as BaseActivity?)?.showProgress()
        val url = AppUtils.API_URL + "app/App_Fb_login.php"
        val params = HashMap<String, String>()
        params["name"] = name
        params["email"] = email?:""
        params["phone"] = phone?:""
        params["fbid"] = fbid

        val request = GsonRequest<LoginResponse>(
                Request.Method.POST, url, LoginResponse::class.java, params,
                Response.Listener { response ->
                    (activity as BaseActivity?)?.hideProgress()
                    if (response != null) {
                        Toast.makeText(context, response.message, Toast.LENGTH_SHORT).show()
                        // Success is the string "1". The server message is toasted before this
                        // check, so failures still show it.
                        if (response.sucess == "1") {
                            // Concatenating with "" stores the user id as text, so an id of 42 is
                            // saved as "42".
                            PreferenceUtils.setRegisterId(context!!, "" + response.userId)
                            AppUtils.setLogin(activity!!, true, email?:"", fbid)
                            onLoginSuccess()
                        }
                    }
                },
                Response.ErrorListener { error ->
                    (activity as BaseActivity?)?.hideProgress()
                })
        queue.add(request)
    }

    private fun setupGoogleLogin(view: View) {
        // requestEmail makes the account carry an email, which handleSignInResult needs before it
        // will continue.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build()
        mGoogleSignInClient = GoogleSignIn.getClient(context!!, gso)
        view.findViewById<View>(R.id.flLoginWithGoogleButton).setOnClickListener {
            val signInIntent = mGoogleSignInClient!!.signInIntent
            // RC_SIGN_IN is how onActivityResult tells this result apart from Facebook's.
            startActivityForResult(signInIntent, RC_SIGN_IN)
        }
    }

    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount?>) {
        try {
            // getResult throws ApiException when sign-in failed or was cancelled, which sends
            // control to the first catch.
            val account = completedTask.getResult(ApiException::class.java)
            // An account without an email is refused with a message, so loginWithGoogle is only
            // reached with a non-empty email.
            if (TextUtils.isEmpty(account?.email)) {
                Toast.makeText(context, getString(R.string.login_google_email_or_phone_required), Toast.LENGTH_LONG).show()
                return
            }
            val id = account?.id?:""
            val name = account?.displayName?:""
            val email = account?.email?:""
            val phone = ""

            loginWithGoogle(id, name, email, phone)
            // Sign-out and revoke start right after the backend request is queued. Both are
            // asynchronous, and the request already holds the id, name and email it needs.
            signOutGoogle()
            revokeAccessGoogle()
        } catch (e: ApiException) {
            e.printStackTrace()
            Toast.makeText(context, getString(R.string.login_google_error), Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            // Any other failure is only printed and shows no message.
            e.printStackTrace()
        }
    }

    private fun signOutGoogle() {
        mGoogleSignInClient!!.signOut()
                .addOnCompleteListener(activity!!) { Log.d("AuthBaseFragment", "Google Signed Out") }
    }

    private fun revokeAccessGoogle() {
        mGoogleSignInClient!!.revokeAccess()
                .addOnCompleteListener(activity!!) { Log.d("AuthBaseFragment", "Google Access Revoked") }
    }

    private fun loginWithGoogle(googleId: String, name: String, email: String?, phone: String?) {
        // The only caller always passes an empty phone, so the email alone decides whether the
        // request is sent.
        if (TextUtils.isEmpty(email) && TextUtils.isEmpty(phone)) {
            return
        }
        (activity as BaseActivity).showProgress()
        val url = AppUtils.API_URL + "app/App_google_login.php"
        val params = HashMap<String, String>()
        params["name"] = name
        params["email"] = email?:""
        params["phone"] = phone?:""
        params["google_id"] = googleId
        val request = GsonRequest<LoginResponse>(Request.Method.POST, url, LoginResponse::class.java, params, Response.Listener { response ->
            (activity as BaseActivity).hideProgress()
            if (response != null) {
                Toast.makeText(context, response.message, Toast.LENGTH_SHORT).show()
                // As with Facebook, "1" means success. The stored login pairs the email with the
                // Google id.
                if (response.sucess == "1") {
                PreferenceUtils.setRegisterId(context!!, "" + response.userId)
                    AppUtils.setLogin(activity!!, true, email?:"", googleId)
                    onLoginSuccess()
                }
            }
        }, Response.ErrorListener { error ->
            (activity as BaseActivity).hideProgress()
        })
        queue.add(request)
    }

    /**
     * Called only after a successful backend login. It does nothing here, and subclasses override
     * it to leave the screen.
     */
    open fun onLoginSuccess() {

    }

    companion object {
        /**
         * Request code that starts Google sign-in and is matched in onActivityResult.
         */
        const val RC_SIGN_IN = 233
        var backOnSuccess = false
    }
}
