/*
 * Base activity that initializes the shared Gondola client with the application context when
 * created, ends the client's session on pause and begins it again on resume.
 */
package io.gondola.android;

import android.app.Activity;
import android.os.Bundle;

public class GondolaActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GondolaClient.init(this.getApplicationContext());
    }

	@Override
	protected void onPause() {
		GondolaClient.getSharedClient().endSession();
		
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		GondolaClient.getSharedClient().beginSession();
		
		super.onResume();
	}
		
}
