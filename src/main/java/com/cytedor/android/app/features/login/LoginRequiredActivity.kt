/*
 * Shows a full-screen prompt saying the user must log in, with cancel and OK buttons. Both buttons
 * close this screen through onBackPressed. OK also opens LoginActivity after a delay.
 */
package com.cytedor.android.app.features.login

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import com.cytedor.android.app.R
import com.cytedor.android.app.core.AiBuilderActivity

class LoginRequiredActivity : AiBuilderActivity(),
    View.OnClickListener {


    override fun setLayoutView(): Int = R.layout.fragment_login_required

    override fun initialize(savedInstanceState: Bundle?){
        window.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // A touch outside the window does not close the prompt; only the two buttons do.
        setFinishOnTouchOutside(false)

        findViewById<AppCompatTextView>(
            R.id.login_required_text_view
        ).text = getString(R.string.login_required)

        findViewById<AppCompatTextView>(
            R.id.login_required_sub_text_view
        ).text = getString(R.string.must_login)

        findViewById<View>(R.id.login_cancel_button).setOnClickListener(this)
        findViewById<View>(R.id.login_ok_button).setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        if (view?.id == R.id.login_cancel_button){
            onBackPressed()
        }else if(view?.id == R.id.login_ok_button){

            onBackPressed()
            // LoginActivity is started 500 ms after this screen closes.
            Handler().postDelayed({
                startActivity(LoginActivity::class.java, false)
            }, 500
            )


        }
    }


}
