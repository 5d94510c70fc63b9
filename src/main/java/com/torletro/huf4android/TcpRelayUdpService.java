/*
 * Relays UDP datagrams to TCP clients on the loopback address, both sockets sharing one port
 * number. startRelayService binds the TCP server to a free port and then the UDP socket to the
 * same port. It starts two threads: one accepts clients into a shared list, and the other writes
 * each received datagram to every client in that list. stopRelayService closes the server, waits
 * for the accept thread, closes all clients and then closes the UDP socket, which ends the receive
 * loop.
 */
package com.torletro.huf4android;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Relays UDP datagrams to TCP clients on 127.0.0.1: a player connects to the TCP port that
 * getTcpRelayPort() reports, and every datagram arriving on the UDP socket of the same port number
 * is written to each connected (served) client. A write failure is reported to the relay listener.
 */
public class TcpRelayUdpService {
    private static final String TAG = "TcpRelayUdpService";

    public interface RelayListener {
        public void onRelayError(Exception e);
    }

    /**
     * Single process-wide relay; getInstance creates it lazily under the class lock.
     */
    private static TcpRelayUdpService sInstance = null;

    private ServerSocket mServerSocket = null;
    private DatagramSocket mUdpSocket = null;
    private Thread mAcceptThread = null;
    private RelayListener mRelayListener = null;
    /**
     * Shared by the accept thread, the UDP thread and callers of resetServedHandlers; the
     * copy-on-write list lets them add, remove and iterate without a common lock.
     */
    private final CopyOnWriteArrayList<Socket> mServedHandlers = new CopyOnWriteArrayList<Socket>();

    public static synchronized TcpRelayUdpService getInstance() {
        if (sInstance == null)
            sInstance = new TcpRelayUdpService();
        return sInstance;
    }

    private TcpRelayUdpService() {
    }

    public synchronized void startRelayService() {
        if (mServerSocket != null)
            return;
        try {
            InetAddress loopback = InetAddress.getByName("127.0.0.1");
            mServerSocket = new ServerSocket();
            // Port 0 lets the system pick a free port; the UDP socket below reuses that number,
            // and if it is taken the IOException stops the service, so getTcpRelayPort stays 0.
            mServerSocket.bind(new InetSocketAddress(loopback, 0));
            mUdpSocket = new DatagramSocket(new InetSocketAddress(loopback, mServerSocket.getLocalPort()));
        } catch (IOException e) {
            Log.e(TAG, "startRelayService failed", e);
            stopRelayService();
            return;
        }
        // Local copies keep each thread bound to the sockets it was started with, since
        // stopRelayService sets the fields to null.
        final ServerSocket server = mServerSocket;
        final DatagramSocket udp = mUdpSocket;
        mAcceptThread = new Thread(new Runnable() {
            public void run() {
                // Closing the server socket makes accept() throw, which ends this loop.
                while (!server.isClosed()) {
                    try {
                        mServedHandlers.add(server.accept());
                    } catch (IOException e) {
                        break;
                    }
                }
            }
        }, "TcpRelay accept");
        mAcceptThread.start();
        new Thread(new Runnable() {
            public void run() {
                // 65536 bytes holds any UDP payload; the one buffer is reused for every datagram.
                byte[] buffer = new byte[65536];
                while (!udp.isClosed()) {
                    // A new packet on each pass restores the full length, because receive()
                    // shrinks the packet's length to the size of the last datagram.
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        udp.receive(packet);
                    } catch (IOException e) {
                        break;
                    }
                    // The loop walks a snapshot of the list, so removing a failed client here does
                    // not disturb it, and the other clients still get this datagram. Datagram
                    // boundaries are not marked, so a client reads the payloads back to back as
                    // one stream.
                    for (Socket client : mServedHandlers) {
                        try {
                            client.getOutputStream().write(packet.getData(), packet.getOffset(), packet.getLength());
                        } catch (IOException e) {
                            mServedHandlers.remove(client);
                            closeQuietly(client);
                            // Read once into a local so the null check and the call see the same
                            // listener.
                            RelayListener listener = mRelayListener;
                            if (listener != null)
                                listener.onRelayError(e);
                        }
                    }
                }
            }
        }, "TcpRelay udp").start();
    }

    /**
     * Also called from startRelayService on failure; the lock is reentrant, and each step
     * tolerates fields that are still null.
     */
    public synchronized void stopRelayService() {
        if (mServerSocket != null) {
            closeQuietly(mServerSocket);
            mServerSocket = null;
        }
        // The port is released, and no client is added any more, once the accept thread has left accept().
        if (mAcceptThread != null) {
            try {
                mAcceptThread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the thread field is cleared even though the join
                // did not finish.
                Thread.currentThread().interrupt();
            }
            mAcceptThread = null;
        }
        resetServedHandlers();
        if (mUdpSocket != null) {
            mUdpSocket.close();
            mUdpSocket = null;
        }
    }

    /**
     * 0 while the service is not running.
     */
    public synchronized int getTcpRelayPort() {
        return (mServerSocket == null) ? 0 : mServerSocket.getLocalPort();
    }

    public void setRelayListener(RelayListener listener) {
        mRelayListener = listener;
    }

    /**
     * Closes and drops every current client; clients accepted later are still served while the
     * service runs.
     */
    public void resetServedHandlers() {
        for (Socket client : mServedHandlers) {
            closeQuietly(client);
        }
        mServedHandlers.clear();
    }

    /**
     * Close errors are ignored; the socket is being dropped either way.
     */
    private static void closeQuietly(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
        }
    }
}
