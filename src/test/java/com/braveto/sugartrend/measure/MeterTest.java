package com.braveto.sugartrend.measure;

import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.TextView;

import com.braveto.sugartrend.AppTest;
import com.braveto.sugartrend.GlobalData;
import com.braveto.sugartrend.ble.PrefUtils;
import com.braveto.sugartrend.ble.ScanBLE;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import stubs.meter.StandInMeter;

/** A paying user whose meter (the stand-in) was paired before: the app starts and reconnects to it. */
public abstract class MeterTest extends AppTest {
    // One external storage for the JVM, as on a device: PPGProcessing fixes its folder when its class loads.
    private static Path storage;
    protected StandInMeter meter;
    protected String userId;

    @Before
    public void payingUserWithMeter() throws Exception {
        if (storage == null) {
            storage = Files.createTempDirectory("storage");
        }
        ShadowEnvironment.setExternalStorageDirectory(storage);
        Field instance = ScanBLE.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        GlobalData.status_Connected = false;
        meter = StandInMeter.install();
        PrefUtils.setString(RuntimeEnvironment.getApplication(), "mac", StandInMeter.DEFAULT_MAC);
        userId = server.addUser("00393331234567");
        server.putPlan(userId, "Gold", "Active", System.currentTimeMillis() / 1000 + 30 * 86400, 0);
        storeUser(userId, true);
    }

    protected void launch() {
        host.launch();
        assertTrue(host.runUntil(() -> GlobalData.status_Connected, 5000));
        host.run(1000);
    }

    /** Start measurement on the main screen, then the reference value on the calibration screen. */
    protected void startMeasurement(String reference) {
        host.tap("buttonPairExtense");
        host.run(1500);
        host.type("etValue", reference);
        host.tap("buttonContinue");
    }

    /** After a meal, 1 h 30 min: the meter captures, and the signal screen shows. */
    protected void capture() {
        host.pick("glucose_measurements_taken_1", 2);
        host.pick("glucose_measurements_taken_2", 3);
        host.tap("buttonContinue");
        awaitSignal();
    }

    protected void awaitSignal() {
        assertTrue(host.runUntil(() -> host.find("layoutPPG") != null, StandInMeter.CAPTURE_MILLIS + 5000));
    }

    protected void proceed() {
        host.tap("buttonProceedToResult");
        host.run(2000);
    }

    protected static File captureFile() {
        return new File(Environment.getExternalStorageDirectory(), "SugarTrend/PPgArray.bin");
    }

    protected String text(int id) {
        return ((TextView) host.current().findViewById(id)).getText().toString();
    }

    protected static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
