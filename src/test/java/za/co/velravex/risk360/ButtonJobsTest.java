/*
 * Drives one PanicButton, Panic-1 at AA:BB:CC:DD:EE:01, through connect, pair, press, vibrate,
 * battery, reset, unpair and cancel over the method channel and event stream. Start.expect then
 * checks that the printed lines came in order. Each test starts with the button powered on. pair()
 * finishes pairing by pressing the button, and the saved binding is read back from the shadow-ble
 * preferences.
 */
package za.co.velravex.risk360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import io.flutter.plugin.common.MethodCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The jobs on one panic button, through the channels as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class ButtonJobsTest {
    /**
     * This is the prefix of every line the button logs. Start.expect matches by prefix, so the
     * action text after it may be left out.
     */
    private static final String BUTTON = "button AA:BB:CC:DD:EE:01: ";
    /**
     * This is the prefix of a device-state event for this button; each test appends the state
     * number and the closing braces.
     */
    private static final String STATE = "event {device-state={{address=AA:BB:CC:DD:EE:01, name=Panic-1}=";
    private final Start host = new Start();

    @Before
    public void open() throws Exception {
        host.open();
        host.run("listen");
        host.run("button AA:BB:CC:DD:EE:01 Panic-1 87");
    }

    private void pair() throws Exception {
        host.run("call pair address=AA:BB:CC:DD:EE:01");
        host.run("press AA:BB:CC:DD:EE:01");
    }

    private SharedPreferences saved() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("shadow-ble", Context.MODE_PRIVATE);
    }

    @Test
    public void connectHandshakesThenSwitchesStoredPressesAndNotificationsOn() throws Exception {
        host.run("call connect address=AA:BB:CC:DD:EE:01");
        // The first frame written is the four-byte passcode. 00000000 is the button's default
        // code, so its read answers 00 before 41 switches stored presses on.
        host.expect(STATE + "1}}", "reply connect: null", STATE + "2}}", BUTTON + "written 00000000",
                BUTTON + "read, answers 00", BUTTON + "written 41: stored presses on", BUTTON + "notifications on");
    }

    @Test
    public void connectToAMalformedAddressAnswersAnError() throws Exception {
        host.run("call connect address=not-an-address");
        host.expect("reply connect: error RuntimeException: not-an-address is not a valid Bluetooth address");
    }

    @Test
    public void pairSavesANewPasscodeAndWaitsForThePress() throws Exception {
        host.run("call pair address=AA:BB:CC:DD:EE:01");
        // With no press yet, pairing stops after a 0x14 frame, which is 20; the button logs (20 -
        // 16) * 100 = 400 ms.
        host.expect("event {pair-state=1}", BUTTON + "written 00000000", BUTTON + "written A5",
                "event {pair-state=3}", BUTTON + "written 14: vibrates 400 ms");
        // List.contains compares whole lines, so this checks that no line is exactly this event.
        assertFalse(host.out.contains("event {pair-state=4}"));
        assertFalse(saved().contains("address"));

        host.run("press AA:BB:CC:DD:EE:01");
        host.expect(BUTTON + "written 16: vibrates 600 ms", "event {pair-state=4}");
        assertEquals("AA:BB:CC:DD:EE:01", saved().getString("address", null));
        // The A5 frame carries the new four-byte code. Both this format and the button's hex()
        // print each byte as two upper-case digits, with byte -1 as FF. So the saved Base64 code
        // must match the eight digits before the colon.
        String frame = host.out.stream().filter(line -> line.startsWith(BUTTON + "written A5")).findFirst().get();
        byte[] code = Base64.decode(saved().getString("passcode", null), Base64.DEFAULT);
        assertEquals(String.format("%02X%02X%02X%02X", code[0], code[1], code[2], code[3]),
                frame.substring(BUTTON.length() + "written A5".length()).split(":")[0]);
    }

    @Test
    public void pressWhileConnectedIsAPanicEventThenAcknowledged() throws Exception {
        pair();
        host.out.clear();
        host.run("press AA:BB:CC:DD:EE:01 7");
        host.expect("event {panic-event=7}", BUTTON + "written 30: press acknowledged");
    }

    @Test
    public void vibrateAnswersTrueAndWaitsWhileAStepIsInFlight() throws Exception {
        host.run("call pair address=AA:BB:CC:DD:EE:01");
        host.run("call vibrate duration=MS500");
        // The vibrate call is held while the pairing step still waits for the press.
        assertFalse(host.out.contains("reply vibrate: true"));
        host.run("press AA:BB:CC:DD:EE:01");
        host.expect("event {pair-state=4}", BUTTON + "written 15: vibrates 500 ms", "reply vibrate: true");

        host.out.clear();
        host.run("call vibrate duration=MS200");
        host.expect(BUTTON + "written 12: vibrates 200 ms", "reply vibrate: true");
    }

    @Test
    public void batteryReadsTheLevelThenRunsWhatWaitedForTheRead() throws Exception {
        pair();
        // Calling the messenger directly passes null arguments and runs no looper time, so the
        // vibrate call below is made before the button's posted battery answer reaches the app.
        host.messenger.call("shadow/channel", new MethodCall("battery", null), host.reply("battery"));
        host.run("call vibrate duration=MS300");
        host.expect("reply battery: 87", BUTTON + "written 13: vibrates 300 ms", "reply vibrate: true");
    }

    @Test
    public void resetSendsTheUnpairCommand() throws Exception {
        pair();
        host.run("call reset");
        host.expect(BUTTON + "written EEE5: unpaired, passcode reset", "reply reset: null");
    }

    @Test
    public void unpairClearsTheBindingAndDisconnects() throws Exception {
        pair();
        host.out.clear();
        host.run("call unpair");
        host.expect(BUTTON + "written EEE5", "reply unpair: null", BUTTON + "disconnected",
                "event {pair-state=0}", STATE + "0}}");
        assertFalse(saved().contains("address"));
    }

    @Test
    public void unpairWithoutALinkOrAButtonClearsTheBindingAndAnswers() throws Exception {
        pair();
        host.run("off AA:BB:CC:DD:EE:01");
        host.out.clear();
        host.run("call unpair");
        host.expect("event {pair-state=0}", "reply unpair: null");
        assertFalse(saved().contains("address"));

        host.out.clear();
        host.run("call unpair");
        host.expect("event {pair-state=0}", "reply unpair: null");
    }

    @Test
    public void cancelPairAnswersAndForgetsTheButton() throws Exception {
        host.run("call pair address=AA:BB:CC:DD:EE:01");
        host.out.clear();
        host.run("call cancelPair");
        host.expect("event {pair-state=0}", BUTTON + "disconnected", "reply cancelPair: null");
        assertFalse(saved().contains("address"));
    }

    @Test
    public void aWrongPasscodeFailsAndIsNotRetried() throws Exception {
        pair();
        // reset sets the button's code back to 00000000, while the app keeps the passcode it saved
        // during pairing.
        host.run("call reset");
        host.out.clear();
        // On reconnecting, the app writes that saved passcode, which no longer matches, so the
        // button answers FF.
        host.run("drop AA:BB:CC:DD:EE:01");
        host.expect(BUTTON + "connected", BUTTON + "read, answers FF", "event {pair-state=6}", STATE + "5}}");

        host.out.clear();
        // A second drop must start no scan and raise no event, so the failed passcode is not tried
        // again.
        host.run("drop AA:BB:CC:DD:EE:01");
        assertFalse(host.out.contains("dart <- scan-status SCANNING"));
        assertFalse(host.out.stream().anyMatch(line -> line.startsWith("event")));
    }
}
