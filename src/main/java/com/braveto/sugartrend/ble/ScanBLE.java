package com.braveto.sugartrend.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import com.braveto.sugartrend.GlobalData;
import com.braveto.sugartrend.fragments.FragmentGlucoseMeasure;
import com.braveto.sugartrend.fragments.UpdateFragment;
import com.braveto.sugartrend.utils.Constant;
import com.braveto.sugartrend.utils.LoggingManager;
import com.braveto.sugartrend.utils.PPGProcessing;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * The glucose meter over Bluetooth LE: scan, connection, and the meter's commands and replies.
 *
 * The meter offers one service SERVICE_UUID with a write characteristic WRITE_UUID (commands) and a
 * notify characteristic NOTIFY_UUID (replies). Once connected the MTU is raised to 64 so that one
 * capture record fits one notification. Every message is one opcode byte and its payload; numbers
 * are little-endian.
 *
 * Commands (written):
 *   0x01                       battery level?                  -> 0x81
 *   0x02                       firmware version?               -> 0x82
 *   0x03 reset, s[11]          sensor settings; reset 1 = back
 *                              to the meter's own defaults     -> 0x83
 *   0x04                       start a capture                 -> 0x84, later 0x85, 0x86 x n, 0x87
 *   0x05                       stop a running capture          -> 0x87 status 1 (nothing when idle)
 *   0x06 size(4)               DFU mode for an image of size
 *                              bytes                           -> 0x88 0
 *   0x07 seq(2), data(<=16)    image packet seq (0, 1, ...)    -> 0x88 1 seq(2)
 * Notifications:
 *   0x81 level                 battery level in percent
 *   0x82 c c c c               firmware code, 4 ASCII digits such as "0205"
 *   0x83 s[11]                 the sensor settings now in use
 *   0x84                       capture started (finger on the sensor)
 *   0x85 n(2)                  the capture is done; n records of 40 bytes follow
 *   0x86 index(2), r[40]       one record
 *   0x87 status                end of the capture: 0 all records sent, 1 stopped or aborted
 *   0x88 state [seq(2)]        DFU: 0 ready for packets, 1 packet seq taken, 2 image installed
 *                              (a 0x82 with the new code follows), 3 image refused
 * A record is laid out as PPGProcessing reads it: 16-bit words at bytes 0..24 (the pulse wave at
 * 18, 20 and 24) and one parameter byte at byte 30. A firmware image starts with its 4-digit code.
 */
public class ScanBLE {

    private static final UUID SERVICE_UUID = UUID.fromString("5a1e0001-7b3c-4f2e-9d61-2c8e4b7a9f30");
    private static final UUID WRITE_UUID = UUID.fromString("5a1e0002-7b3c-4f2e-9d61-2c8e4b7a9f30");
    private static final UUID NOTIFY_UUID = UUID.fromString("5a1e0003-7b3c-4f2e-9d61-2c8e4b7a9f30");
    private static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final byte CMD_BATTERY = 0x01;
    private static final byte CMD_FIRMWARE = 0x02;
    private static final byte CMD_SETTINGS = 0x03;
    private static final byte CMD_START_CAPTURE = 0x04;
    private static final byte CMD_STOP_CAPTURE = 0x05;
    private static final byte CMD_DFU = 0x06;
    private static final byte CMD_IMAGE = 0x07;

    private static final byte NTF_BATTERY = (byte) 0x81;
    private static final byte NTF_FIRMWARE = (byte) 0x82;
    private static final byte NTF_SETTINGS = (byte) 0x83;
    private static final byte NTF_CAPTURE_START = (byte) 0x84;
    private static final byte NTF_DATA_START = (byte) 0x85;
    private static final byte NTF_RECORD = (byte) 0x86;
    private static final byte NTF_CAPTURE_END = (byte) 0x87;
    private static final byte NTF_DFU = (byte) 0x88;

    private static final int DFU_READY = 0;
    private static final int DFU_TAKEN = 1;
    private static final int DFU_INSTALLED = 2;

    private static final int MTU = 64;
    private static final int SETTINGS_LEN = 11;
    private static final int RECORD_LEN = 40;
    private static final int IMAGE_CHUNK = 16;

    private static final String ACTION_HELO_CONNECTED = "com.braveto.connector_plus.ACTION_HELO_CONNECTED";
    private static final String ACTION_HELO_DISCONNECTED = "com.braveto.connector_plus.ACTION_HELO_DISCONNECTED";

    /**
     * Firmware image packets the meter has taken so far.
     */
    public static int packagecount;
    /**
     * The records of the capture under way, as they arrive, and the index each one came with.
     */
    public static ArrayList<byte[]> mPPGarray = new ArrayList<>();
    public static ArrayList<Integer> mPPGindexes = new ArrayList<>();

    private static ScanBLE instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter adapter;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    private final LinkedList<byte[]> pending = new LinkedList<>();
    private boolean writing;
    private ScanCallBack scanCallBack;
    private ScanCallback leScanCallback;
    private int expectedRecords;
    private byte[] image;

    private ScanBLE(Context context) {
        this.context = context;
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public static synchronized ScanBLE getInstance(Context context) {
        if (instance == null) {
            instance = new ScanBLE(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Reports every meter that advertises the meter service, on the UI thread, until stopScan.
     */
    public void scan(final ScanCallBack callBack) {
        if (adapter == null || !adapter.isEnabled()) {
            callBack.onFailure("Bluetooth is off");
            return;
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (leScanCallback != null) {
            scanner.stopScan(leScanCallback);
        }
        scanCallBack = callBack;
        leScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                found(callBack, result);
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                for (ScanResult result : results) {
                    found(callBack, result);
                }
            }

            @Override
            public void onScanFailed(final int errorCode) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onFailure("Scan failed: " + errorCode);
                    }
                });
            }
        };
        scanner.startScan(leScanCallback);
        callBack.onScanStarted();
    }

    private void found(final ScanCallBack callBack, ScanResult result) {
        ScanRecord record = result.getScanRecord();
        if (record == null || record.getServiceUuids() == null || !record.getServiceUuids().contains(new ParcelUuid(SERVICE_UUID))) {
            return;
        }
        final DeviceItem item = new DeviceItem(record.getDeviceName(), result.getDevice().getAddress());
        handler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onLedeviceFound(item);
            }
        });
    }

    public void stopScan() {
        if (leScanCallback != null && adapter.isEnabled()) {
            adapter.getBluetoothLeScanner().stopScan(leScanCallback);
        }
        leScanCallback = null;
        if (scanCallBack != null) {
            scanCallBack.onScanFinished();
            scanCallBack = null;
        }
    }

    /**
     * Starts the connection; true when it is under way or already made to this meter. The
     * HELO_CONNECTED broadcast follows once the meter's notifications are on.
     */
    public boolean connect(DeviceItem deviceItem) {
        String mac = deviceItem.getDeviceMac();
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            return false;
        }
        if (gatt != null) {
            if (gatt.getDevice().getAddress().equals(mac)) {
                return true;
            }
            disconnect();
        }
        LoggingManager.getSugarBleInstance().log("connect " + mac);
        gatt = adapter.getRemoteDevice(mac).connectGatt(context, false, gattCallback);
        return gatt != null;
    }

    /**
     * Drops the connection at once, without a broadcast; the caller updates the screen.
     */
    public void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        writeCharacteristic = null;
        pending.clear();
        writing = false;
        GlobalData.status_Connected = false;
    }

    public void getBattery() {
        send(new byte[]{CMD_BATTERY});
    }

    public void getFirmwareVersion() {
        send(new byte[]{CMD_FIRMWARE});
    }

    public void getPPG() {
        send(new byte[]{CMD_START_CAPTURE});
    }

    public void stopMeasure() {
        send(new byte[]{CMD_STOP_CAPTURE});
    }

    /**
     * Writes the 11 sensor setting bytes; with reset the meter goes back to its own defaults.
     */
    public void fingerPrintAdjustment(byte[] params, boolean reset) {
        byte[] command = new byte[2 + SETTINGS_LEN];
        command[0] = CMD_SETTINGS;
        command[1] = (byte) (reset ? 1 : 0);
        System.arraycopy(params, 0, command, 2, Math.min(params.length, SETTINGS_LEN));
        send(command);
    }

    /**
     * Puts the meter in DFU mode for the image UpdateFragment downloaded; the packets follow as
     * the meter asks for them.
     */
    public void setDFUMode() {
        try {
            File file = new File(Environment.getExternalStorageDirectory() + "/SugarTrend/ER_STARTUP");
            image = new byte[(int) file.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            in.readFully(image);
            in.close();
        } catch (IOException e) {
            Log.e("Exception", e.toString());
            image = null;
            firmwareDone(false);
            return;
        }
        packagecount = 0;
        send(new byte[]{CMD_DFU, (byte) image.length, (byte) (image.length >> 8), (byte) (image.length >> 16), (byte) (image.length >> 24)});
    }

    private void send(byte[] command) {
        if (gatt == null || writeCharacteristic == null) {
            LoggingManager.getSugarBleInstance().log("not connected, command dropped: " + command[0]);
            return;
        }
        pending.add(command);
        writeNext();
    }

    // One GATT write at a time: the next one goes out when onCharacteristicWrite reports the last.
    private void writeNext() {
        if (writing || pending.isEmpty()) {
            return;
        }
        byte[] command = pending.poll();
        writing = true;
        boolean started;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            started = gatt.writeCharacteristic(writeCharacteristic, command, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothGatt.GATT_SUCCESS;
        } else {
            writeCharacteristic.setValue(command);
            started = gatt.writeCharacteristic(writeCharacteristic);
        }
        if (!started) {
            writing = false;
            LoggingManager.getSugarBleInstance().log("write failed: " + command[0]);
        }
    }

    // Every callback is handled on the UI thread, in order.
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LoggingManager.getSugarBleInstance().log("connection state " + newState + " status " + status);
                    if (g != gatt) {
                        return;
                    }
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        if (!g.requestMtu(MTU)) {
                            g.discoverServices();
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        lost();
                    }
                }
            });
        }

        @Override
        public void onMtuChanged(final BluetoothGatt g, int mtu, int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (g == gatt) {
                        g.discoverServices();
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (g == gatt) {
                        enableNotifications(g);
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, BluetoothGattDescriptor descriptor, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (g == gatt && status == BluetoothGatt.GATT_SUCCESS) {
                        connected(g);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (g == gatt) {
                        writing = false;
                        writeNext();
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            changed(g, value.clone());
        }

        // Before Android 13 only this form is called.
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            changed(g, characteristic.getValue().clone());
        }
    };

    private void changed(final BluetoothGatt g, final byte[] value) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (g == gatt) {
                    received(value);
                }
            }
        });
    }

    private void enableNotifications(BluetoothGatt g) {
        BluetoothGattService service = g.getService(SERVICE_UUID);
        if (service == null) {
            g.disconnect();
            return;
        }
        writeCharacteristic = service.getCharacteristic(WRITE_UUID);
        BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY_UUID);
        g.setCharacteristicNotification(notify, true);
        BluetoothGattDescriptor ccc = notify.getDescriptor(CCC_UUID);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            g.writeDescriptor(ccc, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            g.writeDescriptor(ccc);
        }
    }

    private void connected(BluetoothGatt g) {
        String mac = g.getDevice().getAddress();
        GlobalData.status_Connected = true;
        Constant.DEVICE_MAC_ID = mac;
        PrefUtils.setString(context, "mac", mac);
        broadcast(ACTION_HELO_CONNECTED);
    }

    private void lost() {
        disconnect();
        broadcast(ACTION_HELO_DISCONNECTED);
    }

    private void received(byte[] value) {
        try {
            switch (value[0]) {
                case NTF_BATTERY:
                    Constant.BATTERY_VALUE = String.valueOf(value[1] & 0xFF);
                    broadcast(UpdateFragment.BROADCAST_BATTERY);
                    break;
                case NTF_FIRMWARE:
                    Constant.FIRMWARE_VERSION = new String(value, 1, 4, "US-ASCII");
                    com.braveto.sugartrend.utils.PrefUtils.setString(context, "FIRMWARE_VERSION", Constant.FIRMWARE_VERSION);
                    broadcast(UpdateFragment.BROADCAST_FIRMWARE_VERSION);
                    break;
                case NTF_SETTINGS:
                    // The settings sent for the new finger are now on the meter.
                    Constant.FINGERNEW = false;
                    break;
                case NTF_CAPTURE_START:
                    // STOP_TIMER is set when the measuring screen was left or showed an error.
                    if (!Constant.STOP_TIMER) {
                        broadcast(FragmentGlucoseMeasure.BROADCAST_ACTION_MESURMENT_START);
                    }
                    break;
                case NTF_DATA_START:
                    expectedRecords = word(value, 1);
                    mPPGarray.clear();
                    mPPGindexes.clear();
                    Constant.count = 0;
                    if (!Constant.STOP_TIMER) {
                        broadcast(FragmentGlucoseMeasure.BROADCAST_ACTION_DATA_RECEIVE_START);
                    }
                    break;
                case NTF_RECORD:
                    mPPGindexes.add(word(value, 1));
                    mPPGarray.add(Arrays.copyOfRange(value, 3, 3 + RECORD_LEN));
                    Constant.count++;
                    break;
                case NTF_CAPTURE_END:
                    if (Constant.STOP_TIMER) {
                        break;
                    }
                    if (value[1] != 0) {
                        broadcast(FragmentGlucoseMeasure.BROADCAST_EXIT_MEASUREMENT);
                    } else if (saveCapture()) {
                        Constant.CONTINUE = true;
                        broadcast(FragmentGlucoseMeasure.BROADCAST_DATA_UPLOADED);
                    } else {
                        broadcast(FragmentGlucoseMeasure.BROADCAST_DATA_NOT_UPLOADED);
                    }
                    break;
                case NTF_DFU:
                    firmwareProgress(value);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Log.e("Exception", e.toString(), e);
        }
    }

    /**
     * Puts the records in index order into Constant.dataMain and writes them to
     * SugarTrend/PPgArray.bin; false when the capture is incomplete or not whole 4000-byte blocks.
     */
    private boolean saveCapture() throws IOException {
        int length = expectedRecords * RECORD_LEN;
        if (length == 0 || length % PPGProcessing.DATA_LEN != 0 || mPPGarray.size() != expectedRecords || length > Constant.dataMain.length) {
            return false;
        }
        boolean[] seen = new boolean[expectedRecords];
        for (int i = 0; i < mPPGarray.size(); i++) {
            int index = mPPGindexes.get(i);
            if (index >= expectedRecords || seen[index]) {
                return false;
            }
            seen[index] = true;
            System.arraycopy(mPPGarray.get(i), 0, Constant.dataMain, index * RECORD_LEN, RECORD_LEN);
        }
        File folder = new File(Environment.getExternalStorageDirectory() + "/SugarTrend");
        folder.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(folder, "PPgArray.bin"));
        out.write(Constant.dataMain, 0, length);
        out.close();
        return true;
    }

    private void firmwareProgress(byte[] value) {
        if (value[1] == DFU_READY) {
            sendPacket(0);
        } else if (value[1] == DFU_TAKEN) {
            int packets = (image.length + IMAGE_CHUNK - 1) / IMAGE_CHUNK;
            packagecount = word(value, 2) + 1;
            int percent = packagecount * 100 / packets;
            UpdateFragment.progressbar_firm.setProgress(percent);
            UpdateFragment.tvPercentage.setText(percent + "%");
            if (packagecount < packets) {
                sendPacket(packagecount);
            }
        } else {
            firmwareDone(value[1] == DFU_INSTALLED);
        }
    }

    private void sendPacket(int seq) {
        int from = seq * IMAGE_CHUNK;
        int len = Math.min(IMAGE_CHUNK, image.length - from);
        byte[] packet = new byte[3 + len];
        packet[0] = CMD_IMAGE;
        packet[1] = (byte) seq;
        packet[2] = (byte) (seq >> 8);
        System.arraycopy(image, from, packet, 3, len);
        send(packet);
    }

    private void firmwareDone(boolean installed) {
        image = null;
        broadcast(installed ? Constant.BROADCAST_FIRMWARE_UPDATED : Constant.BROADCAST_FIRMWARE_FAILED);
        UpdateFragment.showFirmwareToast(installed);
    }

    private static int word(byte[] value, int at) {
        return (value[at] & 0xFF) | (value[at + 1] & 0xFF) << 8;
    }

    private void broadcast(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        context.sendBroadcast(intent);
    }
}
