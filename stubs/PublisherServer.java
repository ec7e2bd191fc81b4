/*
 * Stand-in for the publisher's server (not the real one): a small HTTP server on the JDK's own
 * server that answers the app's four posts from the sample issues in stubs/issues and the
 * accounts in stubs/accounts.properties, and serves the zips, covers and previews it names.
 * Start: java stubs/PublisherServer.java [port [data folder]] (8089 and stubs/ by default; the app
 * looks on 8089).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class PublisherServer {

    private final File data;
    private final HttpServer server;
    /** The token the app must send; from publisher.properties. */
    public String token;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    /** Every post received, "path?body", in order. */
    public final List<String> posts = Collections.synchronizedList(new ArrayList<String>());
    /** The stats XML of each accepted app-install post. */
    public final List<String> stats = Collections.synchronizedList(new ArrayList<String>());

    public static void main(String[] args) throws IOException {
        PublisherServer s = new PublisherServer(new File(args.length > 1 ? args[1] : "stubs"),
                args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Publisher stand-in on http://localhost:" + s.port());
    }

    public PublisherServer(File data, int port) throws IOException {
        this.data = data;
        token = load("publisher.properties").getProperty("token");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private Properties load(String name) throws IOException {
        return load(new File(data, name));
    }

    private static Properties load(File file) throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        return p;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (ex.getRequestMethod().equals("POST")) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                posts.add(path + "?" + body);
                Map<String, String> form = form(body);
                send(ex, 200, "text/xml", answer(ex, path, form).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/zips/") && path.endsWith(".zip")) {
                File issue = issue(path.substring(6, path.length() - 4));
                if (issue == null)
                    send(ex, 404, null, new byte[0]);
                else
                    send(ex, 200, "application/zip", zip(issue));
            } else if (path.startsWith("/files/") && !path.contains("..")) {
                File f = new File(data, "issues/" + path.substring(7));
                send(ex, f.isFile() ? 200 : 404, "image/png", f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0]);
            } else {
                send(ex, 404, null, new byte[0]);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private String answer(HttpExchange ex, String path, Map<String, String> form) throws IOException {
        switch (path) {
            case "/api/issues/":
                return catalog(ex, token.equals(form.get("tk"))
                        ? load("publisher.properties").getProperty("issues") : "");
            case "/api/allMagazines/": {
                String account = load("accounts.properties").getProperty(String.valueOf(form.get("em")), "");
                String[] passAndIssues = account.split("\\|", 2);
                boolean ok = passAndIssues.length == 2 && passAndIssues[0].equals(form.get("pw"));
                return catalog(ex, ok ? passAndIssues[1] : "");
            }
            case "/stats/connect/":
                if (!token.equals(form.get("token")))
                    return "<session><status>0</status></session>";
                String id = UUID.randomUUID().toString();
                sessions.add(id);
                return "<session><status>1</status><sessionID>" + id + "</sessionID></session>";
            case "/stats/appinstall/": {
                String xml = form.get("xml");
                boolean ok = sessions.remove(String.valueOf(form.get("sessionID"))) && validStats(xml);
                if (ok)
                    stats.add(xml);
                return "<appinstall><status>" + (ok ? "OK" : "ERROR") + "</status></appinstall>";
            }
            default:
                return "<error>unknown</error>";
        }
    }

    /** A stats post names the platform, device, osversion, lang, version and bundleid. */
    private static boolean validStats(String xml) {
        try {
            Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
            if (!d.getDocumentElement().getTagName().equals("stats"))
                return false;
            for (String tag : new String[]{"platform", "device", "osversion", "lang", "version", "bundleid"})
                if (d.getElementsByTagName(tag).getLength() != 1
                        || d.getElementsByTagName(tag).item(0).getTextContent().isEmpty())
                    return false;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private File issue(String name) {
        File f = new File(data, "issues/" + name);
        return name.matches("[\\w-]+") && new File(f, "issue.properties").isFile() ? f : null;
    }

    /** The catalog of the named issues, in the format the app's MagazineXMLParser reads. */
    private String catalog(HttpExchange ex, String names) throws IOException {
        String base = "http://" + ex.getRequestHeaders().getFirst("Host");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><issues>");
        for (String name : names.split(",")) {
            File issue = issue(name.trim());
            if (issue == null)
                continue;
            Properties p = load(new File(issue, "issue.properties"));
            String files = base + "/files/" + issue.getName() + "/";
            List<String> pages = pages(issue);
            xml.append("<issue>");
            for (String key : new String[]{"id", "magazine", "title", "summary", "date", "language", "version", "summaryPage"})
                xml.append(element(key, p.getProperty(key, "")));
            xml.append(element("url", base + "/zips/" + issue.getName() + ".zip"))
                    .append(element("zip", issue.getName() + ".zip"))
                    .append(element("cover_thumb", files + "cover_thumb.png"))
                    .append(element("cover_thumb_vertical", ""));
            for (int i = 1; i <= 3; i++)
                xml.append(element("previewImage" + i, i <= pages.size() ? files + pages.get(i - 1) : ""));
            xml.append("</issue>");
        }
        return xml.append("</issues>").toString();
    }

    /** The page images, "001/page.png", ..., in page order. */
    private static List<String> pages(File issue) {
        List<String> pages = new ArrayList<String>();
        String[] folders = issue.list();
        Arrays.sort(folders);
        for (String folder : folders) {
            File[] images = new File(issue, folder).listFiles();
            if (folder.matches("\\d+") && images != null && images.length > 0)
                pages.add(folder + "/" + images[0].getName());
        }
        return pages;
    }

    private static String element(String name, String value) {
        String text = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + text + "</" + name + ">";
    }

    /** The issue zipped under a top folder named after the zip, each folder before its files. */
    static byte[] zip(File issue) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addToZip(zip, issue, issue.getName() + "/");
        }
        return bytes.toByteArray();
    }

    private static void addToZip(ZipOutputStream zip, File dir, String prefix) throws IOException {
        zip.putNextEntry(new ZipEntry(prefix));
        zip.closeEntry();
        File[] files = dir.listFiles();
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                addToZip(zip, f, prefix + f.getName() + "/");
            } else if (!f.getName().equals("issue.properties")) {
                zip.putNextEntry(new ZipEntry(prefix + f.getName()));
                try (InputStream in = new FileInputStream(f)) {
                    in.transferTo(zip);
                }
                zip.closeEntry();
            }
        }
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            form.put(key, eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    /** Text goes as UTF-8 with no charset named, as the publisher's server answers. */
    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null)
            ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
