package com.priverio.app.utils;

import java.util.Arrays;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;

/**
 * The TLS setup every OkHttp client of the app shares: modern TLS first, the compatible cipher
 * suites for older servers next, and plain HTTP for addresses that have no TLS.
 */
public class SslCompat {

    public static void apply(OkHttpClient.Builder builder) {
        builder.connectionSpecs(Arrays.asList(
                ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT));
    }
}
