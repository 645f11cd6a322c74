package com.teldatia.audioUpload;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;

import com.teldatia.BaseActivity;
import com.teldatia.R;
import com.teldatia.audio.EditAudioActivity;
import com.teldatia.dialog.ErrorDialog;
import com.teldatia.dialog.SongUploadSuccessfullyDialog;
import com.teldatia.dialog.WrongFileDialog;
import com.teldatia.endpoint.EndpointConnector;
import com.teldatia.endpoint.objects.EndpointError;
import com.teldatia.endpoint.objects.Upload;
import com.teldatia.endpoint.objects.UploadUrl;
import com.teldatia.utils.appengineuploader.AppEngineFileUploader;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Uploads a song file from the phone: asks the device for an audio file, copies it to the cache,
 * uploads it to a URL fetched from the server and then opens the new audio in EditAudioActivity.
 */
public class LocalSongUploadActivity extends BaseActivity {

    public static final int REQUEST_CHOOSE_SONG = 1;

    View mChooseSong;
    ProgressDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_song_upload);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.activity_local_song_upload_title));

        mChooseSong = findViewById(R.id.local_song_upload_choose);
        mChooseSong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startChooseSong();
            }
        });

        // Asked once on start; a recreated activity keeps its pending request.
        if (savedInstanceState == null) {
            startChooseSong();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        sendGoogleAnalyticsScreenView("Audio Upload Phone");
    }

    public void startChooseSong() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("audio/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, REQUEST_CHOOSE_SONG);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick leaves the screen with its button to ask again.
        if (requestCode != REQUEST_CHOOSE_SONG || resultCode != Activity.RESULT_OK
                || data == null || data.getData() == null) {
            return;
        }

        Uri uri = data.getData();
        String type = getContentResolver().getType(uri);
        if (type == null) {
            type = data.getType();
        }

        if (type != null && type.startsWith("audio/")) {
            new UploadSongTask(uri).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new WrongFileDialog(getContext()).create().show();
        }
    }

    /**
     * Copies the picked file into the cache dir under its display name, which the server takes as
     * the new audio's title.
     */
    File copySongToCache(Uri uri) throws IOException {
        String name = uri.getLastPathSegment();
        Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        File file = new File(getCacheDir(), name);
        FileUtils.copyInputStreamToFile(getContentResolver().openInputStream(uri), file);
        return file;
    }

    /**
     * Copies the file, fetches an upload URL and uploads the file. The result is the server's
     * Upload, an EndpointError from the URL request, or null when a step failed.
     */
    private class UploadSongTask extends AsyncTask<Void, Void, Object> {
        Uri mUri;

        UploadSongTask(Uri uri) {
            mUri = uri;
        }

        protected void onPreExecute() {
            mChooseSong.setEnabled(false);
            mDialog = new ProgressDialog(getContext());
            // The button is the way to stop; cancel(true) skips onPostExecute.
            mDialog.setCancelable(false);
            mDialog.setMessage(getResources().getString(R.string.progress_dialog_upload_song_message));
            mDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.progress_dialog_upload_song_positive_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancel(true);
                }
            });
            mDialog.show();
        }

        protected Object doInBackground(Void... arg) {
            Object result = null;
            try {
                File songFile = copySongToCache(mUri);
                result = new EndpointConnector().getUploadurlSong(getSessionKey());
                if (result instanceof UploadUrl) {
                    result = AppEngineFileUploader.newInstance()
                            .setContext(getContext())
                            .setUploadUrl(((UploadUrl) result).getUploadUrl())
                            .setFile(songFile)
                            .setResultClass(Upload.class)
                            .upload();
                }
            } catch (Exception e) {
                Log.d("BaseActivity", "UploadSongTask error: " + e.getMessage());
                result = null;
            }
            return result;
        }

        protected void onCancelled(Object result) {
            mChooseSong.setEnabled(true);
        }

        protected void onPostExecute(Object result) {
            mDialog.dismiss();
            mChooseSong.setEnabled(true);

            if (result instanceof Upload && ((Upload) result).getAudioId() > 0) {
                final Upload upload = (Upload) result;
                sendGoogleAnalyticsEvents("Upload", "upload", "Phone");
                new SongUploadSuccessfullyDialog(getContext(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getContext(), EditAudioActivity.class);
                        intent.putExtra(EditAudioActivity.EXTRA_NEW_SONG, true);
                        intent.putExtra(EditAudioActivity.EXTRA_AUDIO_ID, upload.getAudioId());
                        startActivity(intent);
                        finish();
                    }
                }).create().show();
            } else {
                if (result instanceof EndpointError) {
                    Log.d("BaseActivity", "UploadSongTask error: " + ((EndpointError) result).getMessage());
                }
                new ErrorDialog(getContext()).create().show();
            }
        }
    }
}
