/*
 * Carries an element address and a timer flag, both final and fixed by the constructor. The class
 * has no other behaviour.
 */
package org.eclipse.paho.mqttsn.gateway.client.viewmodels;

/** A mesh transaction that failed: its destination and whether its incomplete timer ran out. */
public class TransactionStatus {

    private final int mElementAddress;
    private final boolean mIncompleteTimerExpired;

    public TransactionStatus(final int elementAddress, final boolean incompleteTimerExpired) {
        mElementAddress = elementAddress;
        mIncompleteTimerExpired = incompleteTimerExpired;
    }

}
