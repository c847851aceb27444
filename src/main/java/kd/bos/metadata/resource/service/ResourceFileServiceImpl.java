/*
 * Serves .properties resource files, looked up by base name and locale, out of jar files, and
 * caches each file's bytes, size, MD5 checksum and modification time in one static cache keyed
 * like "bos_zh_CN.properties". getResourceFileStream and getResourceFileMeta hand cache.get a
 * loader that reads either from a configured shared directory of
 * "{baseName}-meta-resource-{localeId}.jar" jars or from the jar this class was loaded from.
 * loadAllResources preheats the same cache by scanning the lang directory for such jars, building
 * keys the same way so later lookups hit those entries. The cache's maximum size follows a system
 * property and is reapplied whenever that configuration changes.
 */
package kd.bos.metadata.resource.service;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.entity.meta.resource.ResourceFileMeta;
import kd.bos.entity.meta.resource.ResourceFileStream;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 资源文件服务
 */
class ResourceFileServiceImpl {

    private static final Log log = LogFactory.getLog(ResourceFileServiceImpl.class);

    private static final String SHARE_RESOURCE_JAR_PATH = "kd.meta_multi_lang.resource_path";
    private static final String SHARE_RESOURCE_MAXSIZE = "kd.meta_multi_lang.resource_maxsize";

    /**
     * Shared by every instance and by both the preheat path and the lookup path; the change
     * listener below resizes it.
     */
    private static final ResFileCache<String, ResourceFileInfo> cache = new ResFileCache<>(Integer.parseInt(System.getProperty(SHARE_RESOURCE_MAXSIZE, "4000")), 2L, TimeUnit.HOURS);
    // 目前只支持props类型的资源，固定资源相对路径
    private static final String resourceSubDir = "resources";
    // 缓存上限，支持配置变更时动态调整
    private static int resMaxSize = 0;

    static {
        // Falls back to 4000 when the property is unset; a non-numeric value throws during class
        // initialisation.
        resMaxSize = Integer.parseInt(System.getProperty(SHARE_RESOURCE_MAXSIZE, "4000"));
        ConfigurationUtil.observeChange(SHARE_RESOURCE_MAXSIZE, new ConfigurationChangeListener() {
            public void onChange(Object key, Object newValue) {
                // Reads the system property again instead of using newValue, then pushes the new
                // limit into the live cache.
                resMaxSize = Integer.parseInt(System.getProperty(SHARE_RESOURCE_MAXSIZE));
                cache.setMaxSize(resMaxSize);
            }
        });
    }

    /**
     * 清空所有缓存
     */
    public void clearCache() {
        // Drops every entry, including preheated ones, so the next lookups reload from the jars.
        cache.invalidateAll();
        outLog("info", "Resource cache has been cleared.");
    }

    /**
     * 清除特定基础名称的缓存
     */
    public void clearCache(String baseName, Locale locale) {
        // Builds the key with getKey, so it removes exactly the entry that getResourceFileStream
        // and getResourceFileMeta would have filled for this base name and locale.
        String key = getKey(baseName, locale, "properties");
        cache.invalidate(key);
    }

    /**
     * 预加载 lang 目录下的资源文件
     */
    public void loadAllResources() {
        // Any exception thrown during the scan is caught at the end and only logged, so a failed
        // preheat leaves the cache partly filled and never fails the caller.
        outLog("info", "Starting to pre-load resources from the lang directory...");
        long startTime = System.currentTimeMillis();
        int totalResources = 0;

        try {
            File langDir = getLangDirectory();
            if (langDir == null || !langDir.exists()) {
                outLog("warn", "The lang directory does not exist: " + langDir);
                return;
            }

            // The ".jar" match ignores case; listFiles returns null when langDir is not a
            // directory, which the null check below covers.
            File[] jarFiles = langDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".jar"));
            if (jarFiles != null) {
                for (File jarFile: jarFiles) {
                    String jarFileName = jarFile.getName();
                    // jar的名称格式：xxxx-meta-resource-{localeId}.jar
                    int baseNameEndIdx = jarFileName.indexOf("-meta-resource-");
                    // Requiring an index above zero skips names that start with the marker, since
                    // they would give an empty base name.
                    if (baseNameEndIdx > 0) {
                        // Example: "bos-meta-resource-zh_CN.jar" gives baseName "bos" here.
                        String baseName = jarFileName.substring(0, baseNameEndIdx);
                        // 只处理指定语言的jar
                        String localeId = jarFileName.substring(baseNameEndIdx + 15, jarFileName.length() - 4);
                        Lang langContext = Lang.from(localeId);
                        // The expected entry path, e.g. "resources/bos_zh_CN.properties", is
                        // passed on so that only that entry of the jar is loaded.
                        String resPath = resolveResourceFileName(baseName, langContext.getLocale(), "properties");
                        List<ResourceFileInfo> list = preheatJarResources(jarFile, resPath, langContext);
                        totalResources += list.size();
                    }
                }
            }

            long endTime = System.currentTimeMillis();
            outLog("info", "Resource pre-loading completed, a total of " + totalResources
                    + " resource files loaded, taking " + (endTime - startTime) + " ms");

        } catch (Exception e) {
            outErrorLog("Failed to pre-load resources from the lang directory.", e);
        }
    }

    /**
     * 获取缓存中的所有资源key
     */
    public Set<String> getAllPreheatedResources() {
        // Each key has the form baseName_localeId.properties, without the "resources/" prefix.
        return cache.keySet();
    }

    /**
     * 获取缓存统计信息
     */
    public Map<String, Object> getCacheStats() {
        Map<String, Object> stats = new HashMap<>();
        stats.put("totalResources", cache.size());
        return stats;
    }

    /**
     * 获取 lang 目录
     */
    private File getLangDirectory() {
        // 先判断是否配置了公有化资源的目录
        try {
            // A configured shared directory wins; if it is set but missing, null is returned and
            // the default paths are not tried.
            String currentDir = ConfigurationUtil.getString(SHARE_RESOURCE_JAR_PATH);
            if (currentDir != null && !currentDir.isEmpty()) {
                Path jarPath = Paths.get(currentDir);
                if (!Files.exists(jarPath)) {
                    return null;
                }
                return jarPath.toFile();
            }
            currentDir = "/mservice/lib/lang";
            File langDir = new File(currentDir);
            if (langDir.exists()) {
                return langDir;
            }
            outLog("warn", "Failed to access the lang directory: " + langDir);
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            // getResource("") points at the classpath root; its parent directory is taken as the
            // service root holding lib/lang.
            URL resourceUrl = classLoader.getResource("");
            if (resourceUrl == null) {
                return null;
            }
            String classpath = URLDecoder.decode(resourceUrl.getPath(), StandardCharsets.UTF_8.name());
            // 获取/mservice
            File mserviceDir = new File(classpath).getParentFile();
            if (!mserviceDir.exists()) {
                return null;
            }
            File serviceLangDir = new File(mserviceDir, "lib/lang");
            if (!serviceLangDir.exists()) {
                outLog("warn", "Failed to access the lang directory: " + serviceLangDir);
                return null;
            }
            outLog("warn", "ClassLoader get path: " + serviceLangDir);
            return serviceLangDir;
        } catch (Exception e) {
            outErrorLog("Failed to access the lang directory", e);
        }
        return null;
    }

    /**
     * 预加载JAR中的特定语种的资源文件
     */
    private List<ResourceFileInfo> preheatJarResources(File jarFile, String resPathName, Lang langContext) {
        // Returns only the entries this call loaded or found cached; a jar that cannot be opened
        // yields an empty list.
        List<ResourceFileInfo> resFileInfoList = new ArrayList<>(2);
        int resourceCount = 0;
        String jarFileName = jarFile.getName();
        log.debug("Starting to process JAR files: {}", jarFileName);
        // 使用 try-with-resources 管理所有流
        try (JarFile jar = new JarFile(jarFile)) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String entryName = entry.getName();
                // 先过滤：当前语种资源才处理
                if (resPathName != null && !resPathName.equals(entryName)) {
                    continue;
                }
                // 检查是否为资源文件
                if (!isResourceFile(entryName) || entry.isDirectory()) {
                    continue;
                }
                try {
                    // A failure on one entry is logged and the loop moves on to the remaining
                    // entries.
                    ResourceFileInfo info = preheatSingleResource(jar, entry, jarFileName, langContext);
                    if (info != null) {
                        resFileInfoList.add(info);
                        resourceCount++;
                    }
                } catch (Exception e) {
                    outErrorLog("Resource pre-loading failed: " + jarFileName + "/" + entryName, e);
                }
            }
            outLog("info", "JAR file " + jarFileName + " processed, a total of " + resourceCount + " resources pre-loaded.");
        } catch (IOException e) {
            outErrorLog("Failed to process JAR file: " + jarFileName, e);
        }
        return resFileInfoList;
    }

    /**
     * 判断是否为资源文件
     */
    private boolean isResourceFile(String fileName) {
        return fileName.endsWith(".properties");
    }

    /**
     * 预加载单个资源文件
     */
    private ResourceFileInfo preheatSingleResource(JarFile jar, JarEntry entry, String jarFileName, Lang langContext) throws IOException {
        String resourceName = entry.getName();
        // item1 is the cache key, item2 the base name, item3 the locale; null only for names not
        // ending in ".properties".
        ThreeTuple<String, String,  Locale> attr = extractAttribute(resourceName, langContext);
        if (attr == null) {
            outLog("warn", "Failed to extract attribute: " + resourceName);
            return null;
        }
        outLog("debug", "Extracted attribute " + attr.item1 + ", " + attr.item2 + ", " + attr.item3);
        // 先放入资源缓存，避免多次读取jar
        String key = attr.item1;
        String baseName = attr.item2;
        Locale locale = attr.item3;
        // The lambda opens the jar entry only when the cache calls it for this key, so an entry
        // already cached under the key is returned as is.
        ResourceFileInfo info = cache.get(key, (k) -> {
            ResourceFileInfo fileInfo = new ResourceFileInfo();
            fileInfo.baseName = baseName;
            fileInfo.locale = locale;
            fileInfo.fileName = jarFileName;
            // JarEntry.getSize returns -1 when the size is not recorded in the jar.
            fileInfo.size = entry.getSize();
            // 获取修改时间
            long time = entry.getTime();
            try(InputStream in = jar.getInputStream(entry)) {
                byte[] content = readAllBytes(in);
                fileInfo.fileContent = content;
                fileInfo.checksum = DigestUtils.md5Hex(content);
                outLog("info", "Preheat loaded resource file: " + jarFileName + " (" + content.length + " bytes)");
            } catch (Exception e) {
                // On a read failure the entry is still built and returned with checksum "unknown"
                // and null content, so callers see it as existing but empty.
                fileInfo.checksum = "unknown";
                outErrorLog("Failed to readAllBytes: " + baseName + "_" + locale, e);
            }
            fileInfo.lastModified = time;
            return fileInfo;
        });
        outLog("info", "Preheat loaded resource file end. resourceName:" + resourceName);
        return info;
    }

    /**
     * 提取资源属性（key、baseName、locale）
     * 非properties资源返回null
     */
    private ThreeTuple<String, String, Locale> extractAttribute(String shareResourceName, Lang langContext) {
        if (!shareResourceName.endsWith(".properties")) {
            return null;
        }
        ThreeTuple<String, String, Locale> attribute = null;
        // Strips a leading "resources/" (10 characters including the slash) so keys match the form
        // getKey builds.
        int startIndex = shareResourceName.startsWith(resourceSubDir + "/") ? (resourceSubDir.length() + 1) : 0;
        if (langContext != null) {
            // 去掉.properties后缀，再去掉_{localeId}语种后缀
            String fileNameWithExt = shareResourceName.substring(startIndex, shareResourceName.length());
            // Example: "resources/bos_zh_CN.properties" with locale zh_CN gives fileName
            // "bos_zh_CN" and key "bos_zh_CN.properties"; lastIndexOf("_zh_CN") is 3, so the base
            // name is "bos".
            String fileName = shareResourceName.substring(startIndex, shareResourceName.length() - ".properties".length());
            String localeKey = getLocaleId(langContext.getLocale());
            int localeSufIndex = fileName.lastIndexOf("_" + localeKey);
            String appWithIsv = fileName;
            // When the locale suffix is absent, the whole file name without its extension becomes
            // the base name.
            if (localeSufIndex > 0) {
                appWithIsv = fileName.substring(0, localeSufIndex);
            }
            attribute = new ThreeTuple<>(fileNameWithExt, appWithIsv, langContext.getLocale());
        } else {
            // 资源名格式：baseName_zh_CN.properties
            int basePrefixIndex = shareResourceName.indexOf('_');
            String key = shareResourceName.substring(startIndex, shareResourceName.length());
            String baseName = shareResourceName.substring(startIndex, basePrefixIndex);
            Locale locale = Lang.from(shareResourceName.substring(basePrefixIndex + 1, shareResourceName.indexOf('.'))).getLocale();
            attribute = new ThreeTuple<>(key, baseName, locale);
        }
        return attribute;
    }

    /**
     * 获取资源文件内容
     *
     * @param baseName 资源基础名称
     * @param locale   语言
     * @return 资源文件流
     */
    public ResourceFileStream getResourceFileStream(String baseName, Locale locale) {
        // The key matches the preheat keys, so a preheated file is served without reopening its
        // jar.
        String key = getKey(baseName, locale, "properties");
        long startTime = System.currentTimeMillis();
        ResourceFileStream stream = new ResourceFileStream();
        stream.setBaseName(baseName);
        stream.setLocale(locale);
        stream.setFormat("properties");
        // Stays false when the loader yields no entry; then no content or modification time is
        // set.
        stream.setExists(false);
        ResourceFileInfo resFileInfo = cache.get(key, (k) -> getResourceFileInfo(baseName, locale));
        if (resFileInfo != null) {
            stream.setFileContent(resFileInfo.fileContent);
            stream.setLastModified(resFileInfo.lastModified);
            stream.setExists(true);
        }
        outLog("info", "Loaded resource file: " + stream.getBaseName() + "_" + stream.getLocale()
                + "." + stream.getFormat() + " . cost:" + (System.currentTimeMillis() - startTime));
        return stream;
    }

    /**
     * 获取资源文件元数据
     *
     * @param baseName 资源基础名称
     * @param locale   语言
     * @return 资源文件元数据
     */
    public ResourceFileMeta getResourceFileMeta(String baseName, Locale locale) {
        String key = getKey(baseName, locale, "properties");
        ResourceFileMeta meta = new ResourceFileMeta();
        meta.setBaseName(baseName);
        meta.setLocale(locale);
        // Size, checksum and modification time are copied only when an entry exists; otherwise the
        // meta carries just base name and locale.
        ResourceFileInfo resFileInfo = cache.get(key, (k) -> getResourceFileInfo(baseName, locale));
        if (resFileInfo != null) {
            meta.setFileSize(resFileInfo.size);
            meta.setChecksum(resFileInfo.checksum);
            meta.setLastModified(resFileInfo.lastModified);
        }
        return meta;
    }

    /**
     * 获取缓存key
     */
    private String getKey(String baseName, Locale locale, String format) {
        // Example: "bos" with Locale zh_CN and "properties" gives "bos_zh_CN.properties"; in_ID is
        // written as id_ID.
        return baseName + "_" + getLocaleId(locale) + "." + format;
    }

    /**
     * 获取资源文件路径
     */
    private String resolveResourceFileName(String baseName, Locale locale, String format) {
        // i18n资源在resources目录
        String fileName = "resources/" + baseName;
        // A null or empty locale leaves the locale suffix off, giving e.g.
        // "resources/bos.properties".
        if (locale != null && !locale.toString().isEmpty()) {
            fileName += "_" + getLocaleId(locale);
        }
        // Formats other than "properties" and "class" add no extension.
        if ("properties".equals(format)) {
            fileName += ".properties";
        } else if ("class".equals(format)) {
            fileName += ".class";
        }
        outLog("info", "Loaded resource file name: " + fileName);
        return fileName;
    }

    /**
     * 获取资源文件URL
     */
    private URL resolveResourceUrl(String fileName) {
        // Uses the class loader that loaded this class, not the thread's context class loader used
        // in getLangDirectory.
        URL url = getClass().getClassLoader().getResource(fileName);
        outLog("info", "Loaded resource file url path: " + (url == null ? "null" : url.getPath()));
        return url;
    }

    /**
     * 获取资源文件信息：配置了公有化资源目录时从该目录读取，否则从ClassLoader读取
     */
    private ResourceFileInfo getResourceFileInfo(String baseName, Locale locale) {
        // Read on each cache miss, so a change to the configured directory affects later loads
        // without clearing the cache.
        String shareResourceJarPath = ConfigurationUtil.getString(SHARE_RESOURCE_JAR_PATH);
        if (shareResourceJarPath == null || shareResourceJarPath.isEmpty()) {
            return getLocalResourceFileInfo(baseName, locale);
        }
        return getShareResourceFileInfo(baseName, locale, shareResourceJarPath);
    }

    /**
     * 从ClassLoader获取资源文件
     * 仅支持位于jar中的资源
     */
    private ResourceFileInfo getLocalResourceFileInfo(String baseName, Locale locale) {
        String fileName = resolveResourceFileName(baseName, locale, "properties");
        URL url = resolveResourceUrl(fileName);
        if(url == null) {
            outLog("error", fileName + " not found in classpath");
            return null;
        }
        String urlStr = url.toString();
        // Resources outside a jar, such as files in a plain classes directory, are rejected and
        // treated as not found.
        if(!urlStr.startsWith("jar:")) {
            outLog("error", "Resource is not inside a jar:" + urlStr);
            return null;
        }
        // Example: "jar:file:/a%20b/c.jar!/resources/bos_zh_CN.properties" gives jarPath "/a b/c.jar"
        // after removing "jar:" and decoding the "file:" URI, and entryName "resources/bos_zh_CN.properties".
        int sep = urlStr.indexOf("!/");
        String jarPath = urlStr.substring(4, sep);
        if(jarPath.startsWith("file:")) {
            jarPath = Paths.get(URI.create(jarPath)).toString();
        }
        String entryName = urlStr.substring(sep + 2);
        try(JarFile jar = new JarFile(jarPath)) {
            JarEntry entry = jar.getJarEntry(entryName);
            if(entry == null) {
                outLog("error", "JarEntry not found: " + entryName);
                return null;
            }
            // 创建资源文件信息对象
            ResourceFileInfo fileInfo = new ResourceFileInfo();
            fileInfo.baseName = baseName;
            fileInfo.locale = locale;
            fileInfo.fileName = fileName;
            fileInfo.size = entry.getSize();
            // 获取修改时间
            long time = entry.getTime();
            try (InputStream in = jar.getInputStream(entry)){
                byte[] content = readAllBytes(in);
                fileInfo.fileContent = content;
                fileInfo.checksum = DigestUtils.md5Hex(content);
                outLog("info", "Loaded resource file: " + url.getPath() + " (" + content.length + " bytes)");
            } catch (Exception e) {
                // As in the preheat loader, unreadable content still yields an entry with checksum
                // "unknown" and null content.
                fileInfo.checksum = "unknown";
                outErrorLog("Failed to readAllBytes: " + baseName + "_" + locale, e);
            }
            fileInfo.lastModified = time;
            return fileInfo;
        } catch (Exception e) {
            outErrorLog("Failed to load resource file: " + baseName + "_" + locale, e);
            return null;
        }
    }

    /**
     * 获取公有化的资源文件信息。lazy模式，按需读取jar中的资源文件
     */
    private ResourceFileInfo getShareResourceFileInfo(String baseName, Locale locale, String shareResourceJarPath) {
        // Example: base name "bos" and locale zh_CN look for "bos-meta-resource-zh_CN.jar" in the
        // configured directory; a missing jar means the resource does not exist.
        String jarFileName = String.format("%s-meta-resource-%s.jar", baseName, getLocaleId(locale));
        Path jarPath = Paths.get(shareResourceJarPath , jarFileName);
        if(!Files.exists(jarPath)) {
            return null;
        }
        String resPathName = resolveResourceFileName(baseName, locale, "properties");
        Lang langContext = Lang.from(locale);
        // Loads only the single entry whose path matches resPathName, through the same cache as
        // preheating.
        List<ResourceFileInfo> list = preheatJarResources(jarPath.toFile(), resPathName, langContext);
        // 这里获取指定基础包名、locale的资源文件
        for (ResourceFileInfo info : list) {
            // Picks the loaded entry whose base name and locale equal the request; if none
            // matches, null is returned.
            if (info.baseName.equals(baseName) && info.locale.equals(locale)) {
                return info;
            }
        }
        return null;
    }

    /**
     * 读取输入流中所有字节
     *
     * @param is 输入流
     * @return 字节数组
     * @throws IOException IO异常
     */
    private byte[] readAllBytes(InputStream is) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int nRead;
        byte[] data = new byte[4096];
        // Copies the stream in 4096-byte chunks until read returns -1; an empty stream yields an
        // empty array.
        while ((nRead = is.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, nRead);
        }
        return buffer.toByteArray();
    }

    /**
     * 获取语种标识，in_ID 统一转换为 id_ID
     */
    private static String getLocaleId(Locale locale) {
        String localeId = locale.toString();
        // Compares case-insensitively, so any casing of in_ID maps to id_ID; every other locale
        // keeps its toString form.
        if ("in_ID".equalsIgnoreCase(localeId)) {
            return "id_ID";
        }
        return localeId;
    }

    /**
     * A logType other than the four listed values drops the message silently.
     */
    private void outLog(String logType, String message) {
        if ("error".equals(logType)) {
            log.error(message);
        } else if ("warn".equals(logType)) {
            log.warn(message);
        } else if ("info".equals(logType)) {
            log.info(message);
        }
        else if ("debug".equals(logType)) {
            log.debug(message);
        }
    }

    private void outErrorLog(String message, Throwable e) {
        log.error(message, e);
    }

    /**
     * 资源文件信息
     */
    class ResourceFileInfo {
        private String baseName;
        private Locale locale;
        private String fileName;
        private long lastModified;
        private long size;
        private String checksum;
        private byte[] fileContent;
    }
}
