/*
 * Holds the radio app's shared playback state: one lazily created MultiPlayer, the stream address,
 * and the views and activities that screens register here. When the address is empty, playStream
 * starts a background request to the broker. The request stores the third ';' field of the reply
 * and calls playStream again. PlayerCallback events and call-state changes update the play button
 * and the singer and song labels, posting each change through the handler created in onCreate.
 * Activities must set cantor, musica and progressBar before playback or a fetch begins.
 */
package br.com.jaltatro.mirante_am;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioTrack;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class JaltaTroApplication extends Application implements PlayerCallback {

	/**
	 * Keys for mTrackers; each key gets its own tracker, but all of them are built from the same
	 * analytics ID string.
	 */
	public enum TrackerName {
		APP_TRACKER,
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER
	}
	
	/**
	 * Created in onCreate, which runs on the main thread, so every runnable posted to it touches
	 * the views on the UI thread.
	 */
	private Handler uiHandler;
	private MusicServicePhoneStateListener mPhoneListener;
	private WifiManager.WifiLock wifiLock;
	/**
	 * An empty string means the ID has not been read yet; getUUID fills it on first use.
	 */
	private String uuid = "";
	private String key;
	private String browser_url;
	private String browser_title;
	public String banner_header_url = "";
	public String banner_splash_url = "";
	public String gmail = "";
	private boolean useAdMob = false;
	/**
	 * Set true only by playerStarted and false by stopStream and playerStopped; the call listener
	 * reads it to decide whether to resume.
	 */
	public Boolean playing = false;
	public TextView cantor = null;
	public TextView musica = null;
	public TextView status = null;

	/**
	 * Lazily built by getPlayer and dropped by stopStream, so each play after a stop uses a fresh
	 * MultiPlayer.
	 */
	public MultiPlayer player;
	/**
	 * An empty address makes playStream fetch one from the broker before playing.
	 */
	public String streamAddress = "";
	public LinearLayout progressBar;
	public JaltaTroActivity jaltaTroActivity;
	public HomeActivity homeActivity;
	
	/**
	 * Stays null until a screen assigns it; while null, the player callbacks skip the button
	 * updates.
	 */
	ImageButton playStop = null;
	
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
	
	@Override
	public void onCreate() {
		super.onCreate();
		uiHandler = new Handler();
		Log.d("Application", "onCreate");
		key = this.getResources().getString(R.string.key);
		mPhoneListener = new MusicServicePhoneStateListener();
		
		TelephonyManager vTelefonia = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// Call-state events reach mPhoneListener from here until terminate switches them to
		// LISTEN_NONE.
		vTelefonia.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);

		try {
			WifiManager wifiMgr = (WifiManager)getSystemService(Context.WIFI_SERVICE);
			// Acquired for the whole app life and released in terminate; if creation fails,
			// wifiLock stays null and that release lands in its catch.
			wifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
			wifiLock.acquire();
		}
		catch( Exception e) {
			e.printStackTrace();
		}
	}
	
	public void showAlert(Activity pActivity, String pMessage) {
		AlertDialog lAlert = new AlertDialog.Builder(pActivity).create();
		
		lAlert.setMessage(pMessage);
		// The empty listener still lets the neutral button dismiss the dialog.
		lAlert.setButton( AlertDialog.BUTTON_NEUTRAL, "Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});
		
		lAlert.show();
	}

	public void terminate() {
		Log.d("Application", "finish");
		TelephonyManager vTelefonia = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// The listener is detached before stopping, so a later call ending cannot restart the
		// stream after shutdown.
		vTelefonia.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
		this.stopStream();
		try {
			wifiLock.release();
		}
		catch( Exception e) {
			e.printStackTrace();
		}
		if (jaltaTroActivity != null)
			jaltaTroActivity.destroyNotification();
	}
	
	/**
	 * Only stores the address; a stream already playing keeps its old URL until the next
	 * playStream.
	 */
	public void setStreamUrl(String url) {
		setStreamURL(url);
	}
	
	public String getKey() {
		return key;
	}
	
	public String getUUID() {
		if (uuid.length() <= 0) {
			uuid = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID); 
			// A fallback constant is used when the system returns no ID; an empty ID would be
			// queried again on every call.
			if (uuid == null) uuid = "0987654321";
		}
		return uuid;
	}

	public void setBrowserUrl(String url) {
		browser_url = url;
	}
	
	public String getBrowserUrl() {
		return browser_url;
	}
	
	public void setBrowserTitle(String s) {
		browser_title = s;
	}
	
	public String getBrowserTitle() {
		return browser_title;
	}

	public String getDevice() {
		return getString(R.string.device);
	} 

	public void setUseAdMob(boolean useAdMob) {
		this.useAdMob = useAdMob;
	}
	
	public boolean isUsingAdMob() {
		return this.useAdMob;
	}
	
	public String getAdMob() {
		return getString(R.string.admob);
	}

	private class MusicServicePhoneStateListener extends PhoneStateListener
	{
		/**
		 * Set by RINGING or OFFHOOK when the radio was playing, and cleared by the IDLE that
		 * plays it again.
		 */
		private boolean mResumeAfterCall = false;

		/**
		 * Example: while playing, RINGING sets the flag and stops; OFFHOOK then finds playing
		 * false but the flag is still true; IDLE plays again and clears it.
		 */
		@Override
		public void onCallStateChanged(int state, String incoming_number)
		{
			switch (state)
			{
			case TelephonyManager.CALL_STATE_IDLE :
				if (mResumeAfterCall) playStream();
				mResumeAfterCall = false;
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				// A partir do momento que o usuário recebe uma chamada pare a música
				// se ele estiver ouvindo musica quando a chamada entrar
				if (playing) mResumeAfterCall = true;
				stopStream();
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				// A partir do momento que o usuário recebe uma chamada pare a música
				// se ele estiver ouvindo musica quando a chamada entrar
				if (playing) mResumeAfterCall = true;
				stopStream();
				break;
			}
		}
	}
	
	/**
	 * Synchronized so two threads cannot each create a tracker for the same key.
	 */
	synchronized Tracker getTracker(TrackerName trackerId) {
	    if (!mTrackers.containsKey(trackerId)) {
	        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
	        Tracker t = analytics.newTracker(getString(R.string.GoogleAnalyticsUA));
	        mTrackers.put(trackerId, t);
	    }
	    return mTrackers.get(trackerId);
	}
	
	public void trackPage(String pPageName) {
		Tracker t = getTracker(TrackerName.APP_TRACKER);
		t.setScreenName(pPageName);
		t.send(new HitBuilders.AppViewBuilder().build());
		Log.d("JaltaTro", "Track: "+pPageName);
	}
	
    private MultiPlayer getPlayer() {
		if (player == null)
			player = new MultiPlayer(this);
    	return player;
    }
    
    public void setStreamURL(String url) {
		Log.i("JaltaTro", "setStreamURL="+url);
		streamAddress = url;
    }
    
    public void stopStream() {
    	Log.i("JaltaTro", "stopStream");
		// getPlayer builds a player when none exists, so stopping while idle creates one and stops
		// it before it is dropped.
		getPlayer().stop();
    	player = null;
    	// Cleared at once rather than waiting for playerStopped, so the call listener sees the
    	// stop immediately.
    	playing = false;
	}
	
	public void playStream() {
		Log.i("JaltaTro", "playStream");
		// The fetch task stores the address and calls back into this method, which then takes the
		// playAsync branch.
		if (streamAddress.length() <= 0) {
			(new requestRadioStreamAddress(this, buildCommand("getStreamAddress/"+getString(R.string.key)))).execute(new String[0]);
		}
		else {
			getPlayer().playAsync(streamAddress);
		}
	}
	
	// PlayerCallback methods - START
	@Override
	public void playerAudioTrackCreated(AudioTrack audioTrack) {
	}

	@Override
	public void playerException(Throwable t) {
		// Posted so the toast is shown on the main looper, whatever thread reports the error.
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(JaltaTroApplication.this, JaltaTroApplication.this.getString(R.string.erro_ao_reproduzir_o_audio), Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void playerMetadata(String key, final String value) {
		if( key == null || value == null)
			return;
		
		// Only these three metadata keys change the labels; any other key is ignored.
		if ( "StreamTitle".equals( key ) || "icy-name".equals( key ) || "icy-description".equals( key )){
			
	        // Titles ending in a doubled marker lose their last two characters before the split.
	        // For example, "Artist-Song==" becomes "Artist" and "Song". Parts after the second '-'
	        // are ignored, and a missing second part shows as empty.
	        if((value.endsWith("==") || value.endsWith("--") || value.endsWith("__")) && value.indexOf("-")>=0)
	        {
	        	// Each runnable keeps its own parts, so a newer metadata event cannot replace them
	        	// before the UI shows them.
	        	final String[] dados = value.substring(0, value.length()-2).split("-", -1);
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						cantor.setText(dados[0]);
						musica.setText(dados.length > 1 ? dados[1] : "");
					}
				});
			}
	        else if(value.indexOf("-")>=0)
            {
	        	// Example: "Artist-Song" gives "Artist" and "Song", and "Artist-" gives "Artist"
	        	// and an empty song, because the -1 limit keeps trailing empties.
	        	final String[] dados = value.split("-", -1);
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						cantor.setText(dados[0]);
						musica.setText(dados[1]);
					}
				});
            }else{
            	// With no '-', the whole value is shown as the singer and the song is blanked.
            	uiHandler.post(new Runnable() {
					@Override
					public void run() {
						cantor.setText(value);
						musica.setText("");
					}
				});
            }
        }
	}

	@Override
	public void playerPCMFeedBuffer(final boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs) {
		// Called for each buffer feed, so the button follows whether the decoder is currently
		// playing.
		if (playStop != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					if (isPlaying)
						playStop.setBackgroundResource(R.drawable.btn_stop);
					else
						playStop.setBackgroundResource(R.drawable.btn_play);
				}
			});
		}
	}

	@Override
	public void playerStarted() {
		Log.i("JaltaTro", "playerStarted");
		// Set before posting, so the phone listener sees playback at once; the labels clear until
		// new metadata arrives.
		playing = true;
		if (playStop != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					playStop.setBackgroundResource(R.drawable.btn_stop);
				}
			});
		}
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				cantor.setText("");
				musica.setText("");
			}
		});
	}

	@Override
	public void playerStopped(int playedMs) {
		Log.i("JaltaTro", "playerStopped");
		// Both labels are also blanked here, so stale track names never stay on screen after a
		// stop.
		playing = false;
		if (playStop != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					playStop.setBackgroundResource(R.drawable.btn_play);
				}
			});
		}
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				cantor.setText("");
				musica.setText("");
			}
		});
	}
	// PlayerCallback methods - END
	
	private final void hideProgressBar() {
		Log.i("JaltaTro", "hideProgressBar");
		// The zero-duration animation with fillAfter false removes the translucent layer that
		// showProgressBar left in place.
		AlphaAnimation alpha = new AlphaAnimation(0f, 0f);
		alpha.setDuration(0);
		alpha.setFillAfter(false);
		progressBar.startAnimation(alpha);
		progressBar.setVisibility(View.GONE);
	}
	
	private final void showProgressBar() {
		Log.i("JaltaTro", "showProgressBar");
		progressBar.setVisibility(View.VISIBLE);
		// The 0.7 alpha is held by fillAfter, so the bar stays as a translucent overlay until
		// hideProgressBar runs.
		AlphaAnimation alpha = new AlphaAnimation(0.7f, 0.7f);
		alpha.setDuration(0);
		alpha.setFillAfter(true);
		progressBar.startAnimation(alpha);
		progressBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {} // consome o evento de click na barra de progresso
		});
	}

	/**
	 * Same fetch as the empty-address branch of playStream, so a successful reply also starts
	 * playback.
	 */
	public void requestStreamAddress() {
		(new requestRadioStreamAddress(this, buildCommand("getStreamAddress/"+getString(R.string.key)))).execute(new String[0]);
	}
	
	private final String buildCommand(String pCommand) {
		// Example: a broker URL B and command "getStreamAddress/K" give "B/getStreamAddress/K".
		return new StringBuilder(getString(R.string.app_broker_url)).append("/").append(pCommand).toString();
	}

	/**
	 * Static, so it holds the application only through the field passed to its constructor.
	 */
	private static final class requestRadioStreamAddress extends AsyncTask <String, Integer, String>
    {
		
		/**
		 * In milliseconds; it is set as the connect timeout only, not as a read timeout.
		 */
		private final static int STREAMING_CONNECTION_TIMEOUT = 2000;
		
		/**
		 * Written in doInBackground and read in onPostExecute or onCancelled, after onPreExecute
		 * has reset it.
		 */
		private Boolean error = false;
		private String command;
		private JaltaTroApplication application;
    	
		public requestRadioStreamAddress(JaltaTroApplication application, String command) {
        	this.application = application;
        	this.command = command;
        }
        
        @Override
        protected final String doInBackground(String... params)
        {
        	StringBuilder response = new StringBuilder();
        	try {
        		URL url = new URL(this.command);
        		HttpURLConnection httpconn = (HttpURLConnection)url.openConnection();
        		httpconn.setConnectTimeout(STREAMING_CONNECTION_TIMEOUT);
        		// Any status other than 200 sets error and skips reading the body.
        		if (httpconn.getResponseCode() == HttpURLConnection.HTTP_OK) {
        			BufferedReader input = new BufferedReader(new InputStreamReader(httpconn.getInputStream()), 8192);
        			String strLine = null; 
        			while ((strLine = input.readLine()) != null) {
        				// Lines are joined with no separator, so a reply split over lines becomes
        				// one string.
        				response.append(strLine);
        			}
        			if (response.length() > 0) {
        				// A reply starting with "0" counts as success; for "0;a;ADDR" the address
        				// is "ADDR". A reply with fewer than three fields throws, and the catch
        				// marks an error.
        				if (response.toString().startsWith("0")) {
	        				String[] parameters = response.toString().split(";");
	        				application.streamAddress = parameters[2];
	        				// Runs on the background thread; with the address now set, playStream
	        				// goes to playAsync instead of fetching again.
	        				application.playStream();
	        				error = false;
        				}
        				else error = true;
        			}
        			else error = true;
        			input.close();
        		}
        		else error = true;
        	}
        	catch (Exception e) {
        		e.printStackTrace();
        		error = true;
        	}
        	// The result is unused; the outcome travels through error and streamAddress.
        	return null;
        }
        
        @Override
        protected final void onCancelled() {
        	application.hideProgressBar();
        	// The cancel toast is shown only when the background step had already failed.
        	if (error) Toast.makeText(application, application.getString(R.string.reproducao_de_audio_cancelada), Toast.LENGTH_LONG).show();
            super.onCancelled();
        }
        
        @Override
        protected final void onPreExecute() {
        	super.onPreExecute();
    		Toast.makeText(application, application.getString(R.string.recebendo_audio), Toast.LENGTH_LONG).show();
        	application.showProgressBar();
        	error = false;
        }

        @Override
        protected final void onPostExecute(String result)
        {
        	super.onPostExecute(result);
        	// The bar is hidden on success too; only the toast depends on error.
        	application.hideProgressBar();
			if (error) {
				Log.i("JaltaTro", "requestRadioStreamAddress.onPostExecute => ERROR");
				Toast.makeText(application, application.getString(R.string.erro_ao_reproduzir_o_audio), Toast.LENGTH_LONG).show();
			}
        }
    }
    
}
