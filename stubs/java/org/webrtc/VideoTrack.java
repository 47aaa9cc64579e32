/* Stand-in for the Android WebRTC library (org.webrtc): only the members this app calls. */
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
  private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();

  public void addSink(VideoSink sink) { if (!sinks.contains(sink)) sinks.add(sink); }

  public void removeSink(VideoSink sink) { sinks.remove(sink); }

  void deliver(VideoFrame frame) { for (VideoSink sink : sinks) sink.onFrame(frame); }
}
