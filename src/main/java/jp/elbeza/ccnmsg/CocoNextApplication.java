/*
 * Application entry point that sets up the image loader and the service singletons when the
 * process starts, then runs an automatic login. login records progress in loginStatus, guarded by
 * the application object's monitor, and reports the result to a single stored listener. Result
 * codes from the auto-login choose between success, a later retry when the network returns, a
 * header retry, unknown user, and maintenance or forced-update dialogs. On the no-network code a
 * connectivity receiver is registered; it runs login again once a connected network appears and
 * unregisters itself first.
 */
package jp.elbeza.ccnmsg;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nostra13.universalimageloader.cache.memory.impl.FIFOLimitedMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import jp.elbeza.android.common.model.JsonResultModel;
import jp.elbeza.android.common.service.VersionCheckCompleteListener;
import jp.elbeza.android.common.util.CommonServiceLocator;
import jp.elbeza.ccnmsg.common.CocoDirector;
import jp.elbeza.ccnmsg.common.DebugManager;
import jp.elbeza.ccnmsg.service.ServiceLocator;
import jp.elbeza.ccnmsg.utility.DateFormatUtility;

public class CocoNextApplication extends Application {
	
    /**
     * Not called on the maintenance, forced-update or successful header-retry paths.
     */
    public interface LoginResultListener {
        public void onLoginCompleted(LoginStatus loginStatus);
    }
    
    /**
     * NO_STATUS is both the initial and the logged-out state; WAITING marks a login in flight.
     */
    public enum LoginStatus {
        NO_STATUS,
        WAITING,
        LOGGED_IN,
        NO_SUCH_USER,
        LOGIN_FAILED
    }
    
    private ServiceLocator serviceLocator;
    private CocoDirector mCocoDirector;

    private LoginResultListener login_listener;
    
    public static final String GCM_PRODUCT_ID = "YOUR_GCM_SENDER_ID";

    @Override
    public void onCreate() {
        super.onCreate();
        
        DebugManager.onCreate(this);
        initUniversalImageLoader();
        initialize();
    }

    /**
     * The first login passes no listener, so its outcome is only visible through getLoginStatus.
     */
    public void initialize() {
    	
    	serviceLocator = ServiceLocator.getInstance();
    	serviceLocator.setApplication(this);
    	serviceLocator.onCreateApplication();
        serviceLocator.setSupportAutoLogin(true);
        mCocoDirector = CocoDirector.getInstance();
        mCocoDirector.setApplication(this);
        
        DateFormatUtility.init(getApplicationContext());
        
        login(null);
    }
    
    /**
     * Only one listener is kept. A call made while WAITING replaces it and returns, so the running
     * attempt reports to the newest caller only. The check and the set share one lock, so
     * concurrent callers start at most one auto-login.
     */
    public void login(LoginResultListener listener) {
        synchronized (this) {
            login_listener = listener;
            if (loginStatus == LoginStatus.WAITING)  {
                return;
            }
            
            this.loginStatus = LoginStatus.WAITING;
        }
        
        final CommonServiceLocator commlocator = CommonServiceLocator.getInstance();
        commlocator.doElbezaAutoLogin(new VersionCheckCompleteListener(){

            @Override
            public void onCompleteVersionCheck(JsonResultModel rt) {
                // Success sets LOGGED_IN and falls through to notify the listener.
                if (rt.isSuccess()) {
                    commlocator.doSuccessLogin();
                    setAsLoggedIn();
                }
                else {
                    if( rt.getEcode()==-1111) {
                        // no network: retry once connectivity comes back
                        synchronized (CocoNextApplication.this) {
                            loginStatus = LoginStatus.LOGIN_FAILED;
                        }
                        // Registered on the application; the receiver removes itself on the first
                        // connected broadcast.
                        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                        registerReceiver(networkChangeListener, filter);
                    } else if ((rt.getEcode() >= 6001) && (rt.getEcode() < 6100)) {
                    	// Codes 6001 to 6099: if retryReqHeader returns true, the callback returns
                    	// with status still WAITING and no notification. Only a false return
                    	// reports LOGIN_FAILED.
                    	if (!commlocator.retryReqHeader(rt.getMessage())) {
	                        synchronized (CocoNextApplication.this) {
	                            loginStatus = LoginStatus.LOGIN_FAILED;
	                        }
	                    	if (login_listener!=null) login_listener.onLoginCompleted(loginStatus);
                    	}
						return;

                    } else if ((rt.getEcode() >= 6300) && (rt.getEcode() < 6400)) {
                    	synchronized (CocoNextApplication.this) {
                            // Codes 6300 to 6399 report NO_SUCH_USER.
                            loginStatus = LoginStatus.NO_SUCH_USER;
                        }
                    } else if (rt.getEcode() == 6401) {
	                    // Codes 6401 and 6402 leave status at WAITING without notifying, so later
	                    // login calls return early until setAsLoggedIn or setAsLoggedOut changes
	                    // it.
	                    CocoDirector.getInstance().showMaintenanceDialog();
						return;
					} else if (rt.getEcode() == 6402) {
						CocoDirector.getInstance().showForceUpdateDialog();
						return;
					}
					else {
						synchronized (CocoNextApplication.this) {
	                        loginStatus = LoginStatus.LOGIN_FAILED;
	                    }
					}
                }
                
                if (login_listener!=null) login_listener.onLoginCompleted(loginStatus);
            }
            
        }, true);
    }
    
    /**
     * Shared by login, its callback and the connectivity receiver.
     */
    private LoginStatus loginStatus = LoginStatus.NO_STATUS;
    public LoginStatus getLoginStatus() { return loginStatus; }
    public void setAsLoggedIn() {
        loginStatus = LoginStatus.LOGGED_IN;
    }
    /**
     * NO_STATUS counts as retryable for the connectivity receiver, just like LOGIN_FAILED.
     */
    public void setAsLoggedOut() {
        loginStatus = LoginStatus.NO_STATUS;
    }
    
    private BroadcastReceiver networkChangeListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetInfo!=null && activeNetInfo.isConnected()) {
                // Unregistering before retrying means each registration triggers at most one
                // reconnect login.
                context.unregisterReceiver(networkChangeListener);
                // A LOGGED_IN or WAITING state reached in the meantime suppresses the retry.
                if (loginStatus==LoginStatus.LOGIN_FAILED || loginStatus==LoginStatus.NO_STATUS) login(null);
            }
        }
    };
    
    private void initUniversalImageLoader() {
        // 5 * 1024 * 1024 is 5,242,880 bytes; FIFO eviction drops the oldest cached images first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
               .memoryCache(new FIFOLimitedMemoryCache(5 * 1024 * 1024))
               .memoryCacheSize(5 * 1024 * 1024)
               .build();
        ImageLoader.getInstance().init(config);
    }

}
