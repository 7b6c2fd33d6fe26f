/*
 * Hosts the whole UI as a local HTML page in a WebView and exposes a JsCommunicator to its
 * JavaScript under the name android. When launched with a file URI, it relaunches itself once in a
 * new task carrying that URI and a restarted flag, and finishes two seconds later. The relaunched
 * instance keeps the URI only if FileUtil accepts it as a .sl5 file, and getInitialFileUri hands
 * it out once. onPause and onSaveInstanceState ask the page to save its content.
 */
package net.torrotec.sol5_a

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import net.torrotec.sol5_a.tools.FileUtil
import net.torrotec.sol5_a.tools.myAlert

class MainActivity : AppCompatActivity() {
    /**
     * Read-once flag: isInitState and onPause clear it. onCreate sets it from the isInit extra, or
     * to false on recreation.
     */
    private var isInit: Boolean = true
    /**
     * URI of a file opened from outside, handed out once by getInitialFileUri.
     */
    private var initUri: Uri? = null
    private lateinit var webView: WebView
    lateinit var jsCommunicator: JsCommunicator

    @SuppressLint("SetJavaScriptEnabled", "QueryPermissionsNeeded")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // すでに同じアクティビティが存在しているか？
        val isInit = !existSameActivities()

        // エッジ to エッジの設定を有効にする
        enableEdgeToEdge()

        setContentView(R.layout.activity_main)

        // システムバーの領域に合わせてルートレイアウトの余白を設定
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        // WebView の設定
        webView = findViewById(R.id.webView)
        // jsCommunicator is set before the early return below, so onPause and onSaveInstanceState
        // can use it even in an instance that only relaunches; reading the lateinit before this
        // point would throw.
        jsCommunicator = JsCommunicator(this, webView)
        webView.addJavascriptInterface(jsCommunicator, "android")
        val webSettings: WebSettings = webView.settings
        webSettings.allowFileAccess = true      // ファイルアクセスを許可
        webSettings.javaScriptEnabled = true    // JavaScript の実行を許可
        webSettings.domStorageEnabled = true    // DOM ストレージの使用を有効にする

        // 本アクティビティがファイルにアクセスのため再起動されたアクティビティかどうかを検査
        val restarted = intent.getBooleanExtra("restarted", false)

        // 再起動されていなければ、新たな（ファイルを開くための）アクティビティを起動
        if (intent.data != null && !restarted) {
            // Only the first launch with data gets here. The relaunched copy has restarted set to
            // true, so it skips this branch and the relaunch happens once.
            val restartIntent = Intent(this, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) // 新しいタスクとして開始
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) // 既存の同じアクティビティを再作成
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) // URI 読み取りパーミッションを付与
                data = intent.data // 受け取ったファイルURIをそのまま渡す（再起動用）
                putExtra("restarted", true) // 再起動フラグを設定
                putExtra("isInit", isInit) // 初回起動フラグを設定
            }
            startActivity(restartIntent)
            // 終了予約（2秒後に終了）
            delayedFinish()
            // Returning here skips loadUrl, so this instance never loads the page and only waits
            // for delayedFinish.
            return
        }

        // A fresh start takes the URI and the flag from the intent. A recreation from saved state
        // leaves initUri null and treats the page as not initial.
        if (savedInstanceState == null) {
            initUri = intent.data
            this.isInit = intent.getBooleanExtra("isInit", true)
        } else {
            this.isInit = false
        }
        // 初期 URI がある場合は、.sl5 ファイルの URI かどうかを検査
        initUri?.let { uri ->
            if (!FileUtil.isSol5FileUri(this, uri)) {
                initUri = null
                myAlert(this, ".sl5ファイル以外のファイルを読み込むことはできません。") {}
            }
        }
        // initUri has already been filtered when the page starts loading.
        webView.loadUrl("file:///android_asset/html/index.html")
    }

    // 2 秒後に終了予約
    private fun delayedFinish() {
        // Posted to the main looper, so onCreate returns at once and finish runs 2000 ms later.
        Handler(Looper.getMainLooper()).postDelayed({ finish() }, 2000)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        jsCommunicator.sendScript("sol.atcNotice(\"onSaveInstanceState\");")
    }

    /**
     * Returns the flag and clears it, so only the first call can see true: for example true, then
     * false on every later call.
     */
    fun isInitState(): Boolean {
        val init = isInit
        isInit = false
        return init
    }

    override fun onPause() {
        super.onPause()
        isInit = false
        // 内容の保存を通知
        jsCommunicator.sendScript("sol.atcNotice(\"onSaveInstanceState\");")

    }

    override fun onDestroy() {
        super.onDestroy()

        // WebView を安全にクリーンアップ
        webView.stopLoading()
        webView.webChromeClient = null
        webView.destroy()
    }

    // ------------------------------------------------------------------------
    // initUri を取得する
    fun getInitialFileUri(): Uri? {
        // also yields the old value before clearing it, so the first call gets the URI and later
        // calls get null.
        return initUri.also { initUri = null }
    }

    // ------------------------------------------------------------------------
    // 指定 URI の読み取り権限を付与する
    fun grantUriReadPermission(uriString: String) {
        // Grants read access on the given URI to this app's own package.
        grantUriPermission(
            packageName,
            uriString.toUri(),
            Intent.FLAG_GRANT_READ_URI_PERMISSION
        )
    }

    // ------------------------------------------------------------------------
    // 本アクティビティと同じアクティビティが存在しているかどうか
    private fun existSameActivities(): Boolean {
        // checkNotNull throws IllegalStateException if no ActivityManager is returned.
        val service: ActivityManager = checkNotNull(ContextCompat.getSystemService(this, ActivityManager::class.java))
        val appTasks = service.appTasks
        // Returns true at the first task whose base activity belongs to this package, and false
        // when none does.
        appTasks.forEach { task ->
            val taskInfo = task.taskInfo
            val activity = taskInfo.baseActivity
            if (activity != null && activity.packageName == packageName) {
                return true
            }
        }
        return false
    }
}
