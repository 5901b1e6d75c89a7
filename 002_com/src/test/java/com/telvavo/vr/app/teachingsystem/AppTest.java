/*
 * Checks the application as it starts: it is an App, both communication wizards are bound, and
 * three message classes map to their TYPE constants. Typed listeners must receive the service's
 * answer unless they have been removed. A binder that throws DeadObjectException must not keep the
 * connection callbacks running, and a bind after an unbind must work. File, brightness and subject
 * calls go through the system wizard. Before each test the main looper's pending work runs, so
 * tasks the application posted at startup have run.
 */
package com.telvavo.vr.app.teachingsystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.Settings;

import com.android.lib.communicate.aidl.CommunicateWizard;
import com.android.lib.communicate.aidl.SystemPermissionWizard;
import com.android.lib.communicate.core.listener.CommonTransmitListener;
import com.android.lib.communicate.core.message.ByteMessage;
import com.android.lib.communicate.core.message.Compatable;
import com.android.lib.communicate.core.message.transmit.common.ErrorMessage;
import com.android.lib.communicate.core.message.transmit.common.HeartbeatMessage;
import com.android.lib.communicate.core.message.transmit.common.OKMessage;
import com.android.netty.server.ByteMessageListener;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.vidageek.mirror.dsl.Mirror;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private Context app;

    @Before
    public void connect() {
        app = RuntimeEnvironment.getApplication();
        // Service connections and other startup work posted to the main thread run here, before
        // any isBind check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns a listener that appends each OKMessage to the given list and returns null in place
     * of a ByteMessage.
     */
    private static CommonTransmitListener<OKMessage> into(final List<OKMessage> received) {
        return new CommonTransmitListener<OKMessage>() {
            @Override
            public ByteMessage onReadData(OKMessage message, byte[] bytes) {
                received.add(message);
                return null;
            }
        };
    }

    @Test
    public void startsWithMessageTypesAndBothServicesBound() {
        assertTrue(app instanceof App);
        assertTrue(CommunicateWizard.getCommunicateWizard(app).isBind());
        assertTrue(SystemPermissionWizard.getCommunicateWizard(app).isBind());
        assertTrue(SystemPermissionWizard.SUBOR_DIR.isDirectory());
        // getDataType maps a message class to its data type; each must give back its class's TYPE
        // right after startup, with no registration done in the test.
        assertEquals(OKMessage.TYPE, Compatable.getDataType(OKMessage.class).getType());
        assertEquals(ErrorMessage.TYPE, Compatable.getDataType(ErrorMessage.class).getType());
        assertEquals(HeartbeatMessage.TYPE, Compatable.getDataType(HeartbeatMessage.class).getType());
    }

    @Test
    public void typedListenersGetWhatTheServiceAnswers() throws Exception {
        CommunicateWizard<OKMessage> wizard = CommunicateWizard.getCommunicateWizard(app);
        // kept must get exactly one message and removed none, because the second listener is
        // removed before the send.
        List<OKMessage> kept = new CopyOnWriteArrayList<>(), removed = new CopyOnWriteArrayList<>();
        CommonTransmitListener<OKMessage> gone = into(removed);
        wizard.setOnReceiveMessageListener(into(kept), OKMessage.class);
        wizard.setOnReceiveMessageListener(gone, OKMessage.class);
        wizard.removeReceiveMessageListener(gone);
        OKMessage.JsonData data = new OKMessage.JsonData();
        // isOK is set to false so the answer checked below can be matched to this message's data.
        data.setOK(false);
        wizard.sendMessage(new OKMessage(data));
        // The answer arrives off the test thread, so this polls up to 500 times at 10 ms, about
        // five seconds.
        for (int i = 0; i < 500 && kept.isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals(1, kept.size());
        assertFalse(kept.get(0).getJsonData().isOK());
        assertTrue(removed.isEmpty());
    }

    private static ServiceConnection connection(Object wizard) {
        // Reads the wizard's private mServiceConnection through Mirror so the test can fire its
        // callbacks directly.
        return (ServiceConnection) new Mirror().on(wizard).get().field("mServiceConnection");
    }

    @Test
    public void aDeadBinderIsTriedOnceAndAnUnbindLetsABindRegisterAgain() throws Exception {
        // Every transaction on this binder throws DeadObjectException, and it is handed to both
        // connections as if a service had connected.
        final IBinder dead = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                throw new DeadObjectException();
            }
        };
        final CommunicateWizard chat = CommunicateWizard.getCommunicateWizard(app);
        final SystemPermissionWizard system = SystemPermissionWizard.getCommunicateWizard(app);
        // Unbinds first; isBind must be false before the callbacks are fired by hand.
        chat.unbindService();
        assertFalse(chat.isBind());
        // The callbacks run on a daemon thread joined for five seconds: a callback that kept
        // retrying the dead binder would leave the thread alive and fail the assertion, and as a
        // daemon it cannot keep the JVM running.
        Thread connecting = new Thread(() -> {
            connection(chat).onServiceConnected(null, dead);
            connection(system).onServiceDisconnected(null);
            connection(system).onServiceConnected(null, dead);
        });
        connecting.setDaemon(true);
        connecting.start();
        connecting.join(5000);
        assertFalse("a dead binder is tried once", connecting.isAlive());
        // Binding again and idling the looper must leave both wizards bound, so the earlier unbind
        // does not block a new registration.
        chat.bindService();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(chat.isBind() && system.isBind());
    }

    @Test
    public void theSystemServiceWorksThroughTheProxy() throws Exception {
        SystemPermissionWizard wizard = SystemPermissionWizard.getCommunicateWizard(app);
        File dir = new File(SystemPermissionWizard.SUBOR_DIR, "3D/math");
        wizard.checkSDCardDir(dir.getPath());
        assertTrue(dir.isDirectory());
        String path = new File(dir, "notes.txt").getPath();
        // The read-back of abcd shows that the true flag appends to what the first write left.
        wizard.writeFile(path, "ab".getBytes("UTF-8"), false);
        wizard.writeFile(path, "cd".getBytes("UTF-8"), true);
        // Writing to a directory path must return false rather than throw.
        assertFalse("a failed write says so", wizard.writeFile(dir.getPath(), "ef".getBytes("UTF-8"), false));
        final List<byte[]> read = new CopyOnWriteArrayList<>();
        // read.get(0) is taken right after readFile returns, so the callback must already have run
        // by then.
        wizard.readFile(path, new ByteMessageListener.Stub() {
            @Override
            public void onReadBytes(byte[] bytes) {
                read.add(bytes);
            }
        });
        assertArrayEquals("abcd".getBytes("UTF-8"), read.get(0));
        wizard.deleteFile(path);
        assertFalse(new File(path).exists());
        wizard.setSystemBrightness(120);
        assertEquals(120, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        // The subject arrives by this broadcast action with the current_subject extra, and idling
        // the looper delivers it before getCurrentSubject is called.
        app.sendBroadcast(new Intent("com.telvavo.vr.launcher.LaunchActivity.subject.action").putExtra("current_subject", "math"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("math", wizard.getCurrentSubject());
    }
}
