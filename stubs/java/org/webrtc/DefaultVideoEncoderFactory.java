/* Stand-in for the Android WebRTC library (org.webrtc): only the members this app calls. */
package org.webrtc;

public class DefaultVideoEncoderFactory {
  public DefaultVideoEncoderFactory(EglBase.Context context, boolean intelVp8, boolean h264HighProfile) {}
}
