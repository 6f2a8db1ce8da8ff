package com.ab.autoresizer.utils

/**
 * The NAS that backups go to. host is its address on the local network and is updated when the
 * NAS is found again at another one.
 */
data class NASConfig(
    var host: String,
    val username: String,
    val password: String?
)
