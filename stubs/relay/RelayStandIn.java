// Stand-in for the LaunchDarkly relay proxy, which can't be had here: it serves the flags of one
// LaunchDarkly flag file to connected-mode clients and drops the events they send.
package relay;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Listens on 127.0.0.1. {@code GET /all} answers with an event stream that carries one "put" event
 * holding every flag of the file and then stays open; {@code POST /bulk} and
 * {@code POST /diagnostic} are answered 202 and dropped.
 */
public final class RelayStandIn {
  private final HttpServer server;
  private final ExecutorService executor = Executors.newCachedThreadPool();
  private final byte[] putEvent;

  /**
   * @param port the port to listen on; 0 picks a free one
   * @param flagFile a LaunchDarkly flag file with "flags" and/or "flagValues"
   */
  public RelayStandIn(int port, Path flagFile) throws IOException {
    // The flag file is read only once, here, so later edits never reach connected clients; the
    // LaunchDarkly relay sends patch events as flags change.
    putEvent = ("event: put\ndata: " + putData(flagFile) + "\n\n").getBytes(StandardCharsets.UTF_8);
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/all", this::stream);
    server.createContext("/bulk", RelayStandIn::dropEvents);
    server.createContext("/diagnostic", RelayStandIn::dropEvents);
    server.setExecutor(executor);
  }

  public void start() {
    server.start();
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
    executor.shutdownNow();
  }

  /**
   * Entries of "flags" are served as given; each entry of "flagValues" becomes a flag that is on
   * and whose only variation is that value.
   */
  private static String putData(Path flagFile) throws IOException {
    JsonObject file = JsonParser.parseString(Files.readString(flagFile)).getAsJsonObject();
    JsonObject flags = new JsonObject();
    if (file.has("flags")) {
      file.getAsJsonObject("flags").entrySet().forEach(flag -> flags.add(flag.getKey(), flag.getValue()));
    }
    if (file.has("flagValues")) {
      file.getAsJsonObject("flagValues").entrySet().forEach(value -> flags.add(value.getKey(), flagWithValue(value)));
    }
    JsonObject data = new JsonObject();
    data.add("flags", flags);
    data.add("segments", new JsonObject());
    JsonObject put = new JsonObject();
    put.addProperty("path", "/");
    put.add("data", data);
    return new Gson().toJson(put);
  }

  private static JsonObject flagWithValue(Map.Entry<String, JsonElement> value) {
    JsonArray variations = new JsonArray();
    variations.add(value.getValue());
    JsonObject fallthrough = new JsonObject();
    fallthrough.addProperty("variation", 0);
    JsonObject flag = new JsonObject();
    flag.addProperty("key", value.getKey());
    flag.addProperty("version", 1);
    flag.addProperty("on", true);
    flag.add("variations", variations);
    flag.add("fallthrough", fallthrough);
    return flag;
  }

  /**
   * Sends the put event and leaves the response open, as a relay does, until the stand-in stops.
   */
  private void stream(HttpExchange exchange) throws IOException {
    // Any SDK key gets the flags, since the Authorization header is never read; the LaunchDarkly
    // relay answers 401 to a key it has no environment for.
    exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
    exchange.sendResponseHeaders(200, 0);
    OutputStream body = exchange.getResponseBody();
    body.write(putEvent);
    body.flush();
  }

  private static void dropEvents(HttpExchange exchange) throws IOException {
    exchange.getRequestBody().readAllBytes();
    exchange.sendResponseHeaders(202, -1);
    exchange.close();
  }

  public static void main(String[] args) throws IOException {
    if (args.length != 2) {
      System.err.println("usage: RelayStandIn <port> <flag file>");
      System.exit(2);
    }
    RelayStandIn relay = new RelayStandIn(Integer.parseInt(args[0]), Paths.get(args[1]));
    relay.start();
    System.out.println("Relay stand-in listening on http://127.0.0.1:" + relay.getPort());
  }
}
