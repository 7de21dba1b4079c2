// Stands in for the Go3 engine unit on the Bluetooth SPP link: reads what the app writes and answers it.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Frames both ways are 02, len, payload, byte sum of the payload, 03; a reply's first payload byte
 * is the command with the high bit set, acks carry 0x00 as their second byte. The mode query 0xff is
 * answered by one unframed byte, 0x66 (run) or 0x88 (bootloader). In bootloader mode the erase, the
 * write command and each raw S-record line are answered by the single byte 0x00.
 */
public class Go3Unit implements Runnable
{
	private final InputStream mIn_;
	private final OutputStream mOut_;
	private volatile boolean mBoot_ = false;
	private volatile boolean mSilent_ = false;
	private byte[] mVersion_ = {1, 2, 3, 4};
	private int mCutAddFuel_ = 900;
	private int mMinFuel_ = 1250;
	private final int[] mCells_ = new int[80];
	// crank type, rpm step type, cut rpm hi/lo (8500), cut add count hi/lo (100)
	private final byte[] mSetting_ = {0, 1, 0x21, 0x34, 0, 100};
	private int mMaxRPM_ = 11000;
	private int mEngineSeconds_ = 7200;
	private int mEngineCount_ = 300000;
	// rpm hi/lo, original fuel hi/lo, real fuel hi/lo (raw, 0.8 us units), additional %, volts x10, status
	private final byte[] mEngine_ = {0, 0, 0, 0, 0, 0, 0, 125, 0};
	private final long mStart_ = System.currentTimeMillis();
	private long mTimerStart_ = mStart_;
	private int mLap_ = -1;
	private final List<Integer> mCommands_ = new ArrayList<Integer>();
	private final List<String> mLines_ = new ArrayList<String>();

	public Go3Unit(InputStream fromApp, OutputStream toApp)
	{
		mIn_ = fromApp;
		mOut_ = toApp;
		for(int i = 0; i < 80; i++)
			mCells_[i] = 20 + i;
	}

	public void start()
	{
		Thread t = new Thread(this, "Go3Unit");
		t.setDaemon(true);
		t.start();
	}

	// ---- rider side ----

	public synchronized void setEngine(int rpm, int ofuelRaw, int rfuelRaw, int addPercent, int voltsX10, int status)
	{
		put16(mEngine_, 0, rpm);
		put16(mEngine_, 2, ofuelRaw);
		put16(mEngine_, 4, rfuelRaw);
		mEngine_[6] = (byte) addPercent;
		mEngine_[7] = (byte) voltsX10;
		mEngine_[8] = (byte) status;
	}

	/** The rider crosses the timing line: a timer event with ms since the timer reset and the next lap. */
	public synchronized void crossLine()
	{
		mLap_++;
		byte[] p = new byte[6];
		p[0] = 0x01;
		put32(p, 1, System.currentTimeMillis() - mTimerStart_);
		p[5] = (byte) mLap_;
		sendRaw(frame(p));
	}

	public void setBootloader(boolean boot)
	{
		mBoot_ = boot;
	}

	/** A silent unit still records the commands it gets but answers none. */
	public void setSilent(boolean silent)
	{
		mSilent_ = silent;
	}

	/** Writes bytes to the app as they are, e.g. a damaged or split frame. */
	public synchronized void sendRaw(byte... data)
	{
		try
		{
			mOut_.write(data);
			mOut_.flush();
		}
		catch(IOException e)
		{
			// link closed by the app: nothing to answer to
		}
	}

	public static byte[] frame(byte... payload)
	{
		byte[] f = new byte[payload.length + 4];
		byte sum = 0;
		f[0] = 0x02;
		f[1] = (byte) payload.length;
		for(int i = 0; i < payload.length; i++)
		{
			f[i + 2] = payload[i];
			sum += payload[i];
		}
		f[payload.length + 2] = sum;
		f[payload.length + 3] = 0x03;
		return f;
	}

	// ---- inspection ----

	public synchronized int[] getCells()
	{
		return mCells_.clone();
	}

	public synchronized int getCutAddFuel()
	{
		return mCutAddFuel_;
	}

	public synchronized int getMinFuel()
	{
		return mMinFuel_;
	}

	/** crank type, rpm step type, cut rpm hi/lo, cut add count hi/lo */
	public synchronized byte[] getSetting()
	{
		return mSetting_.clone();
	}

	/** max rpm, engine seconds, engine count */
	public synchronized int[] getKeepData()
	{
		return new int[] {mMaxRPM_, mEngineSeconds_, mEngineCount_};
	}

	public synchronized List<Integer> getCommands()
	{
		return new ArrayList<Integer>(mCommands_);
	}

	public synchronized List<String> getFirmwareLines()
	{
		return new ArrayList<String>(mLines_);
	}

	public boolean isBootloader()
	{
		return mBoot_;
	}

	// ---- link ----

	@Override
	public void run()
	{
		try
		{
			while(true)
			{
				int b = next();
				if(b == 0x02)
				{
					int len = next();
					byte[] p = new byte[len];
					byte sum = 0;
					for(int i = 0; i < len; i++)
					{
						p[i] = (byte) next();
						sum += p[i];
					}
					if((byte) next() == sum && next() == 0x03 && len > 0)
						command(p);
				}
				else if(b == 'S' && mBoot_)
				{
					// S-record: 'S', type, two hex digits of count, then count bytes as hex
					StringBuilder sb = new StringBuilder("S");
					sb.append((char) next());
					String count = "" + (char) next() + (char) next();
					sb.append(count);
					int n = Integer.parseInt(count, 16) * 2;
					for(int i = 0; i < n; i++)
						sb.append((char) next());
					synchronized(this)
					{
						mLines_.add(sb.toString());
					}
					if(!mSilent_)
						sendRaw((byte) 0x00);
				}
			}
		}
		catch(Exception e)
		{
			// the link is gone (or the app wrote garbage): the unit stops
		}
	}

	// Polls instead of blocking in read(): the app never flushes, so a blocked pipe read would wake only once a second.
	private int next() throws IOException, InterruptedException
	{
		int wait = 1;
		while(mIn_.available() == 0)
		{
			Thread.sleep(wait);
			if(wait < 50)
				wait++;
		}
		int b = mIn_.read();
		if(b < 0)
			throw new IOException("closed");
		return b;
	}

	private synchronized void command(byte[] p)
	{
		int cmd = p[0] & 0xFF;
		mCommands_.add(cmd);
		if(mSilent_)
			return;
		if(cmd == 0xff)
		{
			sendRaw(mBoot_ ? (byte) 0x88 : (byte) 0x66);
			return;
		}
		if(mBoot_)
		{
			switch(cmd)
			{
			case 0x01: // erase
				mLines_.clear();
				sendRaw((byte) 0x00);
				break;
			case 0x02: // write command, the lines follow
				sendRaw((byte) 0x00);
				break;
			case 0x03: // reset: runs the new firmware once it was written
				if(!mLines_.isEmpty())
					mBoot_ = false;
				break;
			}
			return;
		}
		switch(cmd)
		{
		case 0x01:
			reply(0x81, mVersion_);
			break;
		case 0x04:
			reply(0x84, fuel());
			break;
		case 0x06: // burn the table to flash, answered with it
			reply(0x86, fuel());
			break;
		case 0x07:
			reply(0x87, mSetting_);
			break;
		case 0x08:
			System.arraycopy(p, 1, mSetting_, 0, 6);
			ack(cmd);
			break;
		case 0x09: // whole setting file: crank, step, cut rpm, cut add count, fuel pwd, cut add fuel, min fuel (2 each), 80 cells
			if(p.length >= 93)
			{
				System.arraycopy(p, 1, mSetting_, 0, 6);
				mCutAddFuel_ = get16(p, 9);
				mMinFuel_ = get16(p, 11);
				for(int i = 0; i < 80; i++)
					mCells_[i] = p[13 + i] & 0xFF;
			}
			ack(cmd);
			break;
		case 0x0a:
			byte[] k = new byte[10];
			put16(k, 0, mMaxRPM_);
			put32(k, 2, mEngineSeconds_);
			put32(k, 6, mEngineCount_);
			reply(0x8a, k);
			break;
		case 0x0b:
			mMaxRPM_ = 0;
			mEngineSeconds_ = 0;
			mEngineCount_ = 0;
			ack(cmd);
			break;
		case 0x0c:
			byte[] r = new byte[13];
			put32(r, 0, System.currentTimeMillis() - mStart_);
			System.arraycopy(mEngine_, 0, r, 4, 9);
			reply(0x00, r);
			break;
		case 0x0d: // adjust value, then cell indices; each cell becomes its rpm group's last cell plus the value
			int f = (mSetting_[1] == 0) ? 1 : (mSetting_[1] == 1) ? 2 : 4;
			int[] old = mCells_.clone();
			for(int i = 2; i < p.length; i++)
			{
				int idx = p[i] & 0xFF;
				if(idx < 80)
					mCells_[idx] = old[(idx / f + 1) * f - 1] + p[1];
			}
			ack(cmd);
			break;
		case 0x0e:
			mCutAddFuel_ = get16(p, 1);
			ack(cmd);
			break;
		case 0x0f:
			mTimerStart_ = System.currentTimeMillis();
			mLap_ = -1;
			ack(cmd);
			break;
		case 0x10:
			mMinFuel_ = get16(p, 1);
			ack(cmd);
			break;
		case 0x02:
			ack(cmd);
			mBoot_ = true;
			break;
		}
	}

	private byte[] fuel()
	{
		byte[] d = new byte[84];
		put16(d, 0, mCutAddFuel_);
		put16(d, 2, mMinFuel_);
		for(int i = 0; i < 80; i++)
			d[4 + i] = (byte) mCells_[i];
		return d;
	}

	private void ack(int cmd)
	{
		reply(cmd | 0x80, new byte[] {0x00});
	}

	private void reply(int code, byte[] data)
	{
		byte[] p = new byte[data.length + 1];
		p[0] = (byte) code;
		System.arraycopy(data, 0, p, 1, data.length);
		sendRaw(frame(p));
	}

	private static void put16(byte[] b, int i, int v)
	{
		b[i] = (byte) (v >> 8);
		b[i + 1] = (byte) v;
	}

	private static void put32(byte[] b, int i, long v)
	{
		put16(b, i, (int) (v >> 16));
		put16(b, i + 2, (int) v);
	}

	private static int get16(byte[] b, int i)
	{
		return (b[i] & 0xFF) * 256 + (b[i + 1] & 0xFF);
	}
}
