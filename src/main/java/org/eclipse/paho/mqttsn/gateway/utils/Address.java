package org.eclipse.paho.mqttsn.gateway.utils;

/** The address a message handler is kept under. */
public abstract class Address {
	/** Whether obj is the same address. */
	public abstract boolean equal(Object obj);

	/** Takes the network address of other, an address equal to this one. */
	public abstract void setIPaddress(Address other);
}
