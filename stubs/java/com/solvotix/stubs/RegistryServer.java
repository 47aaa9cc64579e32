/*
 * Stand-in for the registry server (RemoteSession.ORIGIN) and for the one PC that the app
 * connects to. It serves the registry's endpoints over HTTPS on 127.0.0.1, checks and answers
 * offers as the PC does, and plays the PC's end of the org.webrtc stand-in's loopback socket.
 * It logs every message the phone sends it. Console: y or n answers an approval request; drop
 * closes the phone's socket and keeps listening; cut closes it and stops listening; password
 * makes the focused text field a password field, or a plain one again;
 * "fail METHOD PATH STATUS [code]" makes the next such request fail; any other line goes to the
 * phone over the channel as it is.
 */
package com.solvotix.stubs;

import com.solvotix.android.Protocol;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RegistryServer {
  /** Made by the build with keytool (see pom.xml); the trust store beside it holds its certificate. */
  static final String KEYSTORE = "target/tls/server.p12";
  private static final int[][] MONITORS = {{1, 1920, 1080}, {2, 1280, 1024}};
  private static final long PROOF_AGE_MS = 300_000, APPROVAL_MS = 30_000;

  /** Every message the phone sent: "METHOD URI BODY" for requests, the JSON text for the channel. */
  public final List<String> log = new CopyOnWriteArrayList<>();
  public final List<JSONObject> diagnostics = new CopyOnWriteArrayList<>();
  private final String number;
  private final String password;
  private final HttpsServer server;
  private final Map<String, String> owners = new ConcurrentHashMap<>();
  private final Map<String, Session> sessions = new ConcurrentHashMap<>();
  private final List<String[]> failures = new CopyOnWriteArrayList<>();
  private final BlockingQueue<String> approvals = new LinkedBlockingQueue<>();
  private volatile boolean approving, passwordField;
  private volatile int monitor = 1;
  private ServerSocket listener;
  private Socket phone;
  private PrintWriter channel;

  private static final class Session {
    final String id, source;
    volatile String state = "received", reason, answer;

    Session(String id, String source) {
      this.id = id;
      this.source = source;
    }
  }

  public RegistryServer(String number, String password, int port) throws Exception {
    if (!Protocol.validTarget(number)) throw new IllegalArgumentException("The PC number must be 12 digits");
    this.number = number;
    this.password = password == null || password.isEmpty() ? null : password;
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream(KEYSTORE)) { keys.load(input, "changeit".toCharArray()); }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, "changeit".toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/api/", exchange -> {
      try {
        handle(exchange);
      } catch (Exception error) {
        try { error(exchange, 500, "server_error"); } catch (Exception ignored) {}
      } finally {
        exchange.close();
      }
    });
    server.start();
  }

  /** java com.solvotix.stubs.RegistryServer PC_NUMBER [PASSWORD] [PORT] */
  public static void main(String[] args) throws Exception {
    RegistryServer registry = new RegistryServer(args[0], args.length > 1 ? args[1] : null, args.length > 2 ? Integer.parseInt(args[2]) : 443);
    System.out.println("Registry and PC " + args[0] + (registry.password == null ? " (no password: approve on this console)" : " (password set)") + " on https://127.0.0.1");
    BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = console.readLine()) != null; ) if (!line.isBlank()) registry.console(line.trim());
    registry.stop();
  }

  public void console(String line) {
    String[] words = line.split("\\s+");
    if (approving && (line.equals("y") || line.equals("n"))) approvals.add(line);
    else if (line.equals("drop")) closePhone();
    else if (line.equals("password")) passwordField = !passwordField;
    else if (line.equals("cut")) { closeListener(); closePhone(); }
    else if (words[0].equals("fail") && words.length >= 4) failures.add(words);
    else send("control " + line);
  }

  public void stop() {
    closeListener();
    closePhone();
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws Exception {
    String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
    String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    record(method + " " + exchange.getRequestURI() + (text.isEmpty() ? "" : " " + text));
    for (String[] failure : failures) {
      if (failure[1].equals(method) && failure[2].equals(path) && failures.remove(failure)) {
        error(exchange, Integer.parseInt(failure[3]), failure.length > 4 ? failure[4] : "");
        return;
      }
    }
    JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
    if (method.equals("GET") && path.equals("/api/devices")) {
      String query = exchange.getRequestURI().getQuery();
      boolean pc = ("number=" + number).equals(query);
      reply(exchange, 200, new JSONObject().put("registered", pc).put("online", pc));
    } else if (method.equals("POST") && path.equals("/api/devices")) {
      String device = body.getString("deviceNumber"), owner = body.getString("ownerToken");
      if (device.equals(number) || !owner.equals(owners.computeIfAbsent(device, key -> owner))) {
        error(exchange, 409, "duplicate_number");
      } else {
        reply(exchange, 200, new JSONObject().put("registered", true).put("online", false));
      }
    } else if (method.equals("POST") && path.equals("/api/signals")) {
      signal(exchange, body);
    } else {
      error(exchange, 404, "not_found");
    }
  }

  private void signal(HttpExchange exchange, JSONObject body) throws Exception {
    String source = body.optString("sourceNumber"), owner = body.optString("ownerToken");
    if (!owner.equals(owners.get(source))) {
      error(exchange, 403, "source_not_verified");
      return;
    }
    Session session = sessions.get(body.optString("sessionId"));
    switch (body.optString("action")) {
      case "create":
        if (!number.equals(body.optString("targetNumber"))) {
          error(exchange, 404, "unknown_device");
          return;
        }
        Session created = new Session(body.getString("sessionId"), source);
        sessions.put(created.id, created);
        JSONObject offer = new JSONObject(body.getString("offer"));
        new Thread(() -> answer(created, offer), "pc-answer").start();
        reply(exchange, 200, new JSONObject().put("created", true).put("sourceVerified", true));
        return;
      case "poll-answer":
        if (session == null || !session.source.equals(source)) break;
        reply(exchange, 200, new JSONObject().put("state", session.state).put("reason", session.reason).put("answer", session.answer));
        return;
      case "diagnostics":
        diagnostics.add(body.getJSONObject("diagnostics"));
        System.out.println("diagnostics: " + body.getJSONObject("diagnostics"));
        reply(exchange, 200, new JSONObject().put("ok", true));
        return;
      default:
    }
    error(exchange, 404, "unknown_session");
  }

  /** The PC's side of an offer: check the proof (or ask the console), then answer with its socket. */
  private void answer(Session session, JSONObject offer) {
    try {
      long sentAt = offer.optLong("authTime");
      String sdp = offer.getString("sdp"), proof = offer.optString("authProof");
      byte[] key = Protocol.passwordKey(password == null ? null : password.toCharArray());
      if (offer.optInt("authVersion") != 2) { reject(session, "authentication_failed"); return; }
      if (Math.abs(System.currentTimeMillis() - sentAt) > PROOF_AGE_MS) { reject(session, "expired_proof"); return; }
      if (key == null) {
        if (!proof.isEmpty()) { reject(session, "password_not_configured"); return; }
        approvals.clear();
        session.state = "awaiting_approval";
        approving = true;
        System.out.println("Phone " + session.source + " asks to connect. Allow? (y/n)");
        String reply = approvals.poll(APPROVAL_MS, TimeUnit.MILLISECONDS);
        approving = false;
        if (!"y".equals(reply)) { reject(session, "approval_denied"); return; }
        session.state = "preparing_connection";
        Thread.sleep(1_000);
      } else {
        String expected = Protocol.authenticationProof(key, Protocol.authenticationText(session.id, number, session.source, sentAt, sdp, null));
        if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII), proof.getBytes(StandardCharsets.US_ASCII))) {
          reject(session, "authentication_failed");
          return;
        }
      }
      String answer = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=video 9 TCP/RTP 96\r\na=sendonly\r\n"
          + "m=application 9 TCP webrtc-datachannel\r\na=candidate:1 1 tcp 2130706431 127.0.0.1 " + listen() + " typ host\r\n";
      session.answer = new JSONObject().put("type", "answer").put("sdp", answer).put("authVersion", 2).put("authTime", sentAt)
          .put("authProof", Protocol.authenticationProof(key, Protocol.authenticationText(session.id, number, session.source, sentAt, sdp, answer)))
          .toString();
      session.state = "answered";
    } catch (Exception error) {
      reject(session, "settings_changed");
    }
  }

  private void reject(Session session, String reason) {
    System.out.println("Rejected " + session.source + ": " + reason);
    session.reason = reason;
    session.state = "rejected";
  }

  /** Listens on a loopback port for the phone's channel; returns the port. */
  private synchronized int listen() throws IOException {
    closeListener();
    monitor = 1;
    ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    listener = socket;
    Thread accept = new Thread(() -> {
      while (!socket.isClosed()) {
        try {
          Socket link = socket.accept();
          synchronized (this) {
            closePhone();
            phone = link;
            channel = new PrintWriter(new OutputStreamWriter(link.getOutputStream(), StandardCharsets.UTF_8), true);
          }
          frame();
          BufferedReader input = new BufferedReader(new InputStreamReader(link.getInputStream(), StandardCharsets.UTF_8));
          for (String line; (line = input.readLine()) != null; ) if (line.startsWith("control ")) message(line.substring(8));
        } catch (Exception closed) {
          // The phone's link ended; keep listening while the socket is open.
        }
      }
    }, "pc-channel");
    accept.setDaemon(true);
    accept.start();
    return socket.getLocalPort();
  }

  private void message(String text) throws Exception {
    record(text);
    JSONObject message = new JSONObject(text);
    switch (message.optString("type")) {
      case "get_monitors":
        JSONArray items = new JSONArray();
        for (int[] item : MONITORS) items.put(new JSONObject().put("id", item[0]).put("width", item[1]).put("height", item[2]));
        send("control " + new JSONObject().put("type", "monitors").put("items", items));
        break;
      case "monitor":
        for (int[] item : MONITORS) if (item[0] == message.optInt("id")) { monitor = item[0]; frame(); }
        break;
      case "text_focus":
        send("control " + new JSONObject().put("type", "text_focus").put("requestId", message.optLong("requestId"))
            .put("editable", true).put("password", passwordField));
        break;
      default:
    }
  }

  /** Tells the phone the size of the frames it now sends. */
  private void frame() {
    for (int[] item : MONITORS) if (item[0] == monitor) send("video " + item[1] + " " + item[2]);
  }

  private synchronized void send(String line) {
    if (channel == null) System.out.println("No phone is connected.");
    else channel.println(line);
  }

  private void record(String text) {
    log.add(text);
    System.out.println("phone: " + text);
  }

  private static void error(HttpExchange exchange, int status, String code) throws Exception {
    reply(exchange, status, new JSONObject().put("error", code));
  }

  private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
    byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
  }

  private synchronized void closePhone() {
    try { if (phone != null) phone.close(); } catch (IOException ignored) {}
    phone = null;
    channel = null;
  }

  private synchronized void closeListener() {
    try { if (listener != null) listener.close(); } catch (IOException ignored) {}
    listener = null;
  }
}
