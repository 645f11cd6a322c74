/*
 * Lets the signed-in user edit their name, artist description, genre and location, and shows the
 * location on a map. onCreate asks for the map asynchronously and starts GetAllGenresTask. When
 * the genres arrive they fill the spinner and mGenres, and only then does GetMeTask load the user,
 * so init can copy its fields into the form and select the matching genre. A location, either from
 * the loaded user or typed and confirmed with the Done key, goes through
 * ConvertAddressToCoordinatesTask, which moves a marker and the camera on mMap once the map is
 * ready. Save sends the form through EditUserTask, which disables the save item until the request
 * finishes.
 */
package com.teldatia.profile;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.teldatia.BaseActivity;
import com.teldatia.R;
import com.teldatia.dialog.EditProfileSuccessfullyDialog;
import com.teldatia.dialog.EnterNameDialog;
import com.teldatia.dialog.ErrorDialog;
import com.teldatia.endpoint.EndpointConnector;
import com.teldatia.endpoint.objects.EndpointError;
import com.teldatia.endpoint.objects.Genre;
import com.teldatia.endpoint.objects.Genres;
import com.teldatia.endpoint.objects.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ProfileSettingsActivity extends BaseActivity implements OnMapReadyCallback {
	
	protected static final String TAG = "ProfileSettingsActivity";
	
	EditText mNameEditText;
	EditText mArtistLocation;
	EditText mArtistDescription;
	LinearLayout mArtistDetailsLayout;
	Spinner mArtistGenreSpinner;
	/**
	 * Built in GetAllGenresTask from the genre names, in the same order as the Genres result.
	 */
	ArrayAdapter mSpinnerAdapter;
	/**
	 * Set in onCreateOptionsMenu; EditUserTask disables it while a save is running.
	 */
	MenuItem mSaveMenuItem;
	/**
	 * Null until onMapReady runs; geocoding results that arrive before then are dropped.
	 */
	GoogleMap mMap;
	
	/**
	 * Kept so getGenreId can turn the selected genre name back into an id.
	 */
	Genres mGenres;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_settings);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getResources().getString(R.string.activity_profile_settings_title));
		
		// Obtain the SupportMapFragment and get notified when the map is ready to be used.
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		// The map loads asynchronously, so onMapReady may run after a geocoding result has already
		// come back.
		mapFragment.getMapAsync(this);
		
		mArtistGenreSpinner = (Spinner) findViewById(R.id.artist_genre_spinner);
		// Tints the spinner background with the secondary text colour.
		mArtistGenreSpinner.getBackground().setColorFilter(ContextCompat.getColor(getContext(), R.color.colorSecondaryText), PorterDuff.Mode.SRC_ATOP);
		
		//Find views
		mNameEditText = (EditText) findViewById(R.id.name);
		mArtistLocation = (EditText) findViewById(R.id.artist_location);
		mArtistDescription = (EditText) findViewById(R.id.artist_description);
		
		mArtistDetailsLayout = (LinearLayout) findViewById(R.id.artist_details_layout);
		
		mArtistLocation.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				Log.d(TAG, "actionId: " + actionId);
				// Only the Done action triggers a lookup. It returns true and consumes the action
				// even when the field is empty; other actions return false and keep their default
				// handling.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					if (!mArtistLocation.getText().toString().isEmpty()) {
						new ConvertAddressToCoordinatesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mArtistLocation.getText().toString());
					}
					return true;
				}
				return false;
			}
		});
		
		//Load data from Endpoint
		new GetAllGenresTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_profile_settings, menu);
		
		mSaveMenuItem = menu.findItem(R.id.action_save);
		
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_save) {
			// A blank name shows EnterNameDialog instead of saving, while the other fields may be
			// empty. The genre id is "" when no genre matches. The four values are passed in the
			// order EditUserTask reads them: name, description, genre id, location.
			if (!mNameEditText.getText().toString().isEmpty()) {
				new EditUserTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mNameEditText.getText().toString(), mArtistDescription.getText().toString(), getGenreId(), mArtistLocation.getText().toString());
			} else {
				new EnterNameDialog(getContext()).create().show();
			}
			return true;
		} else { 
			return super.onOptionsItemSelected(item); 
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Only stored for ConvertAddressToCoordinatesTask; nothing is drawn here.
		mMap = googleMap;
	}
	
	/**
	 * Called from GetMeTask.onPostExecute after the spinner adapter is set. A user with a null
	 * location skips the map lookup, leaving the map at its default view.
	 */
	private void init(User user) {
		mNameEditText.setText(user.getName());
		mArtistLocation.setText(user.getArtistLocation());
		mArtistDescription.setText(user.getArtistDescription());
		mArtistGenreSpinner.setSelection(getGenrePosition(user));
		
		if (user.getArtistLocation() != null) {
			new ConvertAddressToCoordinatesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, user.getArtistLocation());
		}
	}
	
	/**
	 * Returns the selected genre id from the user
	 */
	private String getGenreId() {
		// Stays empty when the spinner or the genres are missing or no genre name matches the selection.
		String genreId = "";
		if (mArtistGenreSpinner != null && mGenres != null) {
			String selectetGenreName = String.valueOf(mArtistGenreSpinner.getSelectedItem());
			for (Genre genre : mGenres) {
				if (genre.getName().equals(selectetGenreName)) {
					genreId = String.valueOf(genre.getId());
					break;
				}
			}
		}
		return genreId;
	}
	
	/**
	 * Compares the user's genre name, not its id, against each spinner item's text. It returns 0,
	 * the first item, when the genre is null, its id is 0 or less, or no item matches. For
	 * example, items Rock, Jazz, Pop and the user genre Jazz give 1.
	 */
	private int getGenrePosition(User user) {
		int position = 0;
		if (user.getArtistGenre() != null && user.getArtistGenre().getId() > 0 && mArtistGenreSpinner != null) {
			for (int i = 0; i < mArtistGenreSpinner.getAdapter().getCount(); i++) {
				String spinnerItemName = (String) mArtistGenreSpinner.getItemAtPosition(i);
				if (user.getArtistGenre().getName().equals(spinnerItemName)) {
					position = i;
					break;
				}
			}
		}
		return position;
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		sendGoogleAnalyticsScreenView("User Profile Edit");
	}
	
	/*
	 * AsyncTasks
	 */
	
	/**
	 * AsyncTask to get all available genres
	 */
	private class GetAllGenresTask extends AsyncTask<Void, Integer, Object> {
		
		protected void onPreExecute() {
			
		}
		
		@Override
		protected Object doInBackground(Void... value) {
			Object result = null;
			try {
				EndpointConnector connector = new EndpointConnector();
				result = connector.getAllGenres(getSessionKey());
			} catch (Exception e) {
				Log.d(TAG, "GetAllGenresTask error: " + e.getMessage());
			}
			
			return result;
		}
		
		protected void onPostExecute(Object result) {
			if (result != null) {
				//Successfully Result
				if (result instanceof Genres) {
					Genres genres = (Genres) result;
					// Stored before GetMeTask starts so getGenreId can resolve names later.
					mGenres = genres;
					ArrayList<String> tmpList = new ArrayList<String>();
					for (Genre genre : genres) {
						tmpList.add(genre.getName());
					}
					mSpinnerAdapter = new ArrayAdapter(getContext(), R.layout.spinner_row, tmpList);
					mSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					mArtistGenreSpinner.setAdapter(mSpinnerAdapter);
					
					//When the genres are loaded, load the user informations
					//Load data from Endpoint
					new GetMeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			
				//Endpoint error
				if (result instanceof EndpointError) {
					EndpointError error = (EndpointError) result;
					Log.d(TAG, "GetAllGenresTask error: " + error.getMessage());
					new ErrorDialog(getContext()).create().show();
				}
			} else {
				// Null means the request threw.
				new ErrorDialog(getContext()).create().show();
			}
		}
		
	}
	
	
	private class GetMeTask extends AsyncTask<Void, Integer, Object> {
		
		protected void onPreExecute() {
			
		}
		
		@Override
		protected Object doInBackground(Void... value) {
			Object result = null;
			try {
				//Get current authenticated user
				EndpointConnector connector = new EndpointConnector();
				result = connector.getMe(getSessionKey(getContext()));
			} catch (Exception e) {
				Log.d(TAG, "GetMeTask error: " + e.getMessage());
			}
			
			return result;
		}
		
		protected void onPostExecute(Object result) {
			if (result != null) {
				//Successfully Result
				if (result instanceof User) {
					User user = (User) result;
					init(user);
				}
			
				//Endpoint error
				if (result instanceof EndpointError) {
					EndpointError error = (EndpointError) result;
					Log.d(TAG, "GetMeTask error: " + error.getMessage());
					new ErrorDialog(getContext()).create().show();
				}
			} else {
				new ErrorDialog(getContext()).create().show();
			}
		}
		
	}
	
	/**
	 * AsyncTask to edit the default UserData settings of the current authenticated user
	 */
	private class EditUserTask extends AsyncTask<String, Integer, Object> {
		
		/**
		 * Created in onPreExecute and dismissed in onPostExecute whatever the result.
		 */
		ProgressDialog mDialog;
		
		protected void onPreExecute() {
			mDialog = new ProgressDialog(getContext());
			mDialog.setMessage(getResources().getString(R.string.progress_dialog_edit_user_message));
			mDialog.show();
			
			// Re-enabled in onPostExecute, so the menu cannot start a second save while one is
			// running.
			mSaveMenuItem.setEnabled(false);
		}
		
		@Override
		protected Object doInBackground(String... value) {
			// The caller must pass these four values in this order; indexes 0 to 3 are read before
			// the try block.
			String name = value[0];
			String description = value[1];
			String genreId = value[2];
			String location = value[3];
			Object result = null;
			try {

				EndpointConnector connector = new EndpointConnector();
				// A User result means success; an EndpointError, or a null result from a thrown
				// exception, ends in the error dialog.
				result = connector.editUser(getSessionKey(), name, description, genreId, location);
			} catch (Exception e) {
				Log.d(TAG, "EditUserTask error: " + e.getMessage());
			}
			
			return result;
		}
		
		protected void onPostExecute(Object result) {
			mDialog.dismiss();
			mSaveMenuItem.setEnabled(true);
			
			if (result != null) {
				//Successfully Result
				if (result instanceof User) {
					// Closing the screen is tied to the dialog's button, so the user stays on the
					// form until they confirm.
					new EditProfileSuccessfullyDialog(getContext(), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).create().show();
				}
			
				//Endpoint error
				if (result instanceof EndpointError) {
					EndpointError error = (EndpointError) result;
					Log.d(TAG, "EditUserTask error: " + error.getMessage());
					new ErrorDialog(getContext()).create().show();
				}
			} else {
				new ErrorDialog(getContext()).create().show();
			}
		}
		
	}
	
	/**
	 * AsyncTask to convert a string based address to coordinates
	 */
	private class ConvertAddressToCoordinatesTask extends AsyncTask<String, Void, List<Address>> {
		
		protected void onPreExecute() {
			
		}
		
		@Override
		protected List<Address> doInBackground(String... value) {
			List<Address> result = null;
			try {
					Geocoder geocoder = new Geocoder(getContext(), Locale.getDefault());
					// Asks for at most one match. The result stays null when the lookup throws and
					// can be an empty list when nothing matches.
					result = geocoder.getFromLocationName(value[0], 1);
			} catch (Exception e) {
				Log.d(TAG, "ConvertAddressToCoordinatesTask error: " + e.getMessage());
			}
			
			return result;
		}
		
		protected void onPostExecute(List<Address> result) {
			// A null or empty result, or a map that is not ready yet, leaves both the map and the
			// keyboard untouched.
			if (result != null && !result.isEmpty() && mMap != null) {
				Log.d(TAG, "result.get(0).getLatitude(): " + result.get(0).getLatitude());
				// Clearing first keeps a single marker, the one for the latest lookup.
				mMap.clear();
				// Add a marker at the found location and move the camera.
				LatLng mapView = new LatLng(result.get(0).getLatitude(), result.get(0).getLongitude());
				mMap.addMarker(new MarkerOptions().position(mapView));
				CameraPosition cameraPosition = new CameraPosition.Builder()
											        .target(mapView)      // Sets the center of the map to location user
											        .zoom(10)                   // Sets the zoom
											        .tilt(40)                   // Sets the tilt of the camera to 40 degrees
											        .build();                   // Creates a CameraPosition from the builder
				mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
				
				// The keyboard is hidden only after a lookup that moved the map.
				closeKeyboard(mArtistLocation);
			}
			
		}
		
	}
	
	/**
	 * Hide keyboard when view has the focus
	 */
	public void closeKeyboard (View view) {
		// Focus is cleared before the keyboard is hidden so the field no longer holds focus; a
		// null view does nothing.
		if (view != null) {
			view.clearFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
		}
	}

}
