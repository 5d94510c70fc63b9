/*
 * Runs a UPnP media server on Android: an HTTP server built on a shared DMSEngine and
 * AccessControl, plus an SSDP device that advertises it. Results of starts and stops go back to
 * JavaScript as queued IHufJS callbacks, each given an event name and a result string.
 * startHTTPServer hands the real work to a pooled task that creates the engine, opens the socket
 * and, when binding fails, schedules itself again on a Timer; startDMS either goes down that path
 * or, with HTTP already up, only adds the SSDP device. A broadcast receiver stops the servers when
 * Wi-Fi or Ethernet drops, and the restart flags let it start the same pieces again once a
 * connection returns. The pool task and the stop paths change statuses, flags and shared objects
 * under m_DMSLock, while callers, the timer thread and the receiver reach the same fields from
 * their own threads.
 */
package com.torletro.dms.kernel;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import org.json.JSONException;
import org.json.JSONObject;
import com.torletro.dms.spark.upnp.ssdp.SSDPDevice;
import com.torletro.dms.spark.utilities.HostInterface;
import com.torletro.util.Logger;
import com.torletro.huf.IHufJS;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The engine, access manager, queue and pool are static, so every instance shares them; the
 * servers, device, timer, statuses and flags belong to each instance.
 */
public class UPnPMediaServer {

    /**
     * Plain string constants; m_DMSStatus and m_HTTPStatus each hold one of them, and the two
     * status getters return that string unchanged.
     */
    public class ServerStatus {
        public final static String STOPPED = "Stopped";
        public final static String STARTED = "Started";
        public final static String STARTING = "Starting";
    }

    private final static String TAG = "UPnPMediaServer";
    
    /**
     * Core and maximum sizes are equal, so the pool never grows past five threads; with five tasks
     * running and the three-slot queue full, the ninth concurrent submission is rejected with
     * RejectedExecutionException.
     */
    private final static int m_corePoolSize = 5;
    private final static int m_maxPoolSize = 5;
    private final static long m_keepAliveTime = 2;
    
    private static DMSEngine m_DMSEngine = null;
    private static AccessControl m_AccessManager = null;
    
    /**
     * Created once and handed to every pool that startHTTPServer builds, so a pool recreated after
     * shutdownNow reuses this same queue.
     */
    private static ArrayBlockingQueue<Runnable> m_queue = new ArrayBlockingQueue<Runnable>(3);
    private static ThreadPoolExecutor m_threadPool = null;
    
    private String m_DMSStatus = ServerStatus.STOPPED;
    private String m_HTTPStatus = ServerStatus.STOPPED;
    
    private IHufJS m_HufJS = null;
    
    /**
     * Guards status changes, the restart flags and the shared engine, server and device across the
     * pool task, the stop methods and handleNetworkChange.
     */
    protected final Object m_DMSLock = new Object();
    
    private UPnPHttpServer  m_HttpServer = null;
    private SSDPDevice m_device = null;
    private Timer m_timer = null;
    
    private Activity mActivity = null;
    
    /**
     * mServerName is the name given to the engine on the next start; mServerStartCallback is the
     * JavaScript function used when a start gets no callback, stored again by startHTTPServer and
     * by startDMS's HTTP-running path.
     */
    private String mServerName = null;
    private String mServerStartCallback = null;
    
    private BroadcastReceiver mWifiReceiver = null;
    /**
     * mHandleNetworkChange stays true while a lost network or a failed start waits for a connected
     * broadcast; mRestartHTTP and mRestartDMS tell handleNetworkChange what to bring back then.
     */
    private boolean mHandleNetworkChange = false;
    private boolean mRestartHTTP = false;
    private boolean mRestartDMS = false;

    /**
     * Repeats a start after the HTTP socket failed to bind, keeping the failed attempt's callback
     * and SSDP choice; it runs on the Timer's thread and, since the failed task left m_HTTPStatus
     * Stopped, goes through the full start path again.
     */
    private class retryHTTPTask extends TimerTask {
        String mCallbackJS = "";
        boolean mStartSSDPDevice = false;
        
        public retryHTTPTask(String callbackJS, boolean startSSDPDevice) {
            mCallbackJS = callbackJS;
            mStartSSDPDevice = startSSDPDevice;
        }
        
        @Override
        public void run() {
            startHTTPServer(mCallbackJS, mStartSSDPDevice);
        }
    }
    
    /**
     * The receiver is registered right away, so every instance needs uninit to unregister it;
     * hufJS must not be null because its activity is read here.
     */
    public UPnPMediaServer(IHufJS hufJS){
        setDMSStatus(ServerStatus.STOPPED);
        m_HufJS = hufJS;
        mActivity = m_HufJS.getActivity();
        mServerStartCallback = "hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI";
        initWifiStateObserver();
    }
    
    /**
     * Stopping HTTP first also posts its "HTTP Server Stop" callback; the receiver is removed
     * afterwards so no later broadcast can restart anything.
     */
    public void uninit() {
        stopHTTPServer();
        uninitWifiStateObserver();
    }

    /**
     * Keeps the HTTP server's copy of the DMS status in step; while no server exists, only the
     * field changes.
     */
    private void setDMSStatus(String status) {
        m_DMSStatus = status;
        if (m_HttpServer != null)
            m_HttpServer.setDMSStatus(m_DMSStatus);
    }
    
    /**
     * Two actions are watched because either can report a loss: the supplicant broadcast gives the
     * Wi-Fi association state, the connectivity broadcast gives a network's type and whether it is
     * connected.
     */
    private void initWifiStateObserver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        
        mWifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction(); 
                if(action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
                    
                    Logger.debug(TAG, "[initWifiStateObserver] SUPPLICANT_STATE_CHANGED_ACTION");

                    // The extra is a SupplicantState enum, so its name, such as DISCONNECTED, is
                    // compared; every other supplicant state is ignored here.
                    String newState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE).toString();
                    if(newState.equalsIgnoreCase("DISCONNECTED")) {
                        Logger.debug(TAG, "[initWifiStateObserver] SUPPLICANT_STATE_CHANGED_ACTION DISCONNECTED "
                                + "m_HTTPStatus=" + m_HTTPStatus
                                + ", m_DMSStatus=" + m_DMSStatus);
                        Logger.debug(TAG, "[initWifiStateObserver] SUPPLICANT_STATE_CHANGED_ACTION DISCONNECTED "
                                + "mHandleNetworkChange=" + mHandleNetworkChange);
                        // Only the first loss while HTTP runs is handled; setting the flag makes
                        // the matching connectivity broadcast skip a second stop. A running DMS is
                        // stopped with HTTP and noted for restart, otherwise only HTTP is stopped
                        // and noted.
                        if(m_HTTPStatus != ServerStatus.STOPPED && !mHandleNetworkChange){
                            mHandleNetworkChange = true;
                            if(m_DMSStatus != ServerStatus.STOPPED){
                                // false goes on to the SSDP device's stop call on this
                                // network-lost path, where the public stopDMS passes true.
                                stopDMS(false);
                                stopHTTPServer();
                                mRestartDMS = true;
                            } else {
                                stopHTTPServer();
                                mRestartHTTP = true;
                            }
                        }
                    }

                } else if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    int nNetworkType = networkInfo.getType();
                    Boolean bIsConnected = networkInfo.isConnected();
                    Logger.debug(TAG, "[initWifiStateObserver] CONNECTIVITY_ACTION");
                    Logger.debug(TAG, "[initWifiStateObserver] CONNECTIVITY_ACTION nNetworkType="+nNetworkType);
                    Logger.debug(TAG, "[initWifiStateObserver] CONNECTIVITY_ACTION isConnected="+bIsConnected);
                    Logger.debug(TAG, "[initWifiStateObserver] CONNECTIVITY_ACTION mHandleNetworkChange="+mHandleNetworkChange);
                    Logger.debug(TAG, "[initWifiStateObserver] CONNECTIVITY_ACTION m_HTTPStatus = "+m_HTTPStatus);
                    Logger.debug(TAG, "[initWifiStateObserver] CONNECTIVITY_ACTION m_DMSStatus = "+m_DMSStatus);
                    // Only Wi-Fi and Ethernet count; mobile and other types leave the state alone.
                    // A connected event resumes work only if a loss or a failed start set
                    // mHandleNetworkChange, and the flag is cleared first so a repeated event does
                    // not run it twice.
                    if ((nNetworkType == ConnectivityManager.TYPE_WIFI || nNetworkType == ConnectivityManager.TYPE_ETHERNET ) && bIsConnected){
                        if(mHandleNetworkChange){
                            mHandleNetworkChange = false;
                            handleNetworkChange();
                        }
                    } else if ((nNetworkType == ConnectivityManager.TYPE_WIFI || nNetworkType == ConnectivityManager.TYPE_ETHERNET ) && false == bIsConnected) {
                        if(m_HTTPStatus != ServerStatus.STOPPED && !mHandleNetworkChange){
                            mHandleNetworkChange = true;
                            if(m_DMSStatus != ServerStatus.STOPPED){
                                stopDMS(false);
                                stopHTTPServer();
                                mRestartDMS = true;
                            } else {
                                stopHTTPServer();
                                mRestartHTTP = true;
                            }
                        }
                    }
                }
            }
        };
        
        Logger.debug(TAG, "[initWifiStateObserver] initial register");
        
        // Registered on the application context, which uninitWifiStateObserver also uses to
        // unregister.
        mActivity.getApplicationContext().registerReceiver(mWifiReceiver, intentFilter);
    }
    
    /**
     * A second call does nothing, because the receiver field is nulled after the first unregister.
     */
    private void uninitWifiStateObserver() {
        
        if(mActivity != null && mWifiReceiver != null) {
            mActivity.getApplicationContext().unregisterReceiver(mWifiReceiver);
            mWifiReceiver = null;
        }
    }
    
    private void handleNetworkChange(){
        Logger.debug(TAG, "[handleNetworkChange] mRestartDMS = "+ mRestartDMS + " m_DMSStatus = " + m_DMSStatus
                + ", mRestartHTTP = " + mRestartHTTP + ", m_HTTPStatus = " + m_HTTPStatus );
        // A DMS restart takes precedence, because starting the DMS also starts the HTTP server.
        // Both flags are cleared afterwards, whatever the outcome. The lock holds back a start
        // task's own flag updates until they are cleared.
        synchronized(m_DMSLock) {
            if(mRestartDMS){
                // A DMS still marked running is restarted; otherwise it is started with a null
                // name, which keeps mServerName, and a null callback, which startHTTPServer
                // replaces with mServerStartCallback when HTTP is stopped.
                if(m_DMSStatus != ServerStatus.STOPPED)
                    restartDMS(null);
                else
                    startDMS(null, null);
            } else if (mRestartHTTP){
                // HTTP that is not stopped goes through restartHTTP; a stopped one gets a plain
                // start without the SSDP device.
                if(m_HTTPStatus != ServerStatus.STOPPED)
                    restartHTTP();
                else
                    startHTTPServer(null, false);
            }
            mRestartDMS = false;
            mRestartHTTP = false;
        }
    }
    
    public String getDMSStatus()
    {
        return m_DMSStatus;
    }
    
    public String getHTTPServerStatus()
    {
        return m_HTTPStatus;
    }
    
    /**
     * Share settings reach the engine only while it exists; before a start or after stopHTTPServer
     * they are dropped.
     */
    public void setShareVideo(Boolean bShareVideo)
    {
    	if ( m_DMSEngine != null )
    		m_DMSEngine.setShareVideo(bShareVideo);
    }

    public void setShareAudio(Boolean bShareAudio)
    {
    	if ( m_DMSEngine != null )
    		m_DMSEngine.setShareAudio(bShareAudio);
    }

    public void setShareImage(Boolean bShareImage)
    {
    	if ( m_DMSEngine != null )
    		m_DMSEngine.setShareImage(bShareImage);
    }

    /**
     * Without an engine the answer is FALSE whatever default is passed; the default only reaches
     * the engine's own lookup.
     */
    public Boolean getShareVideo(Boolean bDefaultShareVideo)
    {
    	Boolean ret = Boolean.FALSE;
    	if ( m_DMSEngine != null ){
    		ret = m_DMSEngine.getShareVideo(bDefaultShareVideo);
    	}
    	return ret;
    }

    public Boolean getShareAudio(Boolean bDefaultShareAudio)
    {
    	Boolean ret = Boolean.FALSE;
    	if ( m_DMSEngine != null ){
    		ret = m_DMSEngine.getShareAudio(bDefaultShareAudio);
    	}
    	return ret;
    }

    public Boolean getShareImage(Boolean bDefaultShareImage)
    {
    	Boolean ret = Boolean.FALSE;
    	if ( m_DMSEngine != null ){
    		ret = m_DMSEngine.getShareImage(bDefaultShareImage);
    	}
    	return ret;
    }

    public void allowRequest(Boolean bAllow)
    {
    	if ( m_DMSEngine != null )
    		m_DMSEngine.allowRequest(bAllow);
    }

    /**
     * The name is stored only when an engine exists, so a rename before the first start is lost
     * and the next start uses the old mServerName.
     */
    public void modifyServerName(String serverName)
    {
        if ( m_DMSEngine != null ){
    	    m_DMSEngine.modifyServerName(serverName);
    	    mServerName = serverName;
        }
    }
    
    /**
     * Whether the DMS was running is read before stopping, because stopHTTPServer's running branch
     * sets the DMS status to Stopped; stopDMS then usually just posts its "Stopped" notice, and
     * the start with SSDP brings the DMS back.
     */
    public void restartHTTP()
    {
        boolean bDMSStarted = m_DMSStatus.equals(ServerStatus.STARTED);
        stopHTTPServer();
        if(bDMSStarted) {
            stopDMS();
            startHTTPServer(mServerStartCallback, true);
        } else {
            startHTTPServer(mServerStartCallback, false);
        }
    }
    
    /**
     * startSSDPDevice must not be null because it is unboxed when the task is built; true makes
     * this a DMS start whose results are posted as "DMS Start".
     */
    public void startHTTPServer(String callbackJS, Boolean startSSDPDevice) {
        
        // A null or empty callback falls back to the stored default, so every result below has a
        // target.
        if(callbackJS == null || callbackJS.length() == 0){
            callbackJS = mServerStartCallback;
        }

        JSONObject jsonObj = new JSONObject();
        // Already running: the caller gets Success with the current address and bound port, and
        // nothing is restarted.
        if(m_HTTPStatus.equals(ServerStatus.STARTED)) {
            
            try {
                jsonObj.put("Status" , "Success");
                jsonObj.put("Location", "http://" + m_HttpServer.getHostAddress() + ":" + m_HttpServer.getBindPort());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            String[] param = {"HTTP Server Start", jsonObj.toString()};
            
            m_HufJS.AddJSFunction(callbackJS, param);
            
        } else {

            // HostInterface.USE_ONLY_CLASSC_ADDR is set true only while the Wi-Fi hotspot is on,
            // before the task reads host addresses.
            if (isWifiApEnabled()){
                HostInterface.USE_ONLY_CLASSC_ADDR = true;
            }else{
                HostInterface.USE_ONLY_CLASSC_ADDR = false;
            }
            
    		// A pool shut down or nulled by stopHTTPServer is replaced here, reusing the static
    		// queue.
    		if(m_threadPool == null || m_threadPool.isShutdown()) {
    			m_threadPool = new ThreadPoolExecutor(m_corePoolSize, m_maxPoolSize, m_keepAliveTime, 
    					TimeUnit.SECONDS, m_queue);
    		}
    		
            try {
                
            	// Runs on a pool thread and does the real start: it checks for a host address,
            	// builds the engine and server when none exist, binds, starts the SSDP device and
            	// posts one result, unless a bind failure hands the work to the timer.
            	class startHTTPTask implements Runnable {
            		private final static String TAG = "startHTTPTask";
            		private final static int restratInterval = 5000;
            		
            		private String m_serverName = "";
            		private boolean m_startSSDPDevice = false;
            		private boolean m_isRestartDMS = false;
                    private String m_callbackJS;
            		
            		public startHTTPTask(String name, String callbackJS, boolean isStartSSDP, boolean isRestartDMS) {
            		    m_callbackJS = callbackJS;
            			m_serverName = name;
            			m_startSSDPDevice = isStartSSDP;
            			m_isRestartDMS = isRestartDMS;
            		}
            		
					@Override
					public void run() {
					    JSONObject jsonObj = new JSONObject();

					    // With no host address there is nothing to bind; the caller gets Fail, and
					    // the flags are set so that the next connected broadcast retries through
					    // handleNetworkChange.
					    if(HostInterface.getNHostAddresses() == 0) {
							
                            try
                            {
                                jsonObj.put("Status" , "Fail");
                                jsonObj.put("Reason", "No available network interface");
                            }
                            catch (JSONException e)
                            {
                            }
							synchronized(m_DMSLock) {
								
								if(m_startSSDPDevice) {
								    String[] params = {"DMS Start" , jsonObj.toString()};
                                    m_HufJS.AddJSFunction(m_callbackJS, params);
									setDMSStatus(ServerStatus.STOPPED);
								} else {
									String[] param = {"HTTP Server Start", jsonObj.toString()};
				                    m_HufJS.AddJSFunction(m_callbackJS, param);
								}
								
								m_HTTPStatus = ServerStatus.STOPPED;
								
								// m_isRestartDMS holds mRestartDMS as it was when the task was
								// queued, so a start that came from a DMS restart after a loss
								// asks for the DMS again next time.
								if(m_isRestartDMS)
								    mRestartDMS = true;
								mRestartHTTP = true;
								mHandleNetworkChange = true;
							}
					    } else {
						
							synchronized(m_DMSLock) {
								m_HTTPStatus = ServerStatus.STARTING;
								// Engine, access manager, server and, for a DMS start, the SSDP
								// device are built only when no engine exists; stopHTTPServer
								// nulls the engine, so each start after a stop builds new ones,
								// while an existing engine keeps its server and device.
								if(m_DMSEngine == null) {
									m_AccessManager = new AccessControl(m_HufJS);
									m_DMSEngine = new DMSEngine(m_serverName, m_HufJS, m_AccessManager);
									if(m_startSSDPDevice) {
									    setDMSStatus(ServerStatus.STARTING);
	                                    String uuid = m_DMSEngine.getUUID();
	                                    Logger.debug(TAG, "[run] uuid == " + uuid);
	                                    
	                                    m_device = new SSDPDevice("DMS", uuid);
									}
									
	                                m_HttpServer = new UPnPHttpServer(m_DMSEngine);
								}
								
                                // Only a server that is not yet open is bound; a missing or
                                // already open server goes to the Fail branch below, which still
                                // reports Started when the socket is open.
                                if (m_HttpServer != null && !m_HttpServer.isOpend()) {
                                	
                                	int resultStartHttpServer = m_HttpServer.startHttpServer();
                                	
                                	// 0: the server socket could not be created
                                	if( resultStartHttpServer == 0) {
                                		
										try
	                                	{
											jsonObj.put("Status" ,"Fail");
											jsonObj.put("Reason","No available network interface");
										}
	                                	catch (JSONException e)
	                                	{
										}

										if(m_startSSDPDevice) {
										    String[] params = {"DMS Start" , jsonObj.toString()};
	                                        m_HufJS.AddJSFunction(m_callbackJS, params);
		                                    setDMSStatus(ServerStatus.STOPPED);
	                                	} else {
	                                		String[] param = {"HTTP Server Start", jsonObj.toString()};
	                                        m_HufJS.AddJSFunction(m_callbackJS, param);
	                                	}
                                		
										m_HTTPStatus = ServerStatus.STOPPED;
										if(m_isRestartDMS)
										    mRestartDMS = true;
										mRestartHTTP = true;
										mHandleNetworkChange = true;
										return;
										
                                	// -1: binding failed, retry later
                                	} else if (resultStartHttpServer == -1) {

										// Nothing is posted now; the retry posts its own result
										// after 5000 ms. Both statuses drop to Stopped so the
										// retry is not answered by the already-started shortcut.
										retryHTTPTask restartHTTP = new retryHTTPTask(m_callbackJS, m_startSSDPDevice);
										
										m_timer = new Timer("UPnPMediaServer Timer");
										m_timer.schedule(restartHTTP, restratInterval);
										
										if(m_startSSDPDevice) {
		                                    setDMSStatus(ServerStatus.STOPPED);
		                                }
										
										m_HTTPStatus = ServerStatus.STOPPED;
                                    	mRestartHTTP = true;
                                    	mHandleNetworkChange = true;
                                    	
                                    	Logger.debug(TAG, "[run] End; StartHTTPServerFail!!");
                                    	return;
                                    }
                                	
                                	// Root URL and SSDP port are set only after binding, so they
                                	// carry the port the server actually bound.
                                	if(m_DMSEngine != null) {
                                		m_DMSEngine.setRootURL(m_HttpServer.getHostAddress(), m_HttpServer.getBindPort());
                                	}
                                    
                                    if (m_device != null) {
                                    	m_device.start();
                                    	m_device.setHTTPPort(m_HttpServer.getBindPort());
                                    }
                                    
                                    if(m_startSSDPDevice) {
                                    	setDMSStatus(ServerStatus.STARTED);
                                    }
                                    
									m_HTTPStatus = ServerStatus.STARTED;
									
                                    try {
                                        
                                        jsonObj.put("Status" , "Success");
                                        jsonObj.put("Name", m_serverName);
                                        jsonObj.put("Location", "http://" + m_HttpServer.getHostAddress() + ":" + m_HttpServer.getBindPort());
                                    } catch (JSONException e) {
                                    }


                                } else {    
                                    
                                    try {
                                        
                                        jsonObj.put("Status" , "Fail");
                                        jsonObj.put("Reason", "Cannot start HTTP Server");
 
                                        
                                    } catch (JSONException e) {
                                    }
                                    // Fail branch: the status follows whether the socket is open,
                                    // and the restart flags are set so a later connected broadcast
                                    // tries again.
                                    m_HTTPStatus = (m_HttpServer != null && m_HttpServer.isOpend()) ? ServerStatus.STARTED : ServerStatus.STOPPED;
                                    mRestartHTTP = true;
                                    mHandleNetworkChange = true;
                                }
                                // Each path that gets here posts exactly one result, as "DMS
                                // Start" for a DMS start and "HTTP Server Start" otherwise; the
                                // early returns above skip this.
                                if(m_startSSDPDevice) {
                                    String[] params = {"DMS Start" , jsonObj.toString()};
                                    m_HufJS.AddJSFunction(m_callbackJS, params);
                                } else {
                                    String[] param = {"HTTP Server Start", jsonObj.toString()};
                                    m_HufJS.AddJSFunction(m_callbackJS, param);
                                }
							}
					    }
					}
                }
                
                // mServerName and mRestartDMS are read now on the calling thread, so later changes
                // to them do not reach this task.
                m_threadPool.execute(new startHTTPTask(mServerName, callbackJS, startSSDPDevice, mRestartDMS));
                
                // The default has already been applied, so this stores either the caller's
                // callback or the existing default.
                if(callbackJS != null && callbackJS.length() != 0){
                    mServerStartCallback = callbackJS;
                }
                
            } catch(RejectedExecutionException e) {

                Logger.debug(TAG, "[startHTTPServer] startHTTPServer Exception");
                
                // A rejected submission posts a bare "Fail" string, not the JSON object the task
                // sends, and leaves both statuses as they were.
                if(startSSDPDevice) {
                    String[] params = {"DMS Start" , "Fail"};
                    m_HufJS.AddJSFunction(callbackJS, params);
                } else {
                    String[] param = {"HTTP Server Start", "Fail"};
                    m_HufJS.AddJSFunction(callbackJS, param);
                }
            }
        }
    }
    
    public void stopHTTPServer()
    {
        // Already stopped: the caller is only told "Stopped"; only a pending bind retry and the
        // pool are released.
        if(m_HTTPStatus.equals(ServerStatus.STOPPED)) {
            if ( m_timer != null ){
                m_timer.cancel();
                m_timer.purge();
                m_timer = null;
            }
            if(m_threadPool != null) {
                m_threadPool.shutdownNow();
                m_threadPool = null;
            }
            String[] param = {"HTTP Server Stop", "Stopped"};
            m_HufJS.AddJSFunction("hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI", param);
        } else { 		
        	
			// Queued start tasks are dropped and running ones interrupted before the teardown
			// below takes the lock.
			if(m_threadPool != null) {
				m_threadPool.shutdownNow();
				m_threadPool = null;
			}

        	synchronized(m_DMSLock) {
        		
        		// After this block the engine and access manager are null, so the share and access
        		// methods do nothing until the next start builds new ones.
        		if(m_device != null) {
        			m_device.stop(true);
        			m_device = null;
        		}
        		setDMSStatus(ServerStatus.STOPPED);
        		if(m_HttpServer != null) {
		            try {
		                m_HttpServer.stopHttpServer();
		            } catch (IOException e) {
		                
		                Logger.debug(TAG, "[stopHTTPServer] stopHTTPServer exception! " + e.getMessage());
		                e.printStackTrace();
		            }
        		}
	            
	            if(m_DMSEngine != null) {
	                m_DMSEngine.reset();
	                m_DMSEngine = null;
	            }
	            
	            if(m_AccessManager != null) {
	                m_AccessManager = null;
	            }
	            
	            m_HTTPStatus = ServerStatus.STOPPED;
        	}
            JSONObject jsonObj = new JSONObject();
            try
            {
                jsonObj.put("Status" , "Success");
            }
            catch (JSONException e)
            {
            }
            
            // A bind retry still waiting on the timer is cancelled, so it will not start the
            // server again after this stop.
            if ( m_timer != null ){
                m_timer.cancel();
                m_timer.purge();
                m_timer = null;
            }
            String[] param = {"HTTP Server Stop", jsonObj.toString()};
            
            // Stop results always go to the fixed UI callback, never to mServerStartCallback.
            m_HufJS.AddJSFunction("hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI", param);
            
        }        
    }
    
    /**
     * Stops the SSDP device, then starts the DMS again with the stored callback; a null or empty
     * name keeps mServerName.
     */
    public void restartDMS(final String serverName)
    {
        stopDMS();
        startDMS(serverName, mServerStartCallback);
    }
    
    /**
     * Looks up isWifiApEnabled on the WifiManager by reflection; any lookup or invocation failure
     * is logged and reported as false.
     */
    private boolean isWifiApEnabled() {   
		  boolean ret=false;
		  WifiManager wifi = (WifiManager) m_HufJS.getActivity().getSystemService(Context.WIFI_SERVICE);   
		  try {   
		    Method method = wifi.getClass().getMethod("isWifiApEnabled");   
		    if (null != method) {   
		      ret = (Boolean) method.invoke(wifi);   
		    }   
		  } catch (SecurityException e) {   
		    e.printStackTrace();   
		  } catch (NoSuchMethodException e) {   
		    e.printStackTrace();   
		  } catch (IllegalArgumentException e) {   
		    e.printStackTrace();   
		  } catch (IllegalAccessException e) {   
		    e.printStackTrace();   
		  } catch (InvocationTargetException e) {   
		    e.printStackTrace();   
		  }   
		  return ret;   
    } 
    
    public void startDMS(final String serverName, final String callback)
    {

        JSONObject jsonObj = new JSONObject();
        // Already running: the serverName argument is ignored, and the reply names the current
        // mServerName with the server's address and port.
        if(m_DMSStatus.equals(ServerStatus.STARTED))
        {
        	
            try {
                jsonObj.put("Status" , "Success");
                jsonObj.put("Name", mServerName);
                jsonObj.put("Location", "http://" + m_HttpServer.getHostAddress() + ":" + m_HttpServer.getBindPort());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            String[] param = 
                {"DMS Start", jsonObj.toString()};
            m_HufJS.AddJSFunction(callback, param); 
        }
        else
        {
            if( serverName != null && serverName.length() != 0 ) {
                mServerName = serverName;
            }
            
            // With HTTP stopped, the whole start goes to the pool task with SSDP on; the task
            // builds the engine and device and posts "DMS Start" itself.
            if(m_HTTPStatus.equals(ServerStatus.STOPPED)) {
                startHTTPServer(callback, true);
            } else {
                
                // With HTTP starting or started, only the SSDP device is added on this thread,
                // which relies on the engine and server an earlier start task built.
                setDMSStatus(ServerStatus.STARTING);

                if(callback != null && callback.length() != 0){
                    mServerStartCallback = callback;
                }
                m_DMSEngine.modifyServerName(mServerName);
                String uuid = m_DMSEngine.getUUID();
                
                m_device = new SSDPDevice("DMS", uuid);
                if (m_device != null)
                {
                    m_device.start();
                    m_device.setHTTPPort(m_HttpServer.getBindPort());
                }
                
                setDMSStatus(ServerStatus.STARTED);
                
                try {
                    jsonObj.put("Status" , "Success");
                    jsonObj.put("Name", mServerName);
                    jsonObj.put("Location", "http://" + m_HttpServer.getHostAddress() + ":" + m_HttpServer.getBindPort());
                } catch (JSONException e) {
                }

                String[] param = 
                    {"DMS Start", jsonObj.toString()};
                m_HufJS.AddJSFunction(callback, param); 
            }
        }
    }
    
    /**
     * Passes true to the SSDP device's stop, the normal case as opposed to the network-lost path.
     */
    public void stopDMS() {
    	// Normal stop
    	stopDMS(true);
    }

    /**
     * Stops only the SSDP device and the DMS status; the HTTP server and engine keep running, so a
     * later startDMS takes its HTTP-running path.
     */
    private void stopDMS(Boolean bNetworkConnected)
    {
        synchronized(m_DMSLock) {
            // Already stopped: posts "Stopped" in place of the JSON success and returns without
            // touching the device.
            if(m_DMSStatus.equals(ServerStatus.STOPPED))
            {
                String[] param = 
                    {"DMS Stop", "Stopped"};
                m_HufJS.AddJSFunction("hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI", param); 
                return;
            }
    
            if(m_device != null)
            {   
				m_device.stop(bNetworkConnected);
                m_device = null;
                
            }
            setDMSStatus(ServerStatus.STOPPED);
        }
        
        JSONObject jsonObj = new JSONObject();
        try
        {
            jsonObj.put("Status" , "Success");
        }
        catch (JSONException e)
        {
        }
        String[] param = 
            {"DMS Stop", jsonObj.toString()};
        m_HufJS.AddJSFunction("hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI", param); 
    	
    }

    /**
     * Access control calls do nothing without an access manager, which exists only from a start
     * task's build until stopHTTPServer.
     */
    public void setAutoAllow(Boolean bEnable)
    {
	if ( m_AccessManager != null )
	    m_AccessManager.setAutoAllow(bEnable);
    }
    
    /**
     * Answers FALSE when there is no access manager.
     */
    public Boolean isAutoAllowAccess()
    {
	if ( m_AccessManager == null )
	    return Boolean.FALSE;
	else
	    return Boolean.valueOf( m_AccessManager.isAutoAllowAccess() );
    }
    
    public void allowDevice(String mac)
    {
	if ( m_AccessManager != null )
	    m_AccessManager.allowDevice(mac);
    }

    public void blockDevice(String mac)
    {
	if ( m_AccessManager != null )
	    m_AccessManager.blockDevice(mac);
    }

    public void blockAll()
    {
	if ( m_AccessManager != null )
	    m_AccessManager.blockAll();
    }
    
    /**
     * Results are posted as "getAccessControlList", with a JSON object on success and an empty
     * string on failure.
     */
    public void getAccessControlList(final String callbackJS)
    {
     	try
    	{
    		class getAccessControlListTask implements Runnable {
    			String m_callbackJS;

    			public getAccessControlListTask(String callback){
    				m_callbackJS = callback;
    			}
    			
    			@Override
				public void run(){
                    // Without an access manager the payload is an empty string, not JSON.
                    if(m_AccessManager == null) {
                    	
                    	Logger.debug(TAG, "[getAccessControlList] m_AccessManager is NULL!");
                    	String[] param_error = 
                        	{"getAccessControlList", ""};
                    	m_HufJS.AddJSFunction(m_callbackJS, param_error); 
                    } else {
                        JSONObject jsonObj = new JSONObject();
                        try{
							
                            // Each MAC adds one object to the "AccessList" array, e.g. MACs A and
                            // B give an array of {"mac":"A","isAllow":"true"} and
                            // {"mac":"B","isAllow":"true"}, keys in no fixed order; a null or
                            // empty list yields {}.
                            String[] list = m_AccessManager.getAllowAccessList();
                            
                            if(list != null){
                                
                                for(int i = 0; i < list.length; i++){
                                        
                                    HashMap<String,String> hmap = new HashMap<String,String>(2);
                                    hmap.put("mac", list[i]);
                                    hmap.put("isAllow", "true");
                                    jsonObj.append("AccessList", new JSONObject(hmap));
                                }
                            }
							
    					} catch (JSONException e){
                            Logger.debug(TAG, "[getAccessControlList] "+e.getMessage());
    					}
						
                        String[] param = 
                        	{"getAccessControlList", jsonObj.toString()};
                        m_HufJS.AddJSFunction(m_callbackJS, param); 
                    
                    }
    			}
    		}

            // This runs on the HTTP pool, or on the calling thread when there is no pool. When the
            // pool is full, the caller receives an empty-string result.
            ThreadPoolExecutor pool = m_threadPool;
            // The pool field was read once into a local, so a stopHTTPServer that nulls it cannot
            // slip in between check and use; a pool shut down in the meantime rejects, which lands
            // in the catch.
            if(pool == null)
                new getAccessControlListTask(callbackJS).run();
            else
                pool.execute(new getAccessControlListTask(callbackJS));
            
    	} catch(RejectedExecutionException e) {
    		
            Logger.debug(TAG, "[getAccessControlList] getAccessControlList Exception");
            String[] param_error = 
            	{"getAccessControlList", ""};
            m_HufJS.AddJSFunction(callbackJS, param_error); 
    	}
    }
    
    /**
     * The engine's URI comes back as a quoted, escaped JSON string, e.g. abc becomes "abc" with
     * its quotes; without an engine the result is an empty string with no quotes.
     */
    public String getLocalPlayToUri(String mediaType, String id)
    {
        String uri = "";
        if (m_DMSEngine != null) {
            uri = JSONObject.quote(m_DMSEngine.getLocalPlayToUri(mediaType, id));
        }
        return uri;
    }
    
    /**
     * Same quoting as getLocalPlayToUri, with an empty unquoted string when there is no engine.
     */
    public String getLocalAlbumArtUri(String mediaType, String id)
    {
        String uri = "";
        if (m_DMSEngine != null) {
            uri = JSONObject.quote(m_DMSEngine.getLocalAlbumArtUri(mediaType, id));
        }
        return uri;
    }
}
