package app.webview

import android.os.Bundle
import androidx.fragment.app.FragmentActivity

/**
 * The launcher activity: it shows a WebViewFragment whose arguments are this intent's extras.
 */
class MainActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, WebViewFragment().apply { arguments = intent.extras })
                .commit()
        }
    }
}
