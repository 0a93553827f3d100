/*
 * Prepares the model directory and the native engine, then runs recording-and-scoring sessions.
 * init works on a background thread. start creates a fresh queue, starts RateThread as consumer
 * and RecordThread as producer, and turns their callbacks into USCRatingListener calls with
 * USCRatingError codes. stop and cancel act only on the most recently started recorder, and every
 * listener callback arrives on a worker thread.
 */
package cn.gardario.asrfix;

import android.content.Context;
import android.text.TextUtils;

import cn.gardario.oralEdu;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class USCRatingManager {
	private Context mContext;
	private USCRatingListener mListener;
	private EnvBuilder mEnvBuilder;
	private oralEdu mAsrFix;
	private String mPath;
	/**
	 * Static, so calling setDebugMode on any instance switches LogUtils output for all of them.
	 */
	protected static boolean mDebug = false;
	private RecordThread mRecordThread;
	private RateThread mRateThread;
	private LinkedBlockingQueue<RecordData> mRecordQueue;

	public USCRatingManager(Context context) {
		mContext = context;
		mEnvBuilder = new EnvBuilder();
		mAsrFix = new oralEdu();
	}

	public void setDebugMode(boolean debug) {
		mDebug = debug;
	}

	public void setListener(USCRatingListener listener) {
		mListener = listener;
	}

	public void init(String path) {
		mPath = path;
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result;
				// Rebuilds whenever the stored version is below 4. The stored value comes from the
				// asset version file, so an asset version under 4 causes a rebuild on every init.
				if (mEnvBuilder.getVersion(mContext) < 4) {
					result = mEnvBuilder.build(mContext, mPath);
					if (result != null) {
						if (mListener != null) {
							mListener.onInitResult(
									USCRatingError.RESULT_BUILD_ERROR, result);
						}
						return;
					}
				}

				long time1 = System.currentTimeMillis();
				int status = mAsrFix.init(mPath, (short) 0);
				long time2 = System.currentTimeMillis();
				LogUtils.w("init status = " + status + ", costs "
						+ (time2 - time1) + " ms");
				if (status == 0) {
					if (mListener != null) {
						mListener.onInitResult(USCRatingError.RESULT_OK, mPath);
					}
				} else {
					if (mListener != null) {
						mListener.onInitResult(
								USCRatingError.RESULT_INIT_ERROR, status + "");
					}
				}
			}
		}).start();
	}

	public void start(String text, String pathRecord) {
		mRecordQueue = new LinkedBlockingQueue<>();
		
		// A double quote followed by s and a non-letter becomes 's, and curly single quotes become
		// straight. Every other character except letters, apostrophes, whitespace and hyphens
		// becomes a space. For example, Tom’s cat, 2 dogs! becomes Tom's cat, then dogs, giving
		// three words.
		String fix = text.trim()
				.replaceAll("\"s(?=[^a-zA-Z])", "'s")
				.replace("’", "'")
				.replace("‘", "'")
				.replaceAll("[^a-zA-Z'\\s-]", " ");
		
		final String[] words = fix.trim().split("\\s+");
		// Empty text still yields one element from split, so wordcount is then 1.
		final int wordcount = words.length;
		
		mRateThread = new RateThread(mAsrFix,fix, mPath + File.separator
				+ "score.txt", mRecordQueue, new IRateListener() {

			@Override
			public void onRateEnd(String result) {
				LogUtils.w(result);
				if (!TextUtils.isEmpty(result)) {
					try {
						// Drops the first and last characters, takes the total from the first '#'
						// segment and the words from the rest. For example, [85#hi 0.1 0.5 90]
						// gives totalscore 85 and one word. Success requires the word count to
						// match the normalized text.
						String raw = result.substring(1, result.length() - 1);
						String[] rawwords = raw.split("#");
						int totalScore = Integer.parseInt(rawwords[0]);
						JSONArray words = RatingParser.parseRawJson1(rawwords);
						if (words.length() == wordcount) {
							JSONObject rate = new JSONObject();
							rate.put("totalscore", totalScore);
							rate.put("words", words);
							if (mListener != null) {
								mListener.onRateResult(USCRatingError.RESULT_OK,
										rate.toString());
							}
							return;
						} else {
							if (mListener != null) {
								mListener.onRateResult(
										USCRatingError.RESULT_READ_WRONG_TEXT,
										"READ_WRONG_TEXT");
							}
							return;
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Reached only after a parse exception, so malformed numbers and JSON errors
					// both end as RATE_ERROR.
					if (mListener != null) {
						mListener.onRateResult(
								USCRatingError.RESULT_RATE_ERROR, "RATE_ERROR");
					}
				}else{
					if (mListener != null) {
						mListener.onRateResult(
								USCRatingError.RESULT_RATE_ERROR, "RATE_ERROR");
					}
				} 
			}

			@Override
			public void onRateError(int error) {
				// 4002 and 4007 become VOICE_TOO_SHORT, and 4009 and 4010 become VOLUME_ABNORMAL.
				// Any code not listed here is dropped without a callback.
				switch (error) {
				case USCRatingError.RESULT_RECORD_ERROR:
					if (mListener != null) {
						mListener.onRateResult(
								USCRatingError.RESULT_RECORD_ERROR,
								"INIT_RECORD_FAIL");
					}
					break;
				case 4002:
				case 4007:
					if (mListener != null) {
						mListener.onRateResult(
								USCRatingError.RESULT_VOICE_TOO_SHORT,
								"VOICE_TOO_SHORT");
					}
					break;
				case 4009:
				case 4010:
					if (mListener != null) {
						mListener.onRateResult(
								USCRatingError.RESULT_VOLUME_ABNORMAL,
								"VOICE_TOO_LOW_OR_TOO_HIGH");
					}
					break;
				case USCRatingError.RESULT_TEXT_EMPTY:
					cancel();
					if (mListener != null) {
						mListener.onRateResult(
								USCRatingError.RESULT_TEXT_EMPTY,
								"TEXT_EMPTY");
					}
					break;
				case USCRatingError.RESULT_TEXT_TOO_LONG:
					cancel();
					if (mListener != null) {
						mListener.onRateResult(
								USCRatingError.RESULT_TEXT_TOO_LONG,
								"TEXT_TOO_LONG");
					}
					break;
				case USCRatingError.RESULT_DICT_ERROR:
					cancel();
					if (mListener != null) {
						mListener.onRateResult(USCRatingError.RESULT_DICT_ERROR,
								"DICT_ERROR");
					}
					break;
				default:
					break;
				}
			}
		});
		// RateThread calls the engine's start before its first take; chunks recorded in the
		// meantime wait in the queue.
		mRateThread.start();
		mRecordThread = new RecordThread(pathRecord, mRecordQueue,
				new IRecordListener() {

					@Override
					public void onVolumeUpdate(double volume) {
						if (mListener != null) {
							mListener.onVolumeUpdate(volume);
						}
					}

					@Override
					public void onRecordEnd() {
						if (mListener != null) {
							mListener.onRecordEnd();
						}
					}
				});
		mRecordThread.start();
	}

	public void stop() {
		if (mRecordThread != null) {
			mRecordThread.reqStop();
		}
	}

	public void cancel() {
		if (mRecordThread != null) {
			mRecordThread.reqCancel();
		}
	}

	/**
	 * Cancels any recording, then releases the engine on a separate thread. Because oralEdu's
	 * instance methods are synchronized, release waits for any engine call already running on the
	 * rating thread.
	 */
	public void release() {
		cancel();
		new Thread(new Runnable() {
			@Override
			public void run() {
				long time1 = System.currentTimeMillis();
				mAsrFix.release();
				long time2 = System.currentTimeMillis();
				LogUtils.w("release costs "+(time2-time1)+" ms");
			}
		}).start();
	}
}
