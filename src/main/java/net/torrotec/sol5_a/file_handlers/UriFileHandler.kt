package net.torrotec.sol5_a.file_handlers

import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import java.io.BufferedReader
import java.io.FileOutputStream
import java.io.InputStreamReader

class UriFileHandler(private val baseActivity: AppCompatActivity)
{
	fun loadDocument(uriString: String): String
	{
		val uri = Uri.parse(uriString)

		val content = baseActivity.contentResolver
		val collector: StringBuilder = StringBuilder()

		content.openInputStream(uri)?.use()
		{
			BufferedReader(InputStreamReader(it)).use()
			{ reader ->
				var line = reader.readLine()
				while (line != null)
				{
					// Every line, including the last, gets a "\n", so a file without a trailing
					// newline gains one.
					collector.append(line + "\n")
					line = reader.readLine()
				}
			}
		}

		return collector.toString()
	}

	fun saveDocument(uriString: String, text: String)
	{
		val uri = Uri.parse(uriString)

		// Blank text is refused so that an existing document is never overwritten with empty
		// content.
		if (text.isBlank())
		{
			throw Exception("text is blank.")
		}

		val content = baseActivity.contentResolver
		// If the resolver returns null, nothing is written and no error is raised. "wt" truncates:
		// "w" alone would leave the tail of a longer old file after the new text.
		content.openFileDescriptor(uri, "wt")?.use()
		{
			FileOutputStream(it.fileDescriptor).use()
			{
				it.write(text.toByteArray())
			}
		}
	}
}
