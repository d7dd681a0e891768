/*
 * Stand-in for the Java Web Start host (javaws) that starts WebStartBoot: installs a
 * javax.jnlp.ServiceManagerStub, then calls WebStartBoot.main. BasicService gives the codebase of
 * the system property jnlp.codebase; DownloadService and DownloadService2 work on the cache folder
 * that stubs/bin/javaws fills (environment JAVAWS_CACHE, else $HOME/.javaws-stub-cache), one file
 * per URL. Other services are unavailable.
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.jnlp.BasicService;
import javax.jnlp.DownloadService;
import javax.jnlp.DownloadService2;
import javax.jnlp.DownloadServiceListener;
import javax.jnlp.ServiceManager;
import javax.jnlp.ServiceManagerStub;

import usda.weru.bootstrap.webstart.WebStartBoot;

public class JnlpHost implements ServiceManagerStub, BasicService, DownloadService, DownloadService2 {

    public static void main(String[] args) {
        install();
        WebStartBoot.main(args);
    }

    /** Makes this the JNLP service manager of the JVM. */
    public static void install() {
        ServiceManager.setServiceManagerStub(new JnlpHost());
    }

    /** The cache folder shared with stubs/bin/javaws. */
    public static File cacheDir() {
        String dir = System.getenv("JAVAWS_CACHE");
        return new File(dir != null ? dir : System.getenv("HOME") + "/.javaws-stub-cache");
    }

    /** The cache file of a URL: its text with each / written as %2F (as stubs/bin/javaws does). */
    public static File cacheFile(String url) {
        return new File(cacheDir(), url.replace("/", "%2F"));
    }

    @Override
    public Object lookup(String name) {
        switch (name) {
            case "javax.jnlp.BasicService":
            case "javax.jnlp.DownloadService":
            case "javax.jnlp.DownloadService2":
                return this;
            default:
                return null;
        }
    }

    @Override
    public String[] getServiceNames() {
        return new String[] {"javax.jnlp.BasicService", "javax.jnlp.DownloadService", "javax.jnlp.DownloadService2"};
    }

    // BasicService
    @Override
    public URL getCodeBase() {
        try {
            // The codebase comes from the jnlp.codebase system property, not from the launching
            // JNLP file as in javaws.
            return new URL(System.getProperty("jnlp.codebase"));
        } catch (MalformedURLException ex) {
            throw new IllegalStateException("set jnlp.codebase to the codebase URL", ex);
        }
    }

    @Override
    public boolean isOffline() {
        // Always reports online, where javaws reports whether the system is actually offline.
        return false;
    }

    @Override
    public boolean showDocument(URL url) {
        // Opens nothing and returns false, where javaws asks the browser to show the page and
        // returns true on success.
        return false;
    }

    @Override
    public boolean isWebBrowserSupported() {
        return false;
    }

    // DownloadService
    @Override
    public boolean isResourceCached(URL url, String version) {
        return cacheFile(url.toString()).isFile();
    }

    @Override
    public void removeResource(URL url, String version) throws IOException {
        File file = cacheFile(url.toString());
        if (file.exists() && !file.delete()) {
            throw new IOException("cannot remove " + url);
        }
    }

    // DownloadService2
    @Override
    public ResourceSpec[] getCachedResources(ResourceSpec spec) {
        List<ResourceSpec> found = new ArrayList<>();
        File[] files = cacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                String url = file.getName().replace("%2F", "/");
                if (url.matches(spec.getUrl())) {
                    found.add(new ResourceSpec(url, spec.getVersion(), spec.getType()) {
                        @Override
                        public long getLastModified() {
                            return file.lastModified();
                        }
                    });
                }
            }
        }
        return found.toArray(new ResourceSpec[0]);
    }

    @Override
    public ResourceSpec[] getUpdateAvailableResources(ResourceSpec spec) {
        throw new UnsupportedOperationException("not used by the project");
    }

    // the DownloadService members below are not used by the project
    @Override
    public boolean isPartCached(String part) {
        throw new UnsupportedOperationException("not used by the project");
    }

    @Override
    public boolean isPartCached(String[] parts) {
        throw new UnsupportedOperationException("not used by the project");
    }

    @Override
    public boolean isExtensionPartCached(URL url, String version, String part) {
        throw new UnsupportedOperationException("not used by the project");
    }

    @Override
    public boolean isExtensionPartCached(URL url, String version, String[] parts) {
        throw new UnsupportedOperationException("not used by the project");
    }

    @Override
    public void loadResource(URL url, String version, DownloadServiceListener listener) {
        throw new UnsupportedOperationException("not used by the project");
    }

    @Override
    public void loadPart(String part, DownloadServiceListener listener) {
        throw new UnsupportedOperationException("not used by the project");
    }

    @Override
    public void loadPart(String[] parts, DownloadServiceListener listener) {
        throw new UnsupportedOperationException("not used by the project");
    }

    @Override
    public void loadExtensionPart(URL url, String version, String part, DownloadServiceListener listener) {
        throw new UnsupportedOperationException("not used by the project");
    }

    @Override
    public void loadExtensionPart(URL url, String version, String[] parts, DownloadServiceListener listener) {
        throw new UnsupportedOperationException("not used by the project");
    }

    @Override
    public void removePart(String part) {
        throw new UnsupportedOperationException("not used by the project");
    }

    @Override
    public void removePart(String[] parts) {
        throw new UnsupportedOperationException("not used by the project");
    }

    @Override
    public void removeExtensionPart(URL url, String version, String part) {
        throw new UnsupportedOperationException("not used by the project");
    }

    @Override
    public void removeExtensionPart(URL url, String version, String[] parts) {
        throw new UnsupportedOperationException("not used by the project");
    }

    @Override
    public DownloadServiceListener getDefaultProgressWindow() {
        // Returns null, where javaws gives a listener that shows its default progress window.
        return null;
    }
}
