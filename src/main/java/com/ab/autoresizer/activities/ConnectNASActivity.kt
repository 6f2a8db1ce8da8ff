/*
 * Lets the user enter SMB credentials, then searches the local network for a NAS and stores the
 * first working host together with those credentials. onCreate checks both fields and passes them
 * to autoScan. autoScan runs on a background coroutine: getIPAddress supplies the device's IPv4
 * addresses, and concurrent checkConnections calls probe every host of each /24 range. Each
 * responding host is then tried with the credentials. totalProgress and currentProgress are shared
 * by autoScan and every checkConnections call, and they drive the circular progress view. The
 * first host where the app folder can be created, or already exists, becomes SettingsActivity.nas,
 * and the screen finishes.
 */
package com.ab.autoresizer.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.ab.autoresizer.R
import com.ab.autoresizer.locale.AppLocale
import com.ab.autoresizer.utils.CircleProgressBar
import com.ab.autoresizer.utils.NASConfig
import com.ab.autoresizer.utils.showToast
import com.hierynomus.mserref.NtStatus
import com.hierynomus.mssmb2.SMBApiException
import com.hierynomus.smbj.SMBClient
import com.hierynomus.smbj.auth.AuthenticationContext
import com.hierynomus.smbj.share.DiskShare

import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ConnectNASActivity : AppCompatActivity() {

    private var username: String? = null
    private var password: String? = null
    private var ip: String? = null
    /**
     * Holds the coroutine started by autoScan and is replaced on each new scan.
     */
    var scanningNasJob: Job? = null

    companion object {
        /**
         * Opens this screen from any Context; no extras are passed.
         */
        fun start(context: Context) {
            val nasIntent = Intent(context, ConnectNASActivity::class.java)
            context.startActivity(nasIntent)
        }
    }

    /**
     * The framework receives the context returned by AppLocale.setLocale, so getString calls here
     * resolve through that context's resources.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(AppLocale.setLocale(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connect_nas)

        findViewById<TextView>(R.id.cancelTime).setOnClickListener {
            finish()
        }

        // Checking stops at the first empty field, so at most one error is shown per tap. Clearing
        // the error on a valid field removes a marker left by an earlier tap. Only isEmpty is
        // tested, so a value made only of spaces passes.
        findViewById<TextView>(R.id.testAndSave).setOnClickListener {
            val usernameEt = findViewById<EditText>(R.id.usernameEt)
            if (usernameEt.text.isEmpty()) {
                usernameEt.error = getString(R.string.username_cant_be_empty)
                return@setOnClickListener
            } else {
                findViewById<EditText>(R.id.usernameEt).error = null
            }

            val passwordEt = findViewById<EditText>(R.id.passwordEt)
            if (passwordEt.text.isEmpty()) {
                passwordEt.error = getString(R.string.password_cant_be_empty)
                return@setOnClickListener
            } else {
                findViewById<EditText>(R.id.passwordEt).error = null
            }

            // Text is read only after both checks pass, so autoScan never receives an empty
            // username or password.
            val usernameText = findViewById<EditText>(R.id.usernameEt).text.toString()
            val passwordText = findViewById<EditText>(R.id.passwordEt).text.toString()

            autoScan(usernameText, passwordText)

        }
    }

    /**
     * While the loading overlay is visible, back presses are ignored; once it is hidden, the
     * default behaviour applies.
     */
    override fun onBackPressed() {
        if (findViewById<LinearLayout>(R.id.loading).visibility == View.VISIBLE) {
            return
        }
        super.onBackPressed()
    }

    fun getIPAddress(): ArrayList<String> {

        val ips = ArrayList<String>()

        try {
            val interfaces: List<NetworkInterface> =
                Collections.list(NetworkInterface.getNetworkInterfaces())
            for (intf: NetworkInterface in interfaces) {
                val addrs: List<InetAddress> = Collections.list(intf.inetAddresses)
                for (addr: InetAddress in addrs) {
                    if (!addr.isLoopbackAddress) {
                        val sAddr: String = addr.hostAddress
                        val isIPv4: Boolean = sAddr.indexOf(':') < 0
                        if (isIPv4) {
                            ips.add(sAddr)
                        }

                    }
                }
            }

        } catch (ignored: Exception) {
        }

        return ips

    }

    /**
     * totalProgress is set once per scan at 256 per local address. currentProgress rises by one
     * per probed host, and both are written only on Main.
     */
    var totalProgress: Int = 0
    var currentProgress = 0

    private fun autoScan(username: String, password: String) {
        scanningNasJob = GlobalScope.launch(
            Dispatchers.IO
                    + CoroutineName("ScanningNAS")
        ) {
            try {
                val myIps = getIPAddress()
                System.out.println("NAS MyIps : $myIps")
                if (myIps.isEmpty()) {
                    showToast(this@ConnectNASActivity, "Can't Find IP Of Current Network")
                } else {

                    withContext(Dispatchers.Main) {
                        findViewById<LinearLayout>(R.id.loading).visibility = View.VISIBLE
                    }

                    val tasks: ArrayList<Deferred<ArrayList<String>>> = ArrayList()
                    val connectedDevices: ArrayList<String> = ArrayList()

                    withContext(Dispatchers.Main) {
                        // For example, two local addresses give 512 steps, and each
                        // checkConnections block adds 8 of them.
                        totalProgress = 256 * myIps.size
                        currentProgress = 0
                        findViewById<CircleProgressBar>(R.id.progressBar).progress = 0f
                    }

                    // Probe every host of each local /24 subnet in blocks of eight addresses
                    for (i in myIps.indices) {
                        // j runs 0, 8, …, 248, giving 32 blocks per address. The last block ends
                        // at 255, so host numbers 0 through 255 are all probed, and each block
                        // runs as an async child of the scan coroutine.
                        for (j in 0..255 step 8) {
                            tasks.add(async {
                                checkConnections(
                                    myIPAddress = myIps[i].split("."),
                                    start = j,
                                    end = j + 8 - 1
                                )
                            })
                        }
                    }

                    // Results are awaited in creation order, so connectedDevices is ordered by
                    // local address and then by host number. The lowest responding host is
                    // therefore tried first.
                    for (task in tasks) {
                        val result = task.await()
                        connectedDevices.addAll(result)
                    }

                    var found = false

                    for (i in connectedDevices.indices) {
                        // Each candidate gets a fresh client, which the finally block closes even
                        // when the loop breaks.
                        val client = SMBClient()
                        try {
                            val connection = client.connect(connectedDevices[i])
                            val ac = AuthenticationContext(
                                username,
                                password.toCharArray(),
                                null
                            )
                            val session = connection.authenticate(ac)
                            // Logs in with a null domain and opens the share named "photo". The
                            // cast throws if that share is not a disk share, and the outer catch
                            // treats this like a connect failure.
                            val share = session.connectShare("photo") as DiskShare

                            try {
                                // Creating the app-named folder serves as the write check.
                                // Success, or STATUS_OBJECT_NAME_COLLISION because the folder
                                // already exists, both save this host. Any other error shows a
                                // toast and moves on to the next host.
                                share.mkdir(getString(R.string.app_name))
                                SettingsActivity.nas = NASConfig(
                                    connectedDevices[i],
                                    username = username,
                                    password = password
                                )
                                found = true
                                showToast(
                                    this@ConnectNASActivity,
                                    getString(R.string.connected_successfully_to_the_NAS)
                                )
                                finish()
                                // Leaving the loop after the first success means later hosts are
                                // never tried.
                                break
                            } catch (e: SMBApiException) {
                                if (e.status == NtStatus.STATUS_OBJECT_NAME_COLLISION) {
                                    SettingsActivity.nas = NASConfig(
                                        connectedDevices[i],
                                        username = username,
                                        password = password
                                    )
                                    found = true
                                    showToast(
                                        this@ConnectNASActivity,
                                        getString(R.string.connected_successfully_to_the_NAS)
                                    )
                                    finish()
                                    break
                                } else {
                                    e.printStackTrace()
                                    showToast(this@ConnectNASActivity, "Can't Create App Directory In NAS: " + e.message)
                                }

                            } catch (e: Exception) {
                                e.printStackTrace()
                                showToast(this@ConnectNASActivity, "Can't Create App Directory In NAS: " + e.message)
                            }
                        } catch (e: Exception) {
                            // Failures to connect, log in or open the share are only printed, and
                            // the loop continues with the next host.
                            println("Connect Exception :" + e.message)
                        } finally {
                            client.close()
                        }
                    }

                    // A NAS that is absent and credentials that are wrong cannot be told apart
                    // here, so a single message covers both.
                    if (!found) {
                        showToast(this@ConnectNASActivity, "No NAS Storage Found or\nYour Credentials Are Wrong")
                    }
                }

            } catch (e: Exception) {
                // This catch does not return, so the block below also runs afterwards.
                withContext(Dispatchers.Main) {
                    findViewById<LinearLayout>(R.id.loading).visibility = View.GONE
                    showToast(this@ConnectNASActivity, "Can't Fine NAS In Current Network")
                }
            }

            // Runs after success, failure or an exception, hiding the overlay and resetting the
            // progress view.
            withContext(Dispatchers.Main) {
                findViewById<LinearLayout>(R.id.loading).visibility = View.GONE
                findViewById<CircleProgressBar>(R.id.progressBar).progress = 0f
            }
        }
    }

    suspend fun checkConnections(myIPAddress: List<String>, start: Int, end: Int): ArrayList<String> {
        return withContext(Dispatchers.IO) {
            val connectedDevices = ArrayList<String>()
            // An empty range returns at once and leaves progress unchanged.
            if (start > end)
                return@withContext connectedDevices
            try {
                for (i in start..end) {
                    try {
                        val client = SMBClient()
                        // Only whether the connect succeeds matters, so the connection is closed
                        // right away.
                        client.connect(myIPAddress[0] + "." + myIPAddress[1] + "." + myIPAddress[2] + "." + i).close()
                        println("Connected \"" + myIPAddress[0] + "." + myIPAddress[1] + "." + myIPAddress[2] + "." + i + "\"")
                        connectedDevices.add("${myIPAddress[0]}.${myIPAddress[1]}.${myIPAddress[2]}.${i}")
                    } catch (e: Exception) {
                        println(e.message)
                    }

                    // Counted on the main thread, so the parallel probes lose no step
                    withContext(Dispatchers.Main) {
                        currentProgress += 1
                        findViewById<CircleProgressBar>(R.id.progressBar).progress =
                            (currentProgress.toFloat() / totalProgress.toFloat())

                        findViewById<TextView>(R.id.loadingMessage).text =
                            "${getString(R.string.scanning_network)} $currentProgress/$totalProgress"
                    }
                }
            } catch (e: Exception) {
                // An exception outside the per-host try, such as one from the progress update,
                // discards this block's hosts and returns an empty list.
                return@withContext ArrayList<String>()
            }

            return@withContext connectedDevices
        }
    }

}
