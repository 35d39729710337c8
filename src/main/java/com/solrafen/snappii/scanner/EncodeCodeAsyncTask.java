package com.solrafen.snappii.scanner;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

/**
 * Every constructor and doInBackground do nothing here, and the task always produces a null
 * result.
 */
public class EncodeCodeAsyncTask extends AsyncTask<Intent, Void, DecodeResult> {

    public EncodeCodeAsyncTask(Context context,
                               String filePath,
                               int width,
                               int height,
                               ResultHandler resultHandler) {

    }

    public EncodeCodeAsyncTask(Context context,
                               String filePath,
                               ResultHandler resultHandler) {

    }

    @Override
    protected DecodeResult doInBackground(Intent... params) {

        return null;
    }

}
