/*
 * Stand-in for the web server behind com.android.lib.network.Server (not part of this project):
 * the servlet WebApps/servlet/TerminalLoader and the files it serves, backed by one folder.
 * Run it on its own:  java stubs/web/webserver/TerminalLoaderServer.java PORT FOLDER
 */
package webserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class TerminalLoaderServer {
    public static final String SERVLET = "/WebApps/servlet/TerminalLoader";
    private static final int OK = 0, ERROR = 1; // XmlMessage.MSG ordinals

    private final HttpServer server;
    private final File folder;

    public TerminalLoaderServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if ("GET".equals(ex.getRequestMethod()) && SERVLET.equals(ex.getRequestURI().getPath())) {
                form(ex, parseForm(String.valueOf(ex.getRequestURI().getRawQuery())));
            } else if ("GET".equals(ex.getRequestMethod())) {
                File file = new File(folder, ex.getRequestURI().getPath());
                if (file.isFile()) {
                    reply(ex, 200, "text/plain", Files.readAllBytes(file.toPath()));
                } else {
                    reply(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                }
            } else if (type != null && type.startsWith("multipart/form-data")) {
                int files = storeParts(ex.getRequestBody().readAllBytes(), type.substring(type.indexOf("boundary=") + 9).split(";")[0]);
                xml(ex, OK, files + " files stored");
            } else if (!SERVLET.equals(ex.getRequestURI().getPath())) {
                reply(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else {
                form(ex, parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
        } catch (IOException e) {
            xml(ex, ERROR, e.toString());
        }
    }

    /** app/module/action with data appends its lines; without data answers the stored file. */
    private void form(HttpExchange ex, Map<String, String> form) throws IOException {
        File file = new File(folder, form.get("app") + "/" + form.get("module") + "/" + form.get("action"));
        String data = form.get("data");
        if (data != null) {
            file.getParentFile().mkdirs();
            try (Writer w = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
                w.write(data + "\n");
            }
            xml(ex, OK, data.split("\n").length + " lines stored");
        } else if (file.isFile()) {
            reply(ex, 200, "text/plain", Files.readAllBytes(file.toPath()));
        } else {
            xml(ex, ERROR, "No such file: " + form.get("app") + "/" + form.get("module") + "/" + form.get("action"));
        }
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    /** Stores each file part under its own file name; bytes kept as ISO-8859-1 chars. */
    private int storeParts(byte[] body, String boundary) throws IOException {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int files = 0;
        for (String part : text.split("--" + boundary.replace("\"", ""))) {
            int head = part.indexOf("\r\n\r\n");
            int name = part.indexOf("filename=\"");
            if (head < 0 || name < 0 || name > head) {
                continue;
            }
            String fileName = new File(part.substring(name + 10, part.indexOf('"', name + 10))).getName();
            String content = part.substring(head + 4, part.length() - 2);
            Files.write(new File(folder, fileName).toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
            files++;
        }
        return files;
    }

    private static void xml(HttpExchange ex, int mid, String message) throws IOException {
        String escaped = message.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        reply(ex, 200, "text/xml", ("<xml><mid>" + mid + "</mid><message>" + escaped + "</message></xml>").getBytes(StandardCharsets.UTF_8));
    }

    /** Text is declared UTF-8: a client reads undeclared text as ISO-8859-1. */
    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        TerminalLoaderServer s = new TerminalLoaderServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("TerminalLoader stand-in on http://127.0.0.1:" + s.getPort() + SERVLET + ", folder " + args[1]);
    }
}
