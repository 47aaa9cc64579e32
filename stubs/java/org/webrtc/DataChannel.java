/* Stand-in for the Android WebRTC library (org.webrtc): only the members this app calls. */
package org.webrtc;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** The "control" channel; its messages travel as lines over the peer's loopback socket. */
public class DataChannel {
  public static class Init {
    public boolean ordered;
  }

  public static class Buffer {
    public final ByteBuffer data;
    public final boolean binary;

    public Buffer(ByteBuffer data, boolean binary) {
      this.data = data;
      this.binary = binary;
    }
  }

  public interface Observer {
    void onBufferedAmountChange(long previousAmount);
    void onStateChange();
    void onMessage(Buffer buffer);
  }

  /**
   * The real enum also has CLOSING; here close() jumps straight to CLOSED.
   */
  public enum State { CONNECTING, OPEN, CLOSED }

  private final PeerConnection peer;
  private volatile Observer observer;
  private volatile State state = State.CONNECTING;

  DataChannel(PeerConnection peer) { this.peer = peer; }

  public void registerObserver(Observer observer) { this.observer = observer; }

  public void unregisterObserver() { observer = null; }

  public State state() { return state; }

  public long bufferedAmount() { return peer.buffered(); }

  public boolean send(Buffer buffer) {
    if (state != State.OPEN) return false;
    byte[] bytes = new byte[buffer.data.remaining()];
    buffer.data.get(bytes);
    peer.write("control " + new String(bytes, StandardCharsets.UTF_8));
    return true;
  }

  public void close() { change(State.CLOSED); }

  /**
   * Frees nothing, unlike the real library, which releases the native channel.
   */
  public void dispose() {}

  void change(State next) {
    if (state == next || state == State.CLOSED) return;
    state = next;
    Observer listener = observer;
    if (listener != null) listener.onStateChange();
  }

  void receive(String text) {
    Observer listener = observer;
    if (listener != null) listener.onMessage(new Buffer(ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)), false));
  }
}
