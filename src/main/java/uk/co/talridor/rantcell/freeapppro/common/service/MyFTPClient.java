package uk.co.talridor.rantcell.freeapppro.common.service;

import android.content.Context;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import uk.co.talridor.rantcell.freeapppro.common.Log;

/**
 * Uploads one file by FTP (passive, binary) into the login folder under its own name, then deletes
 * the local copy, as the callers' clean-up of uploaded files expects. The file is a path, or a
 * name in the app's files folder (Context.fileList()).
 */
public class MyFTPClient implements Runnable {

    private final String mFile;
    private final Context mContext;
    private final String mHost;
    private final String mUser;
    private final String mPassword;
    private final int mPort;

    public MyFTPClient(String file, Context context, String host, String user, String password, int port) {
        mFile = file;
        mContext = context;
        mHost = host;
        mUser = user;
        mPassword = password;
        mPort = port;
    }

    @Override
    public void run() {
        File file = new File(mFile);
        if (!file.isAbsolute()) {
            file = new File(mContext.getFilesDir(), mFile);
        }
        FTPClient ftp = new FTPClient();
        try {
            ftp.connect(mHost, mPort);
            if (FTPReply.isPositiveCompletion(ftp.getReplyCode()) && ftp.login(mUser, mPassword)) {
                ftp.enterLocalPassiveMode();
                ftp.setFileType(FTP.BINARY_FILE_TYPE);
                InputStream in = new FileInputStream(file);
                boolean stored = ftp.storeFile(file.getName(), in);
                in.close();
                if (stored) {
                    file.delete();
                }
                ftp.logout();
            }
            Log.d("MyFTPClient: " + file.getName() + " to " + mHost + ": " + ftp.getReplyString());
        } catch (IOException e) {
            Log.e("MyFTPClient: upload of " + file + " to " + mHost + " failed", e);
        } finally {
            try {
                ftp.disconnect();
            } catch (IOException ignored) {
            }
        }
    }
}
