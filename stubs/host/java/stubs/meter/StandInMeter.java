/*
 * A plain stand-in for the glucose meter device, played over Robolectric's Bluetooth LE shadows.
 *
 * It answers the command set written at the top of com.braveto.sugartrend.ble.ScanBLE: it advertises
 * the meter service under a name and MAC while it is in range and not connected, takes each
 * connectGatt made to its MAC (ShadowBluetoothDevice's connection interceptor), offers the service
 * with its write and notify characteristics, sees every written command by wrapping the app's
 * BluetoothGattCallback, and replies by onCharacteristicChanged on the main looper. It reports a
 * battery level and a firmware code, keeps the sensor settings it is sent, captures 500 records of
 * 40 bytes (a synthetic pulse wave: a sine and two harmonics, with its settings where PPGProcessing
 * reads them) and takes a firmware image packet by packet. Nothing here is the real device's.
 */
package stubs.meter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class StandInMeter {

    static final UUID SERVICE_UUID = UUID.fromString("5a1e0001-7b3c-4f2e-9d61-2c8e4b7a9f30");
    static final UUID WRITE_UUID = UUID.fromString("5a1e0002-7b3c-4f2e-9d61-2c8e4b7a9f30");
    static final UUID NOTIFY_UUID = UUID.fromString("5a1e0003-7b3c-4f2e-9d61-2c8e4b7a9f30");
    static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** The name and MAC install() uses. */
    public static final String DEFAULT_NAME = "Glucose Meter";
    public static final String DEFAULT_MAC = "02:00:00:5A:1E:01";
    /** The settings the meter starts with and goes back to on a reset. */
    public static final byte[] DEFAULT_SETTINGS = {60, 60, 60, 60, 20, 20, 4, 4, 4, 4, 4};
    /** Records in one capture: 10 s at 50 samples a second. */
    public static final int RECORDS = 500;
    /** From the start command to the first record. */
    public static final long CAPTURE_MILLIS = 10000;

    static final int SAMPLE_RATE = 50;
    static final int RECORD_LEN = 40;
    static final long ADVERTISING_INTERVAL = 500;
    static final long REPLY_DELAY = 20;
    static final long CONNECT_DELAY = 100;
    // Carried in records 46..49 (x100) and 50..53 (x1000), where PPGProcessing reads two more values.
    static final int HF_X100 = 125;
    static final int LF_X1000 = 900;

    private final String name;
    private final String mac;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Handler captureHandler = new Handler(Looper.getMainLooper());
    private final List<Link> links = new ArrayList<>();
    private boolean present;
    private int battery = 85;
    private int heartRate = 72;
    private String firmware = "0205";
    private byte[] settings = DEFAULT_SETTINGS.clone();
    private byte[] image;
    private boolean capturing;
    private ByteArrayOutputStream dfu;
    private int dfuSize;
    private int nextSeq;

    /** install(DEFAULT_NAME, DEFAULT_MAC). */
    public static StandInMeter install() {
        return install(DEFAULT_NAME, DEFAULT_MAC);
    }

    /**
     * Sets the host up for Bluetooth (permissions, adapter on) and puts a meter with this name and
     * MAC in range: it advertises and takes connections.
     */
    public static StandInMeter install(String name, String mac) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        StandInMeter meter = new StandInMeter(name, mac, adapter);
        meter.advertise();
        return meter;
    }

    private StandInMeter(String name, String mac, BluetoothAdapter adapter) {
        this.name = name;
        this.mac = mac;
        this.adapter = adapter;
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
    }

    /** Comes (back) in range: advertises again and completes any connection waiting for it. */
    public void advertise() {
        present = true;
        handler.removeCallbacks(advertising);
        handler.post(advertising);
        for (Link link : new ArrayList<>(links)) {
            connectLater(link);
        }
    }

    /** Goes out of range: stops advertising and drops its connection. */
    public void goAway() {
        present = false;
        handler.removeCallbacks(advertising);
        captureHandler.removeCallbacksAndMessages(null);
        capturing = false;
        dfu = null;
        for (Link link : new ArrayList<>(links)) {
            if (link.connected) {
                link.shadow.notifyDisconnection(mac);
            }
        }
    }

    public boolean isConnected() {
        for (Link link : links) {
            if (link.connected) {
                return true;
            }
        }
        return false;
    }

    /** The 11 sensor settings in use. */
    public byte[] getSettings() {
        return settings.clone();
    }

    /** The last firmware image installed, or null. */
    public byte[] getImage() {
        return image == null ? null : image.clone();
    }

    public String getFirmwareCode() {
        return firmware;
    }

    public void setBatteryLevel(int level) {
        battery = level;
    }

    /** The pulse rate of the synthetic wave in later captures. */
    public void setHeartRate(int bpm) {
        heartRate = bpm;
    }

    private final Runnable advertising = new Runnable() {
        @Override
        public void run() {
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner != null && !isConnected()) {
                ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -55,
                        SystemClock.elapsedRealtimeNanos());
                for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
            handler.postDelayed(this, ADVERTISING_INTERVAL);
        }
    };

    // Flags, the complete list of 128-bit service UUIDs, the complete local name.
    private byte[] advertisement() {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.allocate(3 + 18 + 2 + nameBytes.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(new byte[]{2, 0x01, 0x06});
        buffer.put((byte) 17).put((byte) 0x07);
        buffer.putLong(SERVICE_UUID.getLeastSignificantBits()).putLong(SERVICE_UUID.getMostSignificantBits());
        buffer.put((byte) (1 + nameBytes.length)).put((byte) 0x09).put(nameBytes);
        return buffer.array();
    }

    private void onNewGatt(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CCC_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        Link link = new Link(gatt, shadow, shadow.getGattCallback(), notify);
        shadow.setGattCallback(link);
        links.add(link);
        connectLater(link);
    }

    private void connectLater(final Link link) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (link.shadow.isClosed()) {
                    links.remove(link);
                } else if (present && !link.connected) {
                    link.shadow.notifyConnection(mac);
                }
            }
        }, CONNECT_DELAY);
    }

    private void command(Link link, byte[] c) {
        switch (c[0]) {
            case 0x01:
                reply(link, new byte[]{(byte) 0x81, (byte) battery});
                break;
            case 0x02:
                reply(link, firmwareReply());
                break;
            case 0x03:
                settings = c[1] == 1 ? DEFAULT_SETTINGS.clone() : Arrays.copyOfRange(c, 2, 2 + DEFAULT_SETTINGS.length);
                byte[] answer = new byte[1 + settings.length];
                answer[0] = (byte) 0x83;
                System.arraycopy(settings, 0, answer, 1, settings.length);
                reply(link, answer);
                break;
            case 0x04:
                startCapture(link);
                break;
            case 0x05:
                if (capturing) {
                    captureHandler.removeCallbacksAndMessages(null);
                    capturing = false;
                    reply(link, new byte[]{(byte) 0x87, 1});
                }
                break;
            case 0x06:
                dfuSize = ByteBuffer.wrap(c, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                dfu = new ByteArrayOutputStream();
                nextSeq = 0;
                reply(link, new byte[]{(byte) 0x88, 0});
                break;
            case 0x07:
                packet(link, c);
                break;
            default:
                break;
        }
    }

    private byte[] firmwareReply() {
        byte[] code = firmware.getBytes(StandardCharsets.US_ASCII);
        return new byte[]{(byte) 0x82, code[0], code[1], code[2], code[3]};
    }

    private void startCapture(Link link) {
        if (capturing) {
            return;
        }
        capturing = true;
        byte[] used = settings.clone();
        send(captureHandler, link, new byte[]{(byte) 0x84}, REPLY_DELAY);
        send(captureHandler, link, new byte[]{(byte) 0x85, (byte) RECORDS, (byte) (RECORDS >> 8)}, CAPTURE_MILLIS);
        for (int i = 0; i < RECORDS; i++) {
            byte[] message = new byte[3 + RECORD_LEN];
            message[0] = (byte) 0x86;
            message[1] = (byte) i;
            message[2] = (byte) (i >> 8);
            System.arraycopy(record(i, used), 0, message, 3, RECORD_LEN);
            send(captureHandler, link, message, CAPTURE_MILLIS + 2L * (i + 1));
        }
        captureHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                capturing = false;
            }
        }, CAPTURE_MILLIS + 2L * RECORDS + 10);
        send(captureHandler, link, new byte[]{(byte) 0x87, 0}, CAPTURE_MILLIS + 2L * RECORDS + 10);
    }

    /**
     * One record as PPGProcessing reads it: little-endian 16-bit words at 0..24, with the pulse in
     * the sum (18), operand (20) and raw (24) words; byte 30 carries the settings in records 18..38
     * (even), then the pulse rate x100 (42..45), HF x100 (46..49) and LF x1000 (50..53), low byte first.
     */
    private byte[] record(int i, byte[] used) {
        double phase = 2 * Math.PI * heartRate / 60.0 * i / SAMPLE_RATE;
        double pulse = Math.sin(phase) + 0.5 * Math.sin(2 * phase - 0.6) + 0.25 * Math.sin(3 * phase - 1.2);
        ByteBuffer r = ByteBuffer.allocate(RECORD_LEN).order(ByteOrder.LITTLE_ENDIAN);
        r.putShort(0, (short) 1200);
        r.putShort(2, (short) 1600);
        r.putShort(4, (short) 21000);
        r.putShort(6, (short) 800);
        r.putShort(8, (short) 15000);
        r.putShort(10, (short) 900);
        r.putShort(12, (short) 14000);
        r.putShort(14, (short) (30000 + (int) (600 * pulse)));
        r.putShort(16, (short) (30000 + (int) (600 * pulse)));
        r.putShort(18, (short) (40000 + (int) (1500 * pulse)));
        r.putShort(20, (short) (32000 + (int) (9000 * pulse)));
        r.putShort(22, (short) 58000);
        r.putShort(24, (short) (20000 + (int) (6000 * pulse)));
        if (i >= 18 && i <= 38 && i % 2 == 0) {
            r.put(30, used[(i - 18) / 2]);
        } else if (i >= 42 && i <= 53) {
            int value = i < 46 ? heartRate * 100 : i < 50 ? HF_X100 : LF_X1000;
            r.put(30, (byte) (value >> (8 * ((i - 42) % 4))));
        }
        return r.array();
    }

    private void packet(Link link, byte[] c) {
        int seq = (c[1] & 0xFF) | (c[2] & 0xFF) << 8;
        if (dfu == null || seq != nextSeq) {
            dfu = null;
            reply(link, new byte[]{(byte) 0x88, 3});
            return;
        }
        dfu.write(c, 3, c.length - 3);
        nextSeq++;
        reply(link, new byte[]{(byte) 0x88, 1, c[1], c[2]});
        if (dfu.size() >= dfuSize) {
            byte[] received = dfu.toByteArray();
            dfu = null;
            String code = received.length >= 4 ? new String(received, 0, 4, StandardCharsets.US_ASCII) : "";
            if (received.length == dfuSize && code.matches("\\d{4}")) {
                image = received;
                firmware = code;
                reply(link, new byte[]{(byte) 0x88, 2});
                reply(link, firmwareReply());
            } else {
                reply(link, new byte[]{(byte) 0x88, 3});
            }
        }
    }

    private void reply(Link link, byte[] value) {
        send(handler, link, value, REPLY_DELAY);
    }

    private void send(Handler on, final Link link, final byte[] value, long delay) {
        on.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!link.connected || !link.notifying) {
                    return;
                }
                link.notify.setValue(value);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    link.app.onCharacteristicChanged(link.gatt, link.notify, value);
                } else {
                    link.app.onCharacteristicChanged(link.gatt, link.notify);
                }
            }
        }, delay);
    }

    /** One connectGatt: the app's callback behind the meter's view of the connection. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final ShadowBluetoothGatt shadow;
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic notify;
        boolean connected;
        boolean notifying;

        Link(BluetoothGatt gatt, ShadowBluetoothGatt shadow, BluetoothGattCallback app, BluetoothGattCharacteristic notify) {
            this.gatt = gatt;
            this.shadow = shadow;
            this.app = app;
            this.notify = notify;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            connected = newState == BluetoothProfile.STATE_CONNECTED;
            if (!connected) {
                notifying = false;
                captureHandler.removeCallbacksAndMessages(null);
                capturing = false;
                dfu = null;
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (descriptor.getUuid().equals(CCC_UUID)) {
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicWrite(g, characteristic, status);
            if (characteristic.getUuid().equals(WRITE_UUID) && characteristic.getValue() != null
                    && characteristic.getValue().length > 0) {
                command(this, characteristic.getValue().clone());
            }
        }
    }
}
