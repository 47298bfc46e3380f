package br.com.jaltatro.mirante_am.system;

import android.os.Handler;

import br.com.jaltatro.mirante_am.JaltaTroApplication;

public abstract class WatchDog implements Runnable {
	
	private JaltaTroApplication application;

	private boolean running;
	private boolean loop = false;
	private long delay = 0L;
	
	private Handler handler;
	
	public WatchDog(JaltaTroApplication application) {
		this.running = false;
		this.application = application;
		this.loop = false;
		this.delay = 0L;
		// The no-argument Handler binds to the calling thread's Looper, so construct this on a
		// thread that has one.
		this.handler = new Handler();
	}
	
	public WatchDog(JaltaTroApplication application, boolean loop, long delay){
		this.application = application;
		this.running = false;
		this.loop = loop;
		this.delay = delay;
		this.handler = new Handler();
	}
	
	public void run() {
		action();
		// Reposts only while running and looping; stop() just clears the flag, so one action
		// already posted still fires.
		if(this.running && this.loop)
			this.handler.postDelayed(this, this.delay);
	}
		
	private void action(){
		onAction();
	}
	
	protected abstract void onAction();

	public JaltaTroApplication getApplication() {
		return application;
	}
	
	public void start() {
		this.running = true;
		// A post still pending from an earlier start is dropped, so only one loop runs.
		this.handler.removeCallbacks(this);
		// A looping watchdog fires right away; a one-shot waits for the delay.
		if(this.loop)
			this.handler.postDelayed(this, 1);
		else
			this.handler.postDelayed(this, this.delay);
	}
	
	public void stop() {
		this.running = false;
	}
	
	public boolean isRunning(){
		return this.running;
	}
	
}
