package com.braveto.sugartrend.utils;

/**
 * The type of PPGProcessing's logger field, which nothing sets or reads.
 */
public class Logger {
}
