/*
 * Stand-in for the native speech engine liboralEdu, which can't be had here: a Robolectric shadow
 * of cn.gardario.oralEdu that loads no library and holds only the members the project calls. It
 * reads the word list of the unpacked model, splits the audio of a session evenly among the words
 * of its topic and scores each word by the loudness of its slice.
 */
package cn.gardario;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@Implements(oralEdu.class)
public class ShadowOralEdu {
	/** The word list that the placeholder model in assets/usc unpacks. */
	private static final String WORD_LIST = "words.txt";
	private static final int SAMPLE_RATE = 16000;
	private static final int DICT_ERROR = -6;
	private static final int TEXT_EMPTY = -8;

	private Set<String> mWords;
	private List<String> mTopic;
	private ByteArrayOutputStream mAudio;
	private String mResult = "";

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected int init(String cfpath, short pie) {
		try {
			mWords = new HashSet<>();
			for (String word : Files.readAllLines(new File(cfpath, WORD_LIST).toPath(),
					StandardCharsets.UTF_8)) {
				mWords.add(word.trim().toLowerCase(Locale.US));
			}
			return 0;
		} catch (IOException e) {
			mWords = null;
			return -1;
		}
	}

	@Implementation
	protected int start(String filePath, String topic, String scorePath) {
		cancel();
		mResult = "";
		if (mWords == null) {
			return -1;
		}
		List<String> words = new ArrayList<>();
		for (String word : topic.trim().split("\\s+")) {
			if (word.isEmpty()) {
				continue;
			}
			if (!mWords.contains(word.toLowerCase(Locale.US))) {
				return DICT_ERROR;
			}
			words.add(word);
		}
		if (words.isEmpty()) {
			return TEXT_EMPTY;
		}
		mTopic = words;
		mAudio = new ByteArrayOutputStream();
		return 0;
	}

	@Implementation
	protected int recognize(byte[] voiceData, int len) {
		if (mAudio == null) {
			return -1;
		}
		mAudio.write(voiceData, 0, len);
		return 0;
	}

	@Implementation
	protected int stop() {
		if (mTopic == null) {
			return -1;
		}
		byte[] audio = mAudio.toByteArray();
		int samples = audio.length / 2;
		int count = mTopic.size();
		StringBuilder fields = new StringBuilder();
		int total = 0;
		for (int i = 0; i < count; i++) {
			int from = (int) ((long) samples * i / count);
			int to = (int) ((long) samples * (i + 1) / count);
			int score = score(audio, from, to);
			total += score;
			fields.append(String.format(Locale.US, "#%s %.3f %.3f %d", mTopic.get(i),
					(double) from / SAMPLE_RATE, (double) to / SAMPLE_RATE, score));
		}
		mResult = "{" + (total / count) + fields + "}";
		cancel();
		return 0;
	}

	/** 0 for silence up to 100 for a full-scale slice, from the RMS of its samples in dB. */
	private static int score(byte[] audio, int from, int to) {
		if (to <= from) {
			return 0;
		}
		double sum = 0;
		for (int i = from; i < to; i++) {
			int sample = (audio[2 * i + 1] << 8) | (audio[2 * i] & 0xff);
			sum += (double) sample * sample;
		}
		double rms = Math.sqrt(sum / (to - from));
		int score = (int) Math.round(100 * Math.log10(1 + rms) / Math.log10(32768));
		return Math.min(score, 100);
	}

	@Implementation
	protected String getResult() {
		return mResult;
	}

	@Implementation
	protected int cancel() {
		mTopic = null;
		mAudio = null;
		return 0;
	}

	@Implementation
	protected void release() {
		cancel();
		mWords = null;
	}
}
