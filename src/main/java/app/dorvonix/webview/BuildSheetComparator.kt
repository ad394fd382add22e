/*
 * Sorts Row values by format height in descending order, because o2 is compared against o1.
 */
package app.dorvonix.webview

import java.util.Comparator

class BuildSheetComparator : Comparator<VideoPlayerActivity.Row> {
    override fun compare(o1: VideoPlayerActivity.Row, o2: VideoPlayerActivity.Row): Int {
        return o2.format.height.compareTo(o1.format.height)
    }
}
