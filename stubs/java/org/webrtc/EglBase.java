/* Stand-in for the Android WebRTC library (org.webrtc): only the members this app calls. */
package org.webrtc;

public class EglBase {
  public interface Context {}

  private final Context context = new Context() {};

  public static EglBase create() { return new EglBase(); }

  public Context getEglBaseContext() { return context; }

  public void release() {}
}
