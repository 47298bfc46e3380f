/*
 * Tab of link buttons, each wired only when its string resource is non-empty. An empty resource
 * hides the button and shrinks it to zero size. Facebook and Twitter open their own apps when
 * those packages are installed and otherwise fall back to web addresses. The other buttons open
 * their URL through an ACTION_VIEW intent, and keys are forwarded to the parent JaltaTroActivity.
 */
package br.com.jaltatro.mirante_am;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

public class MaisActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mais);

		Button facebookButton = (Button) findViewById(R.id.facebookButton);
		// Every button below follows this pattern: the handler is attached only when the resource
		// string has at least one character.
		if (this.getString(R.string.url_facebook).length() > 0) {
			facebookButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(getOpenFacebookIntent(MaisActivity.this));
				}
			});
		} else {
			// INVISIBLE alone still reserves layout space, so width and height are also set to 0.
			facebookButton.setVisibility(View.INVISIBLE);
			facebookButton.setWidth(0);
			facebookButton.setHeight(0);
		}
		
		Button faleconoscoButton = (Button) findViewById(R.id.faleconoscoButton);
		if (this.getString(R.string.fale_conosco).length() > 0) {
			faleconoscoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(getOpenFaleconoscoIntent());
				}
			});
		} else {
			faleconoscoButton.setVisibility(View.INVISIBLE);
			faleconoscoButton.setWidth(0);
			faleconoscoButton.setHeight(0);
		}
		
		Button twitterButton = (Button) findViewById(R.id.twitterButton);
		if (this.getString(R.string.url_twitter).length() > 0) {
			twitterButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(getOpenTwitterIntent(MaisActivity.this));
				}
			});
		} else {
			twitterButton.setVisibility(View.INVISIBLE);
			twitterButton.setWidth(0);
			twitterButton.setHeight(0);
		}
		
		Button orkutButton = (Button) findViewById(R.id.orkutButton);
		if (this.getString(R.string.url_orkut).length() > 0) {
			orkutButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The URL is read again at click time, from the same resource checked above.
					openURL(getString(R.string.url_orkut));
				}
			});
		} else {
			orkutButton.setVisibility(View.INVISIBLE);
			orkutButton.setWidth(0);
			orkutButton.setHeight(0);
		}
		
		Button instagramButton = (Button) findViewById(R.id.instagramButton);
		if (this.getString(R.string.url_instagram).length() > 0) {
			instagramButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openURL(getString(R.string.url_instagram));
				}
			});
		} else {
			instagramButton.setVisibility(View.INVISIBLE);
			instagramButton.setWidth(0);
			instagramButton.setHeight(0);
		}
		
		Button youtubeButton = (Button) findViewById(R.id.youtubeButton);
		if (this.getString(R.string.url_youtube).length() > 0) {
			youtubeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openURL(getString(R.string.url_youtube));
				}
			});
		} else {
			youtubeButton.setVisibility(View.INVISIBLE);
			youtubeButton.setWidth(0);
			youtubeButton.setHeight(0);
		}
		
		Button flickrButton = (Button) findViewById(R.id.flickrButton);
		if (this.getString(R.string.url_flickr).length() > 0) {
			flickrButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openURL(getString(R.string.url_flickr));
				}
			});
		} else {
			flickrButton.setVisibility(View.INVISIBLE);
			flickrButton.setWidth(0);
			flickrButton.setHeight(0);
		}
		
		Button myspaceButton = (Button) findViewById(R.id.myspaceButton);
		if (this.getString(R.string.url_myspace).length() > 0) {
			myspaceButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openURL(getString(R.string.url_myspace));
				}
			});
		} else {
			myspaceButton.setVisibility(View.INVISIBLE);
			myspaceButton.setWidth(0);
			myspaceButton.setHeight(0);
		}
	}
	
    /**
     * Every key, including volume and back, goes to the parent tab activity, which confirms back
     * and passes the rest to the framework.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return ((JaltaTroActivity)this.getParent()).onKeyDown(keyCode, event);
    }
     
    public void openURL(String url) {
        Uri uri = Uri.parse(url);
         
    	startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
    
    public Intent getOpenFacebookIntent(Context context) {
    	final String facebookUrl =  getString(R.string.url_facebook);
    	final String facebookUrlId =  getString(R.string.url_facebook_id);

    	try {
    	  context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
    	  return new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/" + facebookUrlId));
    	} catch (Exception e) {
    	  return new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl));
    	}
    }
    
    /**
     * Opens the fale_conosco string as a URI directly, with no installed-app check.
     */
    public Intent getOpenFaleconoscoIntent() {
      return new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.fale_conosco)));
    }    

    public Intent getOpenTwitterIntent(Context context) {

    	try {
    	  context.getPackageManager().getPackageInfo("com.twitter.android", 0);
    	  return new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name="+this.getString(R.string.url_twitter)));
    	} catch (Exception e) {
    	  return new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/" + this.getString(R.string.url_twitter)));
    	}
    }


    
}
