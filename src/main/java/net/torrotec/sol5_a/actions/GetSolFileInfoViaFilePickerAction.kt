/*
 * Opens a UriFilePicker built with this action as its receiver, so the result comes back through
 * the inherited callbacks rather than from doActionInternal.
 */
package net.torrotec.sol5_a.actions

import net.torrotec.sol5_a.MainActivity
import net.torrotec.sol5_a.file_handlers.UriFilePicker

class GetSolFileInfoViaFilePickerAction(mainActivity: MainActivity):
    GetSolFileInfoAction(mainActivity) {
    private val filePicker = UriFilePicker(mainActivity, this)
    override fun doActionInternal() {
        filePicker.open()
    }
}
