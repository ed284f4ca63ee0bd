/*
 * Sends each packet passed to handleH264Data as one UDP datagram to a fixed address and port, and
 * handleEncodeError closes the socket for good. Both methods are synchronized, so a send never
 * overlaps the close.
 */
package com.jaltatix.manager;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Sends the RTP packets AvcEncoder makes, one UDP datagram each, to one address.
 */
public class VideoManager {
    private static final String TAG = "VideoManager";

    private final InetAddress address;
    private final int port;
    private DatagramSocket socket;

    public VideoManager(InetAddress address, int port) {
        this.address = address;
        this.port = port;
        try {
            // If opening fails, socket stays null and every later packet is silently dropped.
            socket = new DatagramSocket();
        } catch (IOException e) {
            Log.e(TAG, "open socket: " + e.getMessage());
        }
    }

    public synchronized void handleH264Data(byte[] rtpPacket) {
        if (socket == null) {
            return;
        }
        try {
            socket.send(new DatagramPacket(rtpPacket, rtpPacket.length, address, port));
        } catch (IOException e) {
            // The packet is dropped and logged, but the socket stays open for the next one.
            Log.e(TAG, "send: " + e.getMessage());
        }
    }

    /** The encoder failed for good: stop sending and close the socket. */
    public synchronized void handleEncodeError() {
        Log.e(TAG, "encode error, video sending stopped");
        if (socket != null) {
            socket.close();
            // Once this is null, later handleH264Data calls return early without sending.
            socket = null;
        }
    }
}
