/*
 * Wraps two UDP multicast sockets for SSDP traffic on one local interface. open creates a sender
 * socket bound to the given address on an OS-chosen port, and a listener bound to the wildcard
 * address on the SSDP port and joined to the group on that address's interface. receive reads
 * unicast replies arriving at the sender's port, receiveNotify reads group traffic, and the send
 * methods write either to one host or to a group. Every public method reports failure by logging
 * and returning false, null or an empty string, never by throwing. close leaves the group, closes
 * both sockets and clears them, so later receives return null.
 */
package com.torletro.dms.spark.upnp.ssdp;

import com.torletro.util.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;

public class MUSocket {
	private static final String TAG = "MUSocket"; 
	private static final int BUFFERSIZE = 1024;

	private MulticastSocket		mMSocket			= null;	 //for multicast send	
	/**
	 * Bound to the SSDP port on all addresses rather than to bindAddr, so datagrams sent to the
	 * group reach it.
	 */
	private MulticastSocket		mListenSocket			= null;	 //for multicast receive
	/**
	 * Group address and port used as the destination by send(msg, bindAddr, bindPort) and when
	 * leaving the group in close.
	 */
	private InetSocketAddress		mMulticastGroup	= null;
	private NetworkInterface mMulticastIf = null; 
	//I/O buffers
	private byte[] m_responderBuf 		= new byte[BUFFERSIZE];
	/**
	 * Each receive path has its own buffer, so receive and receiveNotify can run on separate
	 * threads, but each returned packet wraps its shared buffer, and the next call on the same
	 * path overwrites its data; datagrams over 1024 bytes are cut short.
	 */
	private byte[] m_notifyBuf			= new byte[BUFFERSIZE];
	
	public MUSocket(String bindAddr, int port, String multicastGroup)
	{
		// The boolean result of open is dropped, so a failed open leaves a half-built object whose
		// sockets may be null.
		open(bindAddr, port, multicastGroup);
	}
	
	@Override
	protected void finalize()
	{
		close();
	}

	public String getLocalAddress()
	{
		if (mMulticastGroup == null || mMulticastIf == null)
			return "";
		InetAddress mcastAddr = mMulticastGroup.getAddress();
		Enumeration<InetAddress> addrs = mMulticastIf.getInetAddresses();
		while (addrs.hasMoreElements())
		{
			InetAddress addr = addrs.nextElement();
			if (mcastAddr instanceof Inet6Address && addr instanceof Inet6Address)
				return addr.getHostAddress();
			else if (mcastAddr instanceof Inet4Address && addr instanceof Inet4Address)
				return addr.getHostAddress();
		}
		return "";
	}
	
	public int	getLocalPort()
	{
		// The OS-chosen port from binding the sender to port 0; unicast replies to our messages
		// come back here and are read by receive.
		return mMSocket.getLocalPort();
	}
	
	public String getMulticastGroup()
	{
		return mMulticastGroup.getAddress().getHostAddress();
	}

	public boolean open(InetAddress bindAddr, int port, String multicastGroup)
	{
		boolean bRet = true;
		try {
			//multicast socket
			mMSocket = new MulticastSocket(new InetSocketAddress(bindAddr, 0));
			mMSocket.setReuseAddress(true);
			// TTL 4 keeps outgoing multicast within a few router hops of the local network.
			mMSocket.setTimeToLive(4);
			//Listensocket and join group
			InetSocketAddress multicastPort = new InetSocketAddress(port);
			mMulticastGroup	= new InetSocketAddress(InetAddress.getByName(multicastGroup), port);
			// Finds the interface that owns bindAddr; joinGroup uses it so group membership is on
			// the same interface as the sender.
			mMulticastIf = NetworkInterface.getByInetAddress(bindAddr);
			// Created unbound so reuse-address can be set before bind, letting other SSDP programs
			// on the host share the port.
			mListenSocket = new MulticastSocket(null);
			mListenSocket.setReuseAddress(true);
			mListenSocket.bind(multicastPort);
			mListenSocket.setTimeToLive(4);
			mListenSocket.joinGroup(mMulticastGroup, mMulticastIf);					
		}catch (Exception e) {
			Logger.warning(TAG,e);
			bRet = false;
		}
		return  bRet;
	}
	
	public boolean open(String bindAddr, int port, String multicastGroup)
	{
		boolean bRet = true;
		try {
			// A host name that does not resolve throws UnknownHostException, which is caught here
			// and reported as false.
			bRet = open(InetAddress.getByName(bindAddr), port, multicastGroup);
		} catch (Exception e) {
			Logger.warning(TAG,e);
			bRet = false;
		}		
		return bRet;
	}

	public boolean close()
	{
		boolean bRet = true;
		// Each step's failure is recorded and the remaining steps still run, so one bad socket
		// does not leave the other open; both fields are nulled, making a second close a no-op
		// that returns true.
		if (mMSocket != null) {
			try {
				if (!mMSocket.isClosed())
					mMSocket.close();
			} catch (Exception e) {
				Logger.warning(TAG,"[mMsocket]" + e);
				bRet = false;
			}

			mMSocket = null;
		}

		if (mListenSocket != null) {
			if (mListenSocket.isClosed() == false) {
				try {
					// Leaves the group before closing so the interface drops the membership;
					// mMulticastGroup and mMulticastIf are kept, so getLocalAddress still works
					// after close.
					mListenSocket.leaveGroup(mMulticastGroup, mMulticastIf);
				} catch (Exception e) {
					Logger.warning(TAG, "[mListenSocket] leaveGroup fail, " + e);
					bRet = false;
				}
				try {
					mListenSocket.close();
				} catch (Exception e) {
					Logger.warning(TAG, "[mListenSocket] close socket error, " + e);
					bRet = false;
				}
			}
			mListenSocket = null;
		}
		return bRet;
	}
	
	public DatagramPacket receive()
	{
		DatagramPacket dp = null;
		if (mMSocket == null) {
			Logger.debug(TAG,"[receive] null socket...");
		} else {
			dp = new DatagramPacket(m_responderBuf, m_responderBuf.length);
			try {
				// Blocks until a datagram arrives on the sender's port, as no timeout is set; a
				// close from another thread makes this throw, which returns null.
				mMSocket.receive(dp);
			} catch (Exception e) {
				Logger.warning(TAG,e);
				dp = null;
			}
		}
		return dp;
	}
	
	public DatagramPacket receiveNotify()
	{
		DatagramPacket dp = null;
		if (mListenSocket == null) {
			Logger.debug(TAG, "[receiveNotify] null socket...");
		} else {
			dp = new DatagramPacket(m_notifyBuf, m_notifyBuf.length);
			try {
				// Blocks until a datagram for the group arrives on the listener socket.
				mListenSocket.receive(dp);
			} catch (Exception e) {
				Logger.warning(TAG,e);
				dp = null;
			}
		}
		return dp;
	}
	
	public boolean send(String msg, String bindAddr, int bindPort)
	{
		try {
			MulticastSocket msock;
			// With both an address and a positive port the temporary socket binds to that pair;
			// otherwise it gets an OS-chosen port.
			if (bindAddr != null && bindPort > 0) {
				msock = new MulticastSocket(null);
				msock.bind(new InetSocketAddress(bindAddr, bindPort));
			}
			else
				msock = new MulticastSocket();
			// Sends to the group stored by open, not to bindAddr; String.getBytes uses the
			// platform default charset.
			DatagramPacket dgmPacket = new DatagramPacket(msg.getBytes(), msg.getBytes().length, mMulticastGroup);
			msock.send(dgmPacket);
			msock.close();
		} catch (Exception e) {
			Logger.warning(TAG,e);
			return false;
		}
		return true;
	}
	
	public boolean send(String addr, int port, String msg)
	{
		boolean bRet = true;
		
		try{
			InetAddress inetAddr = InetAddress.getByName(addr);
			byte[] buf = msg.getBytes();
			DatagramPacket packet = new DatagramPacket(buf, buf.length, inetAddr, port);
			// Unicast through the sender socket, so the reply's source port is getLocalPort; a
			// null socket throws NullPointerException, which is caught and returns false.
			mMSocket.send(packet);
			bRet = true;
		} catch(Exception e) {
			Logger.warning(TAG,e);
			bRet = false;
		}
		
		return bRet;
	}
	
	public boolean msend(String group, int port, String msg)
	{
		boolean bRet = false;
		
		if (mMSocket == null) {
			Logger.debug(TAG,"[msend] null socket...");
		} else {
			try {
				// Resolves the group on each call; a bad name is logged together with the group
				// string and returns false.
				InetAddress multicastGroup = InetAddress.getByName(group);
				byte[] buf = msg.getBytes();
				DatagramPacket packet = new DatagramPacket(buf, buf.length, multicastGroup, port);
				mMSocket.send(packet);				
				bRet = true;
			}  catch (UnknownHostException e1) {
				Logger.warning(TAG,"multicast group = " + group);
				Logger.warning(TAG,e1);
			} catch (IOException e) {
				Logger.warning(TAG,e);
			}
		}
		
		return bRet;
	}


	
}
