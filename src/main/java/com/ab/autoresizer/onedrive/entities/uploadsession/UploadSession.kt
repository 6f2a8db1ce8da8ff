package com.ab.autoresizer.onedrive.entities.uploadsession

/**
 * Microsoft Graph's reply to createUploadSession: the file's bytes go to uploadUrl.
 */
class UploadSession(
    val uploadUrl: String = "",
    val expirationDateTime: String? = null
)
