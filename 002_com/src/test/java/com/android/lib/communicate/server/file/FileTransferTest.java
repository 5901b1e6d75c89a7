/*
 * Exercises the file server and client end to end in a Robolectric application. A local broadcast
 * receiver on the server's status channel records each client address. Files then travel from
 * client to server, from the server to every client, and from the server to one client resuming at
 * an offset, and each received file is awaited until it reaches full length and compared byte for
 * byte. A raw socket joins as a second client to read the server's length-prefixed frames. The
 * second test checks that the file-transfer setup creates both video folders and copies two
 * keystore files.
 */
package com.android.lib.communicate.server.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.android.lib.communicate.Hosts;
import com.android.lib.communicate.client.file.FileClient;
import com.android.lib.communicate.core.message.FileMessage;
import com.android.lib.communicate.core.message.transmit.common.FileInfoMessage;
import com.android.lib.communicate.netty.filemessage.ReceiveFileHandler;
import com.android.lib.communicate.netty.utils.SSLMODE;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;

import net.vidageek.mirror.dsl.Mirror;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileTransferTest {

    /**
     * Polls through Hosts.await until the file's length equals the expected length, and only then
     * reads it, so a partly written file is never compared.
     */
    private static void awaitWhole(final File file, final byte[] content) throws Exception {
        Hosts.await(file.getName(), () -> file.length() == content.length);
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
    }

    /** What a plain client reads: frames with a 4-byte length, joined up to length bytes. */
    private static byte[] frames(Socket socket, int length) throws Exception {
        // A ten-second read timeout makes a stalled stream throw instead of hanging the test.
        socket.setSoTimeout(10000);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // readInt blocks for a 4-byte big-endian length and readFully for exactly that many bytes,
        // throwing EOFException if the socket closes first; with length 50000 the loop stops once
        // at least 50000 bytes are joined.
        while (out.size() < length) {
            byte[] frame = new byte[in.readInt()];
            in.readFully(frame);
            out.write(frame);
        }
        return out.toByteArray();
    }

    @Test
    public void sendsFilesBothWays() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("Example_BT_BLE", Context.MODE_PRIVATE).edit().putString("scan_server_host", "127.0.0.1").commit();
        // Written from the broadcast receiver and read by polling lambdas, hence a copy-on-write
        // list; each status broadcast appends the address it carries, so its size counts connected
        // clients.
        final List<String> clients = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                clients.add(intent.getStringExtra(FileServerHandler.EXTRA_INETADDRESS));
            }
        }, new IntentFilter(FileServerHandler.CHANNEL_STATUS));
        // Seed 7 gives the same 50000 bytes on every run, longer than the 20000-byte prefix used
        // for the resumed send.
        byte[] video = new byte[50000];
        new Random(7).nextBytes(video);
        File source = new File(context.getCacheDir(), "source.mp4");
        Files.write(source.toPath(), video);

        // The raw socket below connects to this same port 9199.
        FileServer server = new FileServer(context, 9199, SSLMODE.CA.name());
        final FileClient client = new FileClient(context, SSLMODE.CA.name());
        Hosts.wifiConnected(context);
        // Waits for one status broadcast and for the client's private mChannel to be set and
        // isConnect to be true, both read reflectively through Mirror.
        Hosts.await("client connected", () -> clients.size() == 1
                && new Mirror().on(client).get().field("mChannel") != null && (Boolean) new Mirror().on(client).get().field("isConnect"));

        // setFileInfo is set before each send with the receiving name, the expected size and a
        // flag; here false pairs with a file awaited under SUBOR_2D_FILE, and true below with
        // SUBOR_3D_FILE.
        ReceiveFileHandler.setFileInfo(new FileInfoMessage.JsonData("up.mp4", video.length, false));
        client.sendFile2Server(new FileMessage(source.getPath(), video.length));
        awaitWhole(new File(SuborNetty.SUBOR_2D_FILE, "up.mp4"), video);

        File missing = new File(context.getCacheDir(), "missing.mp4");
        // A path that does not exist, with size 0: the call must return and leave nothing at that
        // path.
        client.sendFile2Server(new FileMessage(missing.getPath(), 0));
        assertFalse("a mistyped path makes no file", missing.exists());

        // A plain socket counts as a second client; the list must reach two entries, so the send
        // to all clients goes to both this socket and the FileClient.
        Socket other = new Socket("127.0.0.1", 9199);
        Hosts.await("second client", () -> clients.size() == 2);
        ReceiveFileHandler.setFileInfo(new FileInfoMessage.JsonData("all.mp4", video.length, true));
        server.sendFile2AllClient(source.getPath());
        awaitWhole(new File(SuborNetty.SUBOR_3D_FILE, "all.mp4"), video);
        assertArrayEquals("each client gets the whole file", video, frames(other, video.length));
        other.close();

        // The first 20000 bytes are written beforehand and 20000 is passed as the offset for
        // clients.get(0), the first address recorded; the file must end at 50000 bytes equal to
        // the video, so bytes 20000 to 49999 are appended to the prefix.
        File partial = new File(SuborNetty.SUBOR_2D_FILE, "rest.mp4");
        Files.write(partial.toPath(), Arrays.copyOf(video, 20000));
        ReceiveFileHandler.setFileInfo(new FileInfoMessage.JsonData("rest.mp4", video.length, false));
        server.sendFile2Client(source.getPath(), clients.get(0), 20000);
        awaitWhole(partial, video);

        // close() runs on its own thread joined for at most ten seconds, so a blocking close fails
        // the assertion instead of hanging the test.
        Thread closing = new Thread(client::close);
        closing.start();
        closing.join(10000);
        assertFalse("close() returns while connected", closing.isAlive());
        Hosts.await("closed", () -> !(Boolean) new Mirror().on(client).get().field("isConnect"));
        // Reads the private autoConnectService; either null or shut down counts as no further
        // reconnect attempts.
        ScheduledExecutorService retries = (ScheduledExecutorService) new Mirror().on(client).get().field("autoConnectService");
        assertTrue("no retries after close()", retries == null || retries.isShutdown());
        server.close();
    }

    @Test
    public void preparesTheVideoFoldersAndCopiesTheKeystore() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Only initNettyFileTransfer is called; the assertions expect both folders and the two
        // keystore files under the files directory with the given contents.
        SuborNetty.initNettyFileTransfer(context);
        assertTrue(SuborNetty.SUBOR_2D_FILE.isDirectory() && SuborNetty.SUBOR_3D_FILE.isDirectory());
        File keystore = new File(context.getFilesDir(), "keystore");
        assertEquals("client key placeholder\n", new String(Files.readAllBytes(new File(keystore, "client/client.bks").toPath()), "UTF-8"));
        assertEquals("trust placeholder\n", new String(Files.readAllBytes(new File(keystore, "server/trust.bks").toPath()), "UTF-8"));
    }
}
