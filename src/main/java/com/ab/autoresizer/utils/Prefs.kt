package com.ab.autoresizer.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's settings store. App.onCreate builds it once in every process, so it is ready before
 * any activity, service or worker reads it.
 */
object Prefs {

    private lateinit var prefs: SharedPreferences

    /**
     * A non-null default gives a non-null result.
     */
    fun getString(key: String, defValue: String): String {
        return prefs.getString(key, defValue) ?: defValue
    }

    @JvmName("getStringOrNull")
    fun getString(key: String, defValue: String?): String? {
        return prefs.getString(key, defValue)
    }

    fun putString(key: String, value: String?) {
        prefs.edit().putString(key, value).apply()
    }

    fun getBoolean(key: String, defValue: Boolean): Boolean {
        return prefs.getBoolean(key, defValue)
    }

    fun putBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    fun getInt(key: String, defValue: Int): Int {
        return prefs.getInt(key, defValue)
    }

    fun putInt(key: String, value: Int) {
        prefs.edit().putInt(key, value).apply()
    }

    fun putLong(key: String, value: Long) {
        prefs.edit().putLong(key, value).apply()
    }

    fun contains(key: String): Boolean {
        return prefs.contains(key)
    }

    fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }

    class Builder {
        private var context: Context? = null
        private var mode = Context.MODE_PRIVATE
        private var prefsName: String? = null
        private var useDefaultSharedPreference = false

        fun setContext(context: Context) = apply { this.context = context }

        fun setMode(mode: Int) = apply { this.mode = mode }

        fun setPrefsName(prefsName: String) = apply { this.prefsName = prefsName }

        fun setUseDefaultSharedPreference(useDefault: Boolean) =
            apply { this.useDefaultSharedPreference = useDefault }

        /**
         * The default file is the one PreferenceManager uses, "<package>_preferences". Without a
         * name, that file is used too.
         */
        fun build() {
            val context = context ?: throw IllegalStateException("Prefs needs a context")
            val name =
                if (useDefaultSharedPreference || prefsName == null) context.packageName + "_preferences"
                else prefsName
            prefs = context.getSharedPreferences(name, mode)
        }
    }
}
