package com.ab.autoresizer.database.entities

/**
 * A picture on the device, stored in the IMAGE table by ImageDao: its original file, its
 * compressed copy once made (a file path or a document tree URI) and the drives it is backed up
 * to.
 */
class Image(
    var id: Long? = null,
    var originalName: String? = null,
    var originalPath: String,
    var originalSize: Long = 0,
    var created: Long = 0,
    var compressed: Boolean = false,
    var compressedName: String? = null,
    compressedPath: String? = null,
    var compressedSize: Long = 0,
    var googleBackup: Boolean = false,
    var oneDriveBackup: Boolean = false,
    var dropBoxBackup: Boolean = false,
    var nasDriveBackup: Boolean = false
) {

    /**
     * Until the image is compressed this is the original's path, so an image that is not yet
     * compressed is backed up as its original.
     */
    var compressedPath: String = compressedPath ?: originalPath

    /**
     * True when every drive that is signed in holds a copy; with none signed in there is nothing
     * to wait for.
     */
    fun isBackedUp(nas: Boolean, google: Boolean, oneDrive: Boolean, dropBox: Boolean): Boolean {
        return (!nas || nasDriveBackup) &&
                (!google || googleBackup) &&
                (!oneDrive || oneDriveBackup) &&
                (!dropBox || dropBoxBackup)
    }
}
