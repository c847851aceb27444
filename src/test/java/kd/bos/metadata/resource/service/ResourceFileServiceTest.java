/*
 * Tests how the service reads whole resource files: {base}_{locale}.properties is found inside a
 * jar, either in the folder the resource_path setting names or on the class path, and comes back
 * as bytes, an entry time, a size and an MD5 checksum. What is read is kept in a cache that
 * loadAllResources fills, clearCache empties and a pushed maxsize trims; the tests that build a
 * ResourceFileServiceImpl of their own see the very entries the service reads, so they clear the
 * cache first. writeJar points the setting at this test's temporary folder, and the After method
 * removes it again.
 */
package kd.bos.metadata.resource.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kd.bos.entity.meta.resource.ResourceFileMeta;
import kd.bos.entity.meta.resource.ResourceFileStream;
import kd.bos.util.ConfigurationUtil;

public class ResourceFileServiceTest {

    private static final String RESOURCE_PATH = "kd.meta_multi_lang.resource_path";
    private static final Locale ZH_CN = new Locale("zh", "CN");
    /**
     * A fixed entry time lets the tests expect it back exactly as lastModified.
     */
    private static final long TIME = 1600000000000L;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final MetaResourceService service = MetaResourceService.getService("MetaResourceService");

    @After
    public void clearSettings() {
        System.clearProperty(RESOURCE_PATH);
    }

    /**
     * Writes {base}-meta-resource-zh_CN.jar, holding resources/{base}_zh_CN.properties, into the
     * shared folder and points the setting at that folder.
     */
    private File writeJar(String baseName, String content) throws IOException {
        // The service looks for jars named {base}-meta-resource-zh_CN.jar; writing the same base
        // name again overwrites the earlier jar.
        File jar = new File(folder.getRoot(), baseName + "-meta-resource-zh_CN.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            JarEntry entry = new JarEntry("resources/" + baseName + "_zh_CN.properties");
            entry.setTime(TIME);
            out.putNextEntry(entry);
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        // The setting is set only after the jar is written, and each test has a new folder, so no
        // test sees another test's jars.
        System.setProperty(RESOURCE_PATH, folder.getRoot().getPath());
        return jar;
    }

    private String content(String baseName) {
        ResourceFileStream stream = service.getResourceFileStream(baseName, ZH_CN);
        // Asserting existence first makes a missing file fail here instead of with a
        // NullPointerException on the content.
        assertTrue(stream.isExists());
        return new String(stream.getFileContent(), StandardCharsets.UTF_8);
    }

    @Test
    public void fileStreamFromSharedFolder() throws IOException {
        writeJar("share", "k=v");
        ResourceFileStream stream = service.getResourceFileStream("share", ZH_CN);
        assertTrue(stream.isExists());
        assertEquals("k=v", new String(stream.getFileContent(), StandardCharsets.UTF_8));
        assertEquals(TIME, stream.getLastModified());
        // A base name with no jar gives a stream whose isExists is false, not an exception.
        assertFalse(service.getResourceFileStream("absentshare", ZH_CN).isExists());
    }

    @Test
    public void fileStreamFromClassPathJar() throws IOException {
        // The class-path jar's entry must match its source file under src/test/jar byte for byte.
        byte[] expected = Files.readAllBytes(Paths.get("src/test/jar/resources/cpjar_zh_CN.properties"));
        ResourceFileStream stream = service.getResourceFileStream("cpjar", ZH_CN);
        assertTrue(stream.isExists());
        assertArrayEquals(expected, stream.getFileContent());
        // This jar is built outside the test, so only a positive time can be expected.
        assertTrue(stream.getLastModified() > 0);
        // a plain file in test-classes is not inside a jar
        assertFalse(service.getResourceFileStream("form", ZH_CN).isExists());
        assertFalse(service.getResourceFileStream("absentcp", ZH_CN).isExists());
    }

    @Test
    public void fileMetaByBothRoutes() throws IOException {
        byte[] packed = Files.readAllBytes(Paths.get("src/test/jar/resources/cpjar_zh_CN.properties"));
        ResourceFileMeta meta = service.getResourceFileMeta("cpjar", ZH_CN);
        assertEquals(packed.length, meta.getFileSize());
        // The checksum is the lower-case MD5 hex of the file's bytes.
        assertEquals(DigestUtils.md5Hex(packed), meta.getChecksum());
        assertTrue(meta.getLastModified() > 0);

        writeJar("metashare", "a=1\nb=2\n");
        meta = service.getResourceFileMeta("metashare", ZH_CN);
        // "a=1\n" and "b=2\n" are 4 bytes each, 8 in all.
        assertEquals(8, meta.getFileSize());
        assertEquals(DigestUtils.md5Hex("a=1\nb=2\n"), meta.getChecksum());
        assertEquals(TIME, meta.getLastModified());
        // A missing file still yields a meta object, with a null checksum.
        assertNull(service.getResourceFileMeta("absentmeta", ZH_CN).getChecksum());
    }

    @Test
    public void preheatServesFromCache() throws IOException {
        File jar = writeJar("preheat", "p=1");
        service.loadAllResources();
        // Deleting the jar after preloading proves the next read comes from the cache, not from
        // disk.
        assertTrue(jar.delete());
        assertEquals("p=1", content("preheat"));
    }

    @Test
    public void clearCacheReadsJarAgain() throws IOException {
        writeJar("clear", "v=1");
        assertEquals("v=1", content("clear"));
        // The rewritten jar holds v=2, but the cached v=1 is still served until the cache entry
        // for this base and locale is cleared.
        writeJar("clear", "v=2");
        assertEquals("v=1", content("clear"));
        service.clearCache("clear", "zh_CN");
        assertEquals("v=2", content("clear"));
    }

    @Test
    public void pushedMaxSizeTrimsLeastRecentlyUsed() throws IOException {
        ResourceFileServiceImpl impl = new ResourceFileServiceImpl();
        // Clearing first keeps entries from earlier tests out of the count the new size is applied
        // to.
        impl.clearCache();
        writeJar("resize_a", "a=1");
        writeJar("resize_b", "b=1");
        content("resize_a");
        content("resize_b");
        // Reading a, then b, then a again leaves b as the least recently used entry, so a maxsize
        // of 1 keeps only a.
        content("resize_a");
        ConfigurationUtil.publishChange("kd.meta_multi_lang.resource_maxsize", "1");
        // publishChange also sets the system property, so it is removed here to keep a size of 1
        // out of later tests.
        System.clearProperty("kd.meta_multi_lang.resource_maxsize");
        // Cache keys are file names: base "resize_a" with zh_CN gives "resize_a_zh_CN.properties".
        assertEquals(Collections.singleton("resize_a_zh_CN.properties"), impl.getAllPreheatedResources());
    }

    @Test
    public void internalCacheCalls() throws IOException {
        ResourceFileServiceImpl impl = new ResourceFileServiceImpl();
        impl.clearCache();
        writeJar("inner_a", "a=1");
        writeJar("inner_b", "b=1");
        impl.loadAllResources();
        // After clearing, preloading leaves exactly the two jars of this test's folder in the
        // cache.
        assertEquals(new HashSet<>(Arrays.asList("inner_a_zh_CN.properties", "inner_b_zh_CN.properties")),
                impl.getAllPreheatedResources());
        // totalResources is a Long, hence 2L.
        assertEquals(2L, impl.getCacheStats().get("totalResources"));
        for (String key : impl.getAllPreheatedResources()) {
            // Cutting at "_zh_CN" turns "inner_a_zh_CN.properties" back into the base name
            // "inner_a".
            content(key.substring(0, key.indexOf("_zh_CN")));
        }
        impl.clearCache();
        assertEquals(0L, impl.getCacheStats().get("totalResources"));
    }

    @Test
    public void cacheExpiresAfterWriteAndEvictsLeastRecentlyUsed() throws InterruptedException {
        // At most two entries, each expiring one second after it was written.
        ResFileCache<String, String> cache = new ResFileCache<>(2, 1, TimeUnit.SECONDS);
        cache.put("a", "1");
        cache.put("b", "2");
        cache.get("a", null);
        // Reading a just before this put made b the least recently used, so c pushes b out.
        cache.put("c", "3");
        assertEquals(new HashSet<>(Arrays.asList("a", "c")), cache.keySet());
        cache.get("a", null);
        // a was read again after c was put, so shrinking to one entry keeps a.
        cache.setMaxSize(1);
        assertEquals(Collections.singleton("a"), cache.keySet());

        Thread.sleep(600);
        // About 600 ms after a was written it is still live, so the loader is not called and "1"
        // comes back.
        assertEquals("1", cache.get("a", k -> "reloaded"));
        Thread.sleep(600);
        // About 1200 ms after the write, a has expired even though it was read in between: with a
        // null loader the result is null, and with a loader the loaded value is returned.
        assertNull(cache.get("a", null));
        assertEquals("reloaded", cache.get("a", k -> "reloaded"));
    }
}
