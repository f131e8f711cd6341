package com.pelvirix.pelvirix

import android.content.Context

/**
 * Server settings of the running environment, read from the env_* string resources. Each value is
 * null while no environment is selected (AppDelegate.onCreate selects it first).
 */
object Environment {

    enum class EnvironmentIdentifier {
        PRODUCTION
    }

    private fun setting(context: Context, id: Int): String? {
        return when (AppDelegate.environment) {
            EnvironmentIdentifier.PRODUCTION -> context.getString(id)
            else -> null
        }
    }

    fun APP_ID(): String? = setting(AppDelegate.instance, R.string.env_app_id)

    // No trailing slash: callers append "/functions/..." and "/media/...".
    fun SERVER_URL(): String? = setting(AppDelegate.instance, R.string.env_server_url)?.trimEnd('/')

    fun BASE_API_URL(): String? = setting(AppDelegate.instance, R.string.env_base_api_url)?.trimEnd('/')

    fun CLASSLINK_REQUEST_URL(): String? = setting(AppDelegate.instance, R.string.env_classlink_request_url)

    fun CLASSLINK_CALLBACK_URL(context: Context): String? = setting(context, R.string.env_classlink_callback_url)

    fun CLASSLINK_ID(): String? = setting(AppDelegate.instance, R.string.env_classlink_id)
}
