/*
 * Runs the phone side of a remote-control session to a PC over WebRTC. HTTPS JSON requests check
 * that the PC is online, register this phone's identity, post a password-authenticated offer and
 * poll for a signed answer. A receive-only video peer connection and an ordered "control" data
 * channel then carry the screen and the input messages. Each connect call gets its own Attempt,
 * and `active` names the current one; asynchronous callbacks go through current() and valid(), so
 * callbacks from a replaced or cancelled Attempt do nothing. Blocking requests run on a
 * single-thread executor, and their results are handed back to the main looper, where the Attempt
 * state and the Events callbacks are handled. Phases only move forward, each arming a timeout
 * capped by a 120-second overall deadline, and failures that carry a reason trigger a best-effort
 * ICE diagnostics upload.
 */
package com.solvotix.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

/**
 * Session controller. connect, releaseInputs, disconnect and dispose re-post themselves to the
 * main looper when called from another thread, so teardown and setup run there.
 */
public final class RemoteSession {
  /**
   * Default control server origin, used by the shorter constructor and validated the same way as a
   * caller-supplied one.
   */
  public static final String ORIGIN = "https://signal-registry.example";
  /**
   * Caps incoming text messages and the encoded size of outgoing ones. It is also the data channel
   * backpressure unit: above 1x pointer moves are deferred, and above 4x the session is failed.
   */
  private static final int MAX_MESSAGE_BYTES = 64 * 1024;
  /**
   * Process-wide flag guarded by the class lock, so PeerConnectionFactory.initialize runs once
   * even when several RemoteSession instances exist.
   */
  private static boolean initialized;

  /**
   * Blocking step run on the network executor; any exception it throws becomes a user-facing
   * failure through async().
   */
  private interface Job<T> { T run() throws Exception; }
  /**
   * Continuation run on the main looper with the Job's result, only while the Attempt is still
   * valid.
   */
  private interface Done<T> { void accept(T value) throws Exception; }

  /**
   * UI callbacks; the session's posting paths invoke them from the main looper.
   */
  public interface Events {
    /**
     * Receives this phone's number at construction and again before each registration try, so a
     * number replaced after a collision is shown.
     */
    default void onIdentity(String number) {}
    /**
     * The boolean tells the UI whether input is usable in the state being reported.
     */
    void onState(String message, boolean controllable);
    /**
     * Called with null during teardown so the UI can detach its renderer.
     */
    void onVideoTrack(VideoTrack track);
    /**
     * Reset to allowed for "control" on every teardown.
     */
    void onPermission(boolean allowed, String feature);
    void onCursorMode(boolean embedded);
    /**
     * Receives an empty list on teardown.
     */
    void onMonitors(List<Monitor> monitors);
    /**
     * Fires only for a reply whose request id matches the latest request, and only while control
     * is allowed.
     */
    default void onTextFocus(boolean editable, boolean password) {}
  }

  /**
   * One PC display; message() only builds it with id > 0 and width and height in 1..16384.
   */
  public static final class Monitor {
    public final int id;
    public final int width;
    public final int height;

    public Monitor(int id, int width, int height) {
      this.id = id;
      this.width = width;
      this.height = height;
    }
  }

  /**
   * Non-2xx server reply. `code` is the server's error string only when it matched [a-z_]{1,64},
   * otherwise empty. The message is chosen by status: 429 and 403 have their own texts, and every
   * other status shares a generic one; safeError shows it because it contains Korean text.
   */
  private static final class HttpFailure extends Exception {
    final int status;
    final String code;

    HttpFailure(int status, String code) {
      super(status == 429
          ? "접속 요청이 많습니다. 잠시 후 다시 연결해주세요."
          : status == 403
              ? "휴대폰 등록 인증이 거절됐습니다. 잠시 후 다시 연결해주세요."
              : "연결 서버가 요청을 처리하지 못했습니다. 잠시 후 다시 연결해주세요.");
      this.status = status;
      this.code = code;
    }
  }

  /**
   * All state for one connect call, never reused: a new connect or a failure cancels it and
   * creates nothing in its place. `cancelled` is atomic because the network thread checks it.
   * `http` is volatile so the main thread can abort an in-flight request.
   */
  private static final class Attempt {
    final String target;
    /**
     * Fresh session id per attempt, bound into the offer proof and sent with poll and diagnostics
     * requests.
     */
    final String session = Protocol.sessionId();
    final long started = SystemClock.elapsedRealtime();
    /**
     * Absolute cap for all phase timers; phase() clamps each timer to the time left until this
     * moment.
     */
    final long deadline = started + 120_000;
    final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Set from the video sink's thread, so only the first decoded frame posts the connected check.
     */
    final AtomicBoolean framePosted = new AtomicBoolean();
    /**
     * Code to key value of keys currently held down, kept in press order so release can walk it in
     * reverse.
     */
    final Map<String, String> keys = new LinkedHashMap<>();
    /**
     * Mouse buttons currently held down, released on loss of control, network grace or teardown.
     */
    final Set<String> buttons = new LinkedHashSet<>();
    DeviceIdentityStore.Identity identity;
    /**
     * Copy of the password as chars so it can be zeroed after key derivation, which a String does
     * not allow.
     */
    char[] passwordCharacters;
    /**
     * Password-derived proof key; wiped once the answer verifies, or during teardown.
     */
    byte[] key;
    String offer;
    /**
     * Wall-clock milliseconds taken when signing the offer; passed again when the answer is
     * verified.
     */
    long authTime;
    /**
     * Incremented for every move, mouse or wheel message and for mouse-ups sent during teardown.
     */
    long inputSequence;
    /**
     * The request currently in flight, so disconnectInternal can abort a blocked read from the
     * main thread.
     */
    volatile HttpURLConnection http;
    PeerConnection peer;
    DataChannel channel;
    VideoTrack video;
    VideoSink firstFrame;
    /**
     * Latest unsent pointer move. A newer move overwrites it, so after congestion only the most
     * recent position is sent.
     */
    JSONObject pointer;
    /**
     * Current phase timer, replaced whenever a later phase is entered and removed once connected.
     */
    Runnable timeout;
    /**
     * 8-second grace timer armed on a network drop; while it is set, non-release input is refused.
     */
    Runnable disconnectTimeout;
    /**
     * True once the server accepted the offer; diagnostics are only reported after that.
     */
    boolean signalCreated;
    /**
     * Starts empty, which ranks 0, so checking_pc (rank 1) is accepted as the first phase.
     */
    String phase = "";
    /**
     * Control permission granted by the PC; defaults to true and changes only on a "control"
     * feature message.
     */
    boolean allowed = true;
    /**
     * Id of the outstanding text focus request. Sending, accepting a reply and cancelling each
     * increment it, so only a reply to the newest request is used.
     */
    int textFocusRequest;
    /**
     * A delayed pointer flush is already queued, which prevents stacking several 16 ms retries.
     */
    boolean pointerScheduled;
    boolean hasFrame;
    boolean connected;
    IceDiagnostics.Capture diagnosticCapture;
    IceDiagnostics.Sampling diagnosticSampling;
    /**
     * Peer kept alive after teardown until a pending failure capture finishes reading its stats.
     */
    PeerConnection diagnosticPeer;
    /**
     * Set when diagnostics were started by a failure; teardown then lets the capture finish
     * instead of cancelling it.
     */
    boolean diagnosticFailure;
    /**
     * One-shot guard so each attempt reports diagnostics at most once, for success or for failure.
     */
    boolean diagnosticsStarted;

    Attempt(String target) {
      this.target = target;
    }
  }

  private final Context context;
  private final DeviceIdentityStore identities;
  private final EglBase.Context eglContext;
  private final Events events;
  private final String origin;
  /**
   * Main-looper handler used for every state transition, timer and poll delay.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * A single thread, so one attempt's requests run strictly in order and at most one blocking
   * request runs at a time.
   */
  private final ExecutorService network = Executors.newSingleThreadExecutor();
  /**
   * One worker with a queue of two; further uploads are silently dropped by DiscardPolicy, so
   * diagnostics cannot pile up.
   */
  private final ExecutorService diagnosticNetwork = new ThreadPoolExecutor(
      1,
      1,
      0,
      TimeUnit.MILLISECONDS,
      new ArrayBlockingQueue<>(2),
      new ThreadPoolExecutor.DiscardPolicy());
  /**
   * Attempts whose peer is retained for a pending failure capture; dispose cancels and releases
   * them.
   */
  private final Set<Attempt> diagnosticRetiring = new LinkedHashSet<>();

  /**
   * Built lazily by the first createPeer, reused by later attempts, and disposed only in
   * dispose().
   */
  private PeerConnectionFactory factory;
  /**
   * The current attempt, or null; valid() compares against it by identity.
   */
  private Attempt active;
  private boolean disposed;

  public RemoteSession(Context context, EglBase.Context eglContext, Events events) {
    this(context, eglContext, events, ORIGIN);
  }

  /**
   * Strips every trailing '/' and then requires an https URL with no user info, path, query or
   * fragment. Any other form, or a parse error, raises IllegalArgumentException with a localized
   * message; an origin with a path after the host is rejected because getPath is not empty.
   */
  public RemoteSession(
      Context context,
      EglBase.Context eglContext,
      Events events,
      String controlServerOrigin) {
    // Keeps the application context, so the session does not hold on to the caller's Activity.
    this.context = context.getApplicationContext();
    identities = new DeviceIdentityStore(this.context);
    this.eglContext = eglContext;
    this.events = events;
    String base = controlServerOrigin;
    while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
    try {
      URL parsed = new URL(base);
      if (!"https".equals(parsed.getProtocol())
          || parsed.getUserInfo() != null
          || !parsed.getPath().isEmpty()
          || parsed.getQuery() != null
          || parsed.getRef() != null) {
        // Thrown inside the try, so the catch below replaces it, and a MalformedURLException, with
        // the same localized error.
        throw new IllegalArgumentException();
      }
    } catch (Exception ignored) {
      throw new IllegalArgumentException("연결 서버 주소가 올바르지 않습니다.");
    }
    origin = base;
    // Loads or creates the phone identity in the background so its number can be shown before any
    // connection; the result is dropped if the session was disposed meanwhile.
    network.execute(() -> {
      try {
        String number = identities.loadOrCreate().number;
        main.post(() -> {
          if (!disposed) events.onIdentity(number);
        });
      } catch (Exception ignored) {
        // The number is shown again once a connection registers it.
      }
    });
  }

  /**
   * Starts a new attempt: status check, registration and key derivation on the network thread,
   * then offer creation on the main looper.
   */
  public void connect(String rawTarget, String password) {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      main.post(() -> connect(rawTarget, password));
      return;
    }
    // Tears down any previous attempt silently before validating input, so even a rejected call
    // ends the old session.
    disconnectInternal(false);
    if (disposed) return;
    // A null password or one over 256 characters is rejected; an empty password passes this check.
    if (!Protocol.validTarget(rawTarget) || password == null || password.length() > 256) {
      events.onState("PC 번호 12자리와 비밀번호를 확인하세요.", false);
      return;
    }
    final Attempt attempt = new Attempt(rawTarget);
    active = attempt;
    // The phase is entered before the background job, so its 15-second timer covers the PC status
    // request.
    phase(attempt, "checking_pc");
    attempt.passwordCharacters = password.toCharArray();
    // The Job runs on the network thread; each step re-checks cancellation because teardown may
    // happen at any time.
    async(attempt, () -> {
      try {
        JSONObject status = request(attempt, "/api/devices?number=" + attempt.target, null);
        // Both fields must be JSON booleans; a missing field or another type fails as a malformed
        // reply.
        if (!(status.opt("registered") instanceof Boolean) || !(status.opt("online") instanceof Boolean)) {
          throw new Exception("PC 상태 응답이 올바르지 않습니다.");
        }
        if (!status.getBoolean("registered")) {
          throw new Exception("등록된 PC 번호가 아닙니다. 상대 PC의 HoraDesk 번호를 확인하세요.");
        }
        if (!status.getBoolean("online")) {
          throw new Exception("상대 PC가 오프라인입니다. PC를 켜고 HoraDesk 공유를 시작해주세요.");
        }
        if (attempt.cancelled.get()) throw new InterruptedException();
        // The phase change is posted because this code runs on the network thread.
        current(attempt, () -> phase(attempt, "registering_phone"));
        // Assigned on the network thread; main-thread code reads it only after the Done callback.
        attempt.identity = registerIdentity(attempt);
        // The derived key travels through async(), which wipes it if the attempt is no longer
        // valid when the result reaches the main thread.
        return Protocol.passwordKey(attempt.passwordCharacters);
      } finally {
        // Runs on success and failure, so the password copy never outlives the derivation step.
        Arrays.fill(attempt.passwordCharacters, '\0');
        attempt.passwordCharacters = null;
      }
    }, proofKey -> {
      attempt.key = proofKey;
      phase(attempt, "preparing_offer");
      // createPeer may throw when no peer can be made; async() turns that into a failure message.
      createPeer(attempt);
      // Chain: createOffer, setLocalDescription, then awaitIce with a 12-second gathering budget.
      // Each step re-enters through current(), so a cancelled attempt stops the chain.
      attempt.peer.createOffer(new DescriptionObserver(attempt) {
            @Override public void onCreateSuccess(SessionDescription description) {
              current(attempt, () -> attempt.peer.setLocalDescription(new DescriptionObserver(attempt) {
                    @Override public void onSetSuccess() {
                      current(attempt, () -> awaitIce(attempt, SystemClock.elapsedRealtime() + 12_000));
                    }
                  }, description));
            }
          }, new MediaConstraints());
    });
  }

  /**
   * Registers the phone with up to three POSTs. A 409 with "duplicate_number" on the first or
   * second try swaps in a replacement identity and retries. On the third try the conflict is
   * rethrown, and any other failure is rethrown at once.
   */
  private DeviceIdentityStore.Identity registerIdentity(Attempt attempt)
      throws Exception {
    DeviceIdentityStore.Identity identity = identities.loadOrCreate();
    for (int attemptIndex = 0; attemptIndex < 3; attemptIndex++) {
      if (attempt.cancelled.get()) throw new InterruptedException();
      final String shownNumber = identity.number;
      // Shows the number about to be registered, so a number replaced after a collision becomes
      // visible.
      current(attempt, () -> events.onIdentity(shownNumber));
      try {
        // Registers with online=false and requires the reply to echo registered=true and
        // online=false exactly.
        JSONObject registration = request(attempt, "/api/devices",
            object("deviceNumber", identity.number,
                "ownerToken", identity.ownerToken,
                "online", false));
        if (!Boolean.TRUE.equals(registration.opt("registered"))
            || !Boolean.FALSE.equals(registration.opt("online"))) {
          throw new Exception("휴대폰 등록 확인에 실패했습니다. 잠시 후 다시 연결해주세요.");
        }
        return identity;
      } catch (HttpFailure failure) {
        if (failure.status == 409
            && "duplicate_number".equals(failure.code)
            && attemptIndex < 2) {
          if (attempt.cancelled.get()) throw new InterruptedException();
          // Obtains a different identity from the store before the next try.
          identity = identities.replaceCollision(identity);
          continue;
        }
        throw failure;
      }
    }
    throw new Exception("휴대폰 번호를 등록하지 못했습니다. 잠시 후 다시 연결해주세요.");
  }

  /**
   * Creates the attempt's peer connection with a receive-only video transceiver and the ordered
   * control channel, building the shared factory on first use.
   */
  private void createPeer(Attempt attempt) {
    if (factory == null) {
      synchronized (RemoteSession.class) {
        if (!initialized) {
          PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
              .builder(context).setEnableInternalTracer(false).createInitializationOptions());
          initialized = true;
        }
      }
      factory = PeerConnectionFactory.builder()
          .setVideoDecoderFactory(new DefaultVideoDecoderFactory(eglContext))
          .setVideoEncoderFactory(new DefaultVideoEncoderFactory(eglContext, true, true))
          .createPeerConnectionFactory();
    }
    // Only STUN servers are configured, so ICE uses host and server-reflexive candidates.
    List<PeerConnection.IceServer> servers = Arrays.asList(
        PeerConnection.IceServer.builder("stun:stun.cloudflare.com:3478").createIceServer(),
        PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer());
    PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(servers);
    configuration.enableIceGatheringOnAnyAddressPorts = true;
    // Unified Plan is what makes addTransceiver below valid.
    configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
    attempt.peer = factory.createPeerConnection(configuration, new PeerConnection.Observer() {
      // Channels opened by the remote side are closed at once; only the locally created "control"
      // channel carries messages.
      @Override public void onDataChannel(DataChannel channel) {
        current(attempt, () -> {
          channel.close();
          channel.dispose();
        });
      }
      @Override @Deprecated public void onAddStream(MediaStream stream) {}
      @Override public void onIceCandidate(IceCandidate candidate) {}
      @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) {}
      @Override public void onIceConnectionReceivingChange(boolean receiving) {}
      // Both onAddTrack and onTrack can report the same video track; videoTrack() ignores every
      // track after the first.
      @Override public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
        MediaStreamTrack track = receiver.track();
        if (track instanceof VideoTrack) current(attempt, () -> videoTrack(attempt, (VideoTrack) track));
      }
      @Override public void onSignalingChange(PeerConnection.SignalingState state) {}
      @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) {}
      @Override public void onTrack(RtpTransceiver transceiver) {
        MediaStreamTrack track = transceiver.getReceiver().track();
        if (track instanceof VideoTrack) current(attempt, () -> videoTrack(attempt, (VideoTrack) track));
      }
      @Override public void onRemoveStream(MediaStream stream) {}
      @Override public void onRenegotiationNeeded() {}
      @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
        current(attempt, () -> {
          Log.i("SolvoTixRTC", "ICE " + state.name());
          // ICE FAILED ends the attempt with reason ice_failed, which triggers diagnostics;
          // DISCONNECTED starts the grace timer instead of failing.
          if (state == PeerConnection.IceConnectionState.FAILED) {
            fail(attempt, networkFailure(), "ice_failed");
          } else if (state == PeerConnection.IceConnectionState.DISCONNECTED) {
            disconnectedTemporarily(attempt);
          } else if (state == PeerConnection.IceConnectionState.CONNECTED
              || state == PeerConnection.IceConnectionState.COMPLETED) {
            // Reconnection cancels the grace timer; the waiting message is shown only before the
            // session has fully connected.
            restored(attempt);
            if (!attempt.connected) {
              events.onState("네트워크 연결 완료 · PC 화면과 제어 채널을 기다립니다.", false);
            }
          } else if (state == PeerConnection.IceConnectionState.CHECKING
              && !attempt.connected) {
            events.onState("PC 인증 완료 · 휴대폰과 PC의 네트워크를 연결하고 있습니다.",
                false);
          }
        });
      }
      @Override public void onConnectionChange(PeerConnection.PeerConnectionState state) {
        current(attempt, () -> {
          // CLOSED is treated like FAILED. The message tells a lost established session apart from
          // a path that never formed.
          if (state == PeerConnection.PeerConnectionState.FAILED
              || state == PeerConnection.PeerConnectionState.CLOSED) {
            fail(attempt, attempt.connected
                ? "PC 연결이 종료되었습니다. 다시 연결해주세요."
                : networkFailure(), "peer_failed");
          } else if (state == PeerConnection.PeerConnectionState.DISCONNECTED) {
            disconnectedTemporarily(attempt);
          } else if (state == PeerConnection.PeerConnectionState.CONNECTED) {
            restored(attempt);
          }
        });
      }
    });
    // createPeerConnection can return null, and later steps need a peer.
    if (attempt.peer == null) throw new IllegalStateException("화면 연결을 준비하지 못했습니다.");
    // Receive-only video, so the offer asks the PC for its screen without sending any media.
    attempt.peer.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
        new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY));
    DataChannel.Init init = new DataChannel.Init();
    // Ordered delivery keeps key and button down/up pairs in sequence on the PC.
    init.ordered = true;
    attempt.channel = attempt.peer.createDataChannel("control", init);
    attempt.channel.registerObserver(new DataChannel.Observer() {
      // Any drain of the send buffer retries a coalesced pointer move held back by backpressure.
      @Override public void onBufferedAmountChange(long previousAmount) {
        current(attempt, () -> flushPointer(attempt));
      }
      @Override public void onStateChange() {
        current(attempt, () -> {
          // On open, monitors are requested first; connected() still waits for the first video
          // frame as well.
          if (attempt.channel.state() == DataChannel.State.OPEN) {
            send(attempt, object("type", "get_monitors"), true);
            connected(attempt);
          } else if (attempt.channel.state() == DataChannel.State.CLOSED) {
            fail(attempt, "PC 제어 연결이 종료되었습니다. 다시 연결해주세요.", "peer_failed");
          }
        });
      }
      @Override public void onMessage(DataChannel.Buffer buffer) {
        // Binary messages and text over 64 KiB are dropped. The bytes are decoded on the callback
        // thread and handled on the main looper.
        if (!buffer.binary && buffer.data.remaining() <= MAX_MESSAGE_BYTES) {
          byte[] bytes = new byte[buffer.data.remaining()];
          buffer.data.get(bytes);
          String text = new String(bytes, StandardCharsets.UTF_8);
          current(attempt, () -> message(attempt, text));
        }
      }
    });
  }

  /**
   * Polls every 100 ms until ICE gathering completes or the deadline passes, then sends whatever
   * candidates the local description holds, because candidates travel inside the SDP rather than
   * one by one.
   */
  private void awaitIce(Attempt attempt, long deadline) {
    if (!valid(attempt)) return;
    if (attempt.peer.iceGatheringState() != PeerConnection.IceGatheringState.COMPLETE
        && SystemClock.elapsedRealtime() < deadline) {
      main.postDelayed(() -> awaitIce(attempt, deadline), 100);
      return;
    }
    SessionDescription local = attempt.peer.getLocalDescription();
    // A null or empty local SDP means there is nothing to send, so the attempt fails.
    if (local == null || local.description.isEmpty()) {
      fail(attempt, "PC 연결 정보를 만들지 못했습니다.");
      return;
    }
    attempt.offer = local.description;
    // authTime is in Unix milliseconds.
    attempt.authTime = System.currentTimeMillis();
    // The proof is computed on the network thread and binds the session, target, source number,
    // authTime and offer SDP.
    async(attempt, () -> {
      String proof = Protocol.authenticationProof(attempt.key,
          Protocol.authenticationText(attempt.session, attempt.target,
              attempt.identity.number, attempt.authTime, attempt.offer, null));
      // Request body; the offer is sent as a JSON string nested inside it, carrying auth version
      // 2, authTime and the proof.
      JSONObject result = object("action", "create",
          "sessionId", attempt.session,
          "targetNumber", attempt.target,
          "sourceNumber", attempt.identity.number,
          "ownerToken", attempt.identity.ownerToken,
          "offer", object("type", "offer", "sdp", attempt.offer,
              "authVersion", 2,
              "authTime", attempt.authTime,
              "authProof", proof).toString());
      return request(attempt, "/api/signals", result);
    }, response -> {
      // Both created and sourceVerified must be exactly true; anything else means the server did
      // not accept this phone's registration.
      if (!Boolean.TRUE.equals(response.opt("created"))
          || !Boolean.TRUE.equals(response.opt("sourceVerified"))) {
        fail(attempt, "휴대폰 등록 인증을 확인하지 못했습니다. 잠시 후 다시 연결해주세요.");
        return;
      }
      attempt.signalCreated = true;
      phase(attempt, "waiting_host");
      // From here the attempt waits for the PC by polling.
      poll(attempt);
    });
  }

  /**
   * Asks the server for the PC's answer. A rejection or expiry fails the attempt, a verified
   * answer is applied, and any other reply re-polls 750 ms after it arrives.
   */
  private void poll(Attempt attempt) {
    if (!valid(attempt)) return;
    async(attempt, () -> request(attempt, "/api/signals", object("action", "poll-answer",
        "sessionId", attempt.session,
        "sourceNumber", attempt.identity.number,
        "ownerToken", attempt.identity.ownerToken)), response -> {
      // A missing state is treated as legacy_wait, which shares rank 5 with received.
      String state = response.optString("state", "legacy_wait");
      if ("rejected".equals(state)) {
        fail(attempt, rejection(response.optString("reason")));
        return;
      }
      if ("expired".equals(state)) {
        fail(attempt, "접속 요청이 만료되었습니다. 다시 연결해주세요.");
        return;
      }
      if (response.opt("answer") instanceof String) {
        // The answer is itself a JSON string; a parse error reaches async(), which fails the
        // attempt.
        JSONObject answer = new JSONObject(response.getString("answer"));
        Object signedAt = answer.opt("authTime");
        Object version = answer.opt("authVersion");
        // Requires integral numeric authTime and authVersion, version exactly 2, and string proof
        // and sdp, then verifies the proof against this attempt's key and offer. A version of 2.0
        // passes the integer check, while 2.5 fails.
        if (!(signedAt instanceof Number) || !(version instanceof Number)
            || !integer((Number) signedAt)
            || !integer((Number) version)
            || ((Number) version).longValue() != 2L
            || !(answer.opt("authProof") instanceof String)
            || !(answer.opt("sdp") instanceof String)
            || !Protocol.verifyAnswer(attempt.key, attempt.session,
                attempt.target, attempt.identity.number, attempt.authTime,
                attempt.offer, answer.optString("type"), answer.getString("sdp"),
                ((Number) version).intValue(), ((Number) signedAt).longValue(),
                answer.getString("authProof"))) {
          fail(attempt,
              "상대 PC 인증 확인에 실패했습니다. 비밀번호와 PC의 HoraDesk 업데이트를 확인하세요.");
          return;
        }
        // The key is no longer needed once the answer is verified, so it is wiped before the
        // remote description is applied.
        Protocol.wipe(attempt.key);
        attempt.key = null;
        phase(attempt, "connecting");
        attempt.peer.setRemoteDescription(new DescriptionObserver(attempt) {
          @Override public void onSetSuccess() {
            // Stats sampling starts only after the answer is applied, so it covers the connecting
            // stretch.
            current(attempt, () -> sampleConnecting(attempt));
          }
        }, new SessionDescription(SessionDescription.Type.ANSWER, answer.getString("sdp")));
        return;
      }
      // Known waiting states advance the phase. phase() ignores lower ranks, so legacy_wait (5)
      // after awaiting_approval (6) changes nothing, and unknown states just keep polling.
      if (Arrays.asList("waiting_host", "received", "awaiting_approval",
          "preparing_connection", "legacy_wait")
          .contains(state)) {
        phase(attempt, state);
      }
      main.postDelayed(() -> poll(attempt), 750);
    });
  }

  /**
   * True when the number has no fractional part: 1.0 passes and 1.5 fails. NaN also fails, because
   * NaN equals nothing.
   */
  private boolean integer(Number value) {
    return value.doubleValue() == value.longValue();
  }

  /**
   * Adapter that runs IceDiagnostics tasks and timers on the main handler, so they share the
   * thread with the session state.
   */
  private IceDiagnostics.Scheduler diagnosticScheduler() {
    return new IceDiagnostics.Scheduler() {
      @Override public void dispatch(Runnable task) {
        main.post(task);
      }

      @Override public void after(Runnable task, long delayMilliseconds) {
        main.postDelayed(task, delayMilliseconds);
      }
      @Override public void remove(Runnable task) {
        main.removeCallbacks(task);
      }
    };
  }

  /**
   * Starts periodic stats sampling once per attempt while it is connecting. It is skipped after
   * connection or after diagnostics began. Each sample is summarized with reason app_timeout and
   * the peer's current states.
   */
  private void sampleConnecting(Attempt attempt) {
    if (!valid(attempt) || attempt.connected || attempt.diagnosticsStarted
        || attempt.diagnosticSampling != null) return;
    attempt.diagnosticSampling = new IceDiagnostics.Sampling(
        diagnosticScheduler(),
        SystemClock::elapsedRealtime,
        callback -> attempt.peer.getStats(callback::accept),
        sample -> IceDiagnostics.summarize(
            sample,
            BuildConfig.VERSION_NAME,
            "app_timeout",
            attempt.peer.iceConnectionState().name(),
            attempt.peer.connectionState().name(),
            attempt.peer.iceGatheringState().name(),
            SystemClock.elapsedRealtime() - attempt.started));
    attempt.diagnosticSampling.start();
  }

  /**
   * One-shot report, sent only after the server created the signal. It stops sampling and keeps
   * its summary, then snapshots the peer states. Stats are captured asynchronously and merged with
   * the recent sample before upload.
   */
  private void diagnose(Attempt attempt, String reason, boolean failedClosed) {
    if (!valid(attempt) || attempt.diagnosticsStarted || !attempt.signalCreated
        || attempt.identity == null || attempt.peer == null) return;
    attempt.diagnosticsStarted = true;
    // Recorded so teardown knows whether to keep the peer alive for this capture or to cancel it.
    attempt.diagnosticFailure = failedClosed;
    String sampleSummary = attempt.diagnosticSampling == null
        ? null
        : attempt.diagnosticSampling.stop();
    attempt.diagnosticSampling = null;
    // Values are copied into locals so the capture callback never reads the Attempt after
    // teardown.
    String session = attempt.session;
    String source = attempt.identity.number;
    String owner = attempt.identity.ownerToken;
    final String iceConnectionState;
    final String peerConnectionState;
    final String gatheringState;
    // If any state getter throws, diagnostics are abandoned; diagnosticsStarted stays true, so no
    // retry happens.
    try {
      iceConnectionState = attempt.peer.iceConnectionState().name();
      peerConnectionState = attempt.peer.connectionState().name();
      gatheringState = attempt.peer.iceGatheringState().name();
    } catch (RuntimeException ignored) {
      return;
    }
    long elapsed = SystemClock.elapsedRealtime() - attempt.started;
    attempt.diagnosticCapture = new IceDiagnostics.Capture(
        diagnosticScheduler(),
        result -> {
          try {
            JSONObject diagnostics = IceDiagnostics.summarize(
                result,
                BuildConfig.VERSION_NAME,
                reason,
                iceConnectionState,
                peerConnectionState,
                gatheringState,
                elapsed);
            diagnostics = IceDiagnostics.withRecent(diagnostics, sampleSummary);
            String body = object(
                "action", "diagnostics",
                "sessionId", session,
                "sourceNumber", source,
                "ownerToken", owner,
                "diagnostics", diagnostics).toString();
            // Skipped after dispose; when the upload queue is full, the executor's discard policy
            // drops it.
            if (!disposed) diagnosticNetwork.execute(() -> postDiagnostics(body));
          } catch (RuntimeException ignored) {
            // The failed connection remains closed even if diagnostics fail.
          } finally {
            // Releases a retained peer whether or not the report could be built.
            releaseDiagnosticPeer(attempt);
          }
        });
    attempt.diagnosticCapture.start(callback -> attempt.peer.getStats(callback::accept));
  }

  /**
   * Best-effort upload with 1.5-second timeouts and no redirects. The response code is read only
   * to complete the exchange.
   */
  private void postDiagnostics(String body) {
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(origin + "/api/signals")
          .openConnection();
      connection.setConnectTimeout(1_500);
      connection.setReadTimeout(1_500);
      connection.setUseCaches(false);
      connection.setInstanceFollowRedirects(false);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Type", "application/json");
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      connection.setDoOutput(true);
      connection.setFixedLengthStreamingMode(bytes.length);
      try (OutputStream output = connection.getOutputStream()) {
        output.write(bytes);
      }
      connection.getResponseCode();
    } catch (Exception ignored) {
      // Diagnostics are best effort and never affect connection setup.
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  /**
   * Can be called twice: the field is cleared before closing, so a second call finds null and only
   * removes the attempt from the set.
   */
  private void releaseDiagnosticPeer(Attempt attempt) {
    PeerConnection peer = attempt.diagnosticPeer;
    attempt.diagnosticPeer = null;
    diagnosticRetiring.remove(attempt);
    if (peer != null) {
      peer.close();
      peer.dispose();
    }
  }

  /**
   * Keeps the first video track, hands it to the UI, and attaches a sink that flags the first
   * decoded frame.
   */
  private void videoTrack(Attempt attempt, VideoTrack track) {
    if (attempt.video != null) return;
    attempt.video = track;
    // The sink runs for every frame; compareAndSet makes only the first one post work to the main
    // thread.
    attempt.firstFrame = frame -> {
      if (attempt.framePosted.compareAndSet(false, true)) {
        current(attempt, () -> {
          attempt.hasFrame = true;
          connected(attempt);
        });
      }
    };
    track.addSink(attempt.firstFrame);
    events.onVideoTrack(track);
  }

  /**
   * Completes setup once both a frame has arrived and the channel is open. Each of those events
   * calls this, so whichever happens second succeeds. It cancels the phase timer and reports
   * success diagnostics.
   */
  private void connected(Attempt attempt) {
    if (!valid(attempt) || attempt.connected || !attempt.hasFrame
        || attempt.channel.state() != DataChannel.State.OPEN) return;
    attempt.connected = true;
    if (attempt.timeout != null) main.removeCallbacks(attempt.timeout);
    events.onState("연결되었습니다.", true);
    diagnose(attempt, "connected", false);
  }

  /**
   * The first drop releases held inputs and arms an 8-second failure timer; a repeat drop while it
   * is pending does nothing. Inputs are released before the timer is set, though release sends
   * bypass that check either way.
   */
  private void disconnectedTemporarily(Attempt attempt) {
    if (attempt.disconnectTimeout != null) return;
    releaseInputs();
    events.onState("네트워크 연결을 복구하고 있습니다.", attempt.connected);
    attempt.disconnectTimeout = () -> fail(
        attempt,
        "PC와의 네트워크 연결이 끊겼습니다. 인터넷 연결을 확인하고 다시 연결해주세요.",
        "app_timeout");
    main.postDelayed(attempt.disconnectTimeout, 8_000);
  }

  /**
   * Clears the grace timer and re-announces a controllable session if it had already connected.
   */
  private void restored(Attempt attempt) {
    if (attempt.disconnectTimeout == null) return;
    main.removeCallbacks(attempt.disconnectTimeout);
    attempt.disconnectTimeout = null;
    if (attempt.connected) events.onState("연결되었습니다.", true);
  }

  /**
   * Accepts only phases ranked above the current one, and only before connection. Each accepted
   * phase replaces the timer with min(phase seconds, time left to the deadline), floored at 0.
   * Entering received 100 s after start arms min(45000, 20000) = 20000 ms, so a phase past the
   * deadline fires immediately.
   */
  private void phase(Attempt attempt, String value) {
    if (!valid(attempt) || attempt.connected || attempt.phase.equals(value)
        || rank(value) <= rank(attempt.phase)) return;
    attempt.phase = value;
    Log.i("SolvoTixRTC", "phase " + value);
    if (attempt.timeout != null) main.removeCallbacks(attempt.timeout);
    String message;
    int seconds;
    switch (value) {
      case "checking_pc":
        message = "PC의 온라인 상태를 확인하고 있습니다.";
        seconds = 15;
        break;
      case "registering_phone":
        message = "휴대폰 고유번호를 확인하고 있습니다.";
        seconds = 30;
        break;
      case "preparing_offer":
        message = "앱에서 화면 연결을 준비하고 있습니다.";
        seconds = 20;
        break;
      case "waiting_host":
        message = "연결 요청을 보냈습니다. PC 응답을 기다립니다.";
        seconds = 18;
        break;
      case "received":
        message = "PC가 요청을 받았습니다. 인증 또는 승인을 기다립니다.";
        seconds = 45;
        break;
      case "awaiting_approval":
        message = "상대 PC의 HoraDesk에서 접속 허용을 눌러주세요.";
        seconds = 40;
        break;
      case "preparing_connection":
        message = "PC에서 접속을 허용했습니다. 화면을 준비합니다.";
        seconds = 25;
        break;
      case "connecting":
        message = "PC 인증 완료 · 화면과 제어 연결을 맺고 있습니다.";
        seconds = 25;
        break;
      default:
        message = "상대 PC의 인증 또는 접속 승인을 기다립니다.";
        seconds = 45;
        break;
    }
    // The timer fails with reason app_timeout, which only yields diagnostics if the offer was
    // already created.
    attempt.timeout = () -> fail(attempt, timeoutMessage(value), "app_timeout");
    long remaining = attempt.deadline - SystemClock.elapsedRealtime();
    main.postDelayed(attempt.timeout, Math.max(0, Math.min(seconds * 1_000L, remaining)));
    events.onState(message, false);
  }

  /**
   * received and legacy_wait share rank 5. Unknown names, and "", rank 0, so phase() never accepts
   * them.
   */
  private int rank(String value) {
    switch (value) {
      case "checking_pc": return 1;
      case "registering_phone": return 2;
      case "preparing_offer": return 3;
      case "waiting_host": return 4;
      case "received":
      case "legacy_wait": return 5;
      case "awaiting_approval": return 6;
      case "preparing_connection": return 7;
      case "connecting": return 8;
      default: return 0;
    }
  }

  /**
   * received and legacy_wait fall to the default message; connecting reuses networkFailure().
   */
  private String timeoutMessage(String phase) {
    switch (phase) {
      case "checking_pc":
        return "PC 상태를 확인하지 못했습니다. 휴대폰 인터넷 연결을 확인해주세요.";
      case "registering_phone":
        return "휴대폰 고유번호 확인 시간이 지났습니다. 인터넷 연결을 확인하고 다시 연결해주세요.";
      case "preparing_offer":
        return "앱에서 연결 정보를 준비하지 못했습니다. 다시 연결해주세요.";
      case "waiting_host":
        return "PC가 요청을 받지 못했습니다. PC의 HoraDesk 공유 상태와 인터넷을 확인해주세요.";
      case "awaiting_approval":
        return "PC 접속 승인 시간이 지났습니다. 상대 PC에서 승인할 수 있을 때 다시 연결해주세요.";
      case "preparing_connection":
        return "PC가 허용했지만 화면 준비가 지연됩니다. PC의 HoraDesk 상태를 확인해주세요.";
      case "connecting":
        return networkFailure();
      default:
        return "PC 인증 또는 승인 시간이 지났습니다. PC의 HoraDesk 비밀번호와 공유 상태를 확인해주세요.";
    }
  }

  /**
   * Reads `active` rather than taking a parameter. If ICE reached connected or completed, the
   * message says whether video or the control channel was missing; otherwise it says the media
   * path never formed.
   */
  private String networkFailure() {
    Attempt attempt = active;
    if (attempt != null && attempt.peer != null
        && (attempt.peer.iceConnectionState()
            == PeerConnection.IceConnectionState.CONNECTED
        || attempt.peer.iceConnectionState()
            == PeerConnection.IceConnectionState.COMPLETED)) {
      if (!attempt.hasFrame) {
        return "네트워크는 연결됐지만 PC 화면을 받지 못했습니다. PC의 HoraDesk 상태를 확인해주세요.";
      }
      return "PC 화면은 받았지만 제어 채널을 연결하지 못했습니다. 다시 연결해주세요.";
    }
    return "PC 인증은 완료됐지만 휴대폰과 PC 사이의 화면 전송 경로를 연결하지 못했습니다. 다시 연결해주세요.";
  }

  /**
   * Maps the server's rejection reason to a message; an empty or unknown reason gets the default
   * text.
   */
  private String rejection(String reason) {
    switch (reason) {
      case "approval_busy": return "상대 PC에서 다른 접속 요청을 확인 중입니다. 잠시 후 다시 연결하세요.";
      case "approval_denied": return "상대 PC에서 접속을 거절했거나 승인 시간이 지났습니다.";
      case "expired_proof": return "요청이 만료되었거나 기기 시간 차이가 큽니다. 양쪽 날짜와 시간 자동 설정을 확인해주세요.";
      case "authentication_failed": return "PC가 인증을 거절했습니다. Windows 비밀번호가 아닌 HoraDesk 상시 접속 비밀번호를 확인하세요.";
      case "password_not_configured": return "PC에 상시 접속 비밀번호가 없습니다. 비밀번호를 비우고 PC에서 접속을 승인해주세요.";
      case "settings_changed": return "PC 공유 또는 보안 설정이 바뀌었습니다. 다시 연결해주세요.";
      case "session_limit": return "PC의 동시 접속 한도에 도달했습니다. 다른 연결을 종료해주세요.";
      case "rate_limited": return "접속 시도가 많아 잠시 제한되었습니다. 잠시 후 다시 시도해주세요.";
      case "sharing_stopped": return "상대 PC의 화면 공유가 중지되어 있습니다.";
      default: return "상대 PC가 화면 연결을 준비하지 못했습니다. HoraDesk 상태와 업데이트를 확인하세요.";
    }
  }

  /**
   * Runs job on the network thread and done on the main looper, each gated on the attempt still
   * being valid. Exceptions from either step fail the attempt. A byte[] result that arrives after
   * cancellation is wiped instead of delivered.
   */
  private <T> void async(Attempt attempt, Job<T> job, Done<T> done) {
    if (!valid(attempt)) return;
    network.execute(() -> {
      final T result;
      try {
        if (attempt.cancelled.get()) throw new InterruptedException();
        result = job.run();
      } catch (Exception e) {
        current(attempt, () -> fail(attempt, safeError(e)));
        return;
      }
      main.post(() -> {
        if (!valid(attempt)) {
          if (result instanceof byte[]) Protocol.wipe((byte[]) result);
          return;
        }
        try { done.accept(result); } catch (Exception e) { fail(attempt, safeError(e)); }
      });
    });
  }

  /**
   * SocketTimeoutException is an IOException, so it must be tested first. Other exceptions show
   * their own message only if it contains Korean text; anything else, a null message included,
   * gets the generic text.
   */
  private String safeError(Exception error) {
    if (error instanceof SocketTimeoutException) {
      return "연결 서버 응답 시간이 지났습니다. 인터넷 연결을 확인하고 다시 시도해주세요.";
    } else if (error instanceof JSONException) {
      return "연결 서버 응답이 올바르지 않습니다. 다시 연결해주세요.";
    } else if (error instanceof IOException) {
      return "연결 서버에 접속하지 못했습니다. 인터넷 연결을 확인해주세요.";
    }
    String message = error.getMessage();
    if (message != null && message.matches("(?s).*[가-힣].*")) return message;
    return "연결을 준비하지 못했습니다. 다시 시도해주세요.";
  }

  /**
   * GET when body is null, POST JSON otherwise, with 8-second timeouts and no caching or
   * redirects. The connection is published on the attempt so teardown can abort it, and it is
   * cleared only if it is still the one published.
   */
  private JSONObject request(Attempt attempt, String path, JSONObject body) throws Exception {
    if (attempt.cancelled.get()) throw new InterruptedException();
    HttpURLConnection connection = (HttpURLConnection) new URL(origin + path).openConnection();
    attempt.http = connection;
    try {
      connection.setConnectTimeout(8_000);
      connection.setReadTimeout(8_000);
      connection.setUseCaches(false);
      connection.setInstanceFollowRedirects(false);
      connection.setRequestProperty("Accept", "application/json");
      if (body != null) {
        byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(data.length);
        try (OutputStream output = connection.getOutputStream()) { output.write(data); }
      }
      if (attempt.cancelled.get()) throw new InterruptedException();
      int status = connection.getResponseCode();
      // For a non-2xx status, up to 8 KiB of the error body is read, and its "error" field is kept
      // only if it looks like a short snake_case code.
      if (status < 200 || status >= 300) {
        String code = "";
        try (InputStream errors = connection.getErrorStream()) {
          if (errors != null) {
            String parsedCode = readResponse(attempt, errors, 8192).optString("error");
            if (parsedCode.matches("[a-z_]{1,64}")) code = parsedCode;
          }
        } catch (Exception ignored) {
          // The status alone is reported when the error body is unreadable.
        }
        throw new HttpFailure(status, code);
      }
      // A declared length over 1 MiB is refused up front; an unknown length (-1) passes, and
      // readResponse enforces the same limit while reading.
      if (connection.getContentLengthLong() > 1_048_576) {
        throw new Exception("연결 서버 응답이 너무 큽니다.");
      }
      try (InputStream input = connection.getInputStream()) {
        return readResponse(attempt, input, 1_048_576);
      }
    } finally {
      connection.disconnect();
      if (attempt.http == connection) attempt.http = null;
    }
  }

  /**
   * Reads into memory in 8 KiB chunks. It throws when the total would exceed limit: with a limit
   * of 8192, a first read of 8192 bytes is kept, and one more byte fails. It also throws after 10
   * seconds overall, checked between reads.
   */
  private JSONObject readResponse(Attempt attempt, InputStream input, int limit) throws Exception {
    try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      long deadline = SystemClock.elapsedRealtime() + 10_000;
      for (int count; (count = input.read(buffer)) != -1; ) {
        if (attempt.cancelled.get()) throw new InterruptedException();
        if (output.size() + count > limit || SystemClock.elapsedRealtime() > deadline) {
          throw new Exception("연결 서버 응답을 읽지 못했습니다. 다시 시도해주세요.");
        }
        output.write(buffer, 0, count);
      }
      return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
    }
  }

  /**
   * Handles one control-channel message by its type; unknown types and malformed JSON are ignored.
   */
  private void message(Attempt attempt, String text) {
    try {
      JSONObject object = new JSONObject(text);
      switch (object.optString("type")) {
        case "monitors":
          JSONArray array = object.optJSONArray("items");
          ArrayList<Monitor> monitors = new ArrayList<>();
          // Looks at no more than the first 32 entries and skips invalid ones; an empty result is
          // not reported, so the previous list stays.
          for (int i = 0; array != null && i < Math.min(32, array.length()); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) continue;
            int id = item.optInt("id"), width = item.optInt("width"), height = item.optInt("height");
            if (id > 0 && width > 0 && width <= 16384 && height > 0 && height <= 16384) {
              monitors.add(new Monitor(id, width, height));
            }
          }
          if (!monitors.isEmpty()) events.onMonitors(Collections.unmodifiableList(monitors));
          break;
        case "control":
          // feature defaults to "control". Only that feature changes permission, and losing it
          // releases held inputs; other features are just forwarded.
          if (object.opt("allowed") instanceof Boolean) {
            String feature = object.optString("feature", "control");
            boolean allowed = object.getBoolean("allowed");
            if ("control".equals(feature)) {
              attempt.allowed = allowed;
              if (!allowed) releaseInputs();
            }
            events.onPermission(allowed, feature);
          }
          break;
        case "text_focus":
          Object focusRequestId = object.opt("requestId");
          // Accepted only when the id is an integer equal to the outstanding positive request and
          // both flags are booleans.
          if (focusRequestId instanceof Number
              && integer((Number) focusRequestId)
              && ((Number) focusRequestId).longValue() == attempt.textFocusRequest
              && attempt.textFocusRequest > 0
              && object.opt("editable") instanceof Boolean
              && object.opt("password") instanceof Boolean) {
            // Consumes the id, so a duplicate reply is ignored; the id is consumed even when
            // control is denied and nothing is delivered.
            attempt.textFocusRequest++;
            if (attempt.allowed) events.onTextFocus(
                object.getBoolean("editable"),
                object.getBoolean("password"));
          }
          break;
        case "cursor_mode":
          if (object.opt("embedded") instanceof Boolean) {
            events.onCursorMode(object.getBoolean("embedded"));
          }
          break;
        case "error":
        case "clipboard_error":
          String value = object.optString("message");
          if (!value.isEmpty()) {
            // Server-supplied text is cut to 300 characters before being shown.
            events.onState(value.substring(0, Math.min(300, value.length())), attempt.connected);
          }
          break;
      }
    } catch (JSONException ignored) {
      // Malformed messages are ignored.
    }
  }

  public boolean isConnected() {
    Attempt attempt = active;
    return attempt != null && attempt.connected;
  }
  public boolean isActive() { return active != null && !disposed; }

  /**
   * Sends only on the main looper while connected. The object is copied through its string form,
   * so fields added by send() do not change the caller's object.
   */
  public boolean sendJson(JSONObject object) {
    Attempt attempt = active;
    if (attempt == null || !attempt.connected
        || Looper.myLooper() != Looper.getMainLooper() || object == null) return false;
    try {
      return send(attempt, new JSONObject(object.toString()), false);
    } catch (JSONException ignored) {
      return false;
    }
  }

  /**
   * Clamps to 0..32767 and stores the move as pending; it returns true even when backpressure
   * defers the actual send.
   */
  public boolean sendPointer(int x, int y) {
    Attempt attempt = active;
    if (!ready(attempt)) return false;
    attempt.pointer = object("type", "move", "x", coordinate(x), "y", coordinate(y));
    flushPointer(attempt);
    return true;
  }

  /**
   * If more than 64 KiB is buffered, one retry is scheduled 16 ms later and the newest move waits;
   * above 256 KiB the session fails. Otherwise the pending move is sent and cleared.
   */
  private void flushPointer(Attempt attempt) {
    if (!valid(attempt) || attempt.pointer == null || attempt.channel == null
        || attempt.channel.state() != DataChannel.State.OPEN) return;
    if (attempt.channel.bufferedAmount() > MAX_MESSAGE_BYTES) {
      if (!attempt.pointerScheduled) {
        attempt.pointerScheduled = true;
        main.postDelayed(() -> {
          attempt.pointerScheduled = false;
          flushPointer(attempt);
        }, 16);
      }
      if (attempt.channel.bufferedAmount() > MAX_MESSAGE_BYTES * 4) {
        fail(attempt, "제어 전송이 지연되어 연결을 종료했습니다. 다시 연결해주세요.");
      }
      return;
    }
    JSONObject pointer = attempt.pointer;
    attempt.pointer = null;
    send(attempt, pointer, false);
  }

  /**
   * No readiness check here: a button-down passes send()'s permission and grace gates, while a
   * button-up is sent as a release so it gets through even when control is denied.
   */
  public boolean mouse(String button, boolean down, Integer x, Integer y) {
    Attempt attempt = active;
    if (attempt == null || !Arrays.asList("left", "middle", "right").contains(button)) return false;
    JSONObject message = pointMessage(attempt,
        object("type", "mouse", "button", button, "down", down), x, y);
    if (message == null) return false;
    return send(attempt, message, !down);
  }

  /**
   * Delta is clamped to ±120, so 300 becomes 120.
   */
  public boolean wheel(int delta, Integer x, Integer y) {
    Attempt attempt = active;
    if (!ready(attempt)) return false;
    JSONObject message = pointMessage(attempt,
        object("type", "wheel", "delta", Math.max(-120, Math.min(120, delta))), x, y);
    return message != null && send(attempt, message, false);
  }

  /**
   * Without coordinates, any pending move is flushed first so the event lands at the latest
   * position, and a failed flush aborts the event. With coordinates, the pending move is dropped
   * because this event carries its own position.
   */
  private JSONObject pointMessage(Attempt attempt, JSONObject message, Integer x, Integer y) {
    if (x == null || y == null) {
      if (attempt.pointer != null) {
        JSONObject pending = attempt.pointer; attempt.pointer = null;
        if (!send(attempt, pending, false)) return null;
      }
      return message;
    }
    attempt.pointer = null;
    try { message.put("x", coordinate(x)); message.put("y", coordinate(y)); } catch (JSONException ignored) { return null; }
    return message;
  }

  /**
   * Value and code must be 1..80 characters. A repeated down for a code already held returns true
   * without sending, and a key-up is sent as a release.
   */
  public boolean key(String value, String code, boolean down) {
    Attempt attempt = active;
    if (attempt == null || value == null || code == null
        || value.isEmpty() || code.isEmpty()
        || value.length() > 80 || code.length() > 80) return false;
    // Suppresses auto-repeat downs so the PC sees one press per physical hold.
    if (down && attempt.keys.containsKey(code)) return true;
    return send(attempt, object("type", "key", "key", value, "code", code, "down", down), !down);
  }

  /**
   * Up to 65536 characters, but send() also caps the encoded message at 64 KiB: 30000 three-byte
   * characters are 90000 bytes and are refused with a state message.
   */
  public boolean text(String value) {
    if (value == null || value.isEmpty() || value.length() > 65536) return false;
    return sendJson(object("type", "clipboard_paste", "text", value));
  }

  /**
   * Bumping the id makes any in-flight focus reply mismatch and be ignored.
   */
  public void cancelTextFocus() {
    Attempt attempt = active;
    if (attempt != null) ++attempt.textFocusRequest;
  }

  /**
   * Pre-increment gives the new request a fresh id that the reply must echo.
   */
  public boolean requestTextFocus() {
    Attempt attempt = active;
    if (!ready(attempt)) return false;
    return send(attempt, object("type", "text_focus", "requestId", ++attempt.textFocusRequest), false);
  }

  public boolean inputText(String value) {
    if (value == null || value.isEmpty() || value.length() > 4096) return false;
    return sendJson(object("type", "text_input", "text", value));
  }
  /**
   * Monitor selection is one of the message types send() allows while control is denied.
   */
  public boolean monitor(int id) {
    return id > 0 && sendJson(object("type", "monitor", "id", id));
  }

  private int coordinate(int value) { return Math.max(0, Math.min(32767, value)); }

  /**
   * Input gate: main looper, current attempt, connected, control allowed, no grace timer, and the
   * channel open.
   */
  private boolean ready(Attempt attempt) {
    return Looper.myLooper() == Looper.getMainLooper()
        && valid(attempt) && attempt.connected && attempt.allowed
        && attempt.disconnectTimeout == null && attempt.channel != null
        && attempt.channel.state() == DataChannel.State.OPEN;
  }

  /**
   * Sends one JSON message on the control channel and records which keys and buttons it leaves
   * held down.
   */
  private boolean send(Attempt attempt, JSONObject object, boolean release) {
    String type = object.optString("type");
    // These types pass even without control permission, but they are still refused during the
    // grace period.
    boolean allowedWhileDenied = "get_monitors".equals(type) || "monitor".equals(type);
    // Release messages skip the permission and grace checks but still need an open channel of the
    // current attempt.
    if (!valid(attempt) || attempt.channel == null
        || attempt.channel.state() != DataChannel.State.OPEN
        || (!release && (!attempt.allowed && !allowedWhileDenied
            || attempt.disconnectTimeout != null))) return false;
    // More than 256 KiB already buffered fails the session rather than queueing further input.
    if (attempt.channel.bufferedAmount() > MAX_MESSAGE_BYTES * 4) {
      fail(attempt, "제어 전송이 지연되어 연결을 종료했습니다. 다시 연결해주세요.");
      return false;
    }
    try {
      if (Arrays.asList("move", "mouse", "wheel").contains(type)) {
        // Sequence numbers go only on pointer-style messages, in send order.
        object.put("inputSeq", ++attempt.inputSequence);
      }
      byte[] bytes = object.toString().getBytes(StandardCharsets.UTF_8);
      // The size is checked after encoding, so the limit counts UTF-8 bytes including JSON
      // escaping.
      if (bytes.length > MAX_MESSAGE_BYTES) {
        events.onState("입력할 내용이 너무 깁니다. 나누어 보내주세요.", attempt.connected);
        return false;
      }
      if (!attempt.channel.send(new DataChannel.Buffer(ByteBuffer.wrap(bytes), false))) {
        fail(attempt, "제어 명령을 보내지 못했습니다. 다시 연결해주세요.");
        return false;
      }
      // Held keys and buttons are updated only after a successful send, so tracking matches what
      // the PC received.
      if ("key".equals(type)) {
        if (object.optBoolean("down"))
          attempt.keys.put(object.optString("code"), object.optString("key"));
        else attempt.keys.remove(object.optString("code"));
      } else if ("mouse".equals(type)) {
        if (object.optBoolean("down")) attempt.buttons.add(object.optString("button"));
        else attempt.buttons.remove(object.optString("button"));
      }
      return true;
    } catch (Exception ignored) {
      fail(attempt, "제어 연결이 종료되었습니다. 다시 연결해주세요.");
      return false;
    }
  }

  /**
   * Drops the pending move, sends key-ups in reverse press order and then button-ups as releases,
   * and clears tracking whether or not the sends succeeded.
   */
  public void releaseInputs() {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      main.post(this::releaseInputs);
      return;
    }
    Attempt attempt = active;
    if (attempt == null) return;
    attempt.pointer = null;
    List<String> codes = new ArrayList<>(attempt.keys.keySet());
    Collections.reverse(codes);
    for (String code : codes) {
      send(attempt, object("type", "key", "key", attempt.keys.get(code),
          "code", code, "down", false), true);
    }
    for (String button : new ArrayList<>(attempt.buttons)) {
      send(attempt, object("type", "mouse", "button", button, "down", false), true);
    }
    attempt.keys.clear();
    attempt.buttons.clear();
  }

  public void disconnect() {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      main.post(this::disconnect);
      return;
    }
    disconnectInternal(true);
  }

  /**
   * Tears down the current attempt, if any, and resets the UI's monitors, cursor and permission in
   * every case. Clearing active first makes every queued callback for this attempt fail valid().
   */
  private void disconnectInternal(boolean notify) {
    Attempt attempt = active;
    active = null;
    if (attempt != null) {
      attempt.cancelled.set(true);
      // Sampling is stopped without a report; a success capture is cancelled, but a failure
      // capture keeps running.
      if (attempt.diagnosticSampling != null) {
        attempt.diagnosticSampling.stop();
        attempt.diagnosticSampling = null;
      }
      if (!attempt.diagnosticFailure && attempt.diagnosticCapture != null) {
        attempt.diagnosticCapture.cancel();
      }
      if (attempt.passwordCharacters != null) {
        Arrays.fill(attempt.passwordCharacters, '\0');
      }
      // Aborts a blocked request so the network thread can reach its cancellation check.
      if (attempt.http != null) attempt.http.disconnect();
      if (attempt.timeout != null) main.removeCallbacks(attempt.timeout);
      if (attempt.disconnectTimeout != null) {
        main.removeCallbacks(attempt.disconnectTimeout);
      }
      if (attempt.channel != null) {
        // Unregistered before closing, so the channel's own CLOSED transition cannot call fail().
        attempt.channel.unregisterObserver();
        try {
          // Release messages are written straight to the channel because send() would refuse them
          // now that active is null; they are skipped when the channel is closed or congested.
          if (attempt.channel.state() == DataChannel.State.OPEN
              && attempt.channel.bufferedAmount() <= MAX_MESSAGE_BYTES * 4) {
            List<String> codes = new ArrayList<>(attempt.keys.keySet());
            Collections.reverse(codes);
            for (String code : codes) {
              attempt.channel.send(new DataChannel.Buffer(ByteBuffer.wrap(object("type", "key",
                  "key", attempt.keys.get(code), "code", code, "down", false)
                  .toString().getBytes(StandardCharsets.UTF_8)), false));
            }
            for (String button : attempt.buttons) {
              attempt.channel.send(new DataChannel.Buffer(ByteBuffer.wrap(object("type",
                  "mouse", "button", button, "down", false,
                  "inputSeq", ++attempt.inputSequence)
                  .toString().getBytes(StandardCharsets.UTF_8)), false));
            }
          }
        } catch (RuntimeException ignored) {
          // Release messages are best effort while closing.
        }
      }
      // The UI drops the track before its sink is removed and the channel and peer are closed.
      events.onVideoTrack(null);
      if (attempt.video != null && attempt.firstFrame != null) {
        attempt.video.removeSink(attempt.firstFrame);
      }
      if (attempt.channel != null) {
        attempt.channel.close();
        attempt.channel.dispose();
      }
      if (attempt.peer != null) {
        // If a failure capture is still pending, the peer is kept for it and released by
        // releaseDiagnosticPeer; otherwise it is closed at once.
        if (attempt.diagnosticFailure && attempt.diagnosticCapture != null
            && attempt.diagnosticCapture.pending()) {
          attempt.diagnosticPeer = attempt.peer;
          diagnosticRetiring.add(attempt);
        } else {
          attempt.peer.close();
          attempt.peer.dispose();
        }
      }
      // Secrets and pending input are cleared even though the Attempt is no longer reachable
      // through active.
      Protocol.wipe(attempt.key);
      attempt.key = null;
      attempt.offer = null;
      attempt.pointer = null;
      attempt.keys.clear();
      attempt.buttons.clear();
    }
    events.onMonitors(Collections.emptyList());
    events.onCursorMode(false);
    events.onPermission(true, "control");
    if (notify) events.onState("연결을 종료했습니다.", false);
  }

  /**
   * One-time shutdown on the main looper. After the attempt is torn down, both executors are shut
   * down and retained diagnostic peers are released. The factory is disposed last, after its peers
   * are closed.
   */
  public void dispose() {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      main.post(this::dispose);
      return;
    }
    if (disposed) return;
    disconnectInternal(false);
    disposed = true;
    network.shutdownNow();
    diagnosticNetwork.shutdownNow();
    for (Attempt attempt : new ArrayList<>(diagnosticRetiring)) {
      attempt.diagnosticCapture.cancel();
      releaseDiagnosticPeer(attempt);
    }
    if (factory != null) { factory.dispose(); factory = null; }
  }
  private void fail(Attempt attempt, String message) {
    fail(attempt, message, null);
  }

  /**
   * Diagnostics start before teardown because diagnose() needs the attempt still active; a null
   * reason skips them.
   */
  private void fail(Attempt attempt, String message, String reason) {
    if (!valid(attempt)) return;
    if (reason != null) diagnose(attempt, reason, true);
    disconnectInternal(false);
    events.onState(message, false);
  }
  /**
   * An attempt is live only while it is the current one, not cancelled, and the session is not
   * disposed.
   */
  private boolean valid(Attempt attempt) {
    return attempt != null && active == attempt && !attempt.cancelled.get() && !disposed;
  }
  /**
   * Validity is checked when the task runs on the main looper, not when it is posted.
   */
  private void current(Attempt attempt, Runnable task) {
    main.post(() -> { if (valid(attempt)) task.run(); });
  }

  /**
   * Builds a JSONObject from alternating String keys and values; a JSONException is rethrown as
   * IllegalArgumentException.
   */
  private static JSONObject object(Object... parts) {
    JSONObject object = new JSONObject();
    try {
      for (int i = 0; i < parts.length; i += 2) object.put((String) parts[i], parts[i + 1]);
    } catch (JSONException e) { throw new IllegalArgumentException(e); }
    return object;
  }

  /**
   * Base SdpObserver that turns create or set failures into attempt failures; callers override
   * only the success callbacks they need.
   */
  private class DescriptionObserver implements SdpObserver {
    private final Attempt attempt;

    DescriptionObserver(Attempt attempt) {
      this.attempt = attempt;
    }

    @Override public void onCreateSuccess(SessionDescription description) {}
    @Override public void onCreateFailure(String error) {
      current(attempt, () -> fail(attempt, "앱에서 연결 정보를 만들지 못했습니다."));
    }
    @Override public void onSetSuccess() {}
    @Override public void onSetFailure(String error) {
      current(attempt, () -> fail(
          attempt,
          "PC 화면 연결 정보를 적용하지 못했습니다. PC의 HoraDesk 업데이트를 확인해주세요."));
    }
  }
}
