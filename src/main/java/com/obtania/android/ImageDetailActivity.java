/*
 * Shows one image full screen from the imageURI extra, titled by imageName, and closes at once
 * when imageURI is missing. Addresses starting with http load through ImageLoader; anything else
 * is read as a file path and decoded within 1536 pixel bounds, retried at 800 after running out of
 * memory. The view then gets pinch zoom through PhotoViewAttacher, and the home button closes the
 * screen.
 */
package com.obtania.android;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import app.local.storage.PictureStorage;

import app.ui.LaunchRedirectActivity;

import com.nostra13.universalimageloader.core.ImageLoader;

import uk.co.senab.photoview.PhotoViewAttacher;

import java.io.IOException;

public class ImageDetailActivity extends LaunchRedirectActivity{

	private PhotoViewAttacher attacher;
	private static final String TAG = ImageDetailActivity.class.getCanonicalName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent().getStringExtra("imageURI")==null){
			// finish does not return early, so the else keeps the rest of setup from running.
			finish();
		}else{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			supportInvalidateOptionsMenu();
			
			setTitle(getIntent().getStringExtra("imageName"));
			setContentView(R.layout.image_detail_activity);
			ImageView mImageView = (ImageView) findViewById(R.id.ImageDetailActivityIV);
			try {
				System.gc();
	            String imageURI = getIntent().getStringExtra("imageURI");
	            // The prefix check also matches https.
	            if (imageURI.startsWith("http")){
	            	Log.i(TAG,"Remote picture, use ImageLoader for "+imageURI);
	            	ImageLoader.getInstance().displayImage(imageURI,mImageView);
	            }else{
	            	Log.i(TAG,"Local picture, use ImageUtils for "+imageURI);
	            	mImageView.setImageBitmap(PictureStorage.decodeSampledUri(Uri.parse("file://"+getIntent().getStringExtra("imageURI")), 1536, 1536));
	            }
	        }
	        catch (IOException e) 	{
	        	e.printStackTrace();
	        	Toast.makeText(this, getString(R.string.toast_pick_photo_image_processing_error), Toast.LENGTH_LONG).show();
	        }catch (OutOfMemoryError ofme){
	        	System.gc();
	        	try{
	        		mImageView.setImageBitmap(PictureStorage.decodeSampledUri(Uri.parse("file://"+getIntent().getStringExtra("imageURI")), 800, 800));
	        	}catch (IOException e) 	{
		        	e.printStackTrace();
		        	Toast.makeText(this, getString(R.string.toast_pick_photo_image_processing_error), Toast.LENGTH_LONG).show();
		        }
	        		
	        }
			attacher = new PhotoViewAttacher(mImageView);
			attacher.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		// Returning true marks the home item handled.
		return true;
	}
}
