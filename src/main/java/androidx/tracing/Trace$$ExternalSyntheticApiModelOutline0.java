/*
 * Static one-line helpers that each forward to a single Android or Media3 API: reading bytes from
 * a MediaParser input, building transactions, tracing-config builders, web messages and sync
 * groups, and setting gesture-exclusion rectangles on a time bar. They share no state and need no
 * call order.
 */
package androidx.tracing;

import android.media.MediaParser;
import android.view.SurfaceControl;
import android.webkit.TracingConfig;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.window.SurfaceSyncGroup;

import androidx.media3.ui.DefaultTimeBar;

import java.util.List;

public final /* synthetic */ class Trace$$ExternalSyntheticApiModelOutline0 {
    public static int m(MediaParser.InputReader inputReader, byte[] buffer, int offset, int length) throws java.io.IOException {
        // Returns the reader's byte count unchanged and lets its IOException propagate.
        return inputReader.read(buffer, offset, length);
    }

    public static SurfaceControl.Transaction m() {
        return new SurfaceControl.Transaction();
    }

    public static TracingConfig.Builder m_2() {
        return new TracingConfig.Builder();
    }

    public static WebMessage m(String data, WebMessagePort[] ports) {
        return new WebMessage(data, ports);
    }

    public static SurfaceSyncGroup m(String name) {
        return new SurfaceSyncGroup(name);
    }

    /**
     * The raw list goes to the time bar without checks or copying.
     */
    public static void m(DefaultTimeBar defaultTimeBar, List list) {
        defaultTimeBar.setSystemGestureExclusionRects(list);
    }

    public static void m_3() {
    }
}
