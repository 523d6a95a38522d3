/*
 * Shows a splash layout, then opens MainActivity when Vendors.is_coded approves this context and
 * UpgradeActivity otherwise. A delayed runnable moves on after five seconds. Tapping the layout
 * cancels that runnable and moves on at once.
 */
package com.jalbevan.metrage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

public class SplashActivity extends Activity 
{
	private static final int SPLASH_TIME_OUT = 5000 ;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// Window features must be requested before content is set, so this call comes before
		// setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_splash) ;
	
		final Class<?> target ;
		if(Vendors.is_coded(this)){
			target = MainActivity.class;
		}else{
			target = UpgradeActivity.class;
		}
        
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // back left the splash screen before the delay ended
                if (isFinishing()) {
                    return;
                }
                Intent i = new Intent(SplashActivity.this, target) ;
                startActivity(i) ;
                finish();
            }
        };
        
        final Handler h = new Handler();
        h.postDelayed(runnable, SPLASH_TIME_OUT);      
      
        // tapping the splash screen skips the delay
        RelativeLayout splash_screen_layout = (RelativeLayout) findViewById(R.id.splash_screen_layout) ;
        splash_screen_layout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Removing the pending runnable stops the target from being started a second time
                // when the delay later expires.
                h.removeCallbacks(runnable);
                startActivityForResult(new Intent(SplashActivity.this, target),0);
                finish();
            }
        });
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return true;
	}

}
