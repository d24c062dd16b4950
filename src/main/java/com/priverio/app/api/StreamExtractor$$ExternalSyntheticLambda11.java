package com.priverio.app.api;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Callable that passes four ints, a String and a Map to StreamExtractor._lambda$extractVidPlus$15
 * and returns its result.
 */
public final /* synthetic */ class StreamExtractor$$ExternalSyntheticLambda11 implements Callable {
    public final /* synthetic */ int f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ int f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ Map f$5;

    public /* synthetic */ StreamExtractor$$ExternalSyntheticLambda11(int i, int i2, int i3, int i4, String str, Map map) {
        this.f$0 = i;
        this.f$1 = i2;
        this.f$2 = i3;
        this.f$3 = i4;
        this.f$4 = str;
        this.f$5 = map;
    }

    /**
     * Any exception from the target passes straight to whoever calls call(), for example a Future.
     */
    public final Object call() throws Exception {
        return StreamExtractor._lambda$extractVidPlus$15(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
