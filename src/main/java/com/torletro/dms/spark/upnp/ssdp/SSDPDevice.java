/*
 * Advertises one UPnP device over SSDP and answers discovery searches. start opens a socket on the
 * first host address, registers an M-SEARCH handler, sends byebye messages and starts a thread
 * that repeats alive announcements. stop optionally sends byebye, removes the handler, ends the
 * thread and stops the socket. Each announcement or search reply covers the root device, the UUID,
 * the device type and each registered service.
 */
package com.torletro.dms.spark.upnp.ssdp;

import static com.torletro.dms.spark.upnp.ssdp.SSDP.*;

import com.torletro.dms.spark.upnp.UPnP;
import com.torletro.dms.spark.utilities.HostInterface;
import com.torletro.util.Logger;
import com.torletro.dms.spark.utilities.MiscUtils;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SSDPDevice implements Runnable {
	private static final String TAG = "SSDPDevice"; 
	private static final String strServicePrefix = "urn:schemas-upnp-org:service:";
	
	private String				mDeviceType;

	private SSDPMUSocket		mSocket				= null;
	private String              mHTTPPort			= "";
	/**
	 * Used as the USN prefix, for example "<uuid>::upnp:rootdevice", and as its own notification
	 * type.
	 */
	private String				mDeviceUuid			= null;
	//TODO set a more flexible time-tolive period, max-age=secs
	private int				    mMaxAge				= 1800;
	/**
	 * Seconds between announcement cycles; run multiplies it by 1000 for sleep.
	 */
	private int					mNotifyPeriod		= 20;
	//specific services
	private ArrayList<String>	mServices			= new ArrayList<String>();
	
	//notify thread
	private Thread				mAdvertisementThread	= null;
	

	// Constructor
	
	public SSDPDevice(String DeviceType, String uuid) {

		mDeviceUuid = uuid;

		// Any DeviceType other than "DMS" or "DMR" leaves mDeviceType null and registers no
		// services.
		if (DeviceType.equals("DMS")) {
			//TODO run addService according to the http server addres
			addService("urn:schemas-upnp-org:service:ContentDirectory:1");
			addService("urn:schemas-upnp-org:service:ConnectionManager:1");
			mDeviceType = "urn:schemas-upnp-org:device:MediaServer:1";
		} else if (DeviceType.equals("DMR")) {
			addService("urn:schemas-upnp-org:service:AVTransport:1");
			addService("urn:schemas-upnp-org:service:ConnectionManager:1");
			addService("urn:schemas-upnp-org:service:RenderingControl:1");
			mDeviceType = "urn:schemas-upnp-org:device:MediaRenderer:1";
		}
	}

	public String getUuid() { return mDeviceUuid; }
	public void setHTTPPort(String strHTTPPort) { mHTTPPort = strHTTPPort; }

	protected void finalize() {
	}


	// run,notify, byebye
	
	//TODO setting notify period for specific devices
	//alive advertisement
	public void run()
	{
		Thread thisThread = Thread.currentThread();
		// Loops until stop sets mAdvertisementThread to null; stop's interrupt wakes a sleep, the
		// exception is logged, and the loop check ends the thread.
		while (thisThread == mAdvertisementThread)
		{
			//try to avoid network congestion
			long delay = MiscUtils.getRandomNumber(50, 100);
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				Logger.warning(TAG,e);
			}
			// Each cycle sends every message twice, 100 ms apart; for "DMS" that is 3 + 2 = 5
			// messages per round, 10 per cycle, then a 20-second pause.
			for (int i_times = 0; i_times < 2; i_times++)
			{
				sendNotify(HEADER_VALUE_NTS_SSDP_ALIVE, getUuid()+ "::"+ UPNP_ROOTDEVICE, UPNP_ROOTDEVICE);
				sendNotify(HEADER_VALUE_NTS_SSDP_ALIVE, getUuid(), getUuid());
				sendNotify(HEADER_VALUE_NTS_SSDP_ALIVE, getUuid()+ "::"+ mDeviceType, mDeviceType);
				for (int i = 0; i < mServices.size(); i++)
				{
					sendNotify(HEADER_VALUE_NTS_SSDP_ALIVE, getUuid()+ "::"+ mServices.get(i).toString(), mServices.get(i).toString());
				}		
				
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}				
			}
			
			try {
				Thread.sleep(mNotifyPeriod*1000);
			} catch (InterruptedException e) {
				Logger.warning(TAG,e);
			}
		}
	}

	//notify and byebye
	private void sendNotify(String NTS, String USN, String NT)
	{
		if (mSocket != null)
		{
			SSDPRequest request = new SSDPRequest();
			request.setStatusLine(STATUS_LINE_NOTIFY);
			// Alive messages carry LOCATION, SERVER and CACHE-CONTROL; byebye carries only HOST,
			// NTS, USN and NT; any other NTS value sends just the start line.
			if (NTS.equals(HEADER_VALUE_NTS_SSDP_ALIVE)){
				try {
					request.setParam(HEADER_LOCATION, "http://" + getCurrentHostAddress() + ":" + mHTTPPort + "/");
					request.setParam(HEADER_HOST, MULTICAST_GROUP + ":" + PORT);					
					request.setParam(HEADER_SERVER, UPnP.getServerName());
					request.setParam(HEADER_NTS, NTS);
					request.setParam(HEADER_USN, USN);
					request.setParam(HEADER_CACHE_CONTROL, HEADER_VALUE_CACHE_CONTROL_MAX_AGE + "=" + mMaxAge);
					request.setParam(HEADER_NT, NT);
				} catch (SSDPException e) {
					e.printStackTrace();
				}
			} else if (NTS.equals(HEADER_VALUE_NTS_SSDP_BYEBYE)) {
				
				try {
					request.setParam(HEADER_HOST, MULTICAST_GROUP + ":" + PORT);	
					request.setParam(HEADER_NTS, NTS);
					request.setParam(HEADER_USN, USN);
					request.setParam(HEADER_NT, NT);
				} catch (SSDPException e) {
					e.printStackTrace();
				}
			}
			String requestData = request.getData();
			if (mSocket == null)
			{
				Logger.warning(TAG,"[sendNotify] null socket!!");
			} else {
				//TODO set a more correct send address
				mSocket.msend(MULTICAST_GROUP, PORT, requestData);
			}	
		}
	}


	// init, start, stop
	
	private boolean initMUSocket() {
		boolean bRet = false;

		int nHostAddrs = HostInterface.getNHostAddresses();
		if (nHostAddrs > 0) {
			// Only the first host address is used, so the device is advertised on one interface.
			mSocket = new SSDPMUSocket(HostInterface.getHostAddress(0));
			mSocket.start();
			bRet = true;
		}

		return bRet;
	}
	
	private void advertiseByebye()
	{
		for (int i_times = 0; i_times < 2; i_times++)
		{
			sendNotify(HEADER_VALUE_NTS_SSDP_BYEBYE, getUuid()+ "::"+ UPNP_ROOTDEVICE, UPNP_ROOTDEVICE);
			sendNotify(HEADER_VALUE_NTS_SSDP_BYEBYE, getUuid(), getUuid());
			sendNotify(HEADER_VALUE_NTS_SSDP_BYEBYE, getUuid()+ "::"+ mDeviceType, mDeviceType);
			for (int i = 0; i < mServices.size(); i++)
			{
				sendNotify(HEADER_VALUE_NTS_SSDP_BYEBYE, getUuid()+ "::"+ mServices.get(i).toString(), mServices.get(i).toString());
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}	
		}
	}
	public void start() {
		//try to avoid multiple start(re-start)
		if (mSocket == null) {
			// With no host addresses start returns without registering a handler or starting the
			// thread, and mSocket stays null so a later start can try again.
			if (!initMUSocket()) {
				return;
			}
			mSocket.addSSDPRequestHandler(STATUS_LINE_MSEARCCH, new MSearchResponseHandler());
			
			//setup advertise thread
			StringBuffer name = new StringBuffer("SSDP Device Advertiser/");
			String localAddr = mSocket.getLocalAddress();
			if (localAddr != null && localAddr.length() > 0) {
				name.append(mSocket.getLocalAddress()).append(':');
				name.append(mSocket.getLocalPort()).append(" -> ");
				name.append(mSocket.getMulticastGroup());
			}
			//advertise byebye to try to avoid byebye lost
			advertiseByebye();
			mAdvertisementThread = new Thread(this, name.toString());
			mAdvertisementThread.start();
		}
	}
	
	public void stop(Boolean bNetworkConnected) {

		if (mSocket != null) {
			// Byebye is sent only while the socket still exists, since sendNotify does nothing
			// once mSocket is null; it is skipped when the caller says the network is gone.
			if (bNetworkConnected) {
				advertiseByebye();
			}
			mSocket.removeSSDPRequestHandler(STATUS_LINE_MSEARCCH);
			if (mAdvertisementThread != null) {
				// Clearing the field is what ends run's loop; the interrupt only shortens its
				// current sleep.
				mAdvertisementThread.interrupt();
				mAdvertisementThread = null;
			}
			
			if (mSocket != null) {
				mSocket.stop();
				mSocket = null;
			}
		}
	}
	
	
	public void addService(String st)
	{
		mServices.add(st);
	}
	
	public void removeService(String st)
	{
		mServices.remove(st);
	}	
		
	/**
	 * advertisement response of "M-Search"
	 *@param ST -required,HEADER_ST header value of "M-Search" 
	 */
	private void responseMSearch(String ST, String remoteAddr, int port)
	{
		//ssdp:all
		if (ST.equalsIgnoreCase(HEADER_VALUE_ST_SSDPALL))
		{
			// ssdp:all gets one reply per advertised target: root device, UUID, device type, then
			// each service.
			sendMSearchResponse(UPNP_ROOTDEVICE, remoteAddr, port);
			sendMSearchResponse(mDeviceUuid, remoteAddr, port);
			sendMSearchResponse(mDeviceType, remoteAddr, port);
			for (int i = 0; i < mServices.size(); i++)
			{
				sendMSearchResponse(mServices.get(i).toString(), remoteAddr, port);
			}
		}
		
		//uuid:, urn:, upnp:rootdevice
		else if (ST.equalsIgnoreCase(UPNP_ROOTDEVICE) || ST.equalsIgnoreCase(mDeviceUuid) || ST.equalsIgnoreCase(mDeviceType) ||
				 mServices.contains(ST))
		{
			sendMSearchResponse(ST, remoteAddr, port);
		}
	}
	
	/**
	 * Sends an M-SEARCH response to the requesting host.
	 * @param ST required, UUID or URN.
	 * @param remoteIP address of the requesting host.
	 * @param remotePort port of the requesting host.
	 */
	private void sendMSearchResponse(String ST, String remoteIP, int remotePort)
	{
		if (mSocket != null)
		{
			SSDPMSearchResponse resp = null;
			String location = "http://" + getCurrentHostAddress() + ":" + mHTTPPort + "/";
			
			try {
				// The reply echoes ST as the search target, with this device's UUID, a LOCATION
				// built like the alive messages, and mMaxAge.
				resp = new SSDPMSearchResponse(ST, mDeviceUuid, location, mMaxAge, UPnP.getServerName(), "");
			} catch (SSDPException e) {
				e.printStackTrace();
			}
			mSocket.send(remoteIP, remotePort, resp.getData());
		}
	}
	
	private String getCurrentHostAddress()
	{
		if (mSocket == null)
			return "";

		return mSocket.getLocalAddress().toString();
	}
	
	/**
	 * Thread pool for SSDP discovery request handler
	 */
	private class MSearchResponseHandler implements ISSDPRequestHandler {

		/**
		 * 10 threads and a queue of one allow at most 11 pending searches; a 12th concurrent one
		 * is rejected and dropped below.
		 */
		int m_corePoolSize = 10;
		int m_maxPoolSize = 10;
		long m_keepAliveTime = 10;
		ArrayBlockingQueue<Runnable> m_queue = new ArrayBlockingQueue<Runnable>(1);
		
		private ThreadPoolExecutor m_threadpool = new ThreadPoolExecutor(m_corePoolSize, m_maxPoolSize, m_keepAliveTime, TimeUnit.SECONDS, m_queue);
		{
			// Lets idle threads exit after 10 seconds, so the pool holds no threads between
			// searches.
			m_threadpool.allowCoreThreadTimeOut(true);
		}
	    
		@Override
	    protected void finalize()
	    {
	        m_threadpool.shutdown();
	    }
		
		@Override
		public void handleRequest(final SSDPRequest request, final String remoteAddr, final int port) {

			class RequestHandler implements Runnable
			{
				SSDPRequest mRequest = null;
				String mRemoteAddr = null;
				int mPort = 0;
				public RequestHandler(SSDPRequest request, String remoteAddr, int port)
				{
					mRequest = request;
					mRemoteAddr = remoteAddr;
					mPort = port;
				}
				public void run()
				{
					String header_MAN = mRequest.getParam(HEADER_MAN);
					if (header_MAN != null && header_MAN.equals(HEADER_VALUE_MAN_SSDPDISCOVER)) {
						String header_MX = mRequest.getParam(HEADER_MX);
						if (header_MX != null) {
							// MX is clamped to 1..5 seconds, so MX=10 becomes 5 and MX=0 becomes
							// 1; a non-numeric MX throws NumberFormatException out of run and no
							// reply is sent.
							int mx = Integer.valueOf(header_MX);
							if (mx > 5)
								mx = 5;
							else if (mx < 1)
								mx = 1;
							//TODO respond the M-SEARCH after header_MX specified seconds
							int wait = MiscUtils.getRandomNumber(0, mx * 1000);
							long l_wait = wait;
							try {
								Thread.sleep(l_wait);
							} catch (InterruptedException e) {
								Logger.warning(TAG,e);
							}
							// Requests without MAN "ssdp:discover" or without MX are ignored and
							// never reach this reply.
							responseMSearch(mRequest.getParam(HEADER_ST), mRemoteAddr, mPort);
						}
					}
				}
			}
			
			try
			{			
				m_threadpool.execute(new RequestHandler(request, remoteAddr, port));
			} catch (RejectedExecutionException e1) {
				//if can't run in thread pool, drop the request; clients repeat M-SEARCH
				Logger.warning(TAG, "[handleRequest] M-SEARCH dropped, thread pool busy");
			}			
		}	
	}	
}
