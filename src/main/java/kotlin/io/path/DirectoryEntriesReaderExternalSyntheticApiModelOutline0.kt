/*
 * Wraps Android platform calls as static overloads of m: one builds a content-URI job trigger, one
 * builds accessibility touch-delegate info from a region-to-view map, and one sets the MIME types
 * an editor accepts. The methods keep no state.
 */
package kotlin.io.path

import android.app.job.JobInfo
import android.graphics.Region
import android.net.Uri
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.view.inputmethod.EditorInfo

// Outlined calls to newer Android APIs, kept out of the callers' classes.
class `DirectoryEntriesReader$$ExternalSyntheticApiModelOutline0` {
  companion object {
    @JvmStatic
    fun m(uri: Uri, flags: Int): JobInfo.TriggerContentUri {
      return JobInfo.TriggerContentUri(uri, flags)
    }

    @JvmStatic
    fun m(touchDelegates: Map<Region, View>): AccessibilityNodeInfo.TouchDelegateInfo {
      return AccessibilityNodeInfo.TouchDelegateInfo(touchDelegates)
    }

    @JvmStatic
    fun m(editorInfo: EditorInfo, mimeTypes: Array<String>) {
      editorInfo.contentMimeTypes = mimeTypes
    }

    @JvmStatic
    fun m() {
    }
  }
}
