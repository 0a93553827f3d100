/*
 * Queue item carrying one audio chunk, or, when the data is null, a control code.
 */
package cn.gardario.asrfix;

public class RecordData {
	protected byte[] mData;
	protected int mLen;

	protected RecordData(byte[] data, int len) {
		this.mData = data;
		this.mLen = len;
	}
}
