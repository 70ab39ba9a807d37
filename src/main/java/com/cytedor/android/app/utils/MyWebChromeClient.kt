/*
 * Lets a page in the WebView pick files through another activity and hands the picked files back
 * to the page. onShowFileChooser stores the page's callback and starts a chooser intent for result
 * under a fixed request code. The hosting Activity must forward its own onActivityResult here so
 * the result can be turned into a Uri array and passed to that callback. Only one pending callback
 * is held, so a second request replaces the first.
 */
package com.cytedor.android.app.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

class MyWebChromeClient(activity: Activity): WebChromeClient() {
    private val mActivity: Activity = activity
    /**
     * Ties the chooser's result back to this client; results with any other code fall to the else
     * branch and answer the stored callback with null.
     */
    private val FILE_UPLOAD_REQUEST_CODE = 1000
    /**
     * Kept between onShowFileChooser and onActivityResult; the WebView expects this callback to be
     * invoked once a request has been accepted.
     */
    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    private var mFileChooserParams: FileChooserParams? = null

    @SuppressLint("ObsoleteSdkInt")
    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        println("Choose File")
        mFilePathCallback = filePathCallback
        mFileChooserParams = fileChooserParams

        var intent = fileChooserParams?.createIntent()
        intent?.addCategory(Intent.CATEGORY_OPENABLE)
        // The openable category and the wildcard type are set after createIntent, so the picker
        // offers any openable content whatever accept list the page gave.
        intent?.type = "*/*"
        mActivity.startActivityForResult(intent!!, FILE_UPLOAD_REQUEST_CODE)
        // Returning true tells the WebView that this client has taken the callback and will invoke
        // it.
        return true
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        println("Sampaikan ini")
        println("$requestCode, $resultCode, $data")
        if (requestCode == FILE_UPLOAD_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            println("Sampaikan ini")

            var results: Array<Uri>? = null

            // Check if response is a multiple file selected.
            val clipData = data?.clipData
            // Several picked files arrive in clipData, while a single pick may only fill
            // data.data, which is handled below.
            if (data == null || clipData == null) {
                results = null
            } else {
                val clipDataSize = clipData.itemCount
                println(clipDataSize)
                // One Uri per clip item, in clip order: three picked files give an array of three
                // Uris.
                results = Array(clipData.itemCount) {
                    clipData.getItemAt(it).uri.also {
                        println(it)
                    }
                }
            }

            // Falls back to the single Uri when there was no clipData; results stays null if data
            // has no Uri either.
            if (results == null) data?.data?.apply {
                println("Sampaikan ini 4")
                results =
                    arrayOf(this)
            }

            println("Sampaikan ini 3")
            mFilePathCallback?.onReceiveValue(results)

        } else {
            println("Sampaikan ini 2")
            mFilePathCallback?.onReceiveValue(null)
        }

        // Cleared after every result so a later result cannot reach a callback that has already
        // been answered.
        mFilePathCallback = null
        mFileChooserParams = null
    }
}
