/*
 * Lets the user edit a stored audio item's title, publish flag and year, or delete it, through
 * calls to a remote endpoint. onCreate reads the id and new-song flag from the intent and wires
 * the views. When the id is positive it also starts GetAudioTask, whose result fills the form
 * through init. Saving from the action bar runs EditAudioTask with the form values as strings, and
 * the delete link confirms with a dialog before running DeleteAudioTask. Each task makes its
 * endpoint call off the main thread and shows an ErrorDialog when the result is an EndpointError
 * or null.
 */
package com.teldatia.audio;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.teldatia.BaseActivity;
import com.teldatia.R;
import com.teldatia.dialog.DeleteAudioDialog;
import com.teldatia.dialog.EditAudioSuccessfullyDialog;
import com.teldatia.dialog.EnterSongTitleDialog;
import com.teldatia.dialog.ErrorDialog;
import com.teldatia.endpoint.EndpointConnector;
import com.teldatia.endpoint.objects.Audio;
import com.teldatia.endpoint.objects.EndpointError;

public class EditAudioActivity extends BaseActivity {

    public static final String EXTRA_NEW_SONG = "newSong";
    public static final String EXTRA_AUDIO_ID = "audioId";
    /**
     * When true, init forces the publish switch on and leaves the delete layout's visibility
     * unchanged, and a successful save also sends an upload analytics event.
     */
    boolean mNewSong;
    /**
     * Defaults to 0 when the extra is absent; any value of 0 or less skips loading, saving and
     * deleting.
     */
    long mAudioId;
    TextView mSongTitle;
    TextView mFileName;
    TextView mDelete;
    /**
     * Kept equal to the switch by its listener and by init; this value, not the switch itself, is
     * sent on save as "true" or "false".
     */
    boolean mSwitchCompatStatus;
    SwitchCompat mPublishSwitchCompat;
    LinearLayout mDeleteLayout;
    NumberPicker mNumberPicker;

    /**
     * Assigned in onCreateOptionsMenu and disabled by EditAudioTask while a save is running.
     */
    MenuItem mSaveMenuItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_audio);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.activity_edit_audio_title));

        mNewSong = getIntent().getBooleanExtra(EXTRA_NEW_SONG, false);
        mAudioId = getIntent().getLongExtra(EXTRA_AUDIO_ID, 0);

        mSongTitle = (TextView) findViewById(R.id.song_title);
        mFileName = (TextView) findViewById(R.id.file_name);
        mDelete = (TextView) findViewById(R.id.audio_delete);
        mPublishSwitchCompat = (SwitchCompat) findViewById(R.id.publish_switch_compat);
        mDeleteLayout = (LinearLayout) findViewById(R.id.delete_layout);
        mNumberPicker = (NumberPicker) findViewById(R.id.numberPicker);
        // The year range is 1900 to 2100, and 2016 stays selected unless init receives a positive
        // year from the server.
        mNumberPicker.setMinValue(1900);
        mNumberPicker.setMaxValue(2100);
        mNumberPicker.setValue(2016);

        mPublishSwitchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSwitchCompatStatus = isChecked;
            }
        });

        mDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DeleteAudioDialog(getContext(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming with no id closes the dialog without doing anything.
                        if (mAudioId > 0) {
                            new DeleteAudioTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                }).create().show();
            }
        });

        if (mAudioId > 0) {
            // The id is passed as text, so 42 becomes "42".
            new GetAudioTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(mAudioId));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_audio, menu);
        mSaveMenuItem = menu.findItem(R.id.action_save);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            // An empty title shows EnterSongTitleDialog instead of saving; a non-empty title with
            // id 0 does nothing, but the click is still reported as handled.
            if (!mSongTitle.getText().toString().isEmpty()) {
                if (mAudioId > 0) {
                    // The argument order must match the indexes read in
                    // EditAudioTask.doInBackground: title, published, id, year, for example "My
                    // song", "true", "42", "2016".
                    new EditAudioTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mSongTitle.getText().toString(), String.valueOf(mSwitchCompatStatus), String.valueOf(mAudioId), String.valueOf(mNumberPicker.getValue()));
                }
            } else {
                new EnterSongTitleDialog(getContext()).create().show();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void init(Audio audio) {
        mSongTitle.setText(audio.getTitle());
        mFileName.setText(audio.getFilename());
        // A year of 0 or less keeps the picker's current value; the cast narrows it to the
        // picker's int.
        if (audio.getYear() > 0) {
            mNumberPicker.setValue((int) audio.getYear());
        }
        // New songs are always shown as published, whatever the server returned, and the delete
        // option is not made visible for them.
        if (mNewSong == true) {
            mPublishSwitchCompat.setChecked(true);
            mSwitchCompatStatus = true;
        } else {
            mPublishSwitchCompat.setChecked(audio.isPublished());
            mSwitchCompatStatus = audio.isPublished();
            mDeleteLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        sendGoogleAnalyticsScreenView("Audio Edit");
    }

    /**
     * Loads one audio item by the id string in value[0]; unlike the other tasks it shows no
     * progress dialog.
     */
    private class GetAudioTask extends AsyncTask<String, Integer, Object> {
        protected void onPreExecute() {

        }

        protected Object doInBackground(String... value) {
            String audioId = value[0];
            Object result = null;

            try {
                // Any exception becomes null, which onPostExecute reports with a generic
                // ErrorDialog.
                result = new EndpointConnector().getAudio(getSessionKey(), audioId);
            } catch (Exception e) {
                Log.d("BaseActivity", "GetAudioTask error: " + e.getMessage());
                result = null;
            }
            return result;
        }

        protected void onPostExecute(Object result) {
            if (result != null) {
                // The two type checks are separate, so a non-null result that is neither Audio nor
                // EndpointError shows nothing.
                if (result instanceof Audio) {
                    Audio audio = (Audio) result;
                    init(audio);
                }
                if (result instanceof EndpointError) {
                    EndpointError endpointError = (EndpointError) result;
                    Log.d("BaseActivity", "GetAudioTask error: " + endpointError.getMessage());
                    new ErrorDialog(getContext()).create().show();
                }
            } else {
                new ErrorDialog(getContext()).create().show();
            }
        }
    }

    private class EditAudioTask extends AsyncTask<String, Integer, Object> {
        /**
         * Created in onPreExecute and dismissed in onPostExecute before the result is examined.
         */
        ProgressDialog mDialog;

        protected void onPreExecute() {
            mDialog = new ProgressDialog(getContext());
            mDialog.setMessage(getResources().getString(R.string.progress_dialog_edit_audio_message));
            mDialog.show();
            // Disabling save stops a second edit from starting while this one is in flight;
            // onPostExecute enables it again whatever the outcome.
            mSaveMenuItem.setEnabled(false);
        }

        protected Object doInBackground(String... value) {
            String audioTitle = value[0];
            String audioPublished = value[1];
            String audioId = value[2];
            String audioYear = value[3];
            Object result = null;

            try {
                // Any exception becomes null, which onPostExecute reports with a generic
                // ErrorDialog.
                result = new EndpointConnector().editAudio(getSessionKey(), audioTitle, audioPublished, audioId, audioYear);
            } catch (Exception e) {
                Log.d("BaseActivity", "EditAudioTask error: " + e.getMessage());
                result = null;
            }
            return result;
        }

        protected void onPostExecute(Object result) {
            mDialog.dismiss();
            mSaveMenuItem.setEnabled(true);

            if (result != null) {
                if (result instanceof Audio) {
                    // The upload analytics event is sent only for songs opened as new, and only
                    // after the endpoint returns an Audio.
                    if (mNewSong == true) {
                        sendGoogleAnalyticsEvents("Upload", "success", "");
                    }
                    // The activity closes only when the user presses the success dialog's button.
                    new EditAudioSuccessfullyDialog(getContext(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).create().show();
                }
                if (result instanceof EndpointError) {
                    EndpointError endpointError = (EndpointError) result;
                    Log.d("BaseActivity", "EditAudioTask error: " + endpointError.getMessage());
                    new ErrorDialog(getContext()).create().show();
                }
            } else {
                new ErrorDialog(getContext()).create().show();
            }
        }
    }

    /**
     * Deletes the item in mAudioId and closes the screen when the endpoint returns an Audio.
     */
    private class DeleteAudioTask extends AsyncTask<String, Integer, Object> {
        ProgressDialog mDialog;

        protected void onPreExecute() {
            mDialog = new ProgressDialog(getContext());
            mDialog.setMessage(getResources().getString(R.string.progress_dialog_delete_audio_message));
            mDialog.show();
        }

        protected Object doInBackground(String... value) {
            Object result = null;

            try {
                // The task ignores its parameters and reads mAudioId directly, taking the session
                // key through the static BaseActivity helper with this context.
                result = new EndpointConnector().deleteAudio(BaseActivity.getSessionKey(getContext()), String.valueOf(mAudioId));
            } catch (Exception e) {
                Log.d("BaseActivity", "DeleteAudioTask error: " + e.getMessage());
                result = null;
            }
            return result;
        }

        protected void onPostExecute(Object result) {
            mDialog.dismiss();
            if (result != null) {
                if (result instanceof Audio) {
                    // A successful delete closes the activity at once, with no confirmation
                    // dialog.
                    finish();
                }
                // An EndpointError is logged and then reported with a generic ErrorDialog, leaving
                // the user on this screen.
                if (result instanceof EndpointError) {
                    EndpointError endpointError = (EndpointError) result;
                    Log.d("BaseActivity", "DeleteAudioTask error: " + endpointError.getMessage());
                    new ErrorDialog(getContext()).create().show();
                }
            } else {
                new ErrorDialog(getContext()).create().show();
            }
        }
    }
}
