/*
 * Reports which motion sensor and camera the device offers by toggling paired available and
 * missing views. onCreate hides every indicator and walks a fallback chain of sensor types. It
 * then asks the static getCameraInfo for a usable camera and reveals the matching views.
 * getCameraInfo returns its facing result through a one-element array and is also used by
 * UpgradeActivity.
 */
package com.jalbevan.metrage;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

public class CheckActivity extends Activity 
{
	
	/**
	 * Cleared when no sensor in the chain exists or no camera is chosen; nothing in this class
	 * reads it back.
	 */
	protected boolean enable_upgrade = true ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check);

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
		
		sensor_vector.setVisibility(View.GONE);
		sensor_vector_no.setVisibility(View.GONE);
		sensor_accelerometer.setVisibility(View.GONE);
		sensor_accelerometer_no.setVisibility(View.GONE);
		sensor_orientation.setVisibility(View.GONE);
		sensor_orientation_no.setVisibility(View.GONE);
		
		SensorManager mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
	    // The chain tries rotation vector, then orientation, then accelerometer. Each missing type
	    // shows its no view and moves on to the next, so an accelerometer-only device ends with
	    // two no views and one found view visible.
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
		int camera_status = getCameraInfo(is_front) ;
		if(camera_status == -1){
			camera_back_no.setVisibility(View.VISIBLE);
			camera_front_no.setVisibility(View.VISIBLE);
			enable_upgrade = false ;
		}else{
			// A front-facing pick means no back camera was found. When a back camera is picked,
			// the front views stay hidden whether or not a front camera exists.
			if(is_front[0]){
				camera_back_no.setVisibility(View.VISIBLE);
				camera_front.setVisibility(View.VISIBLE);
			}else{
				camera_back.setVisibility(View.VISIBLE);
			}
		}
		
		
	}

	/**
	 * Returns the index of the first back-facing camera, or of the only camera, and -1 otherwise.
	 * is_front[0] becomes true only when the chosen camera does not face back.
	 */
	public static int getCameraInfo(boolean[] is_front)
	{
        int cameraCount = 0;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int result = -1 ;
        boolean is_camera_front = false ;
        
        cameraCount = Camera.getNumberOfCameras();
        for (int camIdx = 0; camIdx < cameraCount; camIdx++) 
        {
            Camera.getCameraInfo( camIdx, cameraInfo );
            // Two front-facing cameras pass neither test and give -1, while a single front camera
            // is taken as index 0.
            if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK || cameraCount == 1) 
            {
                is_camera_front = (cameraInfo.facing != Camera.CameraInfo.CAMERA_FACING_BACK);
                result = camIdx ;
                break ;
            }

        }
        
        is_front[0] = is_camera_front;
        return result ;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

}
