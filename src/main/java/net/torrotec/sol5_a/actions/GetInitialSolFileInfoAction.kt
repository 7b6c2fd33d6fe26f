/*
 * Answers with the file the activity was opened with, or with a cancel when none is left. Because
 * getInitialFileUri clears the URI, a second request gets a cancel.
 */
package net.torrotec.sol5_a.actions

import net.torrotec.sol5_a.MainActivity

class GetInitialSolFileInfoAction(mainActivity: MainActivity):
    GetSolFileInfoAction(mainActivity) {

    override fun doActionInternal() {
        val uri = mainActivity.getInitialFileUri()
        if (uri == null) {
            onCancelToGetFileUri()
        } else {
            onGettingFileUri(uri.toString())
        }
    }

}
