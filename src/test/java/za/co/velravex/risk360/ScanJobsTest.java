/*
 * Checks scanning, the first-available probe, restoring a saved button after a restart, and
 * reconnecting a dropped button. Before each test, Panic-1 and Panic-2 are powered on and location
 * is already granted. Each test drives the method channel through Start and checks the printed
 * events and button-side lines in order.
 */
package za.co.velravex.risk360;

import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The scan jobs with two panic buttons about, through the channels as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class ScanJobsTest {
    private static final String FIRST = "{address=AA:BB:CC:DD:EE:01, name=Panic-1}";
    private static final String SECOND = "{address=AA:BB:CC:DD:EE:02, name=Panic-2}";
    private final Start host = new Start();

    @Before
    public void open() throws Exception {
        host.open();
        host.run("listen");
        // grant with no request open only sets the permission, so scans start without a dialog.
        host.run("grant");
        host.run("button AA:BB:CC:DD:EE:01 Panic-1 87");
        host.run("button AA:BB:CC:DD:EE:02 Panic-2 55");
    }

    @Test
    public void scanReportsEachAdvertisingButton() throws Exception {
        host.run("call scan");
        host.expect("dart <- scan-status SCANNING", "reply scan: null");
        // Each expect searches from the first printed line, so the two results may arrive in
        // either order.
        host.expect("event {scan-result=" + FIRST + "}");
        host.expect("event {scan-result=" + SECOND + "}");
    }

    @Test
    public void scanForFirstAvailableProbesAndReportsTheFirstButton() throws Exception {
        host.run("call scanForFirstAvailable");
        // wait runs real time and looper time together in 20 ms steps, giving the job 12 s.
        host.run("wait 12");
        host.expect("reply scanForFirstAvailable: null", "button AA:BB:CC:DD:EE:01: written 00000000",
                "button AA:BB:CC:DD:EE:01: disconnected", "event {scan-result=" + FIRST + "}");
        assertFalse(host.out.contains("event {scan-result=" + SECOND + "}"));
        assertFalse(host.out.stream().anyMatch(line -> line.startsWith("event {device-state")));
    }

    @Test
    public void scanForFirstAvailableGivesUpOnWhatDoesNotAnswerThenEnds() throws Exception {
        host.run("off AA:BB:CC:DD:EE:02");
        host.run("tag AA:BB:CC:DD:EE:03 Tag-3");
        host.run("call scanForFirstAvailable");
        // run gave the job 500 ms of looper time first, so Panic-1 goes silent after the job has
        // started.
        host.run("off AA:BB:CC:DD:EE:01");
        host.run("wait 11");
        host.run("button AA:BB:CC:DD:EE:05 Panic-5 30");
        host.run("wait 11");
        host.run("call connect address=AA:BB:CC:DD:EE:05");
        // The tag connects but serves only service 1803, and is disconnected. Panic-5 powers on
        // only after 11 s and is never reported, yet the later connect still reaches it.
        host.expect("button AA:BB:CC:DD:EE:03: connected", "button AA:BB:CC:DD:EE:03: disconnected",
                "event {device-state={{address=AA:BB:CC:DD:EE:05, name=Panic-5}=2}}");
        assertFalse(host.out.stream().anyMatch(line -> line.startsWith("event {scan-result")));
    }

    @Test
    public void listenRestoresTheSavedButtonWithItsPasscode() throws Exception {
        host.run("call pair address=AA:BB:CC:DD:EE:02");
        host.run("press AA:BB:CC:DD:EE:02");
        String passcode = host.out.stream().filter(line -> line.contains(": written A5")).findFirst().get()
                .split(": written A5")[1].substring(0, 8);
        // restart ends the activity, its scans and the button links but keeps the saved
        // preferences, so listen restores the binding.
        host.run("restart");
        host.out.clear();
        host.run("listen");
        host.expect("event {device-state={" + SECOND + "=0}}", "dart <- scan-status SCANNING",
                "dart <- scan-status NOT SCANNING", "event {device-state={" + SECOND + "=2}}",
                "button AA:BB:CC:DD:EE:02: written " + passcode, "button AA:BB:CC:DD:EE:02: read, answers 00",
                "button AA:BB:CC:DD:EE:02: notifications on");
    }

    @Test
    public void aDroppedButtonIsScannedForAndReconnected() throws Exception {
        host.run("call pair address=AA:BB:CC:DD:EE:01");
        host.run("press AA:BB:CC:DD:EE:01");
        host.out.clear();
        host.run("drop AA:BB:CC:DD:EE:01");
        host.expect("event {device-state={" + FIRST + "=0}}", "button AA:BB:CC:DD:EE:01: advert heard",
                "event {device-state={" + FIRST + "=2}}", "button AA:BB:CC:DD:EE:01: notifications on");

        host.run("call scan");
        host.out.clear();
        // This drop comes while the app's own scan is running, and the button is still
        // reconnected.
        host.run("drop AA:BB:CC:DD:EE:01");
        host.expect("event {device-state={" + FIRST + "=0}}", "event {device-state={" + FIRST + "=2}}",
                "button AA:BB:CC:DD:EE:01: notifications on");
    }
}
