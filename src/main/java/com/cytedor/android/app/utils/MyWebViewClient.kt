/*
 * Sets up a WebView and steers its page loads, adding a Basic Authorization header to base-URL
 * requests while a user is logged in. The constructor turns on scripts, storage, file access and
 * cookies, shows the progress view and loads the first URL. Each later navigation goes through
 * shouldOverrideUrlLoading and is loaded the same way. onPageStarted and onPageFinished swap
 * visibility between the progress view and the WebView; on finish, base-URL pages get script that
 * hides parts of the site and every registered listener gets the URL. data: downloads are decoded
 * and saved as text or Word files.
 */
package com.cytedor.android.app.utils

import android.app.Activity
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.core.text.HtmlCompat
import com.cytedor.android.app.features.login.data.models.UserResult
import com.cytedor.android.app.features.login.data.repository.TokenRepository
import org.apache.poi.xwpf.usermodel.XWPFDocument
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.URLDecoder

class MyWebViewClient(activity: Activity, mUrl: String, webView: WebView, progressView: View) : WebViewClient() {
    private var mActivity: Activity
    private val tokenRepository: TokenRepository
    /**
     * Listeners run in the order they were added, once for each finished page; nothing removes
     * them.
     */
    private val urlChanges: ArrayList<(String) -> Unit> = arrayListOf()
    private val CHANNEL_ID = "channelID"
    val CHANNEL_NAME = "channelName"
    private var desiredUrl: String
    private var mProgressView: View

    init {
        tokenRepository = TokenRepository(activity)
        mActivity = activity
        // The page stays hidden behind the progress view until onPageFinished shows it.
        progressView.visibility = View.VISIBLE
        webView.visibility = View.INVISIBLE
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.allowFileAccess = true
        webView.settings.allowContentAccess = true
        webView.settings.loadsImagesAutomatically = true
        webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        // Only data: URLs are handled, and anything else is ignored; the given MIME type picks
        // both the file extension and the writer.
        webView.setDownloadListener { downloadUrl, userAgent, contentDisposition, mimeType, contentLength -> if (downloadUrl.startsWith("data:")) {
            createAndSaveFileFromBase64Url(downloadUrl, mimeType)
        } }

        desiredUrl = mUrl

        mProgressView = progressView
        Log.d("Jorin-Constructor", desiredUrl)

        // Accept cookies
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)

       cookieManager.setAcceptThirdPartyCookies(webView, true)

        // The header is sent only when logged in and the URL begins with BASE_URL (case ignored);
        // getUserToken is expected to return a user whenever isLoggedIn is true.
        if (tokenRepository.isLoggedIn() && mUrl.startsWith(UriConstants.BASE_URL, ignoreCase = true)) {
            webView.loadUrl(mUrl,
                mapOf("Authorization" to getAuthBasic(tokenRepository.getUserToken()!!)))
        } else {
            webView.loadUrl(mUrl)
        }
    }

    /**
     * The WebResourceRequest overload only exists from API 24, which this annotation states.
     */
    @RequiresApi(Build.VERSION_CODES.N)
    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        val str = request?.url.toString()
        Log.d("Jorin-Request", request?.isRedirect.toString())
        Log.d("Jorin-ShouldOverrideUrl", str)

        // Uses the same rule as the constructor so that in-page navigation to the site keeps
        // sending the header.
        if (tokenRepository.isLoggedIn() && str.startsWith(UriConstants.BASE_URL, ignoreCase = true)) {
            val user = tokenRepository.getUserToken()!!
            view?.loadUrl(
                str,
                mapOf("Authorization" to getAuthBasic(user))
            )
        } else {
            view?.loadUrl(str)
        }

        // The URL is loaded above; returning false would load it again without the header.
        return true
    }

    private fun getAuthBasic(data: UserResult): String {
        val auth = data.email + ":" + data.password
        return "Basic " + Base64.encodeToString(auth.toByteArray(), Base64.NO_WRAP)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        Log.d("Jorin-Started", url.toString())
        mProgressView.visibility = View.VISIBLE
        view?.visibility = View.INVISIBLE
        super.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView?, url: String?) {

        // Hide useless elements
        if (url?.contains(UriConstants.BASE_URL) == true) {
            hideUnnecessary(view)
        }

        // Listeners are not called when the finished URL is null.
        url?.let { url -> urlChanges.forEach { it(url) } }
        mProgressView.visibility = View.GONE
        view?.visibility = View.VISIBLE
        super.onPageFinished(view, url)
    }

    /**
     * Writes into a fixed subfolder of the public Downloads directory, creating the folder and
     * file before the content is checked.
     */
    private fun createAndSaveFileFromBase64Url(url: String, mimeType: String) {
        Toast.makeText(mActivity, "Downloading...", Toast.LENGTH_SHORT).show()
        val context = mActivity
        val dir = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            "AIBot"
        )
        // Any other type gets an empty extension and then throws in the write step below, so the
        // catch deletes the file just created.
        val extension = when (mimeType) {
            "text/plain" -> "txt"
            "application/vnd.ms-word" -> "docx"
            else -> ""
        }
        // With currentTimeMillis 123 and "text/plain" the name is "document_123.txt".
        val filename = "document_${System.currentTimeMillis()}.$extension"
        val file = File(dir, filename)
        try {
            if (!dir.exists()) {
                dir.mkdirs()
            }
            if (!file.exists()) {
                file.createNewFile()
            }
            // Everything after the first comma is the payload, which is percent-decoded:
            // "data:text/plain,Hello%20World" becomes "Hello World"; URLDecoder also turns '+'
            // into a space.
            val pureBase64Encoded = url.substring(url.indexOf(",") + 1)
            val dataString = URLDecoder.decode(pureBase64Encoded, "UTF-8")
            when (mimeType) {
                "text/plain" -> {
                    file.writeText(dataString)
                }
                "application/vnd.ms-word" -> {
                    val outputStream = FileOutputStream(file)
                    // Removes that literal text from the content before conversion; the stream is
                    // closed inside convertHtmlToWord.
                    convertHtmlToWord(dataString.replace("Export HTML To Doc",""), outputStream)
                }
                else -> throw IOException("Unsupported type $mimeType")
            }
            // Scanning makes the new file visible to other apps; the callback only logs the path
            // and Uri.
            MediaScannerConnection.scanFile(context, arrayOf(file.toString()), null) { path, uri ->
                Log.d("Jorin", "Scanned ${path}")
                Log.d("Jorin", "-> uri=${uri}")
            }
            Toast.makeText(mActivity, "Download completed", Toast.LENGTH_SHORT).show()
        } catch (e: IOException) {
            Log.d("Jorin", "Error writing ${file}", e)
            file.delete()
            Toast.makeText(mActivity, "Error Downloading ${file}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The HTML is parsed into styled text by fromHtml and then copied out as plain characters, so
     * all formatting is dropped and the whole text goes into one run of one paragraph; the caller
     * passes non-null HTML and the stream is closed here.
     */
    private fun convertHtmlToWord(html: String?, outputStream: OutputStream) {
        val document = XWPFDocument()
        val paragraph = document.createParagraph()
        val run = paragraph.createRun()
        val text =html?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY) }
        val chars = CharArray(text!!.length)
        TextUtils.getChars(text, 0, text.length, chars, 0)
        run.setText(String(chars))
        document.write(outputStream)
        outputStream.close()
    }

    private fun hideUnnecessary(webView: WebView?) {
        // Each rule sits in its own try so that an element missing from a page does not stop the
        // rest; the result callback is null because nothing is returned.
        webView?.evaluateJavascript(
            """try {
    document.querySelector("img[src='https://static.example/assets/img/404.jpg']").style = "height:auto;max-height:500px;width:calc(100vw / 1.3);max-width:500px;"
} catch (e) {}
try {
    document.getElementsByClassName("fixed-plugin")[0].style.display = "none"
} catch (e) {}
try {
    // Hide header
    document.getElementById("header").style.display = "none"
} catch (e) {}
try {
    // Hide footer
    document.getElementsByTagName("footer")[0].style.display = "none"
} catch (e) {}
try {
    // Hide navbar
    document.getElementById("navbarBlur").style.display = "none"
} catch (e) {}
try {
    // Hide titlebar
    document.getElementById("titlebar").style.display = "none"
} catch (e) {}
try {
    // Hide sidebar
    document.getElementsByClassName("dashboard-sidebar")[0].style.display = "none"
} catch (e) {}
try {
    // Hide small-footer
    document.getElementsByClassName("small-footer margin-top-15")[0].style.display = "none"
} catch (e) {}
try {
    document.getElementsByClassName("dashboard-footer-spacer")[0].style.display = "none"
} catch (e) {}
try {
    document.getElementById("breadcrumbs").style.display = "none"
} catch (e) {}""",
            null
        )
    }

    /**
     * Looks up the type from the path's extension, for example "x/a.txt" gives "text/plain"; an
     * empty string is returned only when the extension is null.
     */
    fun getMimeType(file: File): String {
        var extension = MimeTypeMap.getFileExtensionFromUrl(file.path)
        return if (extension != null) {
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)!!
        } else ""
    }

    /**
     * Adding the same lambda twice makes it run twice for each page.
     */
    fun onUrlChangesListener(lambda: (String)-> Unit) {
        urlChanges.add(lambda)
    }
}
