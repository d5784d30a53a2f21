/*
 * Exposes build-time brand settings to React Native JavaScript as one constants map. getConstants
 * starts with the product name from a string resource and the application id. It then reads
 * AppConstants by reflection and keeps String fields whose name matches a public prefix or an
 * exact public name. Each non-null value is copied to the top level, and URL and page-type fields
 * are also grouped into nested maps.
 */
package com.valdania

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

class BrandEnvironmentModule(
    private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
  companion object {
    const val MODULE_NAME = "BrandEnvironment"
    const val APP_URLS_FIELD_NAME = "APP_URLS"
    const val APP_PAGE_TYPES_FIELD_NAME = "APP_PAGE_TYPES"
    const val APP_URL_FIELD_PREFIX = "APP_URL_"
    const val APP_PAGE_TYPE_FIELD_PREFIX = "APP_PAGE_TYPE_"
    /**
     * A field is exported if its name starts with any of these prefixes or equals an entry in
     * PUBLIC_FIELD_NAMES; either match is enough.
     */
    private val PUBLIC_FIELD_PREFIXES =
        setOf(
            "API_",
            APP_URL_FIELD_PREFIX,
            APP_PAGE_TYPE_FIELD_PREFIX,
        )
    private val PUBLIC_FIELD_NAMES =
        setOf(
            "APP_COMPANY",
            "APP_GAME_APKS",
            "APP_PID",
            "APP_STORE_LANG",
            "APP_THEME",
            "APP_TYPE",
            "AUTH_CIPHER_ALGORITHM",
            "AUTH_CIPHER_KEY",
            "AUTH_CIPHER_IV",
            "MAPBOX_TOKEN",
        )
  }

  override fun getName(): String = MODULE_NAME

  override fun getConstants(): MutableMap<String, Any> {
    val constants = mutableMapOf<String, Any>()
    constants["APP_PRODUCT_NAME"] = reactContext.getString(StringResources.productName)
    constants["APP_BUNDLE_ID"] = BuildConfig.APPLICATION_ID
    // Linked maps keep the nested entries in the order declaredFields yields them.
    val appUrlMap = linkedMapOf<String, Any>()
    val appPageTypeMap = linkedMapOf<String, Any>()

    AppConstants::class.java
        .declaredFields
        .filter { field ->
          PUBLIC_FIELD_PREFIXES.any(field.name::startsWith) || field.name in PUBLIC_FIELD_NAMES
        }
        .filter { field -> field.type == String::class.java }
        .forEach { field ->
          val value = field.get(null) as? String
          // Null values are skipped entirely: they appear neither at the top level nor in the
          // nested maps.
          if (value != null) {
            constants[field.name] = value
            if (field.name.startsWith(APP_URL_FIELD_PREFIX)) {
              appUrlMap[field.name] = value
            }
            if (field.name.startsWith(APP_PAGE_TYPE_FIELD_PREFIX)) {
              appPageTypeMap[field.name] = value
            }
          }
        }
    // Both nested maps are always published, even when empty, so JavaScript can read them without
    // a presence check.
    constants[APP_URLS_FIELD_NAME] = appUrlMap
    constants[APP_PAGE_TYPES_FIELD_NAME] = appPageTypeMap

    return constants
  }
}
