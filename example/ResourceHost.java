/*
 * Plays the service host's part: reads one request a line from standard input, calls the matching
 * public method of MetaResourceService and prints what comes back on standard output.
 *
 *   resource BASE LOCALE ISV...          text BASE KEY LOCALE ISV...
 *   get LOCALE ISVBASE KEY DESC [ARG...] stream BASE LOCALE      meta BASE LOCALE
 *   preload                              clear BASE LOCALE       loadtime
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import kd.bos.entity.meta.resource.ResourceFileMeta;
import kd.bos.entity.meta.resource.ResourceFileStream;
import kd.bos.lang.Lang;
import kd.bos.metadata.resource.service.MetaResourceService;

public class ResourceHost {

    public static void main(String[] args) throws IOException {
        // One service object answers every request read below, so state it keeps, such as the load
        // time or cached files, carries from one line to the next.
        MetaResourceService service = MetaResourceService.getService("MetaResourceService");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            // Trimming first stops leading blanks from giving an empty first word; a blank line
            // still splits to a single empty word, which the check below skips without printing
            // anything.
            String[] w = line.trim().split("\\s+");
            if (!w[0].isEmpty()) {
                // The reply is printed with its toString form, so maps print in Java's {key=value}
                // form and a null result prints as "null".
                System.out.println(answer(service, w));
            }
        }
    }

    private static Object answer(MetaResourceService service, String[] w) {
        switch (w[0]) {
            case "resource":
                // Every word after the locale is one isv, so "resource form zh_CN" passes an empty
                // list rather than null.
                return service.getResource(w[1], locale(w[2]), rest(w, 3));
            case "text":
                return service.getResource(w[1], w[2], locale(w[3]), rest(w, 4));
            case "get":
                // The copied words become the message arguments as Strings; the cast passes them
                // as the varargs array itself, so "get zh_CN greeting hello desc Ann" supplies one
                // argument, "Ann", and no extra words supply none.
                return service.get(locale(w[1]), w[2], w[3], w[4], (Object[]) Arrays.copyOfRange(w, 5, w.length));
            case "stream":
                ResourceFileStream stream = service.getResourceFileStream(w[1], locale(w[2]));
                return "exists=" + stream.isExists() + " lastModified=" + stream.getLastModified() + "\n"
                        + (stream.getFileContent() == null ? "" : new String(stream.getFileContent(), StandardCharsets.UTF_8));
            case "meta":
                ResourceFileMeta meta = service.getResourceFileMeta(w[1], locale(w[2]));
                return "fileSize=" + meta.getFileSize() + " checksum=" + meta.getChecksum()
                        + " lastModified=" + meta.getLastModified();
            case "preload":
                service.loadAllResources();
                return "preloaded";
            case "clear":
                // Unlike the other requests, clear passes the locale id through as text instead of
                // turning it into a Locale.
                service.clearCache(w[1], w[2]);
                return "cleared";
            case "loadtime":
                return service.getServiceLoadTime();
            default:
                return "unknown request: " + w[0];
        }
    }

    private static Locale locale(String localeId) {
        // Turns an id such as "zh_CN" into its Locale through Lang.
        return Lang.from(localeId).getLocale();
    }

    private static List<String> rest(String[] w, int from) {
        // Gives a view of the words from index from onward; when from equals the length it is an
        // empty list.
        return Arrays.asList(w).subList(from, w.length);
    }
}
