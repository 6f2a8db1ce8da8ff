package com.ab.autoresizer.onedrive.entities.success

/**
 * The driveItem that Microsoft Graph returns for an uploaded file.
 */
class GraphResponse(
    val id: String? = null,
    val name: String? = null,
    val size: Long = 0
)
