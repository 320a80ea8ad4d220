/*
 * Asks a server for a recommendation page address and shows that page in a WebView under a toolbar
 * styled from AppWallTheme. onViewCreated binds the views, applies the theme and, if the network
 * is available, calls fetchAppWall; the refresh label repeats that call. fetchAppWall runs an
 * OkHttp request in the background, parses the JSON reply into AppWallBean and posts back to the
 * main thread, where status 1 leads to loadWebPage and anything else shows the refresh label and a
 * toast. PageWebViewClient hands some links to other apps, and back presses walk the web history
 * before finishing the activity.
 */
package com.bratalia.appwall

import com.cytedex.voicerecorder.R

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment

import com.zenvivel.umlibrary.UMPostUtils
import com.bratalia.appwall.bean.AppWallBean

import util.AppInfoUtils
import util.NetworkUtils

import java.io.IOException
import java.io.UnsupportedEncodingException
import java.util.HashMap

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

import com.google.gson.Gson

class AppWallFragment : Fragment() {

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var back: ImageView
    private lateinit var setting: ImageView
    private lateinit var toolbarLayout: RelativeLayout
    private lateinit var title: TextView
    private lateinit var refresh: TextView
    // The system property "appwall.url" points the request at another server, such as a local stand-in.
    private  val baseUrl:String = System.getProperty("appwall.url", "https://api.appwall.example/api/Recommendation/getinfo?")
    private val gson: Gson = Gson()

    /**
     * Calls made with enqueue on this client run on its own worker threads, so the callbacks in
     * fetchAppWall must post any view change back to the main thread.
     */
    private var httpClient: OkHttpClient = OkHttpClient()

    inner class PageWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(webView: WebView?, url: String?): Boolean {
            try {
                // Store and WeChat links are handed to the external apps
                if (url != null && (url.startsWith("market:") || url.startsWith("weixin:"))) {
                    // FLAG_ACTIVITY_NEW_TASK lets the store or WeChat app open as its own task.
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.data = Uri.parse(url)
                    startActivity(intent)
                    // The click event is sent only after startActivity returns; if no app can take
                    // the link, startActivity throws ActivityNotFoundException, the catch below
                    // prints it, and the URL falls through to the default handling.
                    val map: HashMap<String, String> = HashMap()
                    map["url"] = url
                    UMPostUtils.onEventMap(
                        requireActivity().applicationContext,
                        "in_app_wall_click",
                        map
                    )
                    // Returning true tells the WebView not to load the scheme itself.
                    return true
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return super.shouldOverrideUrlLoading(webView, url)
        }


        override fun onPageFinished(webView: WebView, url: String) {
            super.onPageFinished(webView, url)

            webView.canGoBack()
        }
    }

    /**
     * Drives the progress bar from page load progress: a value such as 45 shows the bar at 45, and
     * 100 hides it.
     */
    inner class ProgressChromeClient : WebChromeClient() {
        override fun onProgressChanged(webView: WebView, newProgress: Int) {
            super.onProgressChanged(webView, newProgress)
            if (newProgress == 100) {
                progressBar.visibility = View.GONE
            } else {
                progressBar.visibility = View.VISIBLE
                progressBar.progress = newProgress
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, viewGroup: ViewGroup?, bundle: Bundle?): View? {
        return inflater.inflate(
            R.layout.fragment_app_wall,
            viewGroup,
            false
        )
    }

    override fun onDestroy() {
        webView.destroy()
        super.onDestroy()
    }

    /**
     * The WebView is paused and resumed along with the fragment.
     */
    override fun onPause() {
        webView.onPause()
        super.onPause()
    }

    override fun onResume() {
        webView.onResume()
        super.onResume()
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        val context: Context = requireActivity()
        val packageName = context.packageName
        val version: String = AppInfoUtils.getVersion(context)
        webView = view.findViewById(R.id.app_wall_x5)
        progressBar = view.findViewById(R.id.webview_progressbar)
        back = view.findViewById(R.id.app_wall_back)
        setting = view.findViewById(R.id.app_wall_setting)
        toolbarLayout = view.findViewById(R.id.app_wall_toolbar)

        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so the
        // theme must supply colors such as "#RRGGBB".
        toolbarLayout.setBackgroundColor(Color.parseColor(AppWallTheme.getInstance().getToolbarColor()))

        refresh = view.findViewById(R.id.app_wall_refresh)
        // Retries the same request with the same arguments; unlike the first call below, it does
        // not check the network first.
        refresh.setOnClickListener {
            fetchAppWall(
                android.os.Build.MANUFACTURER,
                version,packageName
            )
        }

        title = view.findViewById(R.id.app_wall_title)
        title.setTextColor(Color.parseColor(AppWallTheme.getInstance().getTitleColor()))
        title.text = AppWallTheme.getInstance().getTitle()
        if (AppWallTheme.getInstance().isShowBack()) {
            back.visibility = View.VISIBLE
            back.setImageResource(AppWallTheme.getInstance().getBackIcon())
            back.setOnClickListener(View.OnClickListener { goBack() })
        } else {
            // INVISIBLE keeps the icon's layout space, so the toolbar's other views do not move
            // when it is hidden.
            back.visibility = View.INVISIBLE
        }
        if (AppWallTheme.getInstance().isShowSetting()) {
            setting.visibility = View.VISIBLE
            setting.setImageResource(AppWallTheme.getInstance().getSettingIcon())
            setting.setOnClickListener(View.OnClickListener {
                try {
                    val intent = Intent()
                    // Opens an activity by class name inside this app's own package; if no such
                    // activity is declared, startActivity throws and the catch prints it.
                    intent.setClassName(packageName, "com.idoabout.body.AboutActivity")
                    startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            })
        } else {
            setting.visibility = View.INVISIBLE
        }
        if (NetworkUtils.isNetworkAvailable(context)) {
            fetchAppWall(
                android.os.Build.MANUFACTURER,
                version,packageName
            )
        } else {
            showToast("网络连接错误")
        }
        // Tied to viewLifecycleOwner, so the callback is removed when the fragment's view is
        // destroyed; while it is enabled it takes every back press.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    goBack()
                }

            })
    }
    private fun goBack() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            requireActivity().finish()
        }
    }

    private fun fetchAppWall(manufacturer: String, version: String, packageName: String) {
        try {
            // baseUrl ends in "?", so the query is appended as is: package com.x, version 1.2 and
            // manufacturer Xiaomi give ...getinfo?bname=com.x&edition=1.2&cname=Xiaomi.
            val query = "bname=$packageName&edition=$version&cname=$manufacturer"
            Log.e("AppWall", "cname:$manufacturer version:$version packageName:$packageName")
            val request: Request = Request.Builder().url(baseUrl + query).get().build()
            val newCall = this.httpClient.newCall(request)
            newCall.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // Skips the toast once the fragment is no longer attached.
                    if (!isAdded) {
                        return
                    }
                    showToast("服务繁忙 请稍后再试")
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        val body: ResponseBody? = response.body
                        // body.string() reads the whole body and may be read only once, so the
                        // text is kept in responseData.
                        val responseData: String? = if (body != null) body.string() else null
                        // An empty body or any status other than 200 shows the refresh label so
                        // the user can retry.
                        if (TextUtils.isEmpty(responseData) || response.code != 200) {
                            refresh.post { refresh.visibility = View.VISIBLE }
                            showToast("服务繁忙 请稍后再试")
                            return
                        }
                        try {
                            // Parsing and view work stop if the fragment was detached while the
                            // request ran.
                            if (!isAdded) {
                                return
                            }
                            val appWallBean =
                                gson.fromJson(responseData, AppWallBean::class.java)
                            // post runs the block on the main thread, which the view change and
                            // the WebView load require.
                            refresh.post {
                                if (appWallBean.status == 1) {
                                    refresh.visibility = View.GONE
                                    loadWebPage(appWallBean)
                                } else {
                                    refresh.visibility = View.VISIBLE
                                    showToast(appWallBean.msg)
                                }
                            }
                        } catch (e: Exception) {
                            refresh.post { refresh.visibility = View.VISIBLE }
                            showToast("服务繁忙 请稍后再试")
                            e.printStackTrace()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
    }

    /**
     * The clients are set before loadUrl so the first load already shows progress and routes
     * market: and weixin: links; bean!! throws if the bean is null.
     */
    private fun loadWebPage(bean: AppWallBean?) {
        webView.webViewClient = PageWebViewClient()
        webView.webChromeClient = ProgressChromeClient()
        webView.loadUrl(bean!!.data.url)
    }

    /**
     * Posting through webView lets background callbacks call this; context is null once the
     * fragment is detached.
     */
    private fun showToast(message: String) {
        webView.post { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
    }
}
