/* Stand-in for the Android WebRTC library (org.webrtc): only the members this app calls. */
package org.webrtc;

public class MediaStreamTrack {
  public enum MediaType { MEDIA_TYPE_VIDEO }
}
