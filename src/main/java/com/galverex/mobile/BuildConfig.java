package com.galverex.mobile;

/**
 * Configuration compilée.
 */
public final class BuildConfig {
    /** URL de base de l'API. */
    public static final String API_BASE_URL = "https://service.example/api/v1/";

    /** Liste ordonnée des URLs candidates. */
    public static final String[] API_BASE_URL_CANDIDATES = new String[] { API_BASE_URL };

    /** VERSION_CODE Android. */
    public static final int VERSION_CODE = 26;

    /** VERSION_NAME Android. */
    public static final String VERSION_NAME = "1.0.0";

    /** Identifiant applicatif Android. */
    public static final String APPLICATION_ID = "com.galverex.mobile";

    /** Mode debug. */
    public static final boolean DEBUG = false;

    /** Type de build : {@code release} en production, {@code debug} en dev. */
    public static final String BUILD_TYPE = "release";
}
