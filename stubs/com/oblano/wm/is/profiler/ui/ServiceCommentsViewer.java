// Stand-in for the profiler core library: the service comments viewer of the profiler's pages.
package com.oblano.wm.is.profiler.ui;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class ServiceCommentsViewer
{
    /** Whether the viewer is enabled on this server: the setting standin.commentsViewer, off unless set. */
    public static boolean isAllowed()
    {
        return Boolean.getBoolean("standin.commentsViewer");
    }

    /** The viewer's address for that service. */
    public static String getURL(String service)
    {
        return "/WiaServiceProfiler/comments.dsp?service=" + URLEncoder.encode(service, StandardCharsets.UTF_8);
    }
}
