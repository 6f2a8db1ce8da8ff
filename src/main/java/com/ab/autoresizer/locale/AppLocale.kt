package com.ab.autoresizer.locale

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import com.ab.autoresizer.utils.Prefs
import java.util.Locale

object AppLocale {

    /**
     * The Prefs key of the language chosen in the settings.
     */
    private const val LANGUAGE = "Language"

    /**
     * Gives the context in the chosen language.
     */
    fun setLocale(context: Context): Context {
        return updateResources(context, getLanguage(context))
    }

    fun updateResources(context: Context, language: String): Context {
        val locale = Locale(language)
        Locale.setDefault(locale)
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        configuration.setLayoutDirection(locale)
        return context.createConfigurationContext(configuration)
    }

    /**
     * The chosen language, or the device's language when none was chosen.
     */
    fun getLanguage(context: Context): String {
        return Prefs.getString(LANGUAGE, languageOf(Resources.getSystem().configuration))
    }

    /**
     * The language the context's resources are in now.
     */
    fun getLanguageCurrent(context: Context): String {
        return languageOf(context.resources.configuration)
    }

    private fun languageOf(configuration: Configuration): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.locales.get(0).language
        } else {
            @Suppress("DEPRECATION")
            configuration.locale.language
        }
    }
}
