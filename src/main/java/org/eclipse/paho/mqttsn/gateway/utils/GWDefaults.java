/*
 * Declares an empty class with no fields, constructors or methods of its own.
 */
package org.eclipse.paho.mqttsn.gateway.utils;

public class GWDefaults {
}
