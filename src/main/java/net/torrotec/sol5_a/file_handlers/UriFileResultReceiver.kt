package net.torrotec.sol5_a.file_handlers

/**result receiver to get a file, in which case in stead of a file a URI will
 * be returned.
 * Keyword arguments:
 * uriString: This is a string representing the URI of the file the user
 *     picked.
 * sender: The UriFileChooser that calls the result receiver.
 * */
interface UriFileResultReceiver{

    /**This function is called when a file was chosen
     * */
    fun onGettingFileUri(uriString: String, sender: UriFileChooser? = null)

    /**This function is called when a file can not be fetched
     * */
    fun onFailToGetFileUri(message: String, sender: UriFileChooser? = null)

    /**This function is called when picking a file gets cancelled
     * */
    fun onCancelToGetFileUri(sender: UriFileChooser? = null)

}
