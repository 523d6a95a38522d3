/*
 * Shows the upgrade outcome passed in the "result" extra by toggling a success frame and a failure
 * frame. Its buttons return to MainActivity or retry through UpgradeActivity.
 */
package com.jalbevan.metrage;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

public class UpgradeResultActivity extends ActionBarActivity 
{

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upgrade_result);
		Intent in = getIntent() ;
		// A missing extra defaults to false, so the failure frame is shown.
		boolean is_success = in.getBooleanExtra("result", false) ;
		if(is_success){
			findViewById(R.id.frame_success).setVisibility(View.VISIBLE);
			findViewById(R.id.frame_failure).setVisibility(View.GONE);
		}else{
			findViewById(R.id.frame_success).setVisibility(View.GONE);
			findViewById(R.id.frame_failure).setVisibility(View.VISIBLE);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean rtn;
		switch (item.getItemId()) 
		{
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			rtn = true;
			break;
		default:
			rtn = super.onOptionsItemSelected(item);
			break;
		}
		return rtn;
	}
	
	public void onClick_gotoHome(View view)
	{
		Intent intent = new Intent(this, MainActivity.class);
		this.finish() ;
		// If a MainActivity is already in the task, the activities above it are closed rather than
		// a new one being stacked on top; this activity is finished first.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	public void onClick_gotoUpgrade(View view)
	{
		Intent intent = new Intent(this, UpgradeActivity.class);
		this.finish() ;
		// Same clearing as onClick_gotoHome, returning to UpgradeActivity for another attempt.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
}
