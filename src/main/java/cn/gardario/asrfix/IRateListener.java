/*
 * Callbacks through which the rating thread reports a result string or an error code.
 */
package cn.gardario.asrfix;

public interface IRateListener {
	void onRateEnd(String result);

	void onRateError(int error);
}
