/*
 * Consumes the shared queue on its own thread and drives one scoring session on the native engine:
 * start with the text and the score file path, pass each audio chunk to recognize, then stop and
 * fetch the result. Chunks with null data are control markers whose mLen decides the outcome, so
 * the loop runs until the recorder sends one. Results and failures go to the IRateListener from
 * this thread.
 */
package cn.gardario.asrfix;

import cn.gardario.oralEdu;

import java.util.concurrent.LinkedBlockingQueue;

public class RateThread extends Thread {
	private oralEdu mAsrFix;
	private String mText;
	private String mPath;
	private LinkedBlockingQueue<RecordData> mQueue;
	private IRateListener mListener;

	protected RateThread(oralEdu asrfix, String text, String path,
			LinkedBlockingQueue<RecordData> queue, IRateListener listener) {
		mAsrFix = asrfix;
		mText = text;
		mPath = path;
		mQueue = queue;
		mListener = listener;
	}

	public void run() {
		boolean run = true;
		int status;
		int count = 0;
		int startStatus = 0;

		long time1 = System.currentTimeMillis();
		// A nonzero status skips recognize and stop below, but the queue is still drained until a
		// marker arrives.
		startStatus = mAsrFix.start("", mText, mPath);
		long time2 = System.currentTimeMillis();
		LogUtils.w("start costs " + (time2 - time1) + " ms");
		LogUtils.w("start status = " + startStatus + " text=" + mText
				+ " path=" + mPath);
		while (run) {
			try {
				// take blocks until the recorder offers data. An InterruptedException is only
				// logged and the loop waits again, so interrupting the thread does not end it.
				RecordData data = mQueue.take();
				if (data.mData != null) {
					// run rating
					LogUtils.w("recognize " + data.mLen);
					time1 = System.currentTimeMillis();
					if (startStatus == 0) {
						status = mAsrFix.recognize(data.mData, data.mLen);
					} else {
						status = 0;
					}
					// Counts bytes rather than samples and is used only for logging.
					count += data.mLen;
					LogUtils.w("recognize status = " + status);
				} else {
					// These codes match what RecordThread enqueues: -1 cancels silently, 4000 ends
					// the loop and proceeds to stop, and -2 reports a recording failure. Any other
					// code cancels the engine and is forwarded unchanged.
					switch (data.mLen) {
					case -1:
						mAsrFix.cancel();
						return;
					case 4000:
						run = false;
						break;
					case -2:
						mAsrFix.cancel();
						if (mListener != null) {
							mListener
									.onRateError(USCRatingError.RESULT_RECORD_ERROR);
						}
						return;
					default:
						mAsrFix.cancel();
						if (mListener != null) {
							mListener.onRateError(data.mLen);
						}
						return;
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		LogUtils.w("rate count = " + count);
		if (startStatus == 0) {
			status = mAsrFix.stop();
		} else {
			status = 0;
		}
		time2 = System.currentTimeMillis();
		LogUtils.w("stop status = " + status + ", costs " + (time2 - time1)
				+ " ms");

		// startStatus -6, -7 and -8 are reported as RESULT_DICT_ERROR, RESULT_TEXT_TOO_LONG and
		// RESULT_TEXT_EMPTY. Other start failures fall through to getResult.
		if (startStatus != 0) {
			if (startStatus == -6) {
				if (mListener != null) {
					mListener
							.onRateError(USCRatingError.RESULT_DICT_ERROR);
				}
				return;
			}
			if (startStatus == -7) {
				if (mListener != null) {
					mListener
							.onRateError(USCRatingError.RESULT_TEXT_TOO_LONG);
				}
				return;
			}
			if (startStatus == -8) {
				if (mListener != null) {
					mListener
							.onRateError(USCRatingError.RESULT_TEXT_EMPTY);
				}
				return;
			}
		}
		String result = mAsrFix.getResult();
		if (mListener != null) {
			mListener.onRateEnd(result);
		}
	}
}
