package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.obtania.android.MainApp;
import com.obtania.android.SplashActivity;

public class LaunchRedirectActivity
extends AppCompatActivity {

    /**
     * Opens SplashActivity, with the extra "alreadyStartedActivity" set to true, unless MainApp
     * reports it is recovered; this activity sets no content view and never finishes itself.
     */
    @Override
    public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
        if(!MainApp.instance.isRecovered()){
            Intent intent = new Intent(this, SplashActivity.class);
            intent.putExtra("alreadyStartedActivity",true);
            startActivity(intent);
        }
    }
}
