/* Stand-in for the Android WebRTC library (org.webrtc): only the members this app calls. */
package org.webrtc;

public class IceCandidate {}
