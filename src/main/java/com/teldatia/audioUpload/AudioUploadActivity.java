package com.teldatia.audioUpload;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.teldatia.BaseActivity;
import com.teldatia.R;
import com.teldatia.audio.EditAudioActivity;
import com.teldatia.dialog.ErrorDialog;
import com.teldatia.dialog.QrCodeScanErrorDialog;
import com.teldatia.dialog.SongUploadSuccessfullyDialog;
import com.teldatia.endpoint.EndpointConnector;
import com.teldatia.endpoint.objects.EndpointError;
import com.teldatia.endpoint.objects.Upload;

/**
 * Takes over a song uploaded from the upload page on a PC: the page shows the upload id as a
 * code, which the device's barcode scanner app reads. The upload is claimed for this user, then
 * its status is polled until it has become an audio, which opens in EditAudioActivity.
 */
public class AudioUploadActivity extends BaseActivity {

    public static final int REQUEST_SCAN = 1;
    public static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";
    public static final String EXTRA_SCAN_MODE = "SCAN_MODE";
    public static final String EXTRA_SCAN_RESULT = "SCAN_RESULT";

    static final int MAX_POLLS = 60;
    static final long POLL_INTERVAL_MILLIS = 1000;

    View mScan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_upload);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.activity_audio_upload_title));

        mScan = findViewById(R.id.audio_upload_scan);
        mScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScan();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        sendGoogleAnalyticsScreenView("Audio Upload PC");
    }

    public void startScan() {
        Intent intent = new Intent(ACTION_SCAN);
        intent.putExtra(EXTRA_SCAN_MODE, "QR_CODE_MODE");
        try {
            startActivityForResult(intent, REQUEST_SCAN);
        } catch (ActivityNotFoundException e) {
            // No scanner app on the device.
            new QrCodeScanErrorDialog(getContext(), null).create().show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled scan leaves the screen with its button to scan again.
        if (requestCode != REQUEST_SCAN || resultCode != Activity.RESULT_OK) {
            return;
        }

        String uploadId = data != null ? parseUploadId(data.getStringExtra(EXTRA_SCAN_RESULT)) : null;
        if (uploadId != null) {
            new ClaimUploadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uploadId);
        } else {
            new QrCodeScanErrorDialog(getContext(), null).create().show();
        }
    }

    /**
     * The code holds the upload id as a decimal number. Returns it, or null if the text is no
     * positive whole number.
     */
    static String parseUploadId(String text) {
        if (text == null || !text.trim().matches("[0-9]+")) {
            return null;
        }
        try {
            long uploadId = Long.parseLong(text.trim());
            return uploadId > 0 ? String.valueOf(uploadId) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static boolean isAudio(Upload upload) {
        return Upload.STATUS_DONE.equals(upload.getStatus()) && upload.getAudioId() > 0;
    }

    void showSongUploaded(final long audioId) {
        sendGoogleAnalyticsEvents("Upload", "upload", "PC");
        new SongUploadSuccessfullyDialog(getContext(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getContext(), EditAudioActivity.class);
                intent.putExtra(EditAudioActivity.EXTRA_NEW_SONG, true);
                intent.putExtra(EditAudioActivity.EXTRA_AUDIO_ID, audioId);
                startActivity(intent);
                finish();
            }
        }).create().show();
    }

    /**
     * Claims the scanned upload for this user. An EndpointError means the server refused the id
     * (unknown or taken), which is shown as a scan error.
     */
    private class ClaimUploadTask extends AsyncTask<String, Void, Object> {
        ProgressDialog mDialog;
        String mUploadId;

        protected void onPreExecute() {
            mScan.setEnabled(false);
            mDialog = new ProgressDialog(getContext());
            mDialog.setCancelable(false);
            mDialog.setMessage(getResources().getString(R.string.progress_dialog_claim_upload_message));
            mDialog.show();
        }

        protected Object doInBackground(String... value) {
            mUploadId = value[0];
            Object result = null;
            try {
                result = new EndpointConnector().updateUploadStatus(getSessionKey(), mUploadId, Upload.STATUS_CLAIMED);
            } catch (Exception e) {
                Log.d("BaseActivity", "ClaimUploadTask error: " + e.getMessage());
                result = null;
            }
            return result;
        }

        protected void onPostExecute(Object result) {
            mDialog.dismiss();
            mScan.setEnabled(true);

            if (result instanceof Upload) {
                new WaitForAudioTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mUploadId);
            } else if (result instanceof EndpointError) {
                Log.d("BaseActivity", "ClaimUploadTask error: " + ((EndpointError) result).getMessage());
                new QrCodeScanErrorDialog(getContext(), null).create().show();
            } else {
                new ErrorDialog(getContext()).create().show();
            }
        }
    }

    /**
     * Polls the upload's status every POLL_INTERVAL_MILLIS, at most MAX_POLLS times, until it is
     * done and names its audio. Returns the last answer (Upload, EndpointError or null).
     */
    private class WaitForAudioTask extends AsyncTask<String, Void, Object> {
        ProgressDialog mDialog;

        protected void onPreExecute() {
            mScan.setEnabled(false);
            mDialog = new ProgressDialog(getContext());
            // The button is the way to stop; cancel(true) ends the sleep and skips onPostExecute.
            mDialog.setCancelable(false);
            mDialog.setMessage(getResources().getString(R.string.progress_dialog_wait_upload_message));
            mDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.progress_dialog_upload_song_positive_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancel(true);
                }
            });
            mDialog.show();
        }

        protected Object doInBackground(String... value) {
            String uploadId = value[0];
            Object result = null;
            try {
                EndpointConnector endpointConnector = new EndpointConnector();
                for (int i = 0; i < MAX_POLLS && !isCancelled(); i++) {
                    if (i > 0) {
                        Thread.sleep(POLL_INTERVAL_MILLIS);
                    }
                    result = endpointConnector.getUploadStatus(uploadId);
                    if (!(result instanceof Upload) || isAudio((Upload) result)) {
                        break;
                    }
                }
            } catch (Exception e) {
                Log.d("BaseActivity", "WaitForAudioTask error: " + e.getMessage());
                result = null;
            }
            return result;
        }

        protected void onCancelled(Object result) {
            mScan.setEnabled(true);
        }

        protected void onPostExecute(Object result) {
            mDialog.dismiss();
            mScan.setEnabled(true);

            if (result instanceof Upload && isAudio((Upload) result)) {
                showSongUploaded(((Upload) result).getAudioId());
            } else {
                if (result instanceof EndpointError) {
                    Log.d("BaseActivity", "WaitForAudioTask error: " + ((EndpointError) result).getMessage());
                }
                new ErrorDialog(getContext()).create().show();
            }
        }
    }
}
