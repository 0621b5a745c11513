/*
 * Turns a byte stream into JSON elements for a BluetoothEngine.IJsonCallback. queue runs on the
 * caller's thread and writes bytes into a pipe; task runs loop on the engine's thread, where a
 * Gson JsonStreamParser reads the pipe and reports each element, and task rebuilds the pipe and
 * restarts loop one second after it ends. In plain mode queue hands the text straight to
 * onPlainTextParsed instead. With checksums on, queue also copies bytes into a shared buffer, and
 * each parsed object is held until the string after it, then reported only if that string equals
 * the CRC32 of the object's bytes.
 */
package org.cyvotix.android.cyvotix.communication;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonStreamParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.zip.CRC32;

import org.cyvotix.android.cyvotix.App;
import org.cyvotix.android.cyvotix.bluetooth.BluetoothEngine;
import org.cyvotix.android.cyvotix.engine.BaseEngine;
import org.cyvotix.android.cyvotix.logging.L;

public class JsonStreamParsingEngine extends BaseEngine {
  private final ByteArrayOutputStream mByteArrayOutputStream = new ByteArrayOutputStream();
  /**
   * queue copies bytes into the checksum buffer only while this is set, so it must be on before an
   * object's bytes are queued or the CRC range misses them.
   */
  private boolean mChecksumEnabled = false;
  private PipedOutputStream mPipedOutputStream;
  private PipedInputStream mPipedInputStream;
  private App mApp;
  private BluetoothEngine.IJsonCallback mCallback;
  private final CRC32 mCrc32 = new CRC32();
  private JsonObject mCurrentJson = null;
  private boolean mPlainMode = false;

  public JsonStreamParsingEngine(App app, BluetoothEngine.IJsonCallback callback) {
    this.mApp = app;
    mPipedOutputStream = new PipedOutputStream();
    try {
      mPipedInputStream = new PipedInputStream(mPipedOutputStream);
    } catch (IOException e) {
      e.printStackTrace();
    }
    mCallback = callback;
  }

  public void setChecksumEnabled(boolean checksumEnabled) {
    mChecksumEnabled = checksumEnabled;
  }

  private void loop() {
    final InputStreamReader reader = new InputStreamReader(mPipedInputStream);
    JsonStreamParser jsonStreamParser = new JsonStreamParser(reader);

    try {
      while (true) {

        JsonElement element;

        try {
          // hasNext blocks until data arrives in the pipe; it already parses, so text that is no
          // JSON fails here as well as in next.
          if (!jsonStreamParser.hasNext()) {
            break;
          }
          element = jsonStreamParser.next();
        }
        // if we fail to parse restore stream reader so we can resume parsing
        catch (Exception e) {
          e.printStackTrace();

          mCallback.onJsonMalformed();
          L.log("reading until new line");
          // Skips past the next newline so parsing resumes after the bad text, and the checksum
          // buffer is cleared so the next CRC starts from fresh bytes.
          readUntilNewLine(reader);
          mByteArrayOutputStream.reset();

          jsonStreamParser = new JsonStreamParser(reader);
          continue;
        }

        if (element == null) {
          L.log("element is null");
          return;
        }

        // Without checksums every element, of any kind, goes to onNewJsonParsed as soon as it is
        // parsed.
        if (!mChecksumEnabled) {
          mCallback.onNewJsonParsed(element);
          continue;
        }

        if (element.isJsonObject()) {
          byte[] bytes = mByteArrayOutputStream.toByteArray();

          // The CRC covers the first '{' to the '}' that closes it, so a checksum or an object
          // that arrived after it is left out. E.g. "\n{\"a\":1}\n" gives start 1, end 7, 7 bytes.
          int start = 0;
          for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == '{') {
              start = i;
              break;
            }
          }
          int end = bytes.length - 1;
          int depth = 0;
          boolean inString = false;
          // Inside quotes a backslash skips the next byte and braces are ignored, so {"a":"}"}
          // ends at its last '}', not the one in the string; with no closing brace end stays at
          // the last byte.
          for (int i = start; i < bytes.length; i++) {
            if (inString) {
              if (bytes[i] == '\\') {
                i++;
              } else if (bytes[i] == '"') {
                inString = false;
              }
            } else if (bytes[i] == '"') {
              inString = true;
            } else if (bytes[i] == '{') {
              depth++;
            } else if (bytes[i] == '}' && --depth == 0) {
              end = i;
              break;
            }
          }
          mCrc32.reset();
          mCrc32.update(bytes, start, end - start + 1);

          L.log("start is %d, end is %d", start, end);
          L.log("mCrc32 is %08X", mCrc32.getValue());

          mApp.logBtTime();
          mApp.logBt("\n\nParsed json:\n\n%s", App.GSON.toJson(element.getAsJsonObject()));

          // This object's bytes are dropped; what came after it, the CRC string and any bytes of
          // the next object the receiving thread has written meanwhile, stays.
          synchronized (mByteArrayOutputStream) {
            byte[] received = mByteArrayOutputStream.toByteArray();
            mByteArrayOutputStream.reset();
            mByteArrayOutputStream.write(received, end + 1, received.length - end - 1);
          }
          // Held until the following string arrives; a second object before that replaces it and
          // its CRC.
          mCurrentJson = element.getAsJsonObject();
        }

        // In checksum mode, elements that are neither objects nor primitives are dropped.
        if (element.isJsonPrimitive()) {
          // The CRC string's bytes stay; the next object's CRC starts at its own '{'.
          String crc32 = element.getAsString();
          // %08X gives eight upper-case, zero-padded digits, e.g. 0x1A2B becomes 00001A2B, and
          // equals is case-sensitive, so the sent string must match exactly. A match clears
          // mCurrentJson; a mismatch keeps it.
          if (crc32.equals(String.format("%08X", mCrc32.getValue()))) {
            mCallback.onNewJsonParsed(mCurrentJson);
            mCurrentJson = null;
          } else {
            mCallback.onCrcError(mCurrentJson, String.format("%08X", mCrc32.getValue()), element.getAsString());
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      L.log("JsonStreamingEngine: broken pipe");
    }
  }

  @Override
  public void task() throws Exception {
    while (true) {

      try {
        mPipedOutputStream = new PipedOutputStream();
        try {
          mPipedInputStream = new PipedInputStream(mPipedOutputStream);
        } catch (IOException e) {
          e.printStackTrace();
        }

        loop();

      } catch (Exception e) {
        e.printStackTrace();
      }

      L.log("Json Parser Thread died, restarting in 1000 ms");

      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }

    }
  }

  /**
   * Consumes chars up to and including the next '\n', or until the stream ends.
   */
  private void readUntilNewLine(final InputStreamReader reader) throws IOException {
    int c;
    do {
      c = reader.read();
      if (c < 0) {
        return;
      }
    } while (c != '\n');
    L.log("read until new line");
  }

  /**
   * Bytes enter the checksum buffer before the pipe, so they are there when the parser thread
   * reads them back; in plain mode nothing reaches the pipe.
   */
  public void queue(byte[] array, int offset, int count) throws IOException {

    if (mChecksumEnabled) {
      mByteArrayOutputStream.write(array, offset, count);
    }
    if (isPlainMode()) {
      mCallback.onPlainTextParsed(new String(array, offset, count));
    } else {
      mPipedOutputStream.write(array, offset, count);
    }
  }

  public synchronized boolean isPlainMode() {
    return mPlainMode;
  }

  public synchronized void setPlainMode(boolean plainMode) {
    mPlainMode = plainMode;
  }

}
