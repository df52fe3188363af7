package com.torvetia.app.sdk;

/** Callback interface to fetch the station id. */
interface AppDataRequestStationId {
}
