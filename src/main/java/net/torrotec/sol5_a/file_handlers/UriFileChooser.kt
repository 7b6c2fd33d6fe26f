/*
 * Base for the system document screens. At construction it registers one activity-result launcher,
 * which subclasses start from open(). The launcher hands the outcome to resultReceiver as a URI
 * string, a failure or a cancel. Registration has to happen before the activity is started, so
 * choosers must be built early.
 */
package net.torrotec.sol5_a.file_handlers

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

abstract class UriFileChooser(baseActivity: AppCompatActivity, private val resultReceiver: UriFileResultReceiver)
{
	abstract fun open()

	protected val openResultLauncher =
		baseActivity.registerForActivityResult(ActivityResultContracts.StartActivityForResult())
		{ result ->

			if (result.resultCode == Activity.RESULT_OK)
			{
				// A RESULT_OK result that carries no intent calls none of the receiver's methods.
				result.data?.let { intent ->
					val uri: Uri? = intent.data

					if (uri != null)
					{
						// Persisting the read and write access that the picker granted lets the same
						// URI be reopened later, such as for an overwrite save.
						baseActivity.contentResolver.takePersistableUriPermission(
							uri,
							intent.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION))

						val uriString = uri.toString()

						resultReceiver.onGettingFileUri(uriString, sender = this)
					}
					else
					{
						resultReceiver.onFailToGetFileUri("Uri is null", sender = this)
					}
				}
			}
			else
			{
				// Every result code other than RESULT_OK counts as a cancel, including the user
				// backing out.
				resultReceiver.onCancelToGetFileUri(sender = this)
			}
		}
}
