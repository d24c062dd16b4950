package com.priverio.app.api;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Callable that passes a String, four ints, a String and a Map, in that order, to
 * StreamExtractor._lambda$extractAutoEmbed$16.
 */
public final /* synthetic */ class StreamExtractor$$ExternalSyntheticLambda9 implements Callable {
    public final /* synthetic */ String f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ int f$3;
    public final /* synthetic */ int f$4;
    public final /* synthetic */ String f$5;
    public final /* synthetic */ Map f$6;

    public /* synthetic */ StreamExtractor$$ExternalSyntheticLambda9(String str, int i, int i2, int i3, int i4, String str2, Map map) {
        this.f$0 = str;
        this.f$1 = i;
        this.f$2 = i2;
        this.f$3 = i3;
        this.f$4 = i4;
        this.f$5 = str2;
        this.f$6 = map;
    }

    /**
     * The result is returned unchanged as an Object, so callers must cast it.
     */
    public final Object call() throws Exception {
        return StreamExtractor._lambda$extractAutoEmbed$16(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6);
    }
}
