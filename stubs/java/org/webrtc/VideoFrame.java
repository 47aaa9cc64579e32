/* Stand-in for the Android WebRTC library (org.webrtc): only the members this app calls. */
package org.webrtc;

/** The stand-in carries no pixels: only the size that the PC stand-in says it sends. */
public class VideoFrame {
  final int width;
  final int height;
  final int rotation;

  VideoFrame(int width, int height, int rotation) {
    this.width = width;
    this.height = height;
    this.rotation = rotation;
  }
}
