/*
 * Decides whether the device can run the pro features and sells the upgrade through in-app
 * billing. onCreate first runs prepare_page, which checks hardware into the enable_upgrade,
 * bad_sensor and bad_camera flags and binds views. It then runs prepare_upgrade, whose
 * asynchronous billing setup queries inventory and updates those views. The payment button reads
 * the flags to refuse, confirm or proceed, and the upgrade is then granted directly or through the
 * purchase flow. That flow's result arrives via onActivityResult and mPurchaseFinishedListener,
 * after which after_upgrade stores the pro code and hands the outcome to UpgradeResultActivity.
 */
package com.jalbevan.metrage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import util.IabHelper;
import util.IabResult;
import util.Inventory;
import util.Purchase;

public class UpgradeActivity extends ActionBarActivity 
{
	/**
	 * Cleared only when no sensor in the fallback chain or no camera exists; false makes the
	 * payment button refuse outright.
	 */
	protected boolean enable_upgrade = true ;
	/**
	 * Set when only the accelerometer is available; upgrading is still allowed but asks for
	 * confirmation first.
	 */
	protected boolean bad_sensor = false ;
	/**
	 * Set when the only usable camera faces front; like bad_sensor it triggers a confirmation
	 * dialog.
	 */
	protected boolean bad_camera = false ;
	private EditText email_address ;
	private TextView already_upgraded ;
	private TextView check_for_already_upraded_text ;
	/**
	 * Set in prepare_page; when true, payment skips the billing flow and the upgrade is granted
	 * directly.
	 */
	private boolean prev_metrage_installed = false ; 
	
	// Debug tag, for logging
	static final String TAG = "metrage-to-pro";

	// SKU for the premium upgrade
	static final String SKU_PREMIUM = "metrage-to-pro";

	// request code for the purchase flow
	static final int RC_REQUEST = 20001;

	// app-specific public key for in-app billing
	static final String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

	// Does the user have the premium upgrade?
	boolean mIsPremium = false;
	
	// The helper object
	IabHelper mHelper;

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() 
	{
        // Runs after the asynchronous query. On failure it returns early, leaving the checking
        // text visible and the premium flag false.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
        {
            Log.d(TAG, "Query inventory finished.");
            if (result.isFailure()) 
            {
                Log.d(TAG, "Failed to query inventory: " + result);
                return;
            }
            Log.d(TAG, "Query inventory was successful.");
            
            // Do we have the premium upgrade?
			mIsPremium = inventory.hasPurchase(SKU_PREMIUM);
			Log.d(TAG, "User is " + (mIsPremium ? "PREMIUM" : "NOT PREMIUM"));
			// The checking text is hidden, and the already-upgraded text is shown only for an
			// owner of SKU_PREMIUM.
			check_for_already_upraded_text.setVisibility(View.GONE) ;
			if(mIsPremium)already_upgraded.setVisibility(View.VISIBLE);
			Log.d(TAG, "Initial inventory query finished; enabling main UI.");
		}
	};
	

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upgrade);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		
		// prepare_page must run first because it binds the views that the inventory listener later
		// changes.
		prepare_page() ;
		prepare_upgrade() ;
	}
	
	   /**
	    * Same sensor and camera probe as CheckActivity, except that the weak cases set bad_sensor
	    * and bad_camera, and the can_upgrade view reflects the combined result.
	    */
	   protected void check_hardware(){
		   View sensor_vector = findViewById(R.id.sensor_vector);
			View sensor_vector_no = findViewById(R.id.sensor_vector_no);
			View sensor_orientation = findViewById(R.id.sensor_orientation);
			View sensor_orientation_no = findViewById(R.id.sensor_orientation_no);
			View sensor_accelerometer = findViewById(R.id.sensor_accelerometer);
			View sensor_accelerometer_no = findViewById(R.id.sensor_accelerometer_no);
			
			View camera_back = findViewById(R.id.camera_back);
			View camera_back_no = findViewById(R.id.camera_back_no);
			View camera_front = findViewById(R.id.camera_front);
			View camera_front_no = findViewById(R.id.camera_front_no);
			View can_upgrade = findViewById(R.id.can_upgrade);
			
			sensor_vector.setVisibility(View.GONE);
			sensor_vector_no.setVisibility(View.GONE);
			sensor_accelerometer.setVisibility(View.GONE);
			sensor_accelerometer_no.setVisibility(View.GONE);
			sensor_orientation.setVisibility(View.GONE);
			sensor_orientation_no.setVisibility(View.GONE);
			
			SensorManager mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		    Sensor mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		    if(mSensor != null){
		    	sensor_vector.setVisibility(View.VISIBLE);
		    }
			else{ 
				sensor_vector_no.setVisibility(View.VISIBLE);
				mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
				if(mSensor != null){
					sensor_orientation.setVisibility(View.VISIBLE);
				}
				else{
					sensor_orientation_no.setVisibility(View.VISIBLE);
					mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
					if(mSensor != null){
						sensor_accelerometer.setVisibility(View.VISIBLE);
						// Reaching the accelerometer means rotation vector and orientation are
						// both absent, which counts as a weak sensor rather than a missing one.
						bad_sensor = true ;
					}
					else{
						sensor_accelerometer_no.setVisibility(View.VISIBLE);
						enable_upgrade = false ;
					}
				}
			}

			camera_back.setVisibility(View.GONE);
			camera_back_no.setVisibility(View.GONE);
			camera_front.setVisibility(View.GONE);
			camera_front_no.setVisibility(View.GONE);
			boolean[] is_front = {false} ;
			int camera_status = CheckActivity.getCameraInfo(is_front) ;
			if(camera_status == -1){
				camera_back_no.setVisibility(View.VISIBLE);
				camera_front_no.setVisibility(View.VISIBLE);
				enable_upgrade = false ;
			}else{
				// Given how getCameraInfo chooses, is_front is true only when the device has
				// exactly one camera and it does not face back.
				if(is_front[0]){
					camera_back_no.setVisibility(View.VISIBLE);
					camera_front.setVisibility(View.VISIBLE);
					bad_camera = true ;
				}else{
					camera_back.setVisibility(View.VISIBLE);
				}
			}
				
			
			// can_upgrade shows only for a device with no weak or missing hardware; for example,
			// an accelerometer-only phone with a back camera hides it.
			if(!bad_sensor && !bad_camera && enable_upgrade){
				can_upgrade.setVisibility(View.VISIBLE);
			}else {
				can_upgrade.setVisibility(View.GONE);
			}

	   }
	
	protected void prepare_page()
	{
		check_hardware() ;
		String code_pro = Vendors.read_from_pref("code", "",this) ;
		// A match with Vendors.code_pro, which after_upgrade saves on success, shows a toast and
		// starts MainActivity. This activity keeps running and the rest of the setup continues.
		if(code_pro.compareTo(Vendors.code_pro) == 0){
			Toast.makeText(this, "شما در حال حاضر از نسخه پیشرفته استفاده می کنید...", Toast.LENGTH_LONG).show();
			Intent i = new Intent(this,MainActivity.class) ;
			startActivity(i) ;
		}
		
		already_upgraded = (TextView) findViewById(R.id.already_upraded_text) ;
		check_for_already_upraded_text = (TextView) findViewById(R.id.check_for_already_upraded_text) ;
		email_address = (EditText) findViewById(R.id.email_address) ;
		
		ImageView bg_logo = (ImageView) findViewById(R.id.bg_logo) ;
		// ImageView.setAlpha(int) takes 0 to 255, so 50 draws the logo at about 20% opacity
		// (50/255 ≈ 0.196).
		bg_logo.setAlpha(50) ;

		prev_metrage_installed = Vendors.appInstalledOrNot(this,"com.example.distance") ;
		// The already-upgraded text is hidden unless Vendors.appInstalledOrNot reports that
		// package; the inventory listener may show it again for a premium owner.
		if(!prev_metrage_installed)already_upgraded.setVisibility(View.GONE);

		
		// Pre-fills the email field with what Vendors.UserEmailFetcher returns;
		// onClick_GotoPayment sends whatever the field holds when it is non-empty.
		email_address.setText(Vendors.UserEmailFetcher.getEmail(this)) ;
	}
	
	protected void prepare_upgrade()
	{
        // Setup and the inventory query both complete asynchronously; the helper is disposed in
        // onDestroy.
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        

        Log.d(TAG,  "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
        {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.d(TAG, "Problem setting up In-app Billing: " + result);
                }
                // The inventory query is issued from the setup callback whether or not setup
                // succeeded.
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
	}
	
	
		// We're being destroyed. It's important to dispose of the helper here!
		@Override
		public void onDestroy() {
			super.onDestroy();

			// The helper is disposed once and the field cleared, so a later pass finds null and
			// skips disposal.
			if (mHelper != null) {
				mHelper.dispose();
			}
			mHelper = null;
		}
		

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rtn;
		switch (item.getItemId()) {
		case android.R.id.home:
			// This ID represents the Home or Up button. Use NavUtils to allow
			// users to navigate up one level in the application structure.
			NavUtils.navigateUpFromSameTask(this);
			rtn = true;
			break;
		default:
			rtn = super.onOptionsItemSelected(item);
			break;
		}
		return rtn;
	}
	
	public void onClick_GotoPayment(View view){
		// A non-empty email is sent in the background before the hardware checks, so it is
		// submitted even when the upgrade is then refused or declined.
		String email = email_address.getText().toString() ;
		if(email.length() > 0)
			{
				new TaskSendEmailAddress().execute(email);
			}
		
		
		// There are three outcomes. Missing hardware shows a dialog whose only button does
		// nothing, weak hardware asks for confirmation, and otherwise payment starts at once.
		if(!enable_upgrade){
			new AlertDialog.Builder(this)
			.setMessage("متاسفانه شما حداقل سخت افزار لازم را برای ارتقا به نسخه پیشرفته ندارید.")
			.setCancelable(false)
			.setPositiveButton("باشه :(", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
			    }
			}).create().show();
		}else if(bad_camera || bad_sensor){
			// The message lists the sensor warning, then the camera warning, each on its own line,
			// then the confirmation question. The negative button's null listener just dismisses
			// the dialog.
			String alertText = "" ;
			if(bad_sensor){
				alertText += "سنسور شما زیاد مناسب نیست و ممکن است خطا داشته باشد...\n" ;
			}
			if(bad_camera){
				alertText += "دوربین جلو برای این کار زیاد متاسب نیست...\n" ;
			}
			alertText += "آیا اطمینان دارید که می خواهید ارتقا بدهید؟" ;
			new AlertDialog.Builder(this)
			.setMessage(alertText)
			.setNegativeButton("ولش کن نمی خوام", null)
			.setPositiveButton("بله مطمئن ام", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, final int which) {
			    	
					goto_online_payment() ;
			    }
			})
			.show();
		}else{
			goto_online_payment() ;
		}
	}
	
	protected void goto_online_payment(){
		// When the earlier package was found, the upgrade is granted as successful without
		// billing. Otherwise the purchase flow starts with RC_REQUEST, so its result returns
		// through onActivityResult.
		if(prev_metrage_installed)after_upgrade(true);
		else mHelper.launchPurchaseFlow(this, SKU_PREMIUM, RC_REQUEST,
				mPurchaseFinishedListener, "payload-string");
	}
	
	protected void after_upgrade(boolean purchase_success)
	{
		// Saving Vendors.code_pro under "code" is what prepare_page checks on later visits; a
		// failed outcome leaves the stored code unchanged.
		if(purchase_success)Vendors.save_to_pref("code", Vendors.code_pro, this);
		
		String toastmessage = "متاسفانه عملیات پرداخت موفقیت آمیز نبود..." ;
		if(purchase_success)toastmessage = "حساب کاربری شما با موفقیت ارتقا یافت..." ;
		Toast.makeText(this, toastmessage, Toast.LENGTH_LONG).show();
		
		Intent i = new Intent(this,UpgradeResultActivity.class) ;
		// The boolean extra "result" picks the success or failure frame in UpgradeResultActivity,
		// and this activity finishes so back does not return to it.
		i.putExtra("result", purchase_success) ;
		this.finish() ;  
		startActivity(i) ;
	}
	
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // A failed purchase returns after logging, so after_upgrade is not called and no
            // result screen opens. Only a completed purchase of SKU_PREMIUM counts as success.
            if (result.isFailure()) {
        		Log.d(TAG, "Error purchasing: " + result);
                return;
            }
		 	boolean purchase_success = purchase.getSku().equals(SKU_PREMIUM) ;
		 	after_upgrade(purchase_success) ;
        }
    };
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // The billing helper gets the first chance to consume the result, which is how the
        // purchase flow started with RC_REQUEST completes.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) 
        {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
        else Log.d(TAG, "onActivityResult handled by IABUtil.");

    }
    
	/**
	 * Sends the entered address to a path under Vendors.main_url off the main thread; the reply is
	 * ignored.
	 */
	private class TaskSendEmailAddress extends AsyncTask<String, Void, String> 
	{
		@Override
		protected String doInBackground(String... param) 
		{
			String response = "";
			try 
			{
				// Uri.encode escapes reserved characters, so an address such as x+y@z becomes
				// x%2By%40z before it goes into the path.
				String email = Uri.encode(param[0]);
				String command = Vendors.main_url + "subscribes/add/" + email + "/source:metrage";
				response = Vendors.downloadUrl(command);
			} 
			catch (IOException e) 
			{
			}
			// An IOException leaves the response empty instead of failing the task.
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
		}
	}
}
