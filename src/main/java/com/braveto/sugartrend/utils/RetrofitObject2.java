package com.braveto.sugartrend.utils;

/**
 * The type of the unused retrofitObject fields of the measuring, calibration and chart screens;
 * their calls go through RetrofitObjectSugar.
 */
public class RetrofitObject2 {
}
