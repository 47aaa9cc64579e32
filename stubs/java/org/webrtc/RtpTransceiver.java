/* Stand-in for the Android WebRTC library (org.webrtc): only the members this app calls. */
package org.webrtc;

public class RtpTransceiver {
  public enum RtpTransceiverDirection { RECV_ONLY }

  public static final class RtpTransceiverInit {
    public RtpTransceiverInit(RtpTransceiverDirection direction) {}
  }

  private final RtpReceiver receiver;

  RtpTransceiver(RtpReceiver receiver) { this.receiver = receiver; }

  public RtpReceiver getReceiver() { return receiver; }
}
