package com.braveto.sugartrend.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.braveto.sugartrend.AppTest;
import com.braveto.sugartrend.GlobalData;
import com.braveto.sugartrend.ble.PrefUtils;
import com.braveto.sugartrend.ble.ScanBLE;
import com.braveto.sugartrend.utils.Constant;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import stubs.meter.StandInMeter;

/** A paying user and the stand-in meter in range; ScanBLE and the meter state start afresh in each test. */
public abstract class MeterAppTest extends AppTest {
    protected StandInMeter meter;
    protected String userId;

    @Before
    public void payingUserAndMeter() throws Exception {
        Field instance = ScanBLE.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        GlobalData.status_Connected = false;
        Constant.FIRMWARE_VERSION = "--";
        userId = server.addUser("00393331234567");
        server.putPlan(userId, "Gold", "Active", System.currentTimeMillis() / 1000 + 30 * 86400, 0);
        storeUser(userId, true);
        meter = StandInMeter.install();
    }

    /** Leaves the app, so that the next test's main screen starts afresh (its update prompt shows once a run). */
    @After
    public void leaveApp() {
        if (host.current() != null) {
            host.current().finish();
            host.run(100);
        }
    }

    protected static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Starts the app with the meter paired before: it reconnects on its own. */
    protected void launchWithKnownMeter() {
        PrefUtils.setString(RuntimeEnvironment.getApplication(), "mac", StandInMeter.DEFAULT_MAC);
        host.launch();
        assertTrue(host.runUntil(() -> GlobalData.status_Connected, 5000));
    }

    /** The scan popup shows the meter by name and MAC; Connect. */
    protected void pair() {
        host.tap("buttonPairExtense");
        assertTrue(host.runUntil(() -> host.find(StandInMeter.DEFAULT_MAC) != null, 3000));
        assertEquals(StandInMeter.DEFAULT_NAME, host.text("name"));
        host.tap("btnConnect");
    }

    protected void openUpdateScreen() {
        host.tap("iv_topmenu_mainble");
        host.tap("pop_firmware");
    }
}
