// Replacement for the Android networking library (com.androidnetworking): a failed request.
// errorCode is the HTTP status, or 0 when no reply came.
package com.androidnetworking.error

class ANError(
    val errorCode: Int,
    val errorBody: String?,
    val errorDetail: String?
) : Exception(errorDetail)
