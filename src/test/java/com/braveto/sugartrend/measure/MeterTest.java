package com.braveto.sugartrend.measure;

import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.TextView;

import com.braveto.sugartrend.meter.MeterAppTest;

import org.junit.Before;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import stubs.meter.StandInMeter;

/** A paying user whose meter (the stand-in) was paired before: the app starts and reconnects to it. */
public abstract class MeterTest extends MeterAppTest {
    // One external storage for the JVM, as on a device: PPGProcessing fixes its folder when its class loads.
    private static Path storage;

    @Before
    public void sameStorage() throws Exception {
        if (storage == null) {
            storage = Files.createTempDirectory("storage");
        }
        ShadowEnvironment.setExternalStorageDirectory(storage);
    }

    protected void launch() {
        launchWithKnownMeter();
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

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
