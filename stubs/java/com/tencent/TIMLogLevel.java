/*
 * Stand-in for the Tencent IM SDK's log level (com.tencent.TIMLogLevel), which no Maven registry
 * serves.
 */
package com.tencent;

public enum TIMLogLevel {
    OFF,
    DEBUG
}
