package cn.gardario.asrfix;

public interface IRecordListener {
	/**
	 * Called from the recording thread after each read. The value is capped at 1.
	 */
	void onVolumeUpdate(double volume);

	/**
	 * Called once when the recording thread ends, after the recorder is released and the file
	 * closed.
	 */
	void onRecordEnd();
}
