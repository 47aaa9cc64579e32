/* Stand-in for the Android WebRTC library (org.webrtc): only the members this app calls. */
package org.webrtc;

public class PeerConnectionFactory {
  public static void initialize(InitializationOptions options) {}

  public static Builder builder() { return new Builder(); }

  public static class InitializationOptions {
    public static Builder builder(android.content.Context context) { return new Builder(); }

    public static class Builder {
      public Builder setEnableInternalTracer(boolean enabled) { return this; }

      public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
    }
  }

  public static class Builder {
    public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory factory) { return this; }

    public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory factory) { return this; }

    public PeerConnectionFactory createPeerConnectionFactory() { return new PeerConnectionFactory(); }
  }

  /**
   * The configuration is ignored, so ICE servers and SDP semantics have no effect here, unlike the
   * real factory.
   */
  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) {
    return new PeerConnection(observer);
  }

  public void dispose() {}
}
