package uk.co.talridor.rantcell.freeapppro.common.service;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;

import uk.co.talridor.rantcell.freeapppro.common.Log;

/**
 * Writes the passive logger's rows into a file of the app's private storage, where the logger
 * later finds it (Context.fileList) for upload. Each row is flushed as it is written.
 */
public class LogParamsToFile {

    private final Context mContext;
    private BufferedWriter mWriter;

    public LogParamsToFile(Context context) {
        mContext = context;
    }

    /** Opens (appending) the named file; a file already open is closed first. */
    public void OpenParamsFile(String fileName) {
        CloseParamsFile();
        try {
            mWriter = new BufferedWriter(new OutputStreamWriter(mContext.openFileOutput(fileName, Context.MODE_APPEND)));
        } catch (IOException e) {
            Log.e("LogParamsToFile : OpenParamsFile : " + e.getMessage());
        }
    }

    /** Writes params from the given offset on. */
    public void WriteToParamsFile(String params, int offset) {
        if (mWriter == null)
            return;
        try {
            mWriter.write(params, offset, params.length() - offset);
            mWriter.flush();
        } catch (IOException e) {
            Log.e("LogParamsToFile : WriteToParamsFile : " + e.getMessage());
        }
    }

    public void CloseParamsFile() {
        if (mWriter == null)
            return;
        try {
            mWriter.close();
        } catch (IOException e) {
            Log.e("LogParamsToFile : CloseParamsFile : " + e.getMessage());
        }
        mWriter = null;
    }
}
