/*
 * Runs an import behind a spinner dialog that cannot be cancelled. newInstance packs the uri list,
 * album id and copy flag into the arguments and shows the dialog. onCreate then starts one
 * coroutine that imports every entry on the IO dispatcher, dismisses the dialog and reports to the
 * listener set with setOnFinishListener.
 */
package ws.teltaza.importTask

import android.app.Dialog
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.solvefen.KtHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.apache.commons.io.FileUtils
import java.io.File
import java.io.FileInputStream

/**
 * Imports the picked files (paths or content uris) into the album albumId while it shows a spinner:
 * a copy stays where it was, a move deletes the original. The listener hears whether all went in.
 */
class ImportTaskDialog : DialogFragment() {

    private var onFinish: ((Boolean) -> Unit)? = null

    fun setOnFinishListener(listener: (Boolean) -> Unit) {
        onFinish = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Back presses and outside taps cannot close the spinner while files are still being
        // moved.
        isCancelable = false
        return AlertDialog.Builder(requireContext()).setView(ProgressBar(requireContext())).create()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The arguments, resolver and cache dir are read on the main thread while the fragment is
        // attached, before the work switches to IO.
        val args = requireArguments()
        val resolver = requireContext().contentResolver
        val cacheDir = requireContext().cacheDir
        lifecycleScope.launch {
            val success = withContext(Dispatchers.IO) {
                // Any exception ends the loop and yields false. Entries imported before the
                // failure stay in the vault.
                runCatching {
                    for (uri in args.getStringArrayList("uris")!!) {
                        val item = KtHelper.getContentItem(resolver, uri)
                        var path = uri
                        // Content uris are always copied to the cache first. A plain path is
                        // copied only for doCopy, because importFile moves whatever path it gets,
                        // which removes an original that was not copied.
                        if (item.isContentUri || args.getBoolean("doCopy")) {
                            // The cache copy is named after the item, and importFile moves it out
                            // before the next entry starts, so equal names do not collide.
                            val copy = File(cacheDir, item.name)
                            (if (item.isContentUri) resolver.openInputStream(Uri.parse(uri))!! else FileInputStream(uri))
                                .use { FileUtils.copyInputStreamToFile(it, copy) }
                            path = copy.path
                            // Only for a move: once copied, the content uri is deleted through the
                            // resolver.
                            if (!args.getBoolean("doCopy") && item.isContentUri) resolver.delete(Uri.parse(uri), null, null)
                        }
                        ImportTaskViewModel.importFile(path, item.name, args.getLong("albumId"), false)
                    }
                }.isSuccess
            }
            // Allowing state loss lets the dialog dismiss even after the host saved its state. If
            // the fragment is destroyed first, lifecycleScope cancels the coroutine and the
            // listener is never called.
            dismissAllowingStateLoss()
            onFinish?.invoke(success)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(fm: FragmentManager, uris: List<String>, albumId: Long, doCopy: Boolean, context: Context): ImportTaskDialog {
            val dialog = ImportTaskDialog()
            dialog.arguments = Bundle().apply {
                putStringArrayList("uris", ArrayList(uris))
                putLong("albumId", albumId)
                putBoolean("doCopy", doCopy)
            }
            dialog.show(fm, "import")
            return dialog
        }
    }
}
