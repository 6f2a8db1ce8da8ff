package com.ab.autoresizer.dropbox

import com.ab.autoresizer.utils.Prefs
import com.ab.autoresizer.utils.log
import com.dropbox.core.DbxException
import com.dropbox.core.DbxHost
import com.dropbox.core.oauth.DbxCredential
import com.dropbox.core.v2.DbxClientV2

object DropboxClientFactory {

    /** Dropbox servers: one "host[:port]" in Prefs "DropboxHost" serves all four roles. */
    val host get() = Prefs.getString("DropboxHost", null)?.let { DbxHost(it, it, it, it) } ?: DbxHost.DEFAULT

    private var client: DbxClientV2? = null

    /** Builds the client for the credential's access token; DropBoxAPI refreshes an expired one. */
    fun init(credential: DbxCredential?) {
        client = credential?.let { DbxClientV2(DbxRequestConfigFactory.getRequestConfig(), it.accessToken, host) }
    }

    fun getClient(): DbxClientV2 = client ?: throw IllegalStateException("Dropbox client not initialized")

    /** Revokes the access token on the server and drops the client. Blocks on the network. */
    fun logout() {
        try {
            client?.auth()?.tokenRevoke()
        } catch (e: DbxException) {
            log("DropBox | Logout Error : ${e.message}")
        }
        client = null
    }
}
