/*
 * Background thread that wakes about once a second until the wall-clock endtime and posts a tick
 * to its owner bubble's UI thread. The tick runs only while the bubble still shows message mid, so
 * a recycled bubble is not updated for another message. The owner can be given later through
 * setOwner.
 */
package jp.elbeza.ccnmsg.activity.talk.bubble;

public class CountdownThread extends Thread
{
	private String mid;
	private long endtime;
	private TT_TalkBubble owner;
	
	public CountdownThread(String mid, long endtime)
	{
		this.mid	 = mid;
		this.endtime = endtime;
	}
	
	public CountdownThread(TT_TalkBubble owner, String mid, long endtime)
	{
		this.mid	 = mid;
		this.endtime = endtime;
		this.owner	 = owner;
	}
	
	public void setOwner(TT_TalkBubble owner)
	{
		this.owner = owner;
	}
	
	private Runnable updater = new Runnable()
	{
		@Override
		public void run()
		{
			// Runs on the UI thread; skips the tick when the bubble now holds a different message.
			if(mid.equals(owner.getMessageId()))
				owner.tick();
		}
	};
	
	@Override
	public void run()
	{
		final long one_second = 1000;
		// The do-while posts at least one tick even if endtime has already passed.
		do
		{
			// An interrupt only ends that sleep early; the loop goes on.
			try { sleep(one_second); }
			catch (InterruptedException e) {}
			
			if(owner != null)
				owner.post(updater);
		}
		while(System.currentTimeMillis() < endtime);
	}
};
