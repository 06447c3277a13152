/*
 * Shows the removed-trainings screen; its whole content comes from the
 * removed_training_list_activity layout.
 */
package com.obtania.android;

import android.os.Bundle;

import app.ui.LaunchRedirectActivity;

public class RemovedTrainingListActivity extends LaunchRedirectActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.removed_training_list_activity);
    }
}
