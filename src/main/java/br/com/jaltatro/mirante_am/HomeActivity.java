/*
 * Radio tab that stores its widgets in JaltaTroApplication fields and then lets the application
 * and two WatchDog subclasses drive them. Play/stop toggles the stream according to the
 * application's playing flag. The Update watchdog calls update() to redraw the volume gauge and
 * status text, and a second watchdog reports the "/Audiencia" page. Keys not handled here go to
 * the parent JaltaTroActivity, and the first focus gain triggers the stream address request.
 */
package br.com.jaltatro.mirante_am;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.jaltatro.mirante_am.system.WatchDog;

/**
 * Radio tab with play/stop, song metadata, status text and a volume gauge. It hands its views to
 * JaltaTroApplication so the application can update them directly.
 */
public class HomeActivity extends Activity {	
	
	/**
	 * Cleared after the first focus gain, so requestStreamAddress runs once per instance.
	 */
	boolean first_time = true;
	private WatchDog update;
	private WatchDog watch;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		
		// The views must be on the application before the Update watchdog starts, because update()
		// writes the status text through it.
		getJaltaTroApplication().progressBar = (LinearLayout) findViewById(R.id.browser_progressbar_container);
		getJaltaTroApplication().progressBar.setEnabled(false);
		getJaltaTroApplication().status = (TextView) findViewById(R.id.home_status);
		getJaltaTroApplication().cantor = (TextView) findViewById(R.id.metadata_singer);
		getJaltaTroApplication().musica = (TextView) findViewById(R.id.metadata_song);

		update = new Update(getJaltaTroApplication(), true, 250);
		update.start();

		((JaltaTroActivity)this.getParent()).setHomeActivity(this);
		
		getJaltaTroApplication().playStop = (ImageButton) findViewById(R.id.btn_play);
		getJaltaTroApplication().playStop.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The toggle reads the application's playing flag, so the button follows whatever
				// state the application last set.
				if(!getJaltaTroApplication().playing) {
					getJaltaTroApplication().playStream();
				}else {
					getJaltaTroApplication().stopStream();
				}
			}
		});
		
		ImageButton shareButton = (ImageButton) findViewById(R.id.btn_share);
		
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showShareDialog();
			}
		});
		
		// Built with loop true and a delay of 60000; its action reports the "/Audiencia" page
		// through trackPage.
		watch = new WatchDog(getJaltaTroApplication(), true, 60000) {
			@Override
			protected void onAction() {
				getApplication().trackPage("/Audiencia");
			}
		};
		watch.start();
	}
	
	@Override
	protected void onDestroy() {
		update.stop();
		watch.stop();
		super.onDestroy();
	}
	
	public JaltaTroApplication getJaltaTroApplication() {
		return ((JaltaTroApplication)getApplication());
	}
	
	private class Update extends WatchDog {
		public Update(JaltaTroApplication application, boolean loop, long delay) {
			super(application, loop, delay);
		}
		@Override
		protected void onAction() {
			update();
		}
	}
	
    ///////////GAUGE
    static int volumeState;
    /**
     * Sixteen frames indexed 0 to 15 by updateVolumeState: rightslide for silence, v1 to v14 in
     * between, and leftslide at full volume.
     */
    static int[] volumeImages = {
        R.drawable.rightslide,
        R.drawable.v1,
        R.drawable.v2,
        R.drawable.v3,
        R.drawable.v4,
        R.drawable.v5,
        R.drawable.v6,
        R.drawable.v7,
        R.drawable.v8,
        R.drawable.v9,
        R.drawable.v10,
        R.drawable.v11,
        R.drawable.v12,
        R.drawable.v13,
        R.drawable.v14,
        R.drawable.leftslide
    };
    /**
     * Maps music volume to a frame as (int)(15 * current / max). For example, current 5 and max 10
     * give 15 * 0.5 = 7.5, which truncates to 7 and draws v7. It also stores the AudioManager in
     * am, which changeVolumeState needs.
     */
    public void updateVolumeState() {
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            volumeState = am.getStreamVolume(AudioManager.STREAM_MUSIC);

        ImageView gaugeBar = (ImageView) findViewById(R.id.gaugeBar);
        
        float max;
        if (am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) > 0) {
            max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            max = volumeState / max;
        }else {
            // With no positive maximum the ratio is taken as 1, so the gauge shows the last frame
            // instead of dividing by zero.
            max = 1;
        }
        volumeState = (int)(15 * max);
        
        gaugeBar.setBackgroundResource(volumeImages[volumeState]);
        	    
    }
    
    private AudioManager am;
    
    /**
     * Uses am, which updateVolumeState sets, so that method must run first. Op 0 lowers and op 1
     * raises; any other value does nothing. Flags 0 show no system volume UI, and the gauge
     * catches up on the next update().
     */
    public void changeVolumeState(int op) {
        if(op == 0)
        {
            am.adjustVolume(AudioManager.ADJUST_LOWER, 0);
        } else if(op == 1) {
            am.adjustVolume(AudioManager.ADJUST_RAISE, 0);
        } 
    }
            
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
       boolean result = true;
       // Volume keys are consumed here; every other key goes to the parent tab activity, and its
       // result is returned.
       if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
       {
          changeVolumeState(0);
       } else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP)
       {
          changeVolumeState(1);
       } else {
           result = ((JaltaTroActivity)this.getParent()).onKeyDown(keyCode, event);
       }
       return result;
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && first_time) {
        	getJaltaTroApplication().requestStreamAddress();
        	first_time = false;
        }
    }

    private void showShareDialog() {
        Intent share = new Intent(Intent.ACTION_SEND);
        
        share.setType("text/plain");

        String txt_share;
        
        String aux_cantor = getJaltaTroApplication().cantor.getText().toString();
        String aux_musica = getJaltaTroApplication().musica.getText().toString();
        
        // The song is named only when both texts are non-empty, as "song (singer) pelo App " plus
        // the app name. Otherwise the text is "o App " plus the app name, placed into
        // share_string.
        if(aux_cantor.length() > 0 && aux_musica.length() > 0){
        	txt_share = aux_musica + " (" + aux_cantor + ") pelo App ";
        }else {
        	txt_share = "o App ";
        }
    	
        share.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_string, txt_share + getString(R.string.app_name))); 
		
		String title = "Compartilhe";
		// Create intent to show the chooser dialog 
		Intent chooser = Intent.createChooser(share, title);
		
		this.startActivity(chooser);
    	
    }
    
    
    /**
     * Runs on each Update action: it refreshes the gauge, re-registers this activity as the
     * application's homeActivity and sets the status text from the playing flag.
     */
    private void update() {
    	updateVolumeState();
    	getJaltaTroApplication().homeActivity = this;
    	if(getJaltaTroApplication().playing) {
    		getJaltaTroApplication().status.setText("Ouvindo");
    	}else {
    		getJaltaTroApplication().status.setText("Pressione o botão play!");
    	}
    }
}
