// Stand-in for the app's server, on this machine's loopback: it serves the bundle packages in a
// folder of its own (the lists at /lists/all, /lists/common, /lists/modules, each package zipped at
// /bundles/<name>.zip) and takes the reports posted to /events.
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AppServer {
  // The paths asked for, but /events.
  public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
  public final List<String> events = Collections.synchronizedList(new ArrayList<>());
  private final File root;
  private final HttpServer http;

  public AppServer(File root) throws IOException {
    this.root = root;
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    http.createContext("/", this::handle);
    http.start();
  }

  public String url() {
    return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort();
  }

  public void stop() {
    http.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    byte[] body = new byte[0];
    int status = 200;
    File bundle = new File(root, path.replaceFirst("^/bundles/", "").replaceFirst("\\.zip$", ""));
    if (!path.equals("/events")) {
      requests.add(path);
    }
    if (path.equals("/events")) {
      String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      events.addAll(Arrays.asList(text.split("\n")));
    } else if (path.startsWith("/lists/")) {
      body = String.join("\n", list(path.substring("/lists/".length()))).getBytes(StandardCharsets.UTF_8);
    } else if (path.startsWith("/bundles/") && path.endsWith(".zip") && bundle.isDirectory()) {
      body = zip(bundle.toPath());
    } else {
      status = 404;
    }
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }

  // all: every package; common: those that bring a common bundle; modules: those with a business module.
  private List<String> list(String which) throws IOException {
    List<String> names = new ArrayList<>();
    for (File dir : root.listFiles(File::isDirectory)) {
      try {
        JSONObject modules = new JSONObject(Files.readString(new File(dir, "config.json").toPath()))
            .getJSONObject("modules");
        boolean common = modules.has("common");
        boolean business = modules.length() > (common ? 1 : 0);
        if (which.equals("all") || which.equals("common") && common || which.equals("modules") && business) {
          names.add(dir.getName());
        }
      } catch (JSONException e) {
        throw new IOException(dir + ": " + e);
      }
    }
    return names;
  }

  private static byte[] zip(Path dir) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(out); Stream<Path> files = Files.walk(dir)) {
      for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
        zip.putNextEntry(new ZipEntry(dir.relativize(file).toString().replace(File.separatorChar, '/')));
        Files.copy(file, zip);
      }
    }
    return out.toByteArray();
  }
}
