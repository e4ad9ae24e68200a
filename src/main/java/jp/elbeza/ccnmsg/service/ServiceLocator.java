/*
 * Process-wide singleton that holds the Application, a draw thread pool and a map of global data,
 * and passes login and lifecycle calls through to CommonServiceLocator. setApplication must run
 * before onCreateApplication or getAssetManager, since both read from application, which starts
 * out null. onCreateApplication then hands eight string resources to the common locator, creates
 * the global map and starts the pool. putData, getData, removeData and getDrawExecutor therefore
 * depend on it having run.
 */
package jp.elbeza.ccnmsg.service;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.elbeza.android.common.Variables;
import jp.elbeza.android.common.util.CommonServiceLocator;
import jp.elbeza.ccnmsg.R;

public class ServiceLocator {

	private static final String tag = ServiceLocator.class.getSimpleName();
	public static final boolean POOL_SKIP_BYTEBUFFER = false;
	public static final boolean POOL_SKIP_VECTOR2D = false;
	/**
	 * Built eagerly when the class loads, so the private constructor, and with it
	 * CommonServiceLocator.getInstance, runs once.
	 */
	private static final ServiceLocator instance = new ServiceLocator();

	private Application application;
	private SharedPreferences config;
	private CommonServiceLocator commlocator;

	private ExecutorService drawExecutor;

	private boolean isReviewVersion;

	private Map globalData;

	/////////////////// Configuration /////////////////////////////////

	private ServiceLocator() {
		commlocator = CommonServiceLocator.getInstance();
	}

	public CommonServiceLocator getCommonServicelocator() {
		return commlocator;
	}

	public static ServiceLocator getInstance() {
		return instance;
	}

	public android.content.res.AssetManager getAssetManager() {
		AssetManager assetMng = application.getApplicationContext().getAssets();
		return assetMng;
	}



	public boolean isReviewVersion() {
		return isReviewVersion;
	}

	public void setReviewVersion(boolean isReviewVersion) {
		this.isReviewVersion = isReviewVersion;
	}

	///////////////////////// 앱 생성 및 해지 /////////////////////////////////
	public void onTerminateApplication() {
		commlocator.onTerminateApplication();
	}

	public void onCreateApplication() {
		// Arguments are positional, so the order of these resources must match the parameter order
		// of CommonServiceLocator.onCreateApplication.
		commlocator.onCreateApplication(
				application.getApplicationContext().getResources().getString(R.string.APPID),
				application.getApplicationContext().getResources().getString(R.string.PHASE),
				application.getApplicationContext().getResources().getString(R.string.RPC_HOST),
				application.getApplicationContext().getResources().getString(R.string.RPC_SSLHOST),
				application.getApplicationContext().getResources().getString(R.string.RPC_HOST_BILLING),
				application.getApplicationContext().getResources().getString(R.string.RPC_HOST_BILLING_CHARGE),
				application.getApplicationContext().getResources().getString(R.string.MARKETID),
				application.getApplicationContext().getResources().getString(R.string.MARKET_APPID_1)
		);

		// A new map on each call drops whatever was stored before; WWW_HOST is the only entry
		// seeded here.
		globalData = new HashMap();
		globalData.put("WWW_HOST",application.getApplicationContext().getResources().getString(R.string.WWW_HOST));

		initPool();
	}

	//////////////////////// 커스톰 쓰레드풀 /////////////////////////////////////////////
	public ExecutorService getDrawExecutor() {
		return drawExecutor;
	}

	public void initPool() {
		// Each call builds a fresh two-thread pool and replaces the reference in drawExecutor, so
		// at most two draw tasks run at once in the current pool.
		drawExecutor = Executors.newFixedThreadPool(2);
	}

	///////////////// 앱정보값/////////////////////////////

	public int getMarketId() {
		// Read from the static Variables.MARKETID field, not from application resources.
		return Variables.MARKETID;
	}

	///////////////////////////// 인증 및 유저정보 값 //////////////////////////////////////////////////////////

	public void doLogout() {
		commlocator.doLogout();
	}

	public void doSuccessLogin() {
		commlocator.doSuccessLogin();
	}

	public boolean isLogined() {
		return commlocator.isLogined();
	}

	public boolean isSupportAutoLogin() {
		return commlocator.isSupportAutoLogin();
	}

	public void setSupportAutoLogin(boolean flag) {
		commlocator.setSupportAutoLogin(flag);
	}

	//////////////////////////// 전역Data ///////////////////////////////////////////
	public void putData(Object key, Object value) {
		// Globaldata에 저장해서 앱이 존재하는동안 편하게 저장해서 쓰자.
		globalData.put(key, value);
	}

	public Object getData(Object key) {
		return globalData.get(key);
	}

	public Object removeData(Object key) {
		return globalData.remove(key);
	}

	//////////////////////////////////////// Setter, Getter/////////////////////////////////////////
	public Application getApplication() {
		return application;
	}

	public void setApplication(Application application) {
		this.application = application;
		// Keeps the common locator's Application in step with this one.
		commlocator.setApplication(application);
	}

}
