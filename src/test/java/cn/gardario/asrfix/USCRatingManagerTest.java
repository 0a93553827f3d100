/*
 * Tests the rating manager under Robolectric by feeding a scripted microphone into it and checking
 * the callbacks it sends back. initModel unpacks the model into a temporary folder and waits for
 * the init result. record installs a Microphone as the AudioRecord source, starts a reading and
 * waits until every byte has been read. read then stops the reading and collects the rate and end
 * events. Callbacks arrive on other threads, so Listener queues them and each test polls that
 * queue with a timeout. A final empty poll shows that no extra callback came.
 */
package cn.gardario.asrfix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class USCRatingManagerTest {
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	/** Records the callbacks: "init", "rate" and "end" events, and every volume. */
	private static class Listener implements USCRatingListener {
		/**
		 * A blocking queue lets the test thread wait for events posted from the manager's threads.
		 */
		final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
		final List<Double> volumes = new CopyOnWriteArrayList<>();

		@Override
		public void onInitResult(int status, String msg) {
			events.add(new Object[] { "init", status, msg });
		}

		@Override
		public void onVolumeUpdate(double volume) {
			volumes.add(volume);
		}

		@Override
		public void onRecordEnd() {
			events.add(new Object[] { "end", 0, null });
		}

		@Override
		public void onRateResult(int status, String msg) {
			events.add(new Object[] { "rate", status, msg });
		}

		Object[] next() throws InterruptedException {
			// The 10-second bound turns a missing callback into a failed assertion instead of a
			// hung test.
			Object[] event = events.poll(10, TimeUnit.SECONDS);
			assertNotNull("no callback", event);
			return event;
		}

		/** The next rate result, after checking that the recording ended once before or after it. */
		Object[] rateAndEnd() throws InterruptedException {
			Object[] first = next();
			Object[] second = next();
			// The rate and end events may come in either order, so the rate event is whichever of
			// the two is not "end".
			Object[] rate = "end".equals(first[0]) ? second : first;
			assertEquals("rate", rate[0]);
			assertEquals("end", ("end".equals(first[0]) ? first : second)[0]);
			return rate;
		}
	}

	/** A microphone that gives the audio once, then reads of nothing. */
	private static class Microphone implements ShadowAudioRecord.AudioRecordSource {
		final byte[] audio;
		final CountDownLatch done = new CountDownLatch(1);
		int pos;

		Microphone(byte[] audio) {
			this.audio = audio;
		}

		@Override
		public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
			// A read gets the requested size or whatever is left; for 32000 bytes read 3200 at a
			// time, ten reads copy data and the eleventh returns 0.
			int len = Math.min(size, audio.length - pos);
			if (len <= 0) {
				// The latch opens on the first empty read, which shows that all the audio has been
				// handed over.
				done.countDown();
				return 0;
			}
			System.arraycopy(audio, pos, data, offset, len);
			pos += len;
			return len;
		}
	}

	private Listener mListener = new Listener();

	/** 16 kHz 16-bit little-endian mono, half a second per flag: a loud tone, or silence. */
	private static byte[] audio(boolean... loud) {
		// Each flag gets 16000 bytes, which is 8000 two-byte samples, or half a second at 16 kHz.
		byte[] audio = new byte[loud.length * 16000];
		for (int i = 0; i < audio.length / 2; i++) {
			// i / 8000 picks the flag for sample i; an amplitude of 10000 stays inside the signed
			// 16-bit range.
			int sample = loud[i / 8000] ? (int) (10000 * Math.sin(i * 0.17)) : 0;
			// The low byte is written first, which makes the samples little-endian.
			audio[2 * i] = (byte) sample;
			audio[2 * i + 1] = (byte) (sample >> 8);
		}
		return audio;
	}

	private USCRatingManager initModel() throws Exception {
		USCRatingManager manager = new USCRatingManager(RuntimeEnvironment.getApplication());
		manager.setListener(mListener);
		String path = mTmp.newFolder().getPath();
		manager.init(path);
		Object[] event = mListener.next();
		assertEquals(USCRatingError.RESULT_OK, event[1]);
		// A successful init echoes the model folder as its message.
		assertEquals(path, event[2]);
		return manager;
	}

	/** Starts reading text aloud and waits until the microphone has given all the audio. */
	private void record(USCRatingManager manager, String text, byte[] audio) throws Exception {
		Microphone microphone = new Microphone(audio);
		ShadowAudioRecord.setSource(microphone);
		manager.start(text, new File(mTmp.getRoot(), "rec/record.pcm").getPath());
		// Waiting here makes sure a following stop cannot cut the recording short.
		assertTrue(microphone.done.await(10, TimeUnit.SECONDS));
	}

	/** Reads text aloud with the given audio and stops, as an app would. */
	private Object[] read(USCRatingManager manager, String text, byte[] audio) throws Exception {
		record(manager, text, audio);
		manager.stop();
		return mListener.rateAndEnd();
	}

	/** A cancelled rate thread ends with no callback: waits for it to end. */
	private static void awaitRateThreads() throws InterruptedException {
		// Only live threads are listed; each RateThread is joined for at most 10 seconds.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof RateThread) {
				thread.join(10000);
			}
		}
	}

	@Test
	public void initUnpacksTheModelOnceThenInitialisesTheEngine() throws Exception {
		USCRatingManager manager = new USCRatingManager(RuntimeEnvironment.getApplication());
		manager.setListener(mListener);

		File file = mTmp.newFile();
		// The path lies under a regular file, so the model folder cannot be created.
		manager.init(new File(file, "model").getPath());
		Object[] event = mListener.next();
		assertEquals(USCRatingError.RESULT_BUILD_ERROR, event[1]);
		assertEquals("WRITE_FILE_ERROR", event[2]);

		File dir = new File(mTmp.getRoot(), "model");
		manager.init(dir.getPath());
		event = mListener.next();
		assertEquals(USCRatingError.RESULT_OK, event[1]);
		assertEquals(dir.getPath(), event[2]);
		assertTrue(new File(dir, "words.txt").isFile());
		// Once the model is unpacked, the archive is gone from the folder.
		assertFalse(new File(dir, "model.zip").exists());

		// Version 4 is stored now, so nothing is unpacked into an empty folder.
		manager.init(mTmp.newFolder().getPath());
		event = mListener.next();
		assertEquals(USCRatingError.RESULT_INIT_ERROR, event[1]);
	}

	@Test
	public void ratesAReading() throws Exception {
		USCRatingManager manager = initModel();
		byte[] audio = audio(true, true, false, false);
		Object[] event = read(manager, "The cat, it’s big!", audio);

		assertEquals(USCRatingError.RESULT_OK, event[1]);
		JSONObject rate = new JSONObject((String) event[2]);
		JSONArray words = rate.getJSONArray("words");
		assertEquals(4, words.length());
		String[] expected = { "The", "cat", "it's", "big" };
		for (int i = 0; i < 4; i++) {
			JSONObject word = words.getJSONObject(i);
			assertEquals(expected[i], word.getString("word"));
			// Two seconds of audio split evenly over four words give 500 ms each, with 1 ms
			// allowed for rounding.
			assertEquals(i * 500, word.getLong("begin"), 1);
			assertEquals(i * 500 + 500, word.getLong("end"), 1);
			// The loud first second falls on the first two words.
			assertEquals(i < 2, word.getInt("score") > 0);
		}
		// totalscore is the integer mean over all four words; the two silent words score 0.
		assertEquals((words.getJSONObject(0).getInt("score")
				+ words.getJSONObject(1).getInt("score")) / 4, rate.getInt("totalscore"));
		// The recording file must hold exactly the bytes the microphone gave.
		assertArrayEquals(audio,
				Files.readAllBytes(new File(mTmp.getRoot(), "rec/record.pcm").toPath()));
		assertFalse(mListener.volumes.isEmpty());
		for (double volume : mListener.volumes) {
			assertTrue(volume >= 0 && volume <= 1);
		}
		// The audio starts loud, so the first volume is above zero.
		assertTrue(mListener.volumes.get(0) > 0);
		// No callback may follow the rate and end pair.
		assertNull(mListener.events.poll());
	}

	@Test
	public void reportsTheErrorsOfAReading() throws Exception {
		USCRatingManager manager = initModel();
		byte[] audio = audio(true, true);

		// This expects "zebra" to be missing from the model's word list.
		assertEquals(USCRatingError.RESULT_DICT_ERROR,
				read(manager, "the zebra", audio)[1]);
		// A text that begins with a digit counts only its words.
		assertEquals(USCRatingError.RESULT_OK, read(manager, "5 cats", audio)[1]);
		assertEquals(USCRatingError.RESULT_TEXT_EMPTY, read(manager, "", audio)[1]);
		// Audio of zero bytes leads to a record error, not a rate.
		assertEquals(USCRatingError.RESULT_RECORD_ERROR,
				read(manager, "the cat", new byte[0])[1]);

		// A cancelled reading ends the recording with no rate callback; the next one is rated.
		record(manager, "the cat", audio);
		manager.cancel();
		// A cancelled reading still reports that the recording ended.
		assertEquals("end", mListener.next()[0]);
		awaitRateThreads();
		// After the rate threads have finished, no rate event may be left in the queue.
		assertNull(mListener.events.poll());
		assertEquals(USCRatingError.RESULT_OK, read(manager, "the cat", audio)[1]);
		assertNull(mListener.events.poll());
	}

	@Test
	public void releaseCancelsTheReadingAndReleasesTheEngine() throws Exception {
		USCRatingManager manager = initModel();
		byte[] audio = audio(true);
		record(manager, "the cat", audio);
		manager.release();
		assertEquals("end", mListener.next()[0]);
		awaitRateThreads();
		assertNull(mListener.events.poll());

		// The engine is released on its own thread: once it is, a reading has no result.
		int status = USCRatingError.RESULT_OK;
		// Release finishes asynchronously, so readings repeat until one fails, up to 50 times.
		for (int i = 0; i < 50 && status == USCRatingError.RESULT_OK; i++) {
			status = (Integer) read(manager, "the cat", audio)[1];
		}
		assertEquals(USCRatingError.RESULT_RATE_ERROR, status);
		assertNull(mListener.events.poll());
	}

	@Test
	public void logsOnlyInDebugMode() throws Exception {
		USCRatingManager manager = initModel();
		// Nothing is logged under this tag until debug mode is on.
		assertTrue(ShadowLog.getLogsForTag("USCRateSDK").isEmpty());

		manager.setDebugMode(true);
		try {
			read(manager, "the cat", audio(true));
		} finally {
			// The finally block turns debug mode off again even when the reading fails.
			manager.setDebugMode(false);
		}
		assertFalse(ShadowLog.getLogsForTag("USCRateSDK").isEmpty());
	}
}
