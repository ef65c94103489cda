/*
 * Robolectric tests for the install-referrer path: an INSTALL_REFERRER broadcast to the app must
 * start TrackingService with the broadcast under its "intent" extra. Running that service must
 * send an install report to StatsServer and start Analytics' CampaignTrackingService with the same
 * referrer. install() checks the first hop and returns the next service started. The tests check
 * that service and poll StatsServer.REPORTS.
 */
package com.renbevio.polydrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.analytics.CampaignTrackingService;

import example.StatsServer;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        // start() does nothing once a server exists, so one server serves every test, and clearing
        // its queue stops an earlier test's report from passing a later one.
        StatsServer.start();
        StatsServer.REPORTS.clear();
        app = RuntimeEnvironment.getApplication();
    }

    /** Sends the Play Store's broadcast through the app and hands the started TrackingService its intent. */
    private Intent install(Intent broadcast) {
        broadcast.setAction("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName());
        app.sendBroadcast(broadcast);
        // Idling the main looper delivers the broadcast; before that no service has been started.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication shadowApp = shadowOf(app);
        Intent started = shadowApp.getNextStartedService();
        assertNotNull("CustomReceiver started no service", started);
        assertEquals(TrackingService.class.getName(), started.getComponent().getClassName());
        assertEquals(broadcast.getAction(), started.getParcelableExtra("intent", Intent.class).getAction());
        // handleIntent runs the service's work on this thread, so any service it starts is
        // recorded before the next line reads it.
        Robolectric.buildIntentService(TrackingService.class, started).create().handleIntent();
        return shadowApp.getNextStartedService();
    }

    @Test
    public void referrerIsReportedAndHandedToAnalytics() throws Exception {
        // These values contain spaces, and the expected report has them removed: "Pixel 7" gives
        // device_name=Pixel7 and "Google Inc" gives device_type=GoogleInc.
        ShadowBuild.setModel("Pixel 7");
        ShadowBuild.setManufacturer("Google Inc");
        String referrer = "utm_source=news&utm_medium=email";

        Intent analytics = install(new Intent().putExtra("referrer", referrer));

        assertNotNull("GA's CampaignTrackingService was not started", analytics);
        assertEquals(CampaignTrackingService.class.getName(), analytics.getComponent().getClassName());
        assertEquals(referrer, analytics.getStringExtra("referrer"));

        String report = StatsServer.REPORTS.poll(10, TimeUnit.SECONDS);
        assertNotNull("the stats server got no install report", report);
        // random_number differs each run, so only the prefix and suffix are matched.
        assertTrue(report, report.startsWith("productId=1&" + referrer + "&device_name=Pixel7&os_version=15&random_number="));
        assertTrue(report, report.endsWith("&device_type=GoogleInc"));
    }

    @Test
    public void broadcastWithoutReferrerIsNeitherReportedNorHandedOn() throws Exception {
        assertNull(install(new Intent()));
        // The absence of a report is only checked within this two-second wait.
        assertNull(StatsServer.REPORTS.poll(2, TimeUnit.SECONDS));
    }
}
