/* Stand-in for the Android WebRTC library (org.webrtc): only the members this app calls. */
package org.webrtc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Connects to the loopback address in the answer's host candidate over TCP, carries the "control"
 * data channel and the PC's frame sizes as lines ("control JSON", "video WIDTH HEIGHT"), and
 * reports ICE and peer states as the real library does. STUN servers are never contacted.
 */
public class PeerConnection {
  public enum IceGatheringState { NEW, COMPLETE }
  public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
  public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
  public enum SignalingState { STABLE }
  public enum SdpSemantics { UNIFIED_PLAN }

  public static class IceServer {
    /**
     * The URI is dropped here, while the real builder keeps it in the server it creates.
     */
    public static Builder builder(String uri) { return new Builder(); }

    public static class Builder {
      public IceServer createIceServer() { return new IceServer(); }
    }
  }

  public static class RTCConfiguration {
    public final List<IceServer> iceServers;
    public boolean enableIceGatheringOnAnyAddressPorts;
    public SdpSemantics sdpSemantics;

    public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
  }

  public interface Observer {
    void onSignalingChange(SignalingState state);
    void onIceConnectionChange(IceConnectionState state);
    void onIceConnectionReceivingChange(boolean receiving);
    void onIceGatheringChange(IceGatheringState state);
    void onIceCandidate(IceCandidate candidate);
    void onIceCandidatesRemoved(IceCandidate[] candidates);
    void onAddStream(MediaStream stream);
    void onRemoveStream(MediaStream stream);
    void onDataChannel(DataChannel channel);
    void onRenegotiationNeeded();
    void onAddTrack(RtpReceiver receiver, MediaStream[] streams);
    void onTrack(RtpTransceiver transceiver);
    void onConnectionChange(PeerConnectionState state);
  }

  /** How long a dropped link is tried again, and how long between tries. */
  private static final long RETRY_MS = 10_000, RETRY_STEP_MS = 500;
  private static final Pattern CANDIDATE = Pattern.compile("a=candidate:\\S+ \\d+ tcp \\d+ (\\S+) (\\d+) typ host");
  private static final SecureRandom RANDOM = new SecureRandom();

  private final Observer observer;
  private final VideoTrack video = new VideoTrack();
  private final List<String> pending = new ArrayList<>();
  private RtpTransceiver transceiver;
  private DataChannel channel;
  private SessionDescription local;
  private volatile IceGatheringState gathering = IceGatheringState.NEW;
  private volatile IceConnectionState ice = IceConnectionState.NEW;
  private volatile PeerConnectionState peer = PeerConnectionState.NEW;
  private volatile boolean closed;
  private volatile boolean nominated;
  private InetSocketAddress remote;
  private Socket socket;
  private OutputStream output;
  private String localAddress;
  private int localPort;
  private long messagesSent, messagesReceived, bytesSent, bytesReceived;

  PeerConnection(Observer observer) { this.observer = observer; }

  /**
   * The media type and init are ignored here; each call makes a new transceiver over the one
   * shared video track.
   */
  public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType type, RtpTransceiver.RtpTransceiverInit init) {
    return transceiver = new RtpTransceiver(new RtpReceiver(video));
  }

  public DataChannel createDataChannel(String label, DataChannel.Init init) { return channel = new DataChannel(this); }

  /**
   * Constraints are ignored, and the offer is a short fixed SDP with random ids and no DTLS
   * fingerprint, unlike the real generated offer.
   */
  public void createOffer(SdpObserver sdp, MediaConstraints constraints) {
    sdp.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, "v=0\r\no=- " + Math.abs(RANDOM.nextLong())
        + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=ice-ufrag:" + token(4) + "\r\na=ice-pwd:" + token(12)
        + "\r\nm=video 9 TCP/RTP 96\r\na=recvonly\r\nm=application 9 TCP webrtc-datachannel\r\n"));
  }

  /**
   * Gathering is marked COMPLETE at once and onIceGatheringChange and onIceCandidate are never
   * called, whereas the real library gathers candidates afterwards and reports each one.
   */
  public void setLocalDescription(SdpObserver sdp, SessionDescription description) {
    local = description;
    gathering = IceGatheringState.COMPLETE;
    sdp.onSetSuccess();
  }

  public SessionDescription getLocalDescription() { return local; }

  /**
   * Only a TCP host candidate line is read; the description's type and all other SDP content are
   * ignored, and a description without such a line fails.
   */
  public void setRemoteDescription(SdpObserver sdp, SessionDescription description) {
    Matcher candidate = CANDIDATE.matcher(description.description);
    if (closed || !candidate.find()) {
      sdp.onSetFailure("no usable candidate");
      return;
    }
    remote = new InetSocketAddress(candidate.group(1), Integer.parseInt(candidate.group(2)));
    if (transceiver != null) observer.onTrack(transceiver);
    sdp.onSetSuccess();
    Thread link = new Thread(this::run, "webrtc-stand-in");
    link.setDaemon(true);
    link.start();
  }

  public IceGatheringState iceGatheringState() { return gathering; }

  public IceConnectionState iceConnectionState() { return ice; }

  public PeerConnectionState connectionState() { return peer; }

  /** Delivered on another thread, as the real library does, with the socket's own figures. */
  public void getStats(RTCStatsCollectorCallback callback) {
    // Only candidate and candidate-pair entries are built, and requestsSent and responsesReceived
    // count lines sent and read, not ICE checks as in the real report.
    Map<String, RTCStats> stats = new LinkedHashMap<>();
    synchronized (this) {
      if (localAddress != null) stats.put("L1", candidate("local-candidate", "L1", localAddress, localPort));
      if (remote != null) stats.put("R1", candidate("remote-candidate", "R1", remote.getAddress().getHostAddress(), remote.getPort()));
      if (localAddress != null && remote != null) {
        Map<String, Object> pair = new LinkedHashMap<>();
        pair.put("localCandidateId", "L1");
        pair.put("remoteCandidateId", "R1");
        pair.put("state", ice == IceConnectionState.CONNECTED ? "succeeded" : ice == IceConnectionState.FAILED ? "failed" : "in-progress");
        pair.put("nominated", nominated);
        pair.put("requestsSent", messagesSent);
        pair.put("responsesReceived", messagesReceived);
        pair.put("bytesSent", bytesSent);
        pair.put("bytesReceived", bytesReceived);
        stats.put("CP1", new RTCStats("candidate-pair", "CP1", pair));
      }
    }
    new Thread(() -> callback.onStatsDelivered(new RTCStatsReport(stats)), "webrtc-stats").start();
  }

  public void close() {
    closed = true;
    ice = IceConnectionState.CLOSED;
    peer = PeerConnectionState.CLOSED;
    if (channel != null) channel.close();
    synchronized (this) { closeSocket(); }
  }

  /**
   * Frees nothing, unlike the real library, which releases the native peer connection.
   */
  public void dispose() {}

  synchronized long buffered() {
    long amount = 0;
    for (String line : pending) amount += line.length();
    return amount;
  }

  /** While the link is down, lines wait and go out once it is back. */
  synchronized void write(String line) {
    pending.add(line);
    if (output != null) flush();
  }

  private void flush() {
    try {
      while (!pending.isEmpty()) {
        byte[] bytes = (pending.get(0) + "\n").getBytes(StandardCharsets.UTF_8);
        output.write(bytes);
        output.flush();
        pending.remove(0);
        messagesSent++;
        bytesSent += bytes.length;
      }
    } catch (IOException broken) {
      closeSocket();
    }
  }

  private void run() {
    state(IceConnectionState.CHECKING, PeerConnectionState.CONNECTING);
    for (long tries = 0; !closed; tries = RETRY_MS / RETRY_STEP_MS) {
      Socket link = connect(tries);
      if (link == null) {
        if (!closed) state(IceConnectionState.FAILED, PeerConnectionState.FAILED);
        return;
      }
      nominated = true;
      state(IceConnectionState.CONNECTED, PeerConnectionState.CONNECTED);
      channel.change(DataChannel.State.OPEN);
      synchronized (this) { flush(); }
      read(link);
      if (closed) return;
      state(IceConnectionState.DISCONNECTED, PeerConnectionState.DISCONNECTED);
    }
  }

  /** One try at first; after a drop, a try every RETRY_STEP_MS for RETRY_MS. */
  private Socket connect(long retries) {
    for (long i = 0; !closed; i++) {
      try {
        if (retries > 0) Thread.sleep(RETRY_STEP_MS);
        Socket link = new Socket();
        link.connect(remote, 2_000);
        synchronized (this) {
          if (closed) { link.close(); return null; }
          socket = link;
          output = link.getOutputStream();
          localAddress = link.getLocalAddress().getHostAddress();
          localPort = link.getLocalPort();
        }
        return link;
      } catch (IOException | InterruptedException failed) {
        if (i >= retries) return null;
      }
    }
    return null;
  }

  private void read(Socket link) {
    try (BufferedReader input = new BufferedReader(new InputStreamReader(link.getInputStream(), StandardCharsets.UTF_8))) {
      for (String line; (line = input.readLine()) != null; ) {
        synchronized (this) { messagesReceived++; bytesReceived += line.getBytes(StandardCharsets.UTF_8).length + 1; }
        if (line.startsWith("control ")) channel.receive(line.substring(8));
        else if (line.startsWith("video ")) {
          String[] size = line.split(" ");
          video.deliver(new VideoFrame(Integer.parseInt(size[1]), Integer.parseInt(size[2]), 0));
        }
      }
    } catch (IOException | RuntimeException dropped) {
      // A broken link is reported as a drop, like an end of stream.
    }
    synchronized (this) { if (socket == link) closeSocket(); }
  }

  private void closeSocket() {
    try { if (socket != null) socket.close(); } catch (IOException ignored) {}
    socket = null;
    output = null;
  }

  private void state(IceConnectionState iceState, PeerConnectionState peerState) {
    if (closed) return;
    ice = iceState;
    peer = peerState;
    observer.onIceConnectionChange(iceState);
    observer.onConnectionChange(peerState);
  }

  private static RTCStats candidate(String type, String id, String address, int port) {
    Map<String, Object> members = new LinkedHashMap<>();
    members.put("candidateType", "host");
    members.put("protocol", "tcp");
    members.put("address", address);
    members.put("port", port);
    return new RTCStats(type, id, members);
  }

  private static String token(int bytes) {
    byte[] value = new byte[bytes];
    RANDOM.nextBytes(value);
    StringBuilder text = new StringBuilder();
    for (byte b : value) text.append(String.format("%02x", b));
    return text.toString();
  }
}
