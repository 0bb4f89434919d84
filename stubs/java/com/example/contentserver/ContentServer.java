// Stand-in for the content servers the app's URLs name (storage.example, assets.example, cdn.example,
// files.example): not reachable here, so their files are served from stubs/content/<host>/<path>.
package com.example.contentserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stand-in for the content servers the app names (storage.example, assets.example, cdn.example,
 * files.example): http(s) URLs on those hosts are answered from {@code stubs/content/<host>/<path>}
 * (200 with the file, 404 when absent). Other hosts go to the JVM's own handlers.
 * <p>
 * {@link #install()} once per JVM (later calls do nothing). The content folder is the first
 * {@code stubs/content} found from the working directory upwards.
 */
public final class ContentServer {

    public static final Set<String> HOSTS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "storage.example", "assets.example", "cdn.example", "files.example")));

    private static final String INSTALLED = "contentserver.installed";

    private ContentServer() {
    }

    /** Installs the stand-in as the JVM's URL stream handler factory; safe to call more than once. */
    public static synchronized void install() {
        if (System.getProperty(INSTALLED) != null) {
            return;
        }
        final File root = root();
        final URL httpContext;
        final URL httpsContext;
        try {
            // made before the factory is set, so they keep the JVM's own handlers for other hosts
            httpContext = new URL("http://localhost/");
            httpsContext = new URL("https://localhost/");
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
        try {
            URL.setURLStreamHandlerFactory(protocol -> {
                if ("http".equals(protocol)) {
                    return new Handler(root, httpContext);
                }
                if ("https".equals(protocol)) {
                    return new Handler(root, httpsContext);
                }
                return null;
            });
        } catch (Error alreadySet) {
            // another class loader of this JVM installed it already
        }
        System.setProperty(INSTALLED, root.getAbsolutePath());
    }

    /** The folder holding {@code <host>/<path>} files. */
    public static File root() {
        File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        for (File d = dir; d != null; d = d.getParentFile()) {
            File candidate = new File(d, "stubs/content");
            if (candidate.isDirectory()) {
                return candidate;
            }
        }
        return new File(dir, "stubs/content");
    }

    static final class Handler extends URLStreamHandler {
        private final File root;
        private final URL jvmContext;

        Handler(File root, URL jvmContext) {
            this.root = root;
            this.jvmContext = jvmContext;
        }

        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            String host = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT);
            if (HOSTS.contains(host)) {
                return new FileConnection(u, root, host);
            }
            return new URL(jvmContext, u.toExternalForm()).openConnection();
        }
    }

    static final class FileConnection extends HttpURLConnection {
        private final File file;
        private final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        FileConnection(URL url, File root, String host) throws IOException {
            super(url);
            String path = URLDecoder.decode(url.getPath() == null ? "" : url.getPath(), StandardCharsets.UTF_8.name());
            File hostDir = new File(root, host).getCanonicalFile();
            File f = new File(hostDir, path).getCanonicalFile();
            // A path that leaves the host folder, for example through "..", or that names a folder
            // is answered with 404, just like a missing file.
            this.file = f.getPath().startsWith(hostDir.getPath() + File.separator) && f.isFile() ? f : null;
        }

        @Override
        public void connect() {
            if (connected) {
                return;
            }
            connected = true;
            if (file != null) {
                responseCode = HTTP_OK;
                responseMessage = "OK";
                String type = URLConnection.guessContentTypeFromName(file.getName());
                // Only these two headers exist. The type is guessed from the file name rather than
                // sent by a server.
                headers.put("Content-Type", Collections.singletonList(type == null ? "application/octet-stream" : type));
                headers.put("Content-Length", Collections.singletonList(String.valueOf(file.length())));
            } else {
                responseCode = HTTP_NOT_FOUND;
                responseMessage = "Not Found";
            }
        }

        @Override
        public int getResponseCode() {
            connect();
            return responseCode;
        }

        @Override
        public String getResponseMessage() {
            connect();
            return responseMessage;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            connect();
            if (file == null) {
                throw new FileNotFoundException(url.toString());
            }
            return new FileInputStream(file);
        }

        @Override
        public String getHeaderField(String name) {
            connect();
            List<String> v = name == null ? null : headers.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        @Override
        public long getContentLengthLong() {
            connect();
            return file == null ? -1 : file.length();
        }

        @Override
        public int getContentLength() {
            long n = getContentLengthLong();
            return n > Integer.MAX_VALUE ? -1 : (int) n;
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }
    }
}
