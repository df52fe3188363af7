package com.torvetia.app.sdk;

/** Callback interface to fetch the time shift buffer value. */
interface AppDataRequestTimeShiftValue {
}
