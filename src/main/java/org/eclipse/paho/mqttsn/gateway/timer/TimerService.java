/*
 * Runs repeating timeouts for gateway clients, each keyed by a Bluetooth device or an Address
 * together with an int type. Each registration creates a task, records it in a shared list and
 * schedules it at a fixed rate on one Timer. Each firing puts a new control message of that type
 * into the GWDispatcher queue, and keeps doing so until an unregister call cancels the task and
 * removes it from the list. Because every task runs on the same Timer thread, a slow run delays
 * the others.
 */
package org.eclipse.paho.mqttsn.gateway.timer;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.eclipse.paho.mqttsn.gateway.core.GWDispatcher;
import org.eclipse.paho.mqttsn.gateway.messages.Message;
import org.eclipse.paho.mqttsn.gateway.messages.control.ControlMessage;
import org.eclipse.paho.mqttsn.gateway.utils.Address;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;

public class TimerService{
	private static TimerService instance = null;
	private Timer timer = new Timer();
	/**
	 * The dispatcher is captured once, when the singleton is built, and every task uses it.
	 */
	private GWDispatcher gwDispatcher = GWDispatcher.getInstance();
	private Vector<TimeoutTimerTask> timeoutTasks = new Vector<TimeoutTimerTask>();

	
	/**
	 * The instance is created lazily, and the method is synchronized so that concurrent first
	 * calls still share one instance.
	 */
	public static synchronized TimerService getInstance(){
		if (instance == null) {
			instance = new TimerService();
		}
		return instance;
	}

	// this is for BLE device only
   public void register(BluetoothDevice device, int type, int waitTime) {
       // Seconds are converted to milliseconds, so 30 becomes 30000.
       long waitMillis = waitTime * 1000;
       TimeoutTimerTask timerTask = new TimeoutTimerTask(device, type);
       timeoutTasks.add(timerTask);
       // The first run comes after one period and later runs follow every period. For example, 30
       // s fires at 30, 60, 90 s and so on. Timer rejects a period of zero or less with an
       // IllegalArgumentException.
       timer.scheduleAtFixedRate(timerTask, waitMillis, waitMillis);
   }

    // this is for a device identified by its address
    public void register(Address address, int type, int waitTime) {
        long waitMillis = waitTime * 1000;
        TimeoutTimerTask timerTask = new TimeoutTimerTask(address, type);
        timeoutTasks.add(timerTask);
        timer.scheduleAtFixedRate(timerTask, waitMillis, waitMillis);
    }

    // same as above, with a separate delay before the first run
    public void register(Address address, int type, int initialDelay, int waitTime) {
        TimeoutTimerTask timerTask = new TimeoutTimerTask(address, type);
        timeoutTasks.add(timerTask);
        // An initialDelay of 0 fires at once and then every waitTime seconds.
        timer.scheduleAtFixedRate(timerTask, initialDelay * 1000, waitTime * 1000);
    }

	public void unregister(BluetoothDevice device) {
		int i;
		try {
			// The loop walks backwards, so removing index i does not shift entries it has not yet
			// visited. This lets it cancel every task for the device, whatever its type.
			for (i = timeoutTasks.size() - 1; i >= 0; --i) {
				TimeoutTimerTask t = timeoutTasks.get(i);
				if (t.getDevice() != null && t.getDevice().equals(device)) {
					timeoutTasks.remove(i);
					// Cancelling stops future runs, but a run that is already executing still
					// finishes.
					t.cancel();
					GatewayLogger.log(Log.VERBOSE, "Timer unregister: BLE");
				}
			}
		} catch (Exception e) {
			GatewayLogger.log(Log.WARN, "unregister D " + e.toString());
		}
	}

	public void unregister(BluetoothDevice device, int type) {
		int i;
		try {
			// A forward walk is enough here because it stops at the first match. If the same
			// device and type were registered twice, only one task is removed.
			for (i = 0; i < timeoutTasks.size(); ++i) {
				TimeoutTimerTask t = timeoutTasks.get(i);
				if (t.getDevice() != null && t.getDevice().equals(device) && t.getType() == type) {
					timeoutTasks.remove(i);
					t.cancel();
					break;
				}
			}
		} catch (Exception e) {
			GatewayLogger.log(Log.WARN, "unregister B " + e.toString());
		}
        
    }

    public void unregister(Address address) {
        try {
            for (int i = timeoutTasks.size() - 1; i >= 0; --i) {
                TimeoutTimerTask t = timeoutTasks.get(i);
                if (t.getAddress() != null && t.getAddress().equal(address)) {
                    timeoutTasks.remove(i);
                    t.cancel();
                }
            }
        } catch (Exception e) {
            GatewayLogger.log(Log.WARN, "unregister C " + e.toString());
        }
    }

    public void unregister(Address address, int type) {
        try {
            for (int i = 0; i < timeoutTasks.size(); ++i) {
                TimeoutTimerTask t = timeoutTasks.get(i);
                if (t.getAddress() != null && t.getAddress().equal(address) && t.getType() == type) {
                    timeoutTasks.remove(i);
                    t.cancel();
                    return;
                }
            }
        }
        catch(Exception e){
            GatewayLogger.log(Log.WARN, "unregister A "+e.toString());
        }
	}

    /**
     * This is a non-static inner class, so run reaches the outer service's dispatcher.
     */
    public class TimeoutTimerTask extends TimerTask {
        BluetoothDevice device;
        Address address;
        int type;

        public TimeoutTimerTask(BluetoothDevice _device, int _type) {
            device = _device;
            address = null;
            type = _type;
        }
        public TimeoutTimerTask(Address address, int _type) {
            this.address = address;
            device = null;
            type = _type;
        }
        public Address getAddress(){
            return address;
        }
        public BluetoothDevice getDevice(){
            return device;
        }
        public int getType() {
            return type;
        }
        @Override
        public void run() {
            ControlMessage cMsg = new ControlMessage();
            cMsg.setMsgType(type);
            Message m;
            // Each constructor sets exactly one of address or device, and the message is built for
            // whichever is set.
            if (address != null)
                m = new Message(address);
            else
                m = new Message(device);
            m.setType(3);
            m.setControlMessage(cMsg);
            // A new message is queued on each firing, so the dispatcher gets one per period until
            // the task is unregistered.
            gwDispatcher.putMessage(m);
        }
    }
}
