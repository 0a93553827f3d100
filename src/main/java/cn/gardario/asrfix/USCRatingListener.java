/*
 * Client callbacks for the init outcome, volume level, recording end and rating result.
 */
package cn.gardario.asrfix;

public interface USCRatingListener {
	void onInitResult(int status, String msg);

	void onVolumeUpdate(double volume);

	void onRecordEnd();

	void onRateResult(int status, String msg);
}
