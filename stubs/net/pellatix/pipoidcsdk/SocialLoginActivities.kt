// Stand-ins for Facebook and Google sign-in, sign-in services that are not rebuilt here: each
// screen finishes at once with RESULT_CANCELED, as a user who cancels the sign-in.
package net.pellatix.pipoidcsdk

import android.app.Activity
import android.os.Bundle

abstract class CancelledSignInActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_CANCELED)
        finish()
    }
}

class FacebookLoginActivity : CancelledSignInActivity()

class GoogleLoginActivity : CancelledSignInActivity()
