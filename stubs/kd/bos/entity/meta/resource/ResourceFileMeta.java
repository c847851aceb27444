/*
 * Stand-in for the platform's resource file metadata: what the service sets and the host reads.
 */
package kd.bos.entity.meta.resource;

import java.util.Locale;

public class ResourceFileMeta {

    private String baseName;
    private Locale locale;
    private long fileSize;
    private String checksum;
    private long lastModified;

    public String getBaseName() {
        return baseName;
    }

    public void setBaseName(String baseName) {
        this.baseName = baseName;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }
}
