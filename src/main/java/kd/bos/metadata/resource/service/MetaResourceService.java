/*
 * Loads per-locale .properties resource bundles from the classpath under "resources/" and serves
 * either single translated strings or whole key-to-value maps, one per isv prefix. Bundles are
 * cached in bundleMap and flattened maps in baseNameMap, both keyed by "[isv_]baseName_locale", so
 * each file is read at most once until clearCache drops it. getResource builds an isv-prefixed
 * base name per isv, then goes through getResourceBundle, which uses getBundle, to the file. The
 * first successful lookup also records a service load time in a cluster-wide distributed cache.
 */
package kd.bos.metadata.resource.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.meta.resource.MetaLangPropertyResourceBundle;
import kd.bos.entity.meta.resource.ResKeyMap;
import kd.bos.entity.meta.resource.ResourceFileMeta;
import kd.bos.entity.meta.resource.ResourceFileStream;
import kd.bos.instance.Instance;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.JavaVersion;

/**
 * 元数据获取资源的服务
 */
public class MetaResourceService {

    private static Log log = LogFactory.getLog(MetaResourceService.class);
    private static long serviceLoadTime;
    /**
     * Flattened bundle contents keyed by "[isv_]baseName_locale"; filled by getResource and
     * emptied per key by clearCache.
     */
    private static volatile Map<String, Map<String, String>> baseNameMap = new ConcurrentHashMap<>();
    /**
     * Single shared instance handed out by getService.
     */
    private static final MetaResourceService metaResource = new MetaResourceService();
    /**
     * Loaded bundles by the same key form; missing files are stored as NONEXISTENT_BUNDLE, because
     * a ConcurrentHashMap cannot hold null, so a failed lookup is not repeated.
     */
    private static final Map<String, ResourceBundle> bundleMap = new ConcurrentHashMap<>();
    /**
     * Empty sentinel bundle: no keys and null for every lookup, compared by identity to detect a
     * missing file.
     */
    private static final ResourceBundle NONEXISTENT_BUNDLE = new ResourceBundle() {
        @Override
        public Enumeration<String> getKeys() {
            return new Hashtable<String, Object>(1).keys();
        }

        @Override
        protected Object handleGetObject(String key) {
            return null;
        }

        @Override
        public String toString() {
            return "NONEXISTENT_BUNDLE";
        }

        @Override
        public Set<String> keySet() {
            return new HashSet<>(1);
        }
    };

    /**
     * The servicename argument is not read; every caller gets the same instance and therefore the
     * same static caches.
     */
    public static MetaResourceService getService(String servicename) {
        return metaResource;
    }

    public long getServiceLoadTime() {
        return serviceLoadTime;
    }

    /**
     * The key is built without an isv prefix, so only the unprefixed entries for this base name
     * and locale are dropped from both local maps before the file-service cache is cleared too.
     */
    public void clearCache(String baseName, String localeId) {

        if (baseName == null || baseName.isEmpty()) {
            return;
        }
        String key = baseName + '_' + localeId;
        baseNameMap.remove(key);
        bundleMap.remove(key);
        ResourceFileServiceImpl resourceFileService = new ResourceFileServiceImpl();
        resourceFileService.clearCache(baseName, Lang.from(localeId).getLocale());
    }

    public void loadAllResources() {
        ResourceFileServiceImpl resourceFileService = new ResourceFileServiceImpl();
        resourceFileService.loadAllResources();
    }

    public ResourceFileStream getResourceFileStream(String baseName,Locale locale) {
        ResourceFileServiceImpl resourceFileService = new ResourceFileServiceImpl();
        return resourceFileService.getResourceFileStream(baseName,locale);
    }

    public ResourceFileMeta getResourceFileMeta(String baseName,Locale locale) {
        ResourceFileServiceImpl resourceFileService = new ResourceFileServiceImpl();
        return resourceFileService.getResourceFileMeta(baseName,locale);
    }

    /**
     * 获取资源文件。
     *
     * @param baseName 基础路径
     * @param locale   区域。
     * @param isvList  isvList
     */
    public Map<String, Map<String, String>> getResource(String baseName, Locale locale, List<String> isvList) {
        // Result maps each isv to its key/value map; a null or empty isv list gives an empty map
        // and skips the load-time update.
        Map<String, Map<String, String>> resMap = new HashMap<>(16);
        if (isvList == null || isvList.isEmpty()) {
            return resMap;
        }
        String localeStr = locale.toString();
        log.info("MetaResourceService.getResource({}-{}) begin...", baseName, localeStr);
        long time = System.currentTimeMillis();
        List<String> noCacheIsv = new ArrayList<>(2);
        // from cache
        for (String isv : isvList) {
            // Cache key, e.g. isv "abc", baseName "bos", locale zh_CN gives "abc_bos_zh_CN"; the
            // literal isv checked below uses the plain "bos_zh_CN" instead.
            String isvBundleName = isv + "_" + baseName + '_' + localeStr;
            if ("kingdee".equals(isv)) {
                isvBundleName = baseName + '_' + localeStr;
            }
            Map<String, String> isvResMap = baseNameMap.get(isvBundleName);
            if (isvResMap != null) {
                resMap.put(isv, isvResMap);
            } else {
                noCacheIsv.add(isv);
            }
        }
        //load not cached properties file
        if (noCacheIsv.size() > 0 ) {
            for (String isv : noCacheIsv) {
                String isvBaseName = baseName;
                if (!"kingdee".equals(isv)) {
                    isvBaseName = isv + "_" + baseName;
                }
                String bundleName = isvBaseName + '_' + localeStr;
                // Checked again because another caller may have filled the entry since the first
                // pass; a missing file still yields an empty map, which is cached too.
                Map<String, String> isvMap = baseNameMap.get(bundleName);
                if (isvMap == null) {
                    isvMap = readResourceMap(isvBaseName, locale);
                    baseNameMap.put(bundleName, isvMap);
                }
                log.info("{}.properties resMap size:{}", bundleName, isvMap.size());
                resMap.put(isv, isvMap);
            }
        }
        log.info("MetaResourceService.getResource({}_{}) end, time:{}", baseName, localeStr, System.currentTimeMillis() - time);
        updateServiceLoadTime();
        return resMap;
    }
    private Map<String, String> readResourceMap(String isvBaseName, Locale locale) {
        ResourceBundle resourceBundle = getResourceBundle(locale, isvBaseName);
        Map<String, String> isvMap = new HashMap<>(16);
        // A missing file gives an empty map rather than null, so callers can always call size() on
        // it.
        if (resourceBundle == NONEXISTENT_BUNDLE) {
            return isvMap;
        }
        if (resourceBundle != null) {
            for (String key : resourceBundle.keySet()) {
                isvMap.put(key, resourceBundle.getString(key));
            }
        }
        return isvMap;
    }


    /**
     * 根据 baseName 和 key 获取资源
     */
    public String getResource(String baseName, String resourceId, Locale locale, List<String> isvList) {
        String val = getLocaleResource(baseName, resourceId, locale, isvList, "");
        updateServiceLoadTime();
        return val;
    }

    /**
     * Asks each isv's bundle for the key and returns a JSON object of isv to value; with desc ""
     * and no marker property, a missing bundle or key gives an empty string, which is left out of
     * the object.
     */
    private String getLocaleResource(String baseName, String resourceId, Locale locale, List<String> isvList, String desc) {
        if (baseName == null || baseName.isEmpty()) {
            return null;
        }
        Map<String, String> map = new HashMap<>();
        try {
            for (int i = 0; i < isvList.size(); i++) {
                String isvBundleName = isvList.get(i) + "_" + baseName;
                if ("kingdee".equals(isvList.get(i))) {
                    isvBundleName = baseName;
                }
                String val = get(locale, isvBundleName, resourceId, desc);
                if (val != null && !val.isEmpty()) {
                    map.put(isvList.get(i), val);
                }
            }
            return SerializationUtils.toJsonString(map);
        } catch (Exception e) {
            // Any failure, including a null isv list, is wrapped with the base name and resource
            // id for context.
            throw new RuntimeException(String.format("%s.%s failed to meta resource:" + e.getMessage(), baseName, resourceId), e);
        }

    }

    /**
     * 获取国际化消息资源
     *
     * @param locale  区域
     * @param isvBaseName  包含isv的资源文件。
     * @param key    资源key
     * @param desc   默认值
     * @param args   可选的参数， 默认为空。
     * @return 资源字串的值，或者默认值
     */
    public String get(Locale locale, String isvBaseName, String key, String desc, Object... args) {
        ResourceBundle bundle = getResourceBundle(locale, isvBaseName);
        // A missing file returns desc, or the key when desc is null, with an optional '!' marker;
        // a missing key inside an existing file uses "!!" instead.
        if (bundle == NONEXISTENT_BUNDLE) {
            return desc == null ? missBundle(key) : format(missBundle(desc), args);
        }
        String s = null;
        try {
            s = bundle.getString(key);
            // When this system property is true and the JVM is older than 17, the value is
            // re-decoded by taking its ISO-8859-1 bytes as UTF-8.
            if (Boolean.getBoolean("kd.meta_resource.load_resource_convert_charset")) {
                return JavaVersion.isJava17OrLater() ?
                        format(s,args) : format(new String(s.getBytes("ISO8859-1"), "UTF-8"), args);
            }
            return format(s, args);
        } catch (UnsupportedEncodingException e) {
            return format(s, args);
        } catch (MissingResourceException e) {
            return desc == null ? missBundleKey(key) : format(missBundleKey(desc), args);
        }
    }

    private ResourceBundle getResourceBundle(Locale locale, String isvBaseName) {
        String bundleName = isvBaseName + '_' + locale.toString();
        ResourceBundle bundle = bundleMap.get(bundleName);
        if (bundle == null) {
            // computeIfAbsent makes concurrent first requests for one bundle name share a single
            // load; the plain get before it keeps cache hits from going through that path.
            bundle = bundleMap.computeIfAbsent(bundleName, k -> {
                ResourceBundle resBundle = getBundle("resources/" + isvBaseName, locale);
                if (resBundle == null) return NONEXISTENT_BUNDLE;
                return resBundle;
            });
        }
        return bundle;
    }

    private ResourceBundle getBundle(String baseName, Locale locale) {
        try {
            // The custom Control loads exactly the requested locale: no fallback to the default
            // locale and no parent candidates, so a missing file throws MissingResourceException,
            // which becomes NONEXISTENT_BUNDLE.
            return ResourceBundle.getBundle(baseName, locale, new ResourceBundle.Control() {
                @Override
                public Locale getFallbackLocale(String baseName, Locale locale) {
                    return null;
                }

                @Override
                public List<Locale> getCandidateLocales(String baseName, Locale locale) {
                    return Arrays.asList(locale);
                }

                @Override
                @SuppressWarnings("squid:S3358")
                public String toBundleName(String baseName, Locale locale) {
                    // Builds the file name as baseName_language[_script][_country][_variant], e.g.
                    // zh with Hans and CN gives "base_zh_Hans_CN"; the root locale or an all-empty
                    // locale gives just baseName.
                    if (locale == Locale.ROOT) {
                        return baseName;
                    }
                    String language = locale.getLanguage();
                    String script = locale.getScript();
                    String country = locale.getCountry();
                    String variant = locale.getVariant();

                    if ("".equals(language) && "".equals(country)
                            && "".equals(variant)) {
                        return baseName;
                    } else {
                        // id with in
                        if ("in".equals(language)) {
                            // Java can report the Indonesian language as the legacy code "in";
                            // mapping it to "id" looks for files named with "id".
                            language = "id";
                        }
                        StringBuilder sb = new StringBuilder(baseName);
                        sb.append('_');
                        if (!"".equals(script)) {
                            if (!"".equals(variant)) {
                                sb.append(language).append('_').append(script).append('_')
                                        .append(country).append('_').append(variant);
                            } else if (!"".equals(country)) {
                                sb.append(language).append('_').append(script).append('_')
                                        .append(country);
                            } else {
                                sb.append(language).append('_').append(script);
                            }
                        } else {
                            if (!"".equals(variant)) {
                                sb.append(language).append('_').append(country).append('_')
                                        .append(variant);
                            } else if (!"".equals(country)) {
                                sb.append(language).append('_').append(country);
                            } else {
                                sb.append(language);
                            }
                        }
                        return sb.toString();
                    }
                }

                @Override
                @SuppressWarnings("resource")
                public ResourceBundle newBundle(String baseName, Locale locale, String format,
                                                ClassLoader loader, boolean reload) throws IOException {
                    String bundleName = toBundleName(baseName, locale);
                    String resourceName = toResourceName(bundleName, "properties");
                    URL url = loader.getResource(resourceName);
                    // Returning null tells ResourceBundle.getBundle that this candidate has no
                    // file; with only one candidate that ends in MissingResourceException.
                    if (url == null) {
                        log.info("baseName: " + baseName + ", locale: " +
                                locale + ", no resources found.");
                        return null;
                    }
                    log.info("baseName: " + baseName + ", locale: " +
                            locale + ", path: " + url);
                    try (InputStream s = Objects.requireNonNull(loader.getResourceAsStream(resourceName))) {
                        // A configuration value picks the standard PropertyResourceBundle; any
                        // other value, including none, uses MetaLangPropertyResourceBundle. Both
                        // read the stream as UTF-8, and the stream is closed after the bundle is
                        // built.
                        String type = ConfigurationUtil.getString("kd.meta_multi_lang.resource_bundle.type");
                        if ("PropertyResourceBundle".equals(type)) {
                            //java默认的读取文件方式
                            return new PropertyResourceBundle(new InputStreamReader(s, StandardCharsets.UTF_8));
                        } else {
                            return new MetaLangPropertyResourceBundle(
                                    new InputStreamReader(s, StandardCharsets.UTF_8),
                                    new ResKeyMap());
                        }
                    }
                }
            });
        } catch (MissingResourceException e) {
            log.error("resource file not exists.", e);
            return NONEXISTENT_BUNDLE;
        }
    }


    /**
     * Uses String.format when the text holds a %s-style placeholder and MessageFormat otherwise,
     * e.g. "Hi {0}" with "Ann" gives "Hi Ann"; on a format error the raw text plus the argument
     * list is returned.
     */
    private static String format(String s, Object... args) {
        if (args == null || args.length <= 0) {
            return s;
        }
        try {
            return s.contains("%s") || s.contains("%1s") || s.contains("%1$s")
                    ? String.format(s, args) : MessageFormat.format(s, args);
        } catch (Exception e) {
            return s + ':' + Arrays.toString(args);
        }
    }

    /**
     * With the system property lang.miss.mark true, missing bundles are marked with "!" and
     * missing keys with "!!", which makes them easy to tell apart.
     */
    private static String missBundle(String key) {
        return Boolean.getBoolean("lang.miss.mark") ? '!' + key : key;
    }

    private static String missBundleKey(String key) {
        return Boolean.getBoolean("lang.miss.mark") ? "!!" + key : key;
    }

    /**
     * Runs only while serviceLoadTime is 0, so the first successful lookup sets the time and
     * publishes it under "<cluster>.serviceLoadTime".
     */
    private void updateServiceLoadTime() {
        if (serviceLoadTime == 0) {
            serviceLoadTime = System.currentTimeMillis();
            getCache().put(Instance.getClusterName() + ".serviceLoadTime", String.valueOf(serviceLoadTime));
        }
    }

    private static DistributeSessionlessCache getCache() {
        return CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache("KD_MetaResource", new DistributeCacheHAPolicy());
    }

}
