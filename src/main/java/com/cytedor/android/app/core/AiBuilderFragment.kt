package com.cytedor.android.app.core

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * Base fragment: inflates the layout that setLayoutView gives and calls initialize once the view
 * exists.
 */
abstract class AiBuilderFragment : Fragment() {

    protected abstract fun setLayoutView(): Int

    protected abstract fun initialize(savedInstanceState: Bundle?)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(setLayoutView(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initialize(savedInstanceState)
    }

    /**
     * Opens the given activity; finishCurrent also closes the host activity.
     */
    fun startActivity(activity: Class<*>, finishCurrent: Boolean) {
        startActivity(Intent(requireContext(), activity))
        if (finishCurrent) requireActivity().finish()
    }
}
