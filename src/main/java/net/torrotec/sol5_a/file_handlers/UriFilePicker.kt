/*
 * Opens the system open-document screen for any file type; the result goes through the base
 * launcher.
 */
package net.torrotec.sol5_a.file_handlers

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

class UriFilePicker(baseActivity: AppCompatActivity, resultReceiver: UriFileResultReceiver)
	: UriFileChooser(baseActivity, resultReceiver)
{
	override fun open()
	{
		val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
		intent.type = "*/*"

		openResultLauncher.launch(intent)
	}

}
