package com.mivorio.dev794332.app951614;

import android.content.Intent;

import com.mivorio.dev794332.app951614.stubs.StandInServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.BindException;

/**
 * Opens the audio screen as the host starts it, with the stand-in server its sample list names.
 */
public abstract class ScreenTestBase {
    /**
     * Static, because it lives for the whole class; subclass tests stop it and start it again.
     */
    static StandInServer server;
    AndroidHost host;
    ActivityController<Audio534079> controller;
    Audio534079 activity;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer();
        // the sample list names the stand-in server's port; another run may hold it for a while
        for (int tries = 1; ; tries++) {
            try {
                server.start(StandInServer.DEFAULT_PORT);
                return;
            } catch (BindException e) {
                if (tries == 300) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        host = new AndroidHost();
        open(new Intent());
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: the screen's receivers must leave it
        controller.pause().stop().destroy();
        host.close();
    }

    void open(Intent intent) {
        // setup() takes the activity through create, start, resume and visible; a later call
        // replaces the controller and the activity that the tests use.
        controller = Robolectric.buildActivity(Audio534079.class, intent).setup();
        activity = controller.get();
        host.settle();
    }
}
