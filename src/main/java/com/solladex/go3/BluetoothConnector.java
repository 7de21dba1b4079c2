/*
 * Runs one classic Bluetooth serial (SPP) link to a device and reports its progress as messages to
 * the Handler given to the constructor. Connect starts a ConnectThread that opens an RFCOMM
 * socket; on success it hands the socket to Connected, which starts a ConnectedThread that reads
 * incoming bytes and posts them as WHAT_DATA. Write sends bytes through that same thread. The
 * caller and both worker threads share mConnected_ and the two thread references; Stop and the
 * handoff out of ConnectThread lock on the connector. The handler sees WHAT_CONNECTING, then
 * WHAT_CONNECTED or WHAT_CONNECTFAIL, and later WHAT_CONNECTLOST.
 */
package com.solladex.go3;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothConnector {
	/**
	 * Values of Message.what; for WHAT_DATA, arg1 holds the byte count and obj the buffer.
	 */
	public static final int		WHAT_DATA					= 0;
	public static final int		WHAT_CONNECTFAIL			= 1;
	public static final int		WHAT_CONNECTLOST			= 2;
	public static final int		WHAT_CONNECTING				= 3;
	public static final int		WHAT_CONNECTED				= 4;
	
	// BLUETOOTH CLASSIC
	static final UUID 	SPP_UUID					= UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * Set only by the constructor; both threads post to it without a null check.
	 */
	private Handler				mNotify_					= null;
	private ConnectThread 		mConnectThread_				= null;
	private ConnectedThread 	mConnectedThread_			= null;	
	/**
	 * True while a reading thread is running; cleared on failure, loss or Stop, and read by
	 * Connect and Write.
	 */
	private boolean				mConnected_					= false;
	
	private class ConnectThread extends Thread {
		private final BluetoothSocket 	mmSocket;
		private String 					mSocketType;
		public ConnectThread(BluetoothDevice device) {
			BluetoothSocket tmp = null;
			
			try {
				// If creation throws, mmSocket stays null and run posts WHAT_CONNECTFAIL without
				// trying to connect.
				tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			mmSocket = tmp;
		}
	
		public void run() {
			setName("ConnectThread" + mSocketType);
			
			mNotify_.obtainMessage(WHAT_CONNECTING).sendToTarget();
			
			if (mmSocket != null) {
				try {
					Thread.sleep(500);
					// Blocks until the link is up or fails; a Stop that closes the socket
					// meanwhile makes it throw, which posts WHAT_CONNECTFAIL.
					mmSocket.connect();
				} catch (IOException e) {
					e.printStackTrace();
					try {
						// Close errors are ignored; the failure is reported either way.
						mmSocket.close();
					} catch (IOException  e1) {
					}

					ConnectionFailed();
					return ;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				synchronized (BluetoothConnector.this) {
					// A Stop() that ran meanwhile closed the socket and dropped this thread: no
					// reading thread is started.
					if (BluetoothConnector.this.mConnectThread_ != this) {
						return;
					}
					// Cleared under the lock, so a later Stop acts only on the reading thread.
					BluetoothConnector.this.mConnectThread_ = null;
				}
	
				Connected(mmSocket);
			} else {
				ConnectionFailed();
			}
		}
		
		public void cancel() {
			try {
				// This runs on the caller's thread, so each Stop blocks at least one second for
				// every live thread.
				Thread.sleep(1000);
				// No socket to close when its creation failed.
				if (mmSocket != null) {
					mmSocket.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	private class ConnectedThread extends Thread {
		private final BluetoothSocket 	mmSocket;
		private final InputStream 		mmInStream;
		private final OutputStream 		mmOutStream;
		
		public ConnectedThread(BluetoothSocket socket) {
			mmSocket 	= socket;
			
			InputStream 	tmpIn 	= null;
			OutputStream 	tmpOut 	= null;			
			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
			}
	
			mmInStream 	= tmpIn;
			mmOutStream = tmpOut;
		}
		
		public void run() {
			mConnected_ = true;
			mNotify_.obtainMessage(WHAT_CONNECTED).sendToTarget();

			while(true) {
				try {
					// A new buffer per read, because the handler receives the array itself and a
					// reused one could be overwritten while still queued; only positive counts are
					// posted.
					byte[] byBuf	= new byte[512];
					int		nLen	= mmInStream.read(byBuf);
					if ( nLen > 0) {
						mNotify_.obtainMessage(WHAT_DATA, nLen, 0, byBuf).sendToTarget();
					}
				} catch (IOException e) {
					// Any read error, including the one caused by cancel closing the socket, posts
					// WHAT_CONNECTLOST and ends the loop.
					ConnectionLost();
					break;
				}
			}
		}
		
		public void write(byte[] buffer) {
			try {
				mmOutStream.write(buffer);
			} catch (IOException e) {
				// A failed write reports loss, but the reading thread keeps running until its own
				// read fails.
				ConnectionLost();
			}
		}

		public void cancel() {
			try {
				Thread.sleep(1000);
				// Closing the socket first makes the blocked read in run throw and end.
				mmSocket.close();
				mmOutStream.close();
				mmInStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}	
	
	private void ConnectionFailed() {
		mConnected_ = false;
		mNotify_.obtainMessage(WHAT_CONNECTFAIL).sendToTarget();
	}
	
	private void ConnectionLost() {
		mConnected_ = false;
		mNotify_.obtainMessage(WHAT_CONNECTLOST).sendToTarget();
	}	
    
	public BluetoothConnector(Handler notifyHandler) {
        mNotify_ = notifyHandler;
    }
	
	private void Connected(BluetoothSocket socket) {   	
    	// Any previous reading thread is cancelled first, which waits one second.
    	if (mConnectedThread_ != null) {
    		mConnectedThread_.cancel();
    		mConnectedThread_ = null;
    	}
    		
    	mConnectedThread_ = new ConnectedThread(socket);
    	mConnectedThread_.start();
    }
	
    public void Connect(BluetoothDevice bd, boolean newbd) {
    	// Does nothing while connected unless newbd is true; for example, connected with newbd
    	// false is ignored, but not connected always restarts.
    	if ( !mConnected_ || newbd ) {
    		Stop();			
			// Discovery is cancelled because a running scan slows a connection attempt.
			BluetoothAdapter.getDefaultAdapter().cancelDiscovery();			
			mConnectThread_ = new ConnectThread(bd);
			mConnectThread_.start();
		}
    }
    
    /**
     * Holding the lock here means a ConnectThread that finishes at the same time sees its
     * reference gone and starts no reading thread.
     */
    public synchronized void Stop() {
    	if (mConnectThread_ != null) {
    		mConnectThread_.cancel();
    		mConnectThread_.interrupt();
    		mConnectThread_ = null;
    	}
    	
    	if (mConnectedThread_ != null) {
    		mConnectedThread_.cancel();
    		mConnectedThread_.interrupt();
    		mConnectedThread_ = null;
    	}
    	
    	mConnected_ = false;
    }

    public void Write(byte[] out) {    
    	ConnectedThread r;
    	// The thread reference is taken under the lock but the write happens outside it, so a slow
    	// write does not block Stop; when not connected the bytes are dropped.
    	synchronized (this) {
    		if ( !mConnected_ ) return;
    		r = mConnectedThread_;
    	}
    	r.write(out);
    }
}
