package com.jalbevan.metrage;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

public class SettingsActivity extends Activity 
{	
	 EditText EditText_DegreeDiff ;
     EditText EditText_CameraHeight ;   

	 float DegreeDiff ;
	 float CameraHeight ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		EditText_DegreeDiff = (EditText) findViewById(R.id.EditText_DegreeDiff) ;
		EditText_CameraHeight = (EditText) findViewById(R.id.EditText_CameraHeight) ;

	}

	@Override
	protected void onResume()
	{
	    super.onResume();
	    DegreeDiff = Float.parseFloat(Vendors.read_from_pref("DegreeDiff", "2.5", this));
	    CameraHeight = Float.parseFloat(Vendors.read_from_pref("CameraHeight", "1.5", this));
	    
	    EditText_CameraHeight.setText(String.valueOf(CameraHeight)) ;
		EditText_DegreeDiff.setText(String.valueOf(DegreeDiff)) ;
	}

	@Override
	protected void onPause()
	{
	    super.onPause();
	    save_number("CameraHeight", EditText_CameraHeight) ;
	    save_number("DegreeDiff", EditText_DegreeDiff) ;
	}

	// a field left empty or not a number keeps the value saved before
	private void save_number(String key, EditText field)
	{
	    String text = field.getText().toString() ;
	    try {
	        Float.parseFloat(text) ;
	        Vendors.save_to_pref(key, text, this) ;
	    } catch (NumberFormatException e) {
	    }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_settings, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean rtn;
		switch (item.getItemId()) 
		{
		case android.R.id.home:
			// This ID represents the Home or Up button. In the case of this
			// activity, the Up button is shown. Use NavUtils to allow users
			// to navigate up one level in the application structure.
			NavUtils.navigateUpFromSameTask(this);
			rtn = true ;
			break ;
		default:
			rtn = super.onOptionsItemSelected(item);
			break ;
		}
		return rtn;
	}

}
