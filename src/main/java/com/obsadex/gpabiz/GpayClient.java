/*
 * Line-oriented TCP client. connect opens the socket with a 5 s connect timeout and wraps its
 * streams, send writes a UTF-8 string and flushes, and receive reads up to the next newline and
 * returns that line trimmed. One socket and its two buffered streams are held per instance;
 * connect must succeed before send or receive, and close drops all three so isConnected turns
 * false and connect may be called again. Failures are reported through return values (false or "")
 * rather than thrown.
 */
package com.obsadex.gpabiz;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class GpayClient {

    private Socket socket;
    private BufferedInputStream inputStream;
    private BufferedOutputStream outputStream;

    private final String serverIp;
    private final int serverPort;

    /**
     * readTimeout is applied in connect, but receive sets the socket to 15000 ms before reading,
     * and that value stays after receive returns.
     */
    private final int connectTimeout = 5000;   // 5초
    private final int readTimeout = 5000;      // 5초

    public GpayClient(String serverIp, int serverPort) {
        this.serverIp = serverIp;
        this.serverPort = serverPort;
    }

    // --------------------------------------------------
    // Connect
    // --------------------------------------------------
    public boolean connect() {
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(serverIp, serverPort), connectTimeout);
            socket.setSoTimeout(readTimeout);

            inputStream = new BufferedInputStream(socket.getInputStream());
            outputStream = new BufferedOutputStream(socket.getOutputStream());

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // Closing on failure releases a socket that was created but never connected and leaves
            // every field null.
            close();
            return false;
        }
    }

    // --------------------------------------------------
    // Send (String)
    // --------------------------------------------------
    public boolean send(String message) {
        if (!isConnected())
            return false;

        try {
            // Bytes go out exactly as given; no newline or length prefix is added.
            byte[] data = message.getBytes(StandardCharsets.UTF_8);
            outputStream.write(data);
            outputStream.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    // --------------------------------------------------
    // Receive (String, line-based)
    // --------------------------------------------------
    public String receive() {

        try {
            // A read that waits past 15 s throws SocketTimeoutException, which is caught below, so
            // the call returns "" and any bytes gathered so far are dropped.
            socket.setSoTimeout(15000);

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] temp = new byte[8192];

            int bytesRead;

            // read repeatedly, accumulating until a '\n' arrives
            inputStream.mark(temp.length);
            // read returns -1 only when the peer closes its output; whatever was gathered without
            // a newline is then returned.
            while ((bytesRead = inputStream.read(temp)) != -1) {

                if (bytesRead > 0) {
                    for (int i = 0; i < bytesRead; i++) {
                        // For a chunk "OK\nNEXT", the newline is at i=2. Bytes 0..2 are kept, the
                        // stream is reset to the mark set before this read and 3 bytes are
                        // skipped, leaving "NEXT" for the next call, and the result is "OK".
                        if (temp[i] == '\n') {
                            // Only the bytes up to the newline are taken. Those after it in the
                            // same chunk go back to the stream for the next receive().
                            buffer.write(temp, 0, i + 1); inputStream.reset(); inputStream.skip(i + 1);
                            // trim also strips a trailing '\r' and surrounding spaces.
                            return buffer.toString("UTF-8").trim();
                        }
                    }
                    // No newline in this chunk, so all of it is kept and the mark moves to the
                    // start of the next read; a later reset then lands on that chunk, not an older
                    // one.
                    buffer.write(temp, 0, bytesRead); inputStream.mark(temp.length);
                }
            }

            // stream ended
            return buffer.toString("UTF-8").trim();

        } catch (Exception e) {
            // A null socket or stream, after close or a failed connect, also lands here and yields
            // "".
            Log.e("GPAY", "GpayClient receive error", e);
            return "";
        }
    }


    // --------------------------------------------------
    // Status
    // --------------------------------------------------
    public boolean isConnected() {
        // Reflects only local state: isConnected stays true after the peer closes, which shows up
        // as a send failure or receive reaching end of stream.
        return socket != null &&
                socket.isConnected() &&
                !socket.isClosed();
    }


    // --------------------------------------------------
    // Close
    // --------------------------------------------------
    public void close() {
        // Each close sits in its own try so one failure cannot skip the rest; closing either
        // socket stream also closes the socket.
        try { if (inputStream != null) inputStream.close(); } catch (Exception ignored) {}
        try { if (outputStream != null) outputStream.close(); } catch (Exception ignored) {}
        try { if (socket != null) socket.close(); } catch (Exception ignored) {}

        // Nulling the fields makes close safe to call twice and makes isConnected return false.
        socket = null;
        inputStream = null;
        outputStream = null;
    }
}
