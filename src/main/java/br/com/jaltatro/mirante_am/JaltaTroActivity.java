/*
 * Tab container that builds a Radio tab, an optional Mais tab and an Info tab, each hosting its
 * own activity, and registers itself on JaltaTroApplication. HomeActivity hands itself over
 * through setHomeActivity. Tab changes and focus gains call its updateVolumeState, so those paths
 * expect the home tab to exist. An ongoing notification is posted in onCreate and cancelled on
 * confirmed back or destroy. showHeader loads a header banner WebView, which BrowserWebViewClient
 * and showHeaderInternal reveal only once the loaded page reports images.
 */
package br.com.jaltatro.mirante_am;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

public class JaltaTroActivity extends TabActivity implements TabHost.OnTabChangeListener{

	private TabHost tabHost;
	private String mTabId;
	private HomeActivity homeActivity;
	private NotificationManager notificationManager;
	public static final int NOTIFICATION_ICON = R.drawable.ic_launcher;
	public static final int NOTIFICATION_APP_NAME = R.string.app_name;
	static final int MENU_EXIT = 0;
    WebView webview;
    /**
     * True between showHeaderInternal and hideHeader; it lets showHeader hide a visible banner
     * before loading a new one.
     */
    private boolean header_visible = false;
	
	private AdView adView;

	/**
	 * The same id is passed to notify and cancel, so destroyNotification removes this exact
	 * notification.
	 */
	private final int NOTIFICATION = 1;
	
	/**
	 * Posts an ongoing notification the user cannot clear. It must run before destroyNotification,
	 * which relies on the notificationManager set here.
	 */
	public void createNotification () { 

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE );
		
	    // Get a reference to the NotificationManager

		Notification notification =  new Notification (R.drawable.ic_launcher, getString(R.string.app_name), 0);
		notification.flags =  Notification. FLAG_ONGOING_EVENT | Notification. FLAG_NO_CLEAR;
		
		Intent notificationIntent = new Intent(this, JaltaTroActivity.class);

		// Defines the data and type resolved by the intent
		notificationIntent.setAction(Intent. ACTION_VIEW);
		notificationIntent.addCategory(Intent. CATEGORY_DEFAULT);
		// Tapping the notification brings back an existing instance of this activity at the top of
		// its task instead of stacking a new one.
		notificationIntent.addFlags(Intent. FLAG_ACTIVITY_SINGLE_TOP | Intent. FLAG_ACTIVITY_CLEAR_TOP
				| Intent. FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent. FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
				| Intent. FLAG_ACTIVITY_NEW_TASK);

		   PendingIntent contentIntent = PendingIntent. getActivity(getApplicationContext(), 0,
		               notificationIntent, 0);
		   
		notification.setLatestEventInfo(getApplicationContext(), getString(R.string.app_name), "by JaltaTro", contentIntent);
		notificationManager.notify (NOTIFICATION, notification);
	}
	
	public void destroyNotification () { 
		notificationManager.cancel(NOTIFICATION);
	}
	
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout with ad space is chosen only when the application reports AdMob use.
		if(((JaltaTroApplication)this.getApplication()).isUsingAdMob()) {
			setContentView(R.layout.main_admob);
		}else {		
			setContentView(R.layout.main);
		}
        
		
	    createTabHost();
	    Intent auxIntent;
	    
	    auxIntent = new Intent().setClass(this, HomeActivity.class);
	    createTab(new TextView(this), this.getString(R.string.home), R.drawable.menu_radio, auxIntent);
	    
	    // The Mais tab is added only for app_type "2"; tab order follows the order of the
	    // createTab calls.
	    if(this.getAppType().equals("2")) {
	    	auxIntent = new Intent().setClass(this, MaisActivity.class);
	    	createTab(new TextView(this), this.getString(R.string.mais), R.drawable.menu_mais, auxIntent);
	    }
	    
	    auxIntent = new Intent().setClass(this, InfoActivity.class);
	    createTab(new TextView(this), this.getString(R.string.info), R.drawable.menu_info, auxIntent);
	     
	    ImageButton btn_close_header = (ImageButton) findViewById(R.id.btn_close_header);
	    btn_close_header.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideHeader();
			}
		});
	    	    
	    AccountManager manager = (AccountManager) this.getSystemService(Context.ACCOUNT_SERVICE); 
	    Account[] list = manager.getAccounts();
	    
	    // Stores the name of the first account whose type is "com.google", ignoring case; if none
	    // exists, gmail keeps its previous value.
	    for (Account account: list) 
	    { 
	        if (account.type.equalsIgnoreCase("com.google")) 
	        { 
				((JaltaTroApplication)this.getApplication()).gmail = account.name;
	            break; 
	        } 
	    }
	    
	    ((JaltaTroApplication)this.getApplication()).jaltaTroActivity = this;
	    
	    this.createNotification();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
	}
	
	/**
	 * The ad view is released if set, and the notification is cancelled after super.onDestroy().
	 */
	@Override
	protected void onDestroy() {
		if(adView != null) {
			adView.destroy();
		}
		super.onDestroy();
		destroyNotification();
	}
	
	private void createTabHost() {
	    tabHost = (TabHost)findViewById(android.R.id.tabhost);
	    tabHost.setup();
	    tabHost.setOnTabChangedListener(this);

	}
	
	/**
	 * The tag is also the visible label, and onTabChanged compares it with the home string, so
	 * tags must be unique and match their string resources.
	 */
	private void createTab(View view, String tag, int imgId, Intent intent) {
		View tabview = createTabView(tabHost.getContext(), tag, imgId);		
		
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag).setIndicator(tabview).setContent(intent);
		tabHost.addTab(tabSpec);
	}
	
    private static View createTabView(final Context context, final String text, final int imgId) {
        View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        ImageView iv = (ImageView) view.findViewById(R.id.tabsIcon);       
        tv.setText(text);
        iv.setImageResource(imgId);
        return view;
    }

    public HomeActivity getHomeActivity() {
		return homeActivity;
	}
    
	public void setHomeActivity(HomeActivity homeActivity) {
		this.homeActivity = homeActivity;
	}

    
    @Override  
    public boolean onCreateOptionsMenu(Menu menu) {  
		 super.onCreateOptionsMenu(menu);
		 menu.add(0, MENU_EXIT, 0, this.getString(R.string.sair));
	     return true;  
    }
    
    public String getAppType() {
    	return getString(R.string.app_type);
    }
    
    /**
     * Exit calls terminate on the application, finishes this activity and then ends the process
     * with System.exit(0). Unknown items return false so the framework can handle them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = true;
    	switch(item.getItemId()) {
	    	case MENU_EXIT:
		    	((JaltaTroApplication)this.getApplication()).terminate();
	    		this.finish();
	    		System.exit(0);
	    		break;
	      default: result = false;
    	}
        return result;
     }
         
	@Override
	public void onTabChanged(String tabId) {
		mTabId = tabId;
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(tabHost.getApplicationWindowToken(), 0);
		
		//chamando funcoes depende da tab selecionada
		Handler h = new Handler();
		h.post(new Runnable() {
			@Override
			public void run() {
				
				//HOME
				if(mTabId.equals(JaltaTroActivity.this.getString(R.string.home))){
				    homeActivity.updateVolumeState();
				}
				
				((JaltaTroApplication)JaltaTroActivity.this.getApplication()).trackPage("/"+mTabId);
			}
		});
	}
	
	public String getKey() {
		return getString(R.string.key);
	}
	
    /**
     * Each focus gain redraws the gauge, picking up volume changes made while the window was
     * unfocused.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
        	homeActivity.updateVolumeState();
        }
    }

    /**
     * The dialog's single neutral "Ok" button only dismisses it.
     */
    public void showAlert(String message) {
    	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setMessage(message);
		alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { }
		});
		alertDialog.show();
    }
    
    /**
     * Does nothing unless banner_header_url is non-empty. If a banner is visible, it is hidden
     * first and the new page loads after 2000 ms, which outlasts hideHeader's 500 ms offset plus
     * its 1000 ms slide. The page loads with JavaScript and DOM storage enabled, and the banner
     * appears later from onPageFinished.
     */
    public void showHeader() {
    	
    	if(((JaltaTroApplication)getApplication()).banner_header_url.length() > 0) {
    		if(header_visible) {
    			hideHeader();
    			
    			new CountDownTimer(2000, 100) {
    				public void onTick(long millisUntilFinished) {
    				}
    				public void onFinish() {
    					webview = (WebView)findViewById(R.id.webview);
    					webview.getSettings().setJavaScriptEnabled(true);
    					webview.getSettings().setDomStorageEnabled(true);
    					webview.loadUrl(((JaltaTroApplication)getApplication()).banner_header_url);
    					webview.setWebViewClient(new BrowserWebViewClient());
    	    		}
    	         }.start();
    			
    			
    		}else {
		        webview = (WebView)findViewById(R.id.webview);
		        webview.getSettings().setJavaScriptEnabled(true);
		    	webview.getSettings().setDomStorageEnabled(true);
		    	webview.loadUrl(((JaltaTroApplication)getApplication()).banner_header_url);
		    	webview.setWebViewClient(new BrowserWebViewClient());
    		}
	    }
    	
    }
    
    /**
     * Reached only after the loaded page reports images. The header slides in from -100 over 1500,
     * while the close button fades in from 1000 to 2000.
     */
    private void showHeaderInternal() {

        Animation slide = new TranslateAnimation(0, 0, -100, 0);
		slide.setDuration(1500);
		slide.setFillAfter(true);

        LinearLayout bannerHeader = (LinearLayout)findViewById(R.id.bannerHeader);
        bannerHeader.setVisibility(View.VISIBLE);        
        bannerHeader.setAnimation(slide);
        
        Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setStartOffset(1000);
        fadeInAnimation.setDuration(1000);
        fadeInAnimation.setFillAfter(true);

        ImageButton closeButton = (ImageButton)findViewById(R.id.btn_close_header);        
        closeButton.setVisibility(View.VISIBLE);
        closeButton.setAnimation(fadeInAnimation);        
        
        slide.start();
        fadeInAnimation.start();
        
        ((JaltaTroApplication)getApplication()).banner_header_url = "";
        header_visible = true;
    }
    

    /**
     * Slides the banner 100 up after a 500 ms wait, while the close button fades out during those
     * first 500 ms; fill-after holds both in their end state. The flag is cleared even when
     * nothing was visible.
     */
    public void hideHeader() {
        if(header_visible) {
            Animation slide = new TranslateAnimation(0, 0, 0, -100);
			slide.setStartOffset(500);
			slide.setDuration(1000);
			slide.setFillAfter(true);
			
            LinearLayout bannerHeader = (LinearLayout)findViewById(R.id.bannerHeader);
            bannerHeader.setAnimation(slide);
            
            Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
            fadeOutAnimation.setDuration(500);
            fadeOutAnimation.setFillAfter(true);
            
            ImageButton closeButton = (ImageButton)findViewById(R.id.btn_close_header);        
            closeButton.setAnimation(fadeOutAnimation);
            fadeOutAnimation.start();                        
            slide.start();
        }
        header_visible = false;
    }
    
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always asks for confirmation and is always consumed. "Yes" stops the stream,
        // cancels the notification and finishes; "no" only closes the dialog. HomeActivity and
        // MaisActivity forward their keys here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.i("JaltaTro", "KEYCODE_BACK");
            
            new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(getString(R.string.app_name))
            .setMessage(getString(R.string.deseja_fechar_o_aplicativo))
            .setPositiveButton(getString(R.string.sim), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
    		    	getJaltaTroApplication().stopStream();

    		    	Log.i("JaltaTro", "JaltaTroActivity.this.finish()");
        	    	destroyNotification();
        	    	
    		    	finish();
                }
            })
            .setNegativeButton(getString(R.string.nao), null)
            .show();
 
            return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }	
	
	public JaltaTroApplication getJaltaTroApplication() {
		return ((JaltaTroApplication)this.getApplication());
    }
	
    /**
     * Keeps the banner on its first page: any link opens through an ACTION_VIEW intent, and
     * returning true stops the WebView from loading it.
     */
    private class BrowserWebViewClient extends WebViewClient {
		
    	@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		
            Uri uri = Uri.parse(url);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
            
			return true;
		}
    	
    	@Override
    	public void onPageFinished(WebView view, String url) {
    		super.onPageFinished(view, url);
    		Message msg = new Message();
    		Handler handle = new Handler() {
    			@Override
    			public void handleMessage(Message msg) {
    				super.handleMessage(msg);
    				if(msg.arg1 == 1){
    					showHeaderInternal();
    				}
    			}
    		};
    		msg.setTarget(handle);
    		view.documentHasImages(msg);
    	}
	}
}
