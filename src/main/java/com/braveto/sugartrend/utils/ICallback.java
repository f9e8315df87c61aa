package com.braveto.sugartrend.utils;

/**
 * What PPGProcessing reports once it has decoded a capture file.
 */
public interface ICallback {

    void onError(String message);

    void onReady(float[] ppg, float[] ecg1, float[] ecg2, float[] ecg3, float[] ecg4, float[] ecg5, float[] ecg6,
                 float[] LED1550_DCval, float[] LED1550_ACval, float heartRate, float lf, float hf);

    /**
     * The eleven sensor setting bytes read from the capture.
     */
    void onSensorParams(byte[] params);
}
