/*
 * Three account kinds as plain constants with no behavior.
 */
package com.evvefen.android.domain;

/**
 * The account type that syncs an event's calendar.
 */
public enum SyncType {
    GOOGLE, EXCHANGE, FACEBOOK
}
