/*
 * Tests how MetaResourceService resolves texts from the .properties files on the test class path:
 * whole key maps per isv, one key across isvs returned as JSON, messages formatted with arguments,
 * and fallbacks to the description or key when a file or key is missing. The lang.miss.mark and
 * resource bundle type system properties change these answers, so each test that sets one depends
 * on the After method resetting both.
 */
package kd.bos.metadata.resource.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

public class MetaResourceServiceTest {

    private static final Locale ZH_CN = new Locale("zh", "CN");
    private final MetaResourceService service = MetaResourceService.getService("MetaResourceService");

    /**
     * The built-in isv, taken from the literal that MetaResourceService compares each isv with.
     */
    static String builtInIsv() throws IOException {
        // The path is relative, so the tests must run from the project root; the pattern takes the
        // word in the first "word".equals(isv) it finds, and assertTrue fails the test if there is
        // none.
        String source = new String(Files.readAllBytes(Paths.get(
                "src/main/java/kd/bos/metadata/resource/service/MetaResourceService.java")), StandardCharsets.UTF_8);
        Matcher matcher = Pattern.compile("\"(\\w+)\"\\.equals\\(isv\\)").matcher(source);
        assertTrue(matcher.find());
        return matcher.group(1);
    }

    @After
    public void clearSettings() {
        System.clearProperty("lang.miss.mark");
        System.clearProperty("kd.meta_multi_lang.resource_bundle.type");
    }

    @Test
    public void resourceMapsPerIsv() throws IOException {
        String builtIn = builtInIsv();
        Map<String, Map<String, String>> res = service.getResource("form", ZH_CN, Arrays.asList(builtIn, "acme", "nobody"));

        Map<String, String> builtInMap = new HashMap<>();
        builtInMap.put("title", "标题");
        builtInMap.put("save", "保存");
        assertEquals(builtInMap, res.get(builtIn));
        assertEquals(Collections.singletonMap("title", "Acme title"), res.get("acme"));
        // An isv with no entries still gets a key, mapped to an empty map.
        assertEquals(Collections.emptyMap(), res.get("nobody"));
        // assertSame shows a second lookup hands back the very map object the first one built for
        // acme.
        assertSame(res.get("acme"), service.getResource("form", ZH_CN, Arrays.asList("acme")).get("acme"));
        // A null isv list gives an empty outer map rather than an error.
        assertEquals(Collections.emptyMap(), service.getResource("form", ZH_CN, null));
    }

    @Test
    public void oneStringPerIsvAsJson() throws IOException {
        String builtIn = builtInIsv();
        String json = service.getResource("form", "title", ZH_CN, Arrays.asList(builtIn, "acme", "nobody"));

        Map<String, String> expected = new HashMap<>();
        expected.put(builtIn, "标题");
        expected.put("acme", "Acme title");
        // Parsing the JSON into a map makes key order irrelevant; "nobody" has no title, so it is
        // left out of the JSON rather than given a null.
        assertEquals(expected, new ObjectMapper().readValue(json, Map.class));
        // acme has no "save", so the exact JSON holds only the built-in entry.
        assertEquals("{\"" + builtIn + "\":\"保存\"}", service.getResource("form", "save", ZH_CN, Arrays.asList(builtIn, "acme")));
        // An empty base name gives null instead of JSON.
        assertNull(service.getResource("", "title", ZH_CN, Arrays.asList(builtIn)));
    }

    @Test
    public void messageLookupFormatsValue() {
        assertEquals("Hello Ann", service.get(ZH_CN, "greeting", "hello", "desc", "Ann"));
        // A non-String argument is formatted too: 3 fills the placeholder as "3".
        assertEquals("3 items", service.get(ZH_CN, "greeting", "size", "desc", 3));
    }

    @Test
    public void missingFileOrKeyGivesDescOrKey() {
        // With no file the description becomes the pattern and is formatted: "desc {0}" with "x"
        // gives "desc x".
        assertEquals("desc x", service.get(ZH_CN, "nofile", "hello", "desc {0}", "x"));
        // With no description the key itself is the answer.
        assertEquals("hello", service.get(ZH_CN, "nofile", "hello", null));
        assertEquals("desc", service.get(ZH_CN, "greeting", "nokey", "desc"));
        assertEquals("nokey", service.get(ZH_CN, "greeting", "nokey", null));

        System.setProperty("lang.miss.mark", "true");
        // Once lang.miss.mark is true, the missing-file fallback gains one "!", and the
        // missing-key fallback below gains two.
        assertEquals("!desc", service.get(ZH_CN, "nofile", "hello", "desc"));
        assertEquals("!!nokey", service.get(ZH_CN, "greeting", "nokey", null));
    }

    @Test
    public void formatRules() {
        // With no arguments the stored value comes back as it is, placeholder and all.
        assertEquals("Hello {0}", service.get(ZH_CN, "greeting", "hello", "desc"));
        // This value does not parse as a message pattern; the test expects it back without "x" put
        // in, rather than an exception.
        assertEquals("Broken {0:[x]", service.get(ZH_CN, "greeting", "broken", "desc", "x"));
    }

    @Test
    public void settingPicksJdkReader() {
        System.setProperty("kd.meta_multi_lang.resource_bundle.type", "PropertyResourceBundle");
        // With the bundle type set to PropertyResourceBundle, the en_US lookup still finds the
        // greeting file and formats its argument.
        assertEquals("Hi Bo", service.get(new Locale("en", "US"), "greeting", "hello", "desc", "Bo"));
    }
}
