/*
 * Splits a char stream into packets ended by the 0x04 character, checks each one and passes good
 * payloads to a JsonStreamParsingEngine. write pushes bytes into a pipe from the caller's thread.
 * task runs loop on the engine's thread, which reads into a fixed buffer and handles each complete
 * packet it holds; after loop throws, task rebuilds the pipe and restarts one second later, until
 * the engine is aborted. Each packet gets ack or nack on the acknowledge callback.
 */
package org.cyvotix.android.cyvotix.communication;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.cyvotix.android.cyvotix.engine.BaseEngine;
import org.cyvotix.android.cyvotix.logging.L;
import org.cyvotix.android.cyvotix.util.FileUtils;

public class PacketStreamParser extends BaseEngine {

  private static final char ETX = (char) 0x04;

  private final IAcknowledgeCallback mAcknowledgeCallback;

  private final JsonStreamParsingEngine mJsonStreamParsingEngine;

  public PacketStreamParser(IAcknowledgeCallback acknowledgeCallback, JsonStreamParsingEngine jsonStreamParsingEngine) {
    mAcknowledgeCallback = acknowledgeCallback;
    mJsonStreamParsingEngine = jsonStreamParsingEngine;
    mPipedOutputStream = new PipedOutputStream();
    try {
      mPipedInputStream = new PipedInputStream(mPipedOutputStream);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private PipedOutputStream mPipedOutputStream;
  private PipedInputStream mPipedInputStream;

  private void loop() throws Exception {

    final InputStreamReader reader = new InputStreamReader(mPipedInputStream);
    char[] array = new char[16*1024];
    // Sequence char of the last accepted packet; a repeat is acked but not forwarded.
    char currentSequence = 0x0;
    int currentLength = 0;
    while (true) {
      int read = reader.read(array, currentLength, 512);
      currentLength+=read;
      while (true) {
        String buffered = String.copyValueOf(array, 0, currentLength);
        // find first etx
        int index = buffered.indexOf(ETX, 0);
        if (index<0) { // no etx found
          break;
        }
        // Six chars is the least a packet can hold: one payload char, one sequence char and four
        // CRC chars; "ab1234" gives payload "a", sequence "b" and CRC "1234".
        if (index < 6) {
          L.log("packet len is < 6");
          // drop the short packet including its etx
          System.arraycopy(array, index+1, array, 0, currentLength-index-1);
          currentLength = currentLength-index-1;
          mAcknowledgeCallback.nack();
          break;
        }
        String packetStream = buffered.substring(0, index);

        // packet layout: payload, 1 sequence char, 4 hex crc16 chars
        String crc16 = packetStream.substring(packetStream.length() - 4, packetStream.length());
        String sequence = packetStream.substring(packetStream.length() - 5, packetStream.length() - 4);
        String payload = packetStream.substring(0, packetStream.length() - 5);

        L.log("psp: seq %s", sequence);
        L.log("payload: %s", payload);

        // The CRC covers payload and sequence char, not the CRC field itself.
        byte[] bytes = packetStream.substring(0, packetStream.length() - 4).getBytes();
        String crc16Result = String.format("%04X",
            crc16(bytes));

        L.log(FileUtils.asBytes(payload.getBytes()));

        // move the remaining data to the start of the existing array
        System.arraycopy(array, index+1, array, 0, currentLength-index-1);
        // adjust current writable length
        currentLength = currentLength-index-1;

        // After a nack the inner loop stops, so other complete packets already buffered wait until
        // the next read returns.
        if (!crc16Result.equals(crc16)) {
          L.log("psp: crc err, found / expected: %s / %s", crc16, crc16Result);
          mAcknowledgeCallback.nack();
          break;
        }
        char seq = sequence.charAt(0);

        if (seq == currentSequence) {
          mAcknowledgeCallback.ack();
          L.log("psp: sequence indicates duplicate packet");
          continue;
        }

        currentSequence = seq;

        byte[] payloadByteArray = payload.getBytes();

        // Only the payload is forwarded; the sequence and CRC chars are stripped.
        mJsonStreamParsingEngine.queue(payloadByteArray, 0, payloadByteArray.length);

        mAcknowledgeCallback.ack();

        L.log("remaining: %s", String.copyValueOf(array, 0, currentLength));
      }
    }
  }

  @Override
  public void task() {
    // stopEngine's interrupt ends a wait for data, and the loop then ends too
    while (!isAborted()) {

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

      L.log("Packet Stream Parser died, restarting in 1000 ms");

      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Starts at 0xFFFF and, per byte, swaps the two halves, xors in the byte, then runs three
   * shift-and-xor steps, masking results to 16 bits; buff[i] & 0xff stops negative bytes from
   * sign-extending. loop formats the result as four upper-case hex digits, e.g. 0xA3 becomes 00A3.
   */
  private static int crc16(byte[] buff) {
    int crc, i;
    crc = 0xffff;
    for (i = 0; i < buff.length; i++) {
      crc = (crc << 8 | crc >>> 8) & 0xffff;
      crc ^= (buff[i] & 0xff);
      crc ^= ((crc & 0xff) >> 4);
      crc ^= (crc << 12) & 0xffff;
      crc ^= ((crc & 0xFF) << 5) & 0xffff;
    }
    crc &= 0xffff;
    return crc;
  }

  public interface IAcknowledgeCallback {
    void ack();

    void nack();
  }
  public void write(final byte[] buffer, int offset, int count) throws IOException {
    mPipedOutputStream.write(buffer, offset, count);
    mPipedOutputStream.flush();
  }
}
