package com.cytedor.android.app.core

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Base screen: sets the layout that setLayoutView gives, then hands over to initialize.
 */
abstract class AiBuilderActivity : AppCompatActivity() {

    protected abstract fun setLayoutView(): Int

    protected abstract fun initialize(savedInstanceState: Bundle?)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(setLayoutView())
        initialize(savedInstanceState)
    }

    /**
     * Opens the given activity; finishCurrent also closes this one.
     */
    fun startActivity(activity: Class<*>, finishCurrent: Boolean) {
        startActivity(Intent(this, activity))
        if (finishCurrent) finish()
    }
}
