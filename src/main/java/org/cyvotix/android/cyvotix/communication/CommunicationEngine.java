/*
 * Reassembles text chunks handed to queue into whole messages that end with a blank line (CRLF
 * CRLF) and delivers each one, with CRLF turned into LF, to the listener on the engine's own
 * thread. The assembly buffer is static, so all instances share it, and reset discards any partial
 * message.
 */
package org.cyvotix.android.cyvotix.communication;

import java.util.concurrent.LinkedBlockingQueue;

import org.cyvotix.android.cyvotix.engine.BaseEngine;
import org.cyvotix.android.cyvotix.logging.L;

public class CommunicationEngine extends BaseEngine {
  public static final String END_MARKER = "\r\n\r\n";
  private static final StringBuilder sBuilder = new StringBuilder(100000);
  private final LinkedBlockingQueue<String> mQueue = new LinkedBlockingQueue<>();
  private ICommunicationEngineListener mCallback = null;

  @Override
  public void task() throws Exception {
    while (true) {
      String newMessage = mQueue.take();
      sBuilder.append(newMessage);
      int endMarkerIndex = sBuilder.indexOf(END_MARKER);

      // Chunks "a CRLF" then "CRLF b" deliver "a" plus two LFs and keep "b" buffered.
      while (endMarkerIndex >= 0) {
        endMarkerIndex += END_MARKER.length(); // include end marker
        String message = sBuilder.substring(0, endMarkerIndex).replaceAll("\r\n", "\n");
        L.log("CommunicationEngine: Message received:");
        L.log(message);
        if (mCallback != null) {
          mCallback.onMessageReceived(message);
        }
        sBuilder.delete(0, endMarkerIndex);
        endMarkerIndex = sBuilder.indexOf(END_MARKER);
      }
    }
  }

  public void queue(String msg) {
    // The queue has no bound, so offer keeps every chunk of a burst.
    mQueue.offer(msg);
  }

  public void reset() {
    sBuilder.setLength(0);
  }

  public void setListener(ICommunicationEngineListener l) {
    mCallback = l;
  }

  public interface ICommunicationEngineListener {
    void onMessageReceived(String message);
  }
}
