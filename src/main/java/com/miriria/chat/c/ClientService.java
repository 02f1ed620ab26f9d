/*
 * Keeps a chat login alive in the background. onStartCommand stores the server addresses and
 * credentials from the starting intent, takes a partial wake lock and starts one polling thread.
 * That thread long-polls the login server, hands each message text to the application's
 * ProcessPacket, and after each round checks the login with keepLiveWithSub. When that check
 * fails, it asks the application to log in again and ends. Bound clients reach this same instance
 * through LocalBinder, and onDestroy interrupts the polling thread and releases the wake lock.
 */
package com.miriria.chat.c;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;

import com.miriria.chat.a.ChatApplication;
import com.miriria.chat.common.LogHelper;
import com.miriria.chat.common.NetHelper;

import java.util.Map;

public class ClientService extends Service {
	private static final String TAG = "SERV";
	
	private ChatApplication app;
	
	/**
	 * Sleep times in milliseconds: 1 s between polls, 5 s after a network error, 60 s between
	 * keepalive checks, and an error window of 250 s.
	 */
	private static final int SUBSCRIBER_SLEEP_TIME = 1000;
	private static final int NETWORK_ERROR_SLEEP_TIME = 5000;
	private static final int KEEPALIVE_SLEEP_TIME = 60000;
    private static final int KEEPALIVE_ERROR_RETRY_TIME = 250000;
    /**
     * Login status codes for callers; WRONG is 0, so an int field left at its default reads as a
     * failed login.
     */
    public static final int LOGIN_STATUS_LOGINING = 1;
	public static final int LOGIN_STATUS_OK = 2;
	public static final int LOGIN_STATUS_WRONG = 0;

	private Thread subThread;
	private Thread keepaliveThread;
	private String centerServer;
	private String loginServer;
	private String asplogin;
	private String userlogin;
	private String password;	
			
	/**
	 * Subscription cursor: subTime and subTag go with every poll and are replaced by the "time"
	 * and "tag" of each non-empty reply, so the next poll continues after the last delivered
	 * message. subText keeps the last message text.
	 */
	private String subId = "";
	private String subTime = "0";
	private String subTag = "0";
	private String subText = "";
	
	/**
	 * Null means no lock is held, which lets acquireWakeLock and releaseWakeLock be called more
	 * than once without error.
	 */
	PowerManager.WakeLock wakeLock = null;
	private final IBinder binder = new LocalBinder();
	

	@Override
	public IBinder onBind(Intent intent) {
		LogHelper.i(TAG,"onBind");
		return binder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		LogHelper.i(TAG,"onUnbind");
		return super.onUnbind(intent);
	}

	@Override
	public void onCreate() {
		LogHelper.i(TAG,"onCreate");
		super.onCreate();				
		
		// The application object must be a ChatApplication, or this cast throws.
		app = (ChatApplication) this.getApplication();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogHelper.i(TAG,"onStartCommand : " + intent + " : " + flags +
		    " : " + startId);
		// Every extra except the password is written to the log in plain text.
		LogHelper.i(TAG, "onStartCommand centerServer="+intent.getStringExtra("centerServer"));
		LogHelper.i(TAG,"onStartCommand loginServer="+intent.getStringExtra("loginServer"));
		LogHelper.i(TAG,"onStartCommand asplogin="+intent.getStringExtra("asplogin"));
		LogHelper.i(TAG,"onStartCommand userlogin="+intent.getStringExtra("userlogin"));
		LogHelper.i(TAG,"onStartCommand password=***");
		LogHelper.i(TAG,"onStartCommand subId="+intent.getStringExtra("subId"));
		// Each start command overwrites these fields, so a later start with different extras makes
		// the next polling thread use the new values.
		centerServer = intent.getStringExtra("centerServer");
		loginServer = intent.getStringExtra("loginServer");
		asplogin = intent.getStringExtra("asplogin");
		userlogin = intent.getStringExtra("userlogin");
		password = intent.getStringExtra("password");		
		subId = intent.getStringExtra("subId");
			
		StartKeepalive();	
		
		// The system restarts the service with this same intent if the process is killed, so the
		// extras read above are available again.
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		LogHelper.i(TAG, "onDestroy");		
		
		StopKeepalive();				
		
		// Passing true also removes the foreground notification, if one was shown.
		stopForeground(true);
		super.onDestroy();							
	}

	@Override
	public void onRebind(Intent intent) {
		LogHelper.i(TAG, "onRebind");
		super.onRebind(intent);
	}
	
	private void acquireWakeLock() 
	{
	  // The lock is created and acquired only once; a call while it is held does nothing. The
	  // timeout of 28800000 ms is 8 hours, after which the system drops the lock even if
	  // releaseWakeLock is never called.
	  if (null == wakeLock) 
	  {
	    PowerManager pm = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
	    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK|PowerManager.ON_AFTER_RELEASE, this.getPackageName() + ":PostLocationService");
	    if (null != wakeLock) 
	    {
	      wakeLock.acquire(28800000);
	    }
	  }
	}
	
	
	private void releaseWakeLock() 
	{
	  // Clearing the field after release lets a later StartKeepalive take a fresh lock.
	  if (null != wakeLock) 
	  {
	    wakeLock.release();
	    wakeLock = null;
	  }
	}
	
	/**
	 * Lets a component bound from the same process call the service's public methods directly
	 * through getService.
	 */
	public class LocalBinder extends Binder {
		public ClientService getService(){
			return ClientService.this;
		}
	}
	

		/**
		 * Calling this again restarts polling with the current fields and a reset cursor; the wake
		 * lock is not taken twice.
		 */
		public void StartKeepalive(){
			LogHelper.i(TAG, "StartKeepalive");
			acquireWakeLock();
			
			SubscriberHttpMessage();
		}
			
		
		public void StopKeepalive(){
			LogHelper.i(TAG, "StopKeepalive");
			if (subThread!=null)
				subThread.interrupt();			
			releaseWakeLock();
		}

		/**
		 * Asks the login server whether this login is still valid. A reply of exactly "ibok"
		 * returns true at once. Any other reply, or an exception, waits NETWORK_ERROR_SLEEP_TIME
		 * and tries again, for at most three requests, and then returns false. An interrupt during
		 * the wait is thrown to the caller.
		 */
		private boolean keepLiveWithSub() throws InterruptedException {
			LogHelper.i(TAG, "keepLiveWithSub");
			int errCount=0;
			boolean runMe=false;
			
			while (!runMe && errCount<3){
				errCount++;
				String httpResult;
				String url = loginServer+"/c/a.php?l="+asplogin;   		

				try
				{						
					httpResult = NetHelper.httpGet(url);
					
					if (httpResult.equals("ibok")) {
						errCount=0;
						runMe=true;
						LogHelper.i(TAG, "keepLiveWithSub response="+httpResult);
					}
					else{
						errCount++;
						LogHelper.e(TAG, "keepLiveWithSub response="+httpResult);
					}

				}
				catch (Exception ex)
				{
					LogHelper.e(TAG, "keepLiveWithSub Exception", ex);
				}	    

				if (!runMe)
				{
					Thread.sleep(NETWORK_ERROR_SLEEP_TIME);
				}
			}
			
			return runMe;
		}
		
		private void SubscriberHttpMessage(){
			LogHelper.i(TAG, "SubscriberHttpMessage");	

			// Each new subscription starts again from the initial cursor values instead of the
			// previous thread's position.
			subTag = "0";
			subTime = "0";
			subText = "";
			
			// A restart stops the previous polling thread, so only one thread polls.
			if (subThread != null)
				subThread.interrupt();
			// Each pass long-polls, handles the reply, then checks the login before the next pass.
			Thread t = new Thread(() -> {								
				boolean runMe = true;
				String url = "/sub.php?l="+asplogin;
				Map<String, String> respPairs;
				
				try{
					while(runMe){
						respPairs=NetHelper.httpSub(loginServer+url, subId, subTime, subTag);            
						// Thread.interrupted also clears the flag. Because the check comes after
						// httpSub returns, an interrupt that arrives during the blocking request
						// is only seen once that request ends.
						if (Thread.interrupted()){
			    			//被打断
			    			LogHelper.i(TAG, "SubscriberHttpMessage checked interrupted");
			    			runMe=false;
			    			break;
			    		}
						
						// Null means the request failed: wait 5 s and poll again with the same
						// cursor. An empty map changes nothing, and the loop polls again.
						if (respPairs == null)
		            	{
		            		LogHelper.i(TAG, "SubscriberHttpMessage network error");
		            		Thread.sleep(NETWORK_ERROR_SLEEP_TIME);
		            	}
		            	else if (respPairs.size() > 0 ){
		            		// The cursor advances only on a non-empty reply, so no message is
		            		// skipped after a failed or empty poll.
		            		subTime = respPairs.get("time");
		            		subTag = respPairs.get("tag");
		            		subText = respPairs.get("text");
		            		
		            		//把所有的包都交给App来处理
		            		LogHelper.i(TAG, "SubscriberHttpMessage app.ProcessPacket");
		            		app.ProcessPacket(subText);		  
		            	}						            		

	            		// On a valid login, the thread waits SUBSCRIBER_SLEEP_TIME (1 s) before
	            		// polling again. On failure, it asks the application to log in again with
	            		// the stored credentials, and this thread ends.
	            		if (keepLiveWithSub())
	            			Thread.sleep(SUBSCRIBER_SLEEP_TIME);
	            		else{
	            			LogHelper.i(TAG, "SubscriberHttpMessage keepLiveWithSub failed, need relogin");
	            			subThread.interrupt();
	            			app.SendLoginLonger(asplogin, userlogin, password);
							break;	            			
	            		}										
					}					
				} catch (InterruptedException e){
	    			//被打断
	    			LogHelper.i(TAG, "SubscriberHttpMessage catch InterruptedException");
	    			runMe=false;
	    		}
			});
			// Set before the thread starts, so StopKeepalive always sees the running thread.
			subThread = t;
			t.start();							
		}

		private void Keepalive(){
			LogHelper.i(TAG, "Keepalive");	
			Thread t = new Thread(() -> {
				LogHelper.i(TAG, "Keepalive::new Thread");
				keepaliveThread = Thread.currentThread();
				boolean runMe = true;
				while (runMe){
					int errCount=0;
					long errStartTime=0;
					long errDiffTime=0;
					runMe=false;
					String httpResult;
					String url = loginServer+"/c/a.php";
					LogHelper.i(TAG, "Keepalive::new Thread::while runMe");
					try
					{					
						while(runMe==false){				
							LogHelper.i(TAG, "Keepalive::new Thread::while runMe::errCount ="+String.valueOf(errCount));
							httpResult = NetHelper.httpGet(url);
							if (Thread.interrupted())
				    		{
				    			//被打断
				    			LogHelper.d(TAG, "Keepalive checked interrupted");
				    	 			runMe=false;
				    	 			break;
				    		}
							if (httpResult.equals("ibok")) {
								LogHelper.i(TAG, "Keepalive OK");
								runMe=true;
								break;
								
							}
							else if(httpResult.length()==0){
								LogHelper.i(TAG, "Keepalive ERR");
								if(errCount==0){
									errStartTime=System.currentTimeMillis();
								}
								errDiffTime=System.currentTimeMillis()-errStartTime;
								LogHelper.i(TAG, "errDiffTime="+String.valueOf(errDiffTime));
								if(errDiffTime>KEEPALIVE_ERROR_RETRY_TIME)
									break;
								
								errCount++;
								Thread.sleep(NETWORK_ERROR_SLEEP_TIME);

							}
							else if (httpResult.contains("6")){
								LogHelper.i(TAG, "Keepalive DOWN_OP_MUSTRELOGIN");
								runMe=false;
								break;
							}
						}
						
						if(!runMe){
							LogHelper.i(TAG, "Keepalive need relogin");
							subThread.interrupt();
			            	app.SendLoginLonger(asplogin, userlogin, password);
			            	break;       		
						}
		    			
		    			Thread.sleep(KEEPALIVE_SLEEP_TIME);
					} catch (InterruptedException e){
		    			//被打断
		    			LogHelper.i(TAG, "Keepalive catch InterruptedException");
		    			runMe=false;
		    		}
				}
			});
			t.start();						
		}	

}
