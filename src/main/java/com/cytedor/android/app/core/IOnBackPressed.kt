package com.cytedor.android.app.core

/**
 * A fragment that handles Back itself; true means the press was not consumed.
 */
interface IOnBackPressed {
    fun onBackPressed(): Boolean
}
