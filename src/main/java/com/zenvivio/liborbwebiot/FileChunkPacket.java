/*
 * Wraps one block of file data in the same frame layout as the requests: a little-endian type 2,
 * the block length, then the bytes.
 */
package com.zenvivio.liborbwebiot;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FileChunkPacket {
    private ByteBuffer buffer;

    /**
     * Only the first len bytes of chunk are copied, so the caller may reuse chunk; a len of 960
     * yields a 968-byte frame.
     */
    public FileChunkPacket(byte[] chunk, int len) {
        byte[] data = new byte[len];
        byte[] message = new byte[8 + len];

        // Copy msg content
        System.arraycopy(chunk, 0, data, 0, len);

        buffer = ByteBuffer.wrap(message);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(2);
        buffer.putInt(len);
        buffer.put(data, 0, len);
    }
    public byte[] toBytes() {
        ((Buffer) buffer).rewind();
        int length = buffer.remaining();
        byte[] data = new byte [length];
        buffer.get(data);

        return data;
    }
}
