// Replacement for the Android networking library (com.androidnetworking): request priority as callers pass it.
package com.androidnetworking.common

enum class Priority {
    MEDIUM
}
