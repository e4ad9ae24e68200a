/*
 * Runs one event RPC on a worker thread and passes the reply to an optional Handler. The Module
 * given to the constructor decides what run sends: an event key for INFO, or an event list for
 * REGISTRATION. Both request methods wrap the result model and the JSON reply in a ResultMessage.
 * EventInfoThreadHander receives that message on its Looper thread, saves the first returned event
 * to the default SharedPreferences and then notifies its listener.
 */
package jp.elbeza.ccnmsg.service.event;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import jp.elbeza.ccnmsg.service.CocoThread;
import jp.elbeza.ccnmsg.service.ResultMessage;
import jp.elbeza.ccnmsg.service.common.CocoResultModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventThread extends CocoThread
{
	private static final String TAG = EventThread.class.getSimpleName();

	private Module mModule;
	private Handler mHandler;

	/**
	 * Each constant carries the RPC path that the constructor copies into moduleName, so the one
	 * enum value picks both the endpoint and the branch taken in run.
	 */
	public enum Module
	{
		INFO("/rpc/event/info"),
		REGISTRATION("/rpc/event/registration");

		private String mUrl;

		Module(String url)
		{
			mUrl = url;
		}

		public String getUrl()
		{
			return mUrl;
		}
	}

	public enum Param
	{
		EVENT_KEY("eventKey"),
		EVENT_LIST("eventList");

		private String mKey;

		Param(String key)
		{
			mKey = key;
		}

		public String getKey()
		{
			return mKey;
		}
	}

	public enum EventKey
	{
		FRIEND_INVITE("vjZCllVEy-46weV8vCtSnQ=="),
		;

		private String mKey;

		EventKey(String key)
		{
			mKey = key;
		}

		public String getKey()
		{
			return mKey;
		}
	}

	public static class RegistrationItem implements Serializable
	{
		private static final long serialVersionUID = -1162916783062120716L;
		public String eventKey;
		public long time;
		public String info;
	}

	public EventThread(Module module, Handler handler)
	{
		super();
		mModule = module;
		mHandler = handler;
		super.moduleName = module.getUrl();
	}

	/**
	 * With no Handler the request is still posted, but the reply is dropped once the request
	 * method returns.
	 */
	public EventThread(Module module)
	{
		this(module, null);
	}

	@Override
	public void run()
	{
		super.run();
		switch (mModule)
		{
			case INFO:
			{
				requestInfo();
				break;
			}
			case REGISTRATION:
			{
				requestRegistration();
				break;
			}
		}
	}

	private void requestInfo()
	{
		String url = this.getUrl();
		Map<String, Object> command = new HashMap<String, Object>();
		command.put("moduleName", moduleName);
		// The event key is read from the inherited parameter map, so the caller has to store it
		// before the thread runs.
		command.put(Param.EVENT_KEY.getKey(), this.parameter.get(Param.EVENT_KEY.getKey()));
		CocoResultModel resultModel = new CocoResultModel();
		Map params = super.makeParameters(command, false);
		// resultModel goes into this call and is sent along with json, so the receiver can check
		// success before it reads json.
		JSONObject json = super.postRpcData(url, params, resultModel);
		if (this.mHandler != null)
		{
			ResultMessage resultMessage = new ResultMessage();
			resultMessage.result = resultModel;
			resultMessage.object = json;
			// Message.obtain takes a pooled Message, and sendMessage queues it so that
			// handleMessage runs on the Handler's Looper thread rather than on this worker.
			Message message = Message.obtain();
			message.obj = resultMessage;
			mHandler.sendMessage(message);
		}
	}

	private void requestRegistration()
	{
		String url = this.getUrl();
		Map<String, Object> command = new HashMap<String, Object>();
		command.put("moduleName", moduleName);
		command.put(Param.EVENT_LIST.getKey(), this.parameter.get(Param.EVENT_LIST.getKey()));
		CocoResultModel resultModel = new CocoResultModel();
		Map params = super.makeParameters(command, false);
		JSONObject json = super.postRpcData(url, params, resultModel);
		if (this.mHandler != null)
		{
			ResultMessage resultMessage = new ResultMessage();
			resultMessage.result = resultModel;
			resultMessage.object = json;
			Message message = Message.obtain();
			message.obj = resultMessage;
			mHandler.sendMessage(message);
		}
	}

	/**
	 * The weak references stop queued messages from keeping the Activity and the listener alive.
	 * The implicit Handler constructor binds this handler to the Looper of the thread that creates
	 * it.
	 */
	public static class EventInfoThreadHander extends Handler
	{
		private WeakReference<Activity> mActivityReference;
		private WeakReference<OnHandleFinishListener> mListenerReference;

		public EventInfoThreadHander(Activity activity, OnHandleFinishListener listener)
		{
			mActivityReference = new WeakReference<Activity>(activity);
			mListenerReference = new WeakReference<OnHandleFinishListener>(listener);
		}

		public interface OnHandleFinishListener
		{
			public void onHandleFinish();
		}

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			ResultMessage resultMessage = (ResultMessage) msg.obj;
			CocoResultModel result = resultMessage.result;
			JSONObject jsonObject = resultMessage.object;
			if (result.isSuccess())
			{
				try
				{
					JSONArray eventArray = jsonObject.getJSONArray("data");
					// Only the first event is stored, and an empty array writes nothing. For
					// example, a data array of two events saves the key and times of index 0 and
					// ignores index 1.
					if (eventArray.length() > 0)
					{
						JSONObject eventObject = eventArray.getJSONObject(0);
						String eventKey = eventObject.getString("eventKey");
						long startTime = eventObject.getLong("startTime");
						long endTime = eventObject.getLong("endTime");
						Activity activity = mActivityReference.get();
						if (activity != null)
						{
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("jp.elbeza.ccnmsg.pref.event_key", eventKey);
							editor.putLong("jp.elbeza.ccnmsg.pref.event_start_time", startTime);
							editor.putLong("jp.elbeza.ccnmsg.pref.event_end_time", endTime);
							// commit writes synchronously, so the values are saved before the
							// listener below is called.
							editor.commit();
						}
					}
				} catch (JSONException e)
				{
					// All three fields are read before the editor is opened, so a missing or
					// mistyped field ends parsing without writing any partial values.
					e.printStackTrace();
				}
			}

			// The listener is notified in every case: failure, empty data, a parse error or an
			// Activity that is gone.
			OnHandleFinishListener listener = this.mListenerReference.get();
			if (listener != null)
			{
				listener.onHandleFinish();
			}
		}
	}
}
