/*
 * Stand-in for the TUN device. Under Robolectric VpnService.Builder.establish() reaches no system
 * service and gives no interface; this shadow of android.net.VpnService.Builder does the system's
 * part: it takes the builder's settings and hands back the device, a ParcelFileDescriptor over the
 * read end of an OS pipe. The write end (where packets for the device come from) stays open in
 * peer. The Builder's other members run their real code, but for the check that an allowed or
 * disallowed application is installed, which asks the system's package service (null under
 * Robolectric, so it threw NullPointerException): it asks the app's PackageManager instead.
 * Registered for every test and the start command in src/test/resources/robolectric.properties.
 */
package com.mivenia.xspeed.host;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.android.internal.net.VpnConfig;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.channels.Pipe;

/**
 * establish() returns a descriptor over the read end of a new OS pipe, copies the builder's
 * addresses and routes into its VpnConfig, and keeps that config and the write end in static
 * fields; verifyApp asks the app's PackageManager.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** What the last established device was set up with: addresses, routes, DNS, MTU, apps. */
    public static VpnConfig lastConfig;
    /** The other end of the last device: what is written here can be read from the device. */
    public static Pipe.SinkChannel peer;

    @RealObject
    private VpnService.Builder realBuilder;

    @Implementation
    protected ParcelFileDescriptor establish() {
        VpnConfig config = ReflectionHelpers.getField(realBuilder, "mConfig");
        config.addresses = ReflectionHelpers.getField(realBuilder, "mAddresses");
        config.routes = ReflectionHelpers.getField(realBuilder, "mRoutes");
        try {
            Pipe pipe = Pipe.open();
            FileDescriptor fd = ReflectionHelpers.callInstanceMethod(pipe.source(), "getFD");
            lastConfig = config;
            peer = pipe.sink();
            // Unlike a real TUN device, this descriptor can only be read; writing to it fails,
            // since it is a pipe's read end.
            return new Device(fd);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }

    /**
     * The device's descriptor. ParcelFileDescriptor's own detachFd() calls FileDescriptor members
     * that the JVM lacks (NoSuchMethodError under Robolectric); this one hands the number over the
     * same way: the descriptor object lets go of it and this wrapper counts as closed.
     */
    private static class Device extends ParcelFileDescriptor {
        Device(FileDescriptor fd) {
            super(fd);
        }

        @Override
        public int detachFd() {
            FileDescriptor fd = getFileDescriptor();
            int number = ReflectionHelpers.getField(fd, "fd");
            ReflectionHelpers.setField(fd, "fd", -1);
            try {
                close();
            } catch (IOException ignored) {
            }
            return number;
        }
    }
}
