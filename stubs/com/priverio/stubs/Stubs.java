package com.priverio.stubs;

/**
 * Starts every stand-in of stubs/ once on this machine and points the app's settings (system
 * properties, read where each address is declared) at them. Tests and the start call start()
 * before any app class that reads a setting is loaded.
 */
public final class Stubs {

    public static TmdbStub tmdb;
    public static AuthStub auth;
    public static ProviderStub providers;
    public static SubtitleStub subtitles;
    public static DohStub doh;

    public static synchronized void start() throws Exception {
        if (tmdb != null) return;
        tmdb = (TmdbStub) new TmdbStub().start();
        auth = (AuthStub) new AuthStub().start();
        providers = (ProviderStub) new ProviderStub().start();
        subtitles = (SubtitleStub) new SubtitleStub().start();
        doh = (DohStub) new DohStub().start();
        System.setProperty("priverio.tmdb.base", tmdb.url() + "/3");
        System.setProperty("priverio.tmdb.images", tmdb.url() + "/t/p");
        System.setProperty("priverio.supabase.url", auth.url());
        System.setProperty("priverio.premium.url", auth.url());
        System.setProperty("priverio.provider.vidzee", providers.url() + "/vidzee");
        System.setProperty("priverio.provider.autoembed", providers.url() + "/autoembed");
        System.setProperty("priverio.provider.vidplus", providers.url() + "/vidplus");
        System.setProperty("priverio.provider.p2p", providers.url() + "/p2p");
        System.setProperty("priverio.subtitles.addon", subtitles.url() + "/subtitles");
        System.setProperty("priverio.subtitles.rest", subtitles.url() + "/search");
        System.setProperty("priverio.subtitles.cdn", subtitles.url() + "/file/");
        System.setProperty("priverio.doh.endpoints", doh.url() + "/dns-query");
    }

    private Stubs() {}
}
