/*
 * Runs one request against a service on the local loopback address on a background thread, then
 * hands the text reply to a listener. Every outgoing message is a frame of two little-endian ints,
 * a message type and a payload length, followed by the payload. The inner request classes build
 * type-1 frames around a NUL-terminated JSON command, while firmware uploads go out as a series of
 * type-2 FileChunkPacket frames. The config's type code picks the frame, and the execute arguments
 * fill its fields. The reply frame's payload is kept in response until onPostExecute passes it,
 * with the success flag, to the listener.
 */
package com.zenvivio.liborbwebiot;

import android.os.AsyncTask;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class CgiRequestTask extends AsyncTask<String, Void, Boolean> {
    private ReqCallback callback;
    private RequestConfig config ;
    /**
     * Written by sendRequest on the worker thread and read by deliverResult on the main thread.
     * AsyncTask runs onPostExecute only after doInBackground returns, so the listener sees the
     * final value. It stays null if the request fails before any reply payload is parsed.
     */
    private String response;

    private final String logTag = "CGI_REQTask";

    public static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    // Interface to return the CGI response
    public interface ReqCallback {
        /**
         * code is false on any failure, and response may then be null or hold the text read before
         * the failure.
         */
        void onReqComplete(boolean code, String response);
    }

    class DeviceInfoRequest {
        private ByteBuffer buffer;

        public DeviceInfoRequest() {
            String msg = "{\"CMD_ID\":\"DEVICE_INFO_REQ\"}";

            // The extra counted byte is never written by the copy below, so it stays zero and goes
            // out as a NUL terminator. The JSON here is plain ASCII, so msg.length() equals the
            // encoded byte count: 28 characters give len 29 and a 37-byte frame.
            int len = msg.length() + 1;
            byte message[] = new byte[len];
            byte[] fullMsg = new byte[8 + len];

            byte[] realMsg = null ;
            try {

                realMsg = msg.getBytes("ISO-8859-1");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            System.arraycopy(realMsg, 0, message, 0, realMsg.length);

            buffer = ByteBuffer.wrap(fullMsg);
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            // Header is message type 1, then the payload length including the terminator; the
            // payload starts at byte 8.
            buffer.putInt(1);
            buffer.putInt(len);
            buffer.put(message, 0, len);
        }

        public byte[] toBytes() {
            ((Buffer) buffer).rewind();
            int length = buffer.remaining();
            byte[] data = new byte [length];

            ZenvivioIOTManager.olog(logTag, "getData " + data.length);

            buffer.get(data);

            return data;
        }
    }

    /**
     * Same frame layout as DeviceInfoRequest, carrying a different command id.
     */
    class CgiQueryRequest {
        private ByteBuffer buffer;

        public CgiQueryRequest() {
            String msg = "{\"CMD_ID\":\"DEVICE_CGIQUERY_REQ\"}";

            int len = msg.length() + 1;
            byte message[] = new byte[len];
            byte[] fullMsg = new byte[8 + len];

            byte[] realMsg = null ;
            try {
                realMsg = msg.getBytes("ISO-8859-1");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            System.arraycopy(realMsg, 0, message, 0, realMsg.length);

            buffer = ByteBuffer.wrap(fullMsg);
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            buffer.putInt(1);
            buffer.putInt(len);
            buffer.put(message, 0, len);
        }

        public byte[] toBytes() {
            ((Buffer) buffer).rewind();
            int length = buffer.remaining();
            byte[] data = new byte [length];

            ZenvivioIOTManager.olog(logTag, "getData " + data.length);

            buffer.get(data);

            return data;
        }
    }

    class DevicePairRequest {
        private ByteBuffer buffer;

        public DevicePairRequest(String account, String pairKey) {
            // Both values pass through jsonEscape, so quotes or backslashes in them cannot end the
            // JSON string early. A null argument is sent as the text null inside quotes.
            String msg = String.format("{\"CMD_ID\":\"DEVICE_PAIR_REQ\", \"ACCOUNT\" : \"%1$s\",\"PAIR_KEY\" : \"%2$s\"}", jsonEscape(account), jsonEscape(pairKey));
            ZenvivioIOTManager.olog(logTag, "zenvivio_device_pair_req " + account);

            int len = msg.length() + 1;
            byte message[] = new byte[len];
            byte[] fullMsg = new byte[8 + len];

            byte[] realMsg = null ;
            try {
                realMsg = msg.getBytes("ISO-8859-1");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            System.arraycopy(realMsg, 0, message, 0, realMsg.length);

            buffer = ByteBuffer.wrap(fullMsg);
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            buffer.putInt(1);
            buffer.putInt(len);
            buffer.put(message, 0, len);
        }

        public byte[] toBytes() {
            ((Buffer) buffer).rewind();
            int length = buffer.remaining();
            byte[] data = new byte [length];

            ZenvivioIOTManager.olog(logTag, "getData " + data.length);

            buffer.get(data);

            return data;
        }
    }

    class RtspInfoRequest {
        private ByteBuffer buffer;

        public RtspInfoRequest(String res_account, String res_pwd) {
            // The newline after the account field sits between JSON members, so it is whitespace
            // and not part of any value.
            String msg = String.format("{\"ACCOUNT\":\"%s\",\n\"PWD\":\"%s\",\"CMD_ID\":\"DEVICE_RTSPINFO_QUERY_REQ\"}", jsonEscape(res_account), jsonEscape(res_pwd));
            ZenvivioIOTManager.olog(logTag, "zenvivio_DeviceRTSPInfoReq_req " + res_account);

            int len = msg.length() + 1;
            byte message[] = new byte[len];
            byte[] fullMsg = new byte[8 + len];

            byte[] realMsg = null ;
            try {

                realMsg = msg.getBytes("ISO-8859-1");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            System.arraycopy(realMsg, 0, message, 0, realMsg.length);

            buffer = ByteBuffer.wrap(fullMsg);
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            buffer.putInt(1);
            buffer.putInt(len);
            buffer.put(message, 0, len);
        }

        public byte[] toBytes() {
            ((Buffer) buffer).rewind();
            int length = buffer.remaining();
            byte[] data = new byte [length];

            ZenvivioIOTManager.olog(logTag, "getData " + data.length);

            buffer.get(data);

            return data;
        }
    }

    class P2pAuthRequest {
        private ByteBuffer buffer;

        public P2pAuthRequest(String p2pServerId, String account, String password) {
            String msg = String.format("{\"CMD_ID\":\"P2P_USER_PASSWORD_REQ\",\"P2PSERVERID\":\"%s\",\"NAME\":\"%s\",\"PASSWORD\":\"%s\"}", jsonEscape(p2pServerId), jsonEscape(account), jsonEscape(password) ) ;
            ZenvivioIOTManager.olog(logTag, "p2pAuth_req " + p2pServerId + " " + account);

            int len = msg.length() + 1;
            byte message[] = new byte[len];
            byte[] fullMsg = new byte[8 + len];

            byte[] realMsg = null ;
            try {
                realMsg = msg.getBytes("ISO-8859-1");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            System.arraycopy(realMsg, 0, message, 0, realMsg.length);

            buffer = ByteBuffer.wrap(fullMsg);
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            buffer.putInt(1);
            buffer.putInt(len);
            buffer.put(message, 0, len);
        }

        public byte[] toBytes() {
            ((Buffer) buffer).rewind();
            int length = buffer.remaining();
            byte[] data = new byte [length];

            ZenvivioIOTManager.olog(logTag, "getData " + data.length);

            buffer.get(data);

            return data;
        }
    }

    /**
     * The listener is read from config once here, so changing config.listener afterwards does not
     * affect this task.
     */
    public CgiRequestTask(RequestConfig config) {
        this.config = config;

        callback = config.listener;
    }

    private static String jsonEscape(String value) {
        if (value == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
    /**
     * Returns true only when the reply has at least an 8-byte header and yields non-empty text. An
     * unknown type, a short or empty reply, or any exception gives false, and the finally block
     * still closes the socket. args must hold two values for types 1001 and 1004 and three for
     * 1005; otherwise the index exception is caught and false is returned.
     */
    protected Boolean sendRequest(String... args) {
        Socket socket = null ;
        OutputStream outputStream = null ;
        DataInputStream inputStream = null ;
        byte[] request = null ;

        try {
            ZenvivioIOTManager.olog(logTag, "Connect to " + config.port);
            socket = new Socket("127.0.0.1", config.port);

            // Each read then blocks at most 10 seconds, and a timeout throws an exception that the
            // catch turns into false.
            socket.setSoTimeout(10000);

            ZenvivioIOTManager.olog(logTag, "Connected: preparing data " + config.type);
            outputStream = socket.getOutputStream();
            inputStream = new DataInputStream(socket.getInputStream());
            // The header and the first part of the payload must arrive in one read into this
            // buffer; larger replies continue in the loop further down.
            byte[] replyBuffer = new byte[2048];

            // Type codes: 1000 device info, 1001 pairing, 1002 CGI query, 1003 firmware file
            // upload, 1004 RTSP info, 1005 P2P credentials.
            if (config.type == 1002) {
                request = new CgiQueryRequest().toBytes() ;
            } else if (config.type == 1000) {
                request = new DeviceInfoRequest().toBytes();
            } else if (config.type == 1004) {
                request = new RtspInfoRequest(args[0], args[1]).toBytes();
            } else if (config.type == 1005) {
                request = new P2pAuthRequest(args[0], args[1], args[2]).toBytes();
            } else if (config.type == 1003){
                // Firmware is sent in chunks below
            } else if (config.type == 1001) {
                request = new DevicePairRequest(args[0], args[1]).toBytes() ;

            } else {
                return false ;
            }

            // For firmware uploads request is still null at this point, so only single-frame
            // requests are hex-dumped.
            if (request != null) {
                ZenvivioIOTManager.olog(logTag, "send: " + " \n" + HexDump.dump(logTag, request));
            }

            if (config.type == 1003) {
                File file = new File(config.file_path);
                // Firmware object "file" : the file object to send
                try (FileInputStream fis = new FileInputStream(file)) {

                    // Each read fills at most 960 bytes, and FileChunkPacket copies just the bytes
                    // read, so the buffer can be refilled. A 2,000-byte file goes out as frames
                    // carrying 960, 960 and 80 bytes.
                    byte[] buffer = new byte[960];
                    int length = 0;
                    while ((length = fis.read(buffer)) != -1) {
                        FileChunkPacket fcp = new FileChunkPacket(buffer, length) ;

                        request = fcp.toBytes() ;
                        outputStream.write(request, 0, request.length);
                    }
                }
            } else {
                outputStream.write(request, 0, request.length);
            }

            outputStream.flush();
            // This single read must return the whole 8-byte header; fewer bytes count as a failed
            // request.
            int bytesRead = inputStream.read(replyBuffer);

            if (bytesRead < 8) {
                Log.v(logTag, "Invalid response length " + bytesRead);
                return false ;
            }

            ByteBuffer buffer = ByteBuffer.wrap(replyBuffer);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            // The reply type is only logged; the payload length drives how much more is read.
            int type = buffer.getInt();
            int length = buffer.getInt();
            int remaining;
            ZenvivioIOTManager.olog(logTag, "recv: "  + bytesRead + "/" + length);

            if (bytesRead > 8) {
                // For example, a 2048-byte first read with a header length of 3000 gives a
                // 2040-byte payload here, leaving 960 bytes to read below.
                byte[] payload = new byte[bytesRead-8] ;

                // Read the payload that arrived with the header
                buffer.get(payload);
                // Keeps only the text before the first NUL and decodes with the platform default
                // charset.
                response = new String(payload).split("\0")[0] ;
                // remaining is the number of payload bytes the header promises beyond this first
                // read.
                remaining = length - payload.length ;
            } else {
                response = "";
                // Only the header arrived, so the whole declared payload is still pending.
                remaining = length;
            }

            // In case, there are > 2k data to read
            if (remaining > 0) {
                ZenvivioIOTManager.olog(logTag, "reminding: " + " " +remaining + ": " + length + "\n" + response);

                // This loop reads until remaining bytes have come or the peer closes the stream.
                while (remaining > 0 && (bytesRead = inputStream.read(replyBuffer)) > 0) {
                    // Later reads are appended whole. remaining can drop below zero if more bytes
                    // than promised arrive in one read, which also ends the loop.
                    response += new String(replyBuffer, 0, bytesRead);
                    remaining -= bytesRead;
                }
            }

            ZenvivioIOTManager.olog(logTag, "Rep: " + " " +type + ": " + length + "\n" + response);

            // A reply whose text is empty, including one that starts with NUL, is treated as a
            // failure.
            if (response.length() <= 0) {
                Log.v(logTag, "Invalid json length");
                return false ;
            }

        } catch (Exception e) {
            Log.i(logTag, "Exception: " + e.toString());

            return false;
        } finally {
            if (null != socket) {
                try {
                    Log.i(logTag, "closing the socket");
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (null != outputStream) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return true;
    }

    /**
     * Called from onPostExecute on the main thread, with the flag that doInBackground returned.
     */
    protected void deliverResult(Boolean code) {
        if (null != callback) { callback.onReqComplete(code, response); }
        super.onPostExecute(code);
    }

    protected void deliverCancel(Boolean code) {
        super.onCancelled(code);
    }

    @Override
    protected Boolean doInBackground(String... arguments) {
        return sendRequest(arguments) ;
    }

    @Override
    protected void onCancelled()
    {
        // Drops the listener once the task is cancelled, so cancellation is never reported to it.
        callback = null;
        super.onCancelled();
    }

    /**
     * AsyncTask's onCancelled(Boolean) default calls onCancelled(), so this path also clears
     * callback.
     */
    @Override
    protected void onCancelled(Boolean code)
    {
        deliverCancel(code);
    }

    @Override
    protected void onPostExecute(Boolean code)
    {
        deliverResult(code);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
