/*
 * Shows the signed-in user's large profile picture and offers a menu action to change it. Each
 * time the screen resumes, it clears the image and starts a background GetMeTask that asks the
 * endpoint for the current user. A User result is passed to init, which hands the large picture
 * URL to the ImageLoader; a null or EndpointError result shows an error dialog. onPause cancels
 * the task started by the latest onResume, so the two calls must stay paired.
 */
package com.teldatia.profile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.joooonho.SelectableRoundedImageView;
import com.teldatia.BaseActivity;
import com.teldatia.R;
import com.teldatia.dialog.ErrorDialog;
import com.teldatia.endpoint.EndpointConnector;
import com.teldatia.endpoint.objects.EndpointError;
import com.teldatia.endpoint.objects.User;
import com.teldatia.imageloader.ImageLoader;
import com.teldatia.imageloader.ImageLoaderListener;

public class PreviewProfilePictureActivity extends BaseActivity {
	
	/**
	 * Created once in onCreate and reused by each init call.
	 */
	ImageLoader mImageLoader;
	SelectableRoundedImageView mUserPictureImageView;
	/**
	 * Replaced on every onResume; onPause cancels whichever task is current.
	 */
	GetMeTask mGetMeTask;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview_profile_picture);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getResources().getString(R.string.activity_preview_profile_picture_title));
		
		mImageLoader = new ImageLoader(getContext());
		mUserPictureImageView = (SelectableRoundedImageView) findViewById(R.id.user_picture);
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_preview_profile_picture, menu);
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_change_picture) {
			// When the user comes back from the change screen, onResume reloads the user so the
			// new picture appears.
			Intent intent = new Intent(getContext(), ChangeProfilePictureActivity.class);
			startActivity(intent);
			return true;
		} else { 
			return super.onOptionsItemSelected(item); 
		}
	}
	
	/**
	 * Runs on the UI thread from GetMeTask.onPostExecute. A user without a picture leaves the view
	 * empty, since onResume already cleared it.
	 */
	public void init(final User user) {
		if (user.getPicture() != null) {
			mImageLoader.DisplayImage(user.getPicture().getUrlLarge(), mUserPictureImageView, new ImageLoaderListener() {
				// Both callbacks return their input unchanged, so the bitmap is shown as loaded
				// with no extra processing.
				@Override
				public ImageView onImageLoaded(ImageView imageView, Bitmap bitmap) {
					return imageView;
				}

				@Override
				public Bitmap onImageProcessing(ImageView imageView, Bitmap bitmap) {
					return bitmap;
				}
			}, 300);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (mUserPictureImageView != null) {
			// Clearing first keeps the previous picture from staying visible while the new request
			// runs.
			mUserPictureImageView.setImageDrawable(null);
		}
		
		//Load data from Endpoint
		mGetMeTask = new GetMeTask();
		// The thread pool executor runs the request alongside other AsyncTasks instead of queueing
		// it on the default serial executor.
		mGetMeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		sendGoogleAnalyticsScreenView("User Picture Change");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// onResume starts a new one, so a left screen gets no result or dialog from this one.
		mGetMeTask.cancel(true);
	}
	
	
	/*
	 * AsyncTasks
	 */
	
	private class GetMeTask extends AsyncTask<Void, Integer, Object> {
		
		protected void onPreExecute() {
			
		}
		
		@Override
		protected Object doInBackground(Void... value) {
			// Stays null if getMe throws, which onPostExecute treats as a failure.
			Object result = null;
			try {
				//Get current authenticated user
				EndpointConnector connector = new EndpointConnector();
				result = connector.getMe(getSessionKey(getContext()));
			} catch (Exception e) {
				Log.d("BaseActivity", "GetMeTask error: " + e.getMessage());
			}
			
			return result;
		}
		
		protected void onPostExecute(Object result) {
			// Null means getMe threw; both it and an EndpointError show the error dialog.
			if (result != null) {
				//Successfully Result
				if (result instanceof User) {
					// Any result that is neither User nor EndpointError is ignored and shows no
					// dialog.
					User user = (User) result;
					init(user);
				}
			
				//Endpoint error
				if (result instanceof EndpointError) {
					EndpointError error = (EndpointError) result;
					Log.d("BaseActivity", "GetMeTask error: " + error.getMessage());
					new ErrorDialog(getContext()).create().show();
				}
			} else {
				new ErrorDialog(getContext()).create().show();
			}
		}
		
	}

}
