/*
 * Keeps images backed up on an SMB share of the NAS held in SettingsActivity.nas, using the smbj
 * client. uploadImages connects, authenticates, writes one file into a folder on the share and
 * then marks the image as backed up through ImageHelper. checkNas tests whether the stored host
 * accepts an SMB connection. If it does not, autoScan uses getIPAddress to find the device's /24
 * IPv4 subnet and runs checkConnections in parallel blocks over it. Failures are printed or turned
 * into null or false rather than thrown to callers.
 */
package com.ab.autoresizer.nas

import android.content.Context
import com.ab.autoresizer.activities.SettingsActivity
import com.ab.autoresizer.database.ImageHelper
import com.ab.autoresizer.database.entities.Image
import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.msfscc.FileAttributes
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2CreateOptions
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.smbj.SMBClient
import com.hierynomus.smbj.auth.AuthenticationContext
import com.hierynomus.smbj.share.DiskShare
import java.io.File
import java.net.NetworkInterface
import java.util.Collections
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

object NasDriveHelper {

    /**
     * Name of the share that every upload connects to on the configured host.
     */
    const val nasPhotos = "photo"

    /**
     * Returns at once when no NAS is configured. An exception from any step, such as a missing
     * password, is printed and leaves the image's backup flag unchanged.
     */
    fun uploadImages(
            context: Context,
            image: Image,
            file: File,
            folderName: String
    ) {
        try {
            val nas = SettingsActivity.nas ?: return
            val client = SMBClient()
            try {
                val connection = client.connect(nas.host)
                val authContext = AuthenticationContext(
                        nas.username,
                        nas.password!!.toCharArray(),
                        null
                )
                val session = connection.authenticate(authContext)
                val share = session.connectShare(nasPhotos) as DiskShare
                // Errors from mkdir are ignored so a folder that already exists does not stop the
                // upload; a real problem surfaces when the file is opened.
                try {
                    share.mkdir(folderName)
                } catch (e: Exception) {
                }
                val fileAttributes: MutableSet<FileAttributes> = HashSet()
                fileAttributes.add(FileAttributes.FILE_ATTRIBUTE_NORMAL)
                val createOptions: MutableSet<SMB2CreateOptions> = HashSet()
                createOptions.add(SMB2CreateOptions.FILE_RANDOM_ACCESS)
                // SMB paths use backslash separators, so folder "Trips" and file "a.jpg" give
                // "Trips\a.jpg".
                val filePath = folderName + "\\" + file.name
                // FILE_OVERWRITE_IF creates the file or replaces the contents of an existing one
                // with the same path.
                val smbFile = share.openFile(
                        filePath, HashSet(listOf(AccessMask.GENERIC_ALL)),
                        fileAttributes, SMB2ShareAccess.ALL,
                        SMB2CreateDisposition.FILE_OVERWRITE_IF, createOptions
                )
                val outputStream = smbFile.outputStream
                // The whole file is read into memory before being written in one call.
                outputStream.write(file.readBytes())
                outputStream.flush()
                outputStream.close()
                smbFile.close()
                // Reached only after the write and both closes succeed, so a failed upload is
                // never flagged as backed up.
                ImageHelper.updateNasDriveBackUpImage(image, true)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Ends the connection with its session, share and file handle
                client.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns false when no NAS is configured. When the stored host fails, the single host found
     * by the scan replaces it and is written back to the settings.
     */
    suspend fun checkNas(): Boolean {
        return withContext(Dispatchers.IO) {
            val nas = SettingsActivity.nas ?: return@withContext false
            try {
                val client = SMBClient()
                client.connect(nas.host).close()
                return@withContext true
            } catch (e: Exception) {
                // Stored host unreachable: look for the NAS on the local subnet
                val addr = autoScan()
                if (addr == null) {
                    return@withContext false
                } else {
                    with(nas) {
                        nas.host = addr
                    }
                    SettingsActivity.nas = nas
                    return@withContext true
                }
            }
        }
    }

    private suspend fun autoScan(): String? {
        return withContext(Dispatchers.IO) {
            try {
                val myIPAddress = getIPAddress()?.split(".")
                if (myIPAddress == null || myIPAddress.size != 4) {
                    return@withContext null
                }

                val resultList = ArrayList<String>()

                val deferredList = mutableListOf<Deferred<ArrayList<String>>>()

                // Probe the /24 subnet in parallel blocks of 8 addresses
                var i = 0
                // The loop launches 32 concurrent jobs: the first covers .0 to .7 and the last
                // .248 to .255.
                while (i < 256) {
                    val start = i
                    val end = i + 8 - 1
                    deferredList.add(async { checkConnections(myIPAddress, start, end) })
                    i += 8
                }

                // Awaiting in launch order keeps the results in ascending address order.
                for (deferred in deferredList) {
                    resultList.addAll(deferred.await())
                }

                println(resultList)

                // Only accept the result when exactly one host answered
                return@withContext if (resultList.size == 1) {
                    resultList[0]
                } else {
                    null
                }
            } catch (e: Exception) {
                return@withContext null
            }
        }
    }

    /**
     * Returns the first non-loopback address without a colon (IPv6 addresses contain colons). It
     * returns null when there is none or enumeration throws.
     */
    private fun getIPAddress(): String? {
        try {
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (intf in interfaces) {
                val addrs = Collections.list(intf.inetAddresses)
                for (addr in addrs) {
                    if (!addr.isLoopbackAddress) {
                        val sAddr = addr.hostAddress
                        val isIPv4 = sAddr.indexOf(':') < 0
                        if (isIPv4)
                            return sAddr
                    }
                }
            }
        } catch (ignored: java.lang.Exception) {
        } // exceptions are ignored

        return null
    }

    /**
     * Probes the addresses one after another, keeping each host that accepts an SMB connection. A
     * failed probe is printed and skipped.
     */
    private fun checkConnections(myIPAddress: List<String>, start: Int, end: Int): ArrayList<String> {
        try {
            val resultList = ArrayList<String>()
            for (i in start..end) {
                var host: String? = null
                try {
                    val client = SMBClient()
                    host = myIPAddress[0] + "." + myIPAddress[1] + "." + myIPAddress[2] + "." + i
                    // The connection is closed at once because only reachability matters here.
                    client.connect(host).close()
                    resultList.add(host)
                    println("Connection Successful : $host")
                } catch (e: Exception) {
                    println(e.message)
                }
            }
            return resultList
        } catch (ignore: Exception) {
        }
        return ArrayList()
    }
}
