/*
 * Opens the system create-document screen with a suggested file name. The chosen URI reaches the
 * receiver through the base launcher.
 */
package net.torrotec.sol5_a.file_handlers

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

class UriFileCreator(baseActivity: AppCompatActivity, resultReceiver: UriFileResultReceiver)
	: UriFileChooser(baseActivity, resultReceiver)
{
	/**
	 * setFileNameCandidate must run before open, or reading this lateinit field throws.
	 */
	private lateinit var fileNameCandidate: String

	fun setFileNameCandidate(fileNameCandidate: String)
	{
		this.fileNameCandidate = fileNameCandidate
	}

	override fun open()
	{
		val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
		intent.addCategory(Intent.CATEGORY_OPENABLE)
		intent.type = "application/octet-stream"
		intent.putExtra(Intent.EXTRA_TITLE, fileNameCandidate)

		openResultLauncher.launch(intent)
	}
}
