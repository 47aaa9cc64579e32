/* Stand-in for the Android WebRTC library (org.webrtc): only the members this app calls. */
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
  private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();
  private volatile VideoFrame latest;

  /** A new sink gets the latest frame at once, as the next frame of a live stream would reach it. */
  public void addSink(VideoSink sink) {
    if (sinks.contains(sink)) return;
    sinks.add(sink);
    VideoFrame frame = latest;
    if (frame != null) sink.onFrame(frame);
  }

  public void removeSink(VideoSink sink) { sinks.remove(sink); }

  void deliver(VideoFrame frame) {
    latest = frame;
    for (VideoSink sink : sinks) sink.onFrame(frame);
  }
}
