/* Stand-in for the Android WebRTC library (org.webrtc): only the members this app calls. */
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

/** Draws nothing; it reports each new frame size to its RendererEvents as the real renderer does. */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
  private volatile RendererCommon.RendererEvents events;
  private int width;
  private int height;
  private int rotation;

  public SurfaceViewRenderer(Context context) { super(context); }

  public void init(EglBase.Context context, RendererCommon.RendererEvents events) { this.events = events; }

  public void setScalingType(RendererCommon.ScalingType type) {}

  public void setEnableHardwareScaler(boolean enabled) {}

  public void clearImage() {}

  public void release() { events = null; }

  @Override public synchronized void onFrame(VideoFrame frame) {
    RendererCommon.RendererEvents listener = events;
    if (listener == null) return;
    boolean first = width == 0;
    if (frame.width != width || frame.height != height || frame.rotation != rotation) {
      width = frame.width;
      height = frame.height;
      rotation = frame.rotation;
      listener.onFrameResolutionChanged(width, height, rotation);
    }
    if (first) listener.onFirstFrameRendered();
  }
}
