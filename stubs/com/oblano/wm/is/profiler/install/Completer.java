// Stand-in for the profiler core library: completes the installation of the profiler.
package com.oblano.wm.is.profiler.install;

import com.wm.app.b2b.server.Server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class Completer
{
    /** The profiler's tool folder under the server's home. */
    private static File getToolFolder()
    {
        return new File(Server.getHomeDir(), "issprofiler");
    }

    public static void createToolFolder() throws IOException
    {
        File folder = getToolFolder();

        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Cannot create the tool folder " + folder);
    }

    /** Empties the tool folder, so that the next upgrade's install starts afresh. */
    public static void prepareNextUpgrade() throws IOException
    {
        Path folder = getToolFolder().toPath();

        if (!Files.exists(folder)) return;

        List<Path> content;

        try (Stream<Path> walk = Files.walk(folder))
        {
            content = walk.filter(path -> !path.equals(folder)).sorted(Comparator.reverseOrder()).collect(Collectors.toList());
        }
        for (Path path : content) Files.delete(path);
    }
}
