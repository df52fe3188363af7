package org.eclipse.paho.mqttsn.gateway;

public final class BuildConfig {
}
