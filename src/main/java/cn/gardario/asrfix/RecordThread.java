/*
 * Captures 16 kHz mono 16-bit PCM on its own thread and reports a volume level for each read. Each
 * read is copied into the shared queue for the rating thread and also saved to a file. reqStop and
 * reqCancel set volatile flags that end the read loop from another thread. Once the try block is
 * left, the finally block enqueues exactly one control marker, closes the file, releases the
 * recorder and then calls onRecordEnd.
 */
package cn.gardario.asrfix;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

public class RecordThread extends Thread {
	private static final int SAMPLE_RATE = 16000;
	private String mPath;
	private LinkedBlockingQueue<RecordData> mQueue;
	private AudioRecord mRecord;
	private IRecordListener mListener;
	private volatile boolean mStop;
	private volatile boolean mCancel;

	protected RecordThread(String path,
			LinkedBlockingQueue<RecordData> queue, IRecordListener listener) {
		mPath = path;
		mQueue = queue;
		mListener = listener;
	}

	protected void reqStop() {
		mStop = true;
	}

	protected void reqCancel() {
		mCancel = true;
	}

	@Override
	public void run() {
		boolean init = false;
		// Code sent after the audio on a normal stop; RateThread treats it as the end of input.
		int status = 4000;
		int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		mRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
				SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		FileOutputStream fos = null;
		try {
			if (mRecord.getState() == AudioRecord.STATE_INITIALIZED) {
				File file = new File(mPath);
				File dir = file.getParentFile();
				if (!dir.exists()) {
					dir.mkdirs();
				}
				int len = 0;
				// If the file cannot be opened, fos stays null: audio is still queued but not
				// saved, and nothing is reported.
				try {
					fos = new FileOutputStream(file);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				byte[] buffer = new byte[bufferSize];
				mRecord.startRecording();
				int count = 0;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				while ((!mStop) && (!mCancel)) {
					len = mRecord.read(buffer, 0, buffer.length);
					if (len > 0) {
						double volume = computeDb(buffer, len);
						if (mListener != null) {
							mListener.onVolumeUpdate(volume);
						}
						// The buffer is reused on the next read, so each queued chunk is a
						// separate copy made by toByteArray.
						baos.reset();
						baos.write(buffer, 0, len);
						// The manager creates this queue without a capacity bound, so offer does
						// not stall the read loop.
						mQueue.offer(new RecordData(baos.toByteArray(), len));
						count += len;
						if (fos != null) {
							try {
								fos.write(buffer, 0, len);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
				LogUtils.w("record count = " + count);
				try {
					baos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// init is set only when at least one byte was read, so a recorder that starts but
				// delivers nothing still ends with the -2 marker.
				if (count > 0) {
					init = true;
				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} finally {
			// Clearing the queue before a cancel or failure marker drops unread audio, so
			// RateThread reaches the marker on its next take.
			if (mCancel) {
				mQueue.clear();
				mQueue.offer(new RecordData(null, -1));
			} else if (!init) {
				mQueue.clear();
				mQueue.offer(new RecordData(null, -2));
			} else {
				mQueue.offer(new RecordData(null, status));
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (mRecord != null) {
				if (mRecord.getState() == AudioRecord.STATE_INITIALIZED) {
					mRecord.stop();
				}
				mRecord.release();
				mRecord = null;
			}
			if (mListener != null) {
				mListener.onRecordEnd();
			}
		}
	}

	/**
	 * Reads one little-endian 16-bit sample every 8 bytes and takes its absolute value. It returns
	 * log10 of the variance of those magnitudes plus 1, capped at 8 and divided by 8. For example,
	 * a variance of 9999 gives log10(10000) = 4, returned as 0.5, and a constant signal returns 0.
	 */
	private double computeDb(byte[] buffer, int len) {
		double result = 0;
		float fDB = 0f;
		float mu = 0f;
		int nData = len >> 3;
		int retVal;
		for (int i = 0; i < nData; i++) {
			retVal = (buffer[(i << 3) + 1] << 8);
			retVal |= buffer[(i << 3) + 0] & 0xff;
			retVal = (retVal ^ (retVal >> 15)) - (retVal >> 15);
			fDB += retVal * retVal;
			mu += retVal;
		}
		fDB = fDB / nData;
		mu = mu / nData;
		result = Math.log10(fDB - mu * mu + 1);
		result = Math.min(result, 8);
		return result / 8;
	}
}
