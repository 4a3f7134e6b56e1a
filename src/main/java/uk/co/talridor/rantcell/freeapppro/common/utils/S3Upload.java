package uk.co.talridor.rantcell.freeapppro.common.utils;

import android.content.Context;

import uk.co.talridor.rantcell.freeapppro.common.service.MyFTPClient;

/**
 * The snapshot and survey-file upload: the same FTP transfer as MyFTPClient.
 */
public class S3Upload extends MyFTPClient {

    public S3Upload(String file, Context context, String host, String user, String password, int port) {
        super(file, context, host, user, password, port);
    }
}
