/*
 * Shows HTML passed in the fragment arguments under "html_string" in a WebView and adds a share
 * action to the options menu. Choosing share writes the same argument to a cache file on the IO
 * dispatcher through createFile, then returns to the main thread to turn that file into a
 * FileProvider content URI and send it with an ACTION_SEND intent. Shares run in a scope bound to
 * the fragment's own Job, and onDestroyView cancels those children so a pending share ends with
 * the view.
 */
package app.webview

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.livin.policygenerator.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

class WebViewFragment : Fragment() {

    private var htmlString: String? = null
    /**
     * Parent of every coroutine started by scope; only its children are cancelled, so the scope
     * still accepts new shares after the view is rebuilt.
     */
    private val job: Job = Job()

    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main + job)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            htmlString = it.getString("html_string")
        }
        // Without this call onCreateOptionsMenu is not invoked and the share item never appears.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_web_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // With no HTML argument the WebView is left empty.
        htmlString?.let {
            val webView: WebView = requireView().findViewById(R.id.webView)
            webView.loadDataWithBaseURL("", it, "text/html", "UTF-8", "")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A share still running would resume after the fragment is detached; the job stays usable.
        job.cancelChildren()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.webview_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_share -> {
                scope.launch(Dispatchers.Main) {
                    val file = withContext(Dispatchers.IO) {
                        // Runs on the IO dispatcher because it writes to disk; the launch suspends
                        // here and resumes on Main with the file.
                        createFile(this@WebViewFragment)
                    }
                    // Read after the disk step, outside the try below; it throws
                    // IllegalStateException if the fragment is no longer attached by then.
                    val context = requireContext()
                    try {
                        // createFile deletes the file when there is no HTML, so nothing is shared
                        // in that case.
                        if (file.exists()) {
                            val fileUri = FileProvider.getUriForFile(
                                context, context.applicationInfo.packageName + ".provider", file
                            )
                            val intent = Intent(Intent.ACTION_SEND)
                            // Lets the receiving app read the content URI without any storage
                            // permission of its own.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            intent.type = "*/*"
                            intent.putExtra(Intent.EXTRA_STREAM, fileUri)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            context.startActivity(intent)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                true
            }

            else -> false
        }
    }
}

/**
 * Writes the fragment's "html_string" to an .html file in the folder that res/xml/file_paths.xml
 * serves, and returns it. With no HTML the file does not exist afterwards.
 */
fun createFile(fragment: Fragment): File {
    // A fixed path, so each share overwrites the previous page.
    val file = File(File(fragment.requireContext().cacheDir, "html"), "page.html")
    val html = fragment.arguments?.getString("html_string")
    if (html == null) {
        file.delete()
    } else {
        // Creates cacheDir/html on first use; writeText encodes the text as UTF-8.
        file.parentFile?.mkdirs()
        file.writeText(html)
    }
    return file
}
