/*
 * Starts one S3Proxy for the whole class and builds a shared context with configure. Every test
 * writes through put and reads back through getBytes, mostly via the text helper. All tests share
 * one bucket, so each uses its own key names. clearSettings runs after each test, so system
 * properties set by one test don't leak into the next.
 */
package briletix.s3;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.amazonaws.services.s3.model.S3ObjectSummary;

import cronapi.Var;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs the blocks against S3Proxy, set up by stubs/s3proxy.conf, over one bucket in memory.
public class BriletixS3Test {

    /**
     * Shared by every test. Set once in startProxy.
     */
    private static S3Context context;
    /**
     * Kept so tests can supply the proxy's key and secret through system properties, not only as
     * arguments.
     */
    private static String identity;
    private static String credential;

    /**
     * Gives each test fresh files that are removed after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startProxy() throws Exception {
        Properties conf = new Properties();
        try (FileReader reader = new FileReader("stubs/s3proxy.conf")) {
            conf.load(reader);
        }
        identity = conf.getProperty("s3proxy.identity");
        credential = conf.getProperty("s3proxy.credential");
        // Clients authenticate against the proxy's identity and credential. The in-memory store
        // behind it only gets fixed dummy values.
        BlobStore store = ContextBuilder.newBuilder("transient").credentials("unused", "unused")
                .build(BlobStoreContext.class).getBlobStore();
        // The tests never create the bucket, so it must exist before the proxy starts.
        store.createContainerInLocation(null, "bucket");
        // The proxy is never stopped and keeps serving until the JVM exits.
        S3Proxy.Builder.fromProperties(conf).blobStore(store).build().start();
        context = BriletixS3.configure("bucket", identity, credential, "us-east-1");
    }

    @After
    public void clearSettings() {
        // stringPropertyNames returns a separate set, so clearing properties inside the loop
        // doesn't disturb the iteration.
        for (String name : System.getProperties().stringPropertyNames())
            if (name.startsWith("storage.") || name.equals("app.guid"))
                System.clearProperty(name);
    }

    @Test
    public void putStoresBytesStreamsAndFiles() throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), bytes("file"));
        BriletixS3.put(context, "put/bytes", Var.valueOf(bytes("bytes")));
        BriletixS3.put(context, "put/stream", Var.valueOf(new ByteArrayInputStream(bytes("stream"))));
        BriletixS3.put(context, "put/file", Var.valueOf(file));

        assertEquals("bytes", text(context, "put/bytes"));
        assertEquals("stream", text(context, "put/stream"));
        assertEquals("file", text(context, "put/file"));
    }

    @Test
    public void getWritesStreamsAndOverwritesFiles() throws Exception {
        BriletixS3.put(context, "get", Var.valueOf(bytes("stored")));
        File streamed = folder.newFile();
        File file = folder.newFile();
        // The file starts longer than the object, so a get that left trailing bytes would fail the
        // exact comparison below.
        Files.write(file.toPath(), bytes("older and longer"));

        try (FileOutputStream out = new FileOutputStream(streamed)) {
            BriletixS3.get(context, "get", Var.valueOf(out));
            // This write succeeds only if get left the caller's stream open. The file then reads
            // "stored, still open".
            out.write(bytes(", still open"));
        }
        BriletixS3.get(context, "get", Var.valueOf(file.getPath()));

        assertEquals("stored, still open", new String(Files.readAllBytes(streamed.toPath()), UTF_8));
        assertArrayEquals(bytes("stored"), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void listAndRemoveKeepToTheirKeys() throws Exception {
        // "listed" shares the "list" prefix but not "list/". After list/a is removed, only list/b
        // matches.
        for (String path : new String[] {"list/a", "list/b", "listed"})
            BriletixS3.put(context, path, Var.valueOf(bytes(path)));
        BriletixS3.remove(context, "list/a");

        List found = BriletixS3.list(context, "list/").getObjectAsList();

        assertEquals(1, found.size());
        assertEquals("list/b", ((S3ObjectSummary) found.get(0)).getKey());
    }

    // Two full pages and one key more: the loop follows two continuation tokens.
    @Test
    public void listFollowsEveryPage() throws Exception {
        for (int i = 0; i < 2001; i++)
            BriletixS3.put(context, "many/" + i, Var.valueOf(new byte[] {1}));

        // A set counts distinct keys, so 2001 means no key is missing.
        Set<String> found = new HashSet<>();
        for (Object summary : BriletixS3.list(context, "many/").getObjectAsList())
            found.add(((S3ObjectSummary) summary).getKey());

        assertEquals(2001, found.size());
    }

    // A wrong key or secret, or a region other than us-east-1, fails the round trip.
    @Test
    public void configureFillsBlankRegionKeyAndSecret() throws Exception {
        // A null region gives back the same client as an explicit us-east-1.
        assertSame(context.client, BriletixS3.configure("bucket", identity, credential, null).client);

        // The bucket's own key beats the global "wrong" key. The blank key, null secret and blank
        // region fall back to the settings.
        System.setProperty("storage.bucket.key", identity);
        System.setProperty("storage.key", "wrong");
        System.setProperty("storage.secret", credential);
        roundTrip(BriletixS3.configure("bucket", "", null, " "));

        clearSettings();
        // The reverse case: the bucket's own secret beats the global "wrong" secret, while the key
        // comes from the global setting.
        System.setProperty("storage.key", identity);
        System.setProperty("storage.bucket.secret", credential);
        System.setProperty("storage.secret", "wrong");
        roundTrip(BriletixS3.configure("bucket", null, "", null));
    }

    @Test
    public void getContextPrefersTheIdThenTheGlobalSettings() throws Exception {
        // The storage.<id>.server setting names the bucket for that id.
        System.setProperty("storage.app.server", "bucket");
        System.setProperty("storage.server", "global");
        System.setProperty("storage.key", identity);
        System.setProperty("storage.secret", credential);

        S3Context own = BriletixS3.getContext("app");
        assertEquals("bucket", own.bucket);
        roundTrip(own);

        // An empty id is read as the id in app.guid.
        System.setProperty("app.guid", "app");
        assertEquals("bucket", BriletixS3.getContext("").bucket);

        // Without the id's own setting, the global storage.server is used.
        System.clearProperty("storage.app.server");
        assertEquals("global", BriletixS3.getContext("app").bucket);

        // With neither setting, getContext throws this message.
        System.clearProperty("storage.server");
        try {
            BriletixS3.getContext("app");
            fail();
        } catch (Exception e) {
            assertEquals("Storage not configured", e.getMessage());
        }
    }

    /**
     * Fails when the context's key, secret or region don't match the proxy.
     */
    private static void roundTrip(S3Context context) throws Exception {
        BriletixS3.put(context, "round", Var.valueOf(bytes("trip")));
        assertEquals("trip", text(context, "round"));
    }

    private static String text(S3Context context, String path) throws Exception {
        // Decodes as UTF-8 to match the bytes helper.
        return new String(BriletixS3.getBytes(context, path).getObjectAsByteArray(), UTF_8);
    }

    private static byte[] bytes(String text) {
        return text.getBytes(UTF_8);
    }

}
