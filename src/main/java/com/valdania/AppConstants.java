package com.valdania;

/**
 * The app's brand constants. BrandEnvironmentModule exports the public String fields whose names
 * its name lists select.
 */
public final class AppConstants {
    public static final String API_BASE_URL = "https://api.example.com/";
    public static final String APP_URL_HOME = "https://www.example.com/";
    public static final String APP_URL_PRIVACY = "https://www.example.com/privacy";
    public static final String APP_URL_TERMS = "https://www.example.com/terms";
    public static final String APP_PAGE_TYPE_PRIVACY = "privacy";
    public static final String APP_PAGE_TYPE_TERMS = "terms";
    public static final String APP_COMPANY = "ValdaNia";
    public static final String APP_GAME_APKS = "";
    public static final String APP_PID = "";
    public static final String APP_STORE_LANG = "en";
    public static final String APP_THEME = "default";
    public static final String APP_TYPE = "";
    public static final String AUTH_CIPHER_ALGORITHM = "";
    public static final String AUTH_CIPHER_KEY = "";
    public static final String AUTH_CIPHER_IV = "";
    public static final String MAPBOX_TOKEN = "";

    private AppConstants() {}
}
