package uk.co.talridor.rantcell.freeapppro.common.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyFTPClientTest {

    @Rule
    public TemporaryFolder serverRoot = new TemporaryFolder();

    @Test
    public void csvUploadArrivesAndTheLocalCopyGoes() throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("ftp_user");
        user.setPassword("secret");
        user.setHomeDirectory(serverRoot.getRoot().getPath());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        FtpServer server = factory.createServer();
        server.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            File csv = new File(context.getFilesDir(), "Drive_2024-01-31_14.05.09_ping.csv");
            try (FileOutputStream out = new FileOutputStream(csv)) {
                out.write("Host,Sent\r\nexample.org,10\r\n".getBytes("UTF-8"));
            }
            int port = ((DefaultFtpServer) server).getListener("default").getPort();

            new MyFTPClient(csv.getName(), context, "127.0.0.1", "ftp_user", "secret", port).run();

            assertEquals("Host,Sent\r\nexample.org,10\r\n",
                    new String(Files.readAllBytes(new File(serverRoot.getRoot(), csv.getName()).toPath()), "UTF-8"));
            assertFalse(csv.exists());
        } finally {
            server.stop();
        }
    }
}
