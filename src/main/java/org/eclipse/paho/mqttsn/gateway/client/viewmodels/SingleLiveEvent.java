/*
 * Wraps every observer so that it runs only while a pending flag, raised by setValue, is still
 * set, and the flag is cleared on that delivery.
 */
package org.eclipse.paho.mqttsn.gateway.client.viewmodels;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

/** Live data whose value is delivered once: an observer sees each new value at most once. */
public class SingleLiveEvent<T> extends MutableLiveData<T> {

    private final AtomicBoolean mPending = new AtomicBoolean(false);

    @Override
    public void observe(@NonNull final LifecycleOwner owner, @NonNull final Observer<? super T> observer) {
        super.observe(owner, t -> {
            // All observers share one flag: with two observers, only the first one called sees the
            // value.
            if (mPending.compareAndSet(true, false))
                observer.onChanged(t);
        });
    }

    @Override
    public void setValue(final T t) {
        // The flag is raised before the value is set because super.setValue calls observers
        // synchronously, and they test the flag.
        mPending.set(true);
        super.setValue(t);
    }
}
