/*
 * The host's part (Android's) for runs in Robolectric, which creates this Test<App> class in
 * place of the manifest's App: the server app's stand-in services are registered for the
 * intents that App.onCreate binds, the wizards start unbound as in a new process, and the
 * device's storage stays the same folder from one run to the next.
 */
package com.telvavo.vr.app.teachingsystem;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.android.lib.communicate.aidl.CommunicateWizard;
import com.android.lib.communicate.aidl.SystemPermissionWizard;
import com.telvavo.vr.server.NettyService;
import com.telvavo.vr.server.modules.server.SystemServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.vidageek.mirror.dsl.Mirror;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

public class TestApp extends App {
    private static final String SERVER_PACKAGE = "com.telvavo.vr.server";
    private static Path sDeviceStorage;

    @Override
    public void onCreate() {
        try {
            if (sDeviceStorage == null) {
                sDeviceStorage = Files.createTempDirectory("device-storage");
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ShadowEnvironment.setExternalStorageDirectory(sDeviceStorage);
        // Robolectric keeps static fields from one run to the next; a new process has none
        new Mirror().on(CommunicateWizard.class).set().field("sCommunicateWizard").withValue(null);
        new Mirror().on(SystemPermissionWizard.class).set().field("sSystemPermissionWizard").withValue(null);
        register(NettyService.ACTION, Robolectric.setupService(NettyService.class));
        register(SystemServer.ACTION, Robolectric.setupService(SystemServer.class));
        super.onCreate();
    }

    private void register(String action, Service service) {
        Intent intent = new Intent(action).setPackage(SERVER_PACKAGE);
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(SERVER_PACKAGE, service.getClass().getName()), service.onBind(intent));
    }
}
