/*
 * Checks how the app is launched and how the scan call handles location permission. Each test
 * opens MainActivity under Robolectric through Start and listens on the event stream first. It
 * then drives the method channel, answers the permission dialog and reads the printed lines back
 * in order.
 */
package za.co.velravex.risk360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start job and scan's location permission path, through the channels as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Start host = new Start();

    @Before
    public void open() throws Exception {
        host.open();
        host.run("listen");
    }

    @Test
    public void startsFromItsManifestWithBothChannels() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof Application);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("za.co.velravex.risk360");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        host.run("call stopScan");
        host.expect("dart <- scan-status NOT SCANNING", "reply stopScan: null");
    }

    @Test
    public void scanWithoutLocationAsksAndFailsTheParkedCallWhenDenied() throws Exception {
        host.run("call scan");
        // Nothing has been printed yet: without location permission the scan call is held,
        // unanswered, until the permission request gets an answer.
        assertTrue(host.out.isEmpty());
        host.run("deny");
        host.expect("reply scan: error no_permissions");
    }

    @Test
    public void scanWithoutLocationStartsWithTheParkedCallWhenGranted() throws Exception {
        host.run("call scan");
        // grant sets the permission and then answers the open request, so the held call goes on
        // and starts the scan.
        host.run("grant");
        host.expect("dart <- scan-status SCANNING", "reply scan: null");
    }
}
