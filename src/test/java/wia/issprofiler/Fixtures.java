package wia.issprofiler;

import static standin.Example.document;
import static standin.Example.get;
import static standin.Example.invoke;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import standin.Example;
import standin.XmlDocuments;

/** Sets up the server stand-in for one test class, and reads the test snapshots. */
public final class Fixtures
{
    /** Gives the test class a server home of its own, empty, and loads the package. */
    public static File startServer(Class<?> testClass) throws IOException
    {
        File home = new File(testClass.getSimpleName()).getAbsoluteFile();

        if (home.exists())
        {
            try (Stream<Path> walk = Files.walk(home.toPath()))
            {
                walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        home.mkdirs();
        System.setProperty("standin.home", home.getPath());
        Example.loadPackage();
        return home;
    }

    /** A snapshot file of the test data as a document. */
    public static IData snapshot(String resource) throws Exception
    {
        return XmlDocuments.parse(Fixtures.class.getResourceAsStream(resource), Example.SNAPSHOT_ARRAYS);
    }

    /** A snapshot file enriched and turned into the target document, as the profiler's pages do. */
    public static IData target(String resource) throws Exception
    {
        IData snapshot = snapshot(resource);

        invoke("wia.issprofiler.data.snapshot:enrichment", document("snapshot", snapshot));
        return (IData)get(invoke("wia.issprofiler.data.snapshot:toDocument", document("source", snapshot)), "target");
    }

    /** The document among these whose key holds that value. */
    public static IData find(IData[] documents, String key, Object value)
    {
        for (IData each : documents)
        {
            if (value.equals(get(each, key))) return each;
        }
        throw new AssertionError("no " + key + " " + value);
    }

    /** The first key of a document. */
    public static String firstKey(IData document)
    {
        IDataCursor cursor = document.getCursor();

        cursor.first();
        return cursor.getKey();
    }
}
