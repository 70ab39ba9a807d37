/*
 * Declares a Dialog subclass that takes its theme from the caller.
 */
package com.cytedor.android.app.core.view

import android.app.Dialog
import android.content.Context

class CustomAlertDialog(
    context: Context,
    theme: Int
) : Dialog(context, theme)
