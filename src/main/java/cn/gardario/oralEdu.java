/*
 * Declares JNI bindings to the native library oralEdu, which the static initializer loads when the
 * class is first initialized. Instance methods are synchronized, so calls on one instance from the
 * init, rating and release threads run one at a time. The static methods take no lock.
 */
package cn.gardario;

public class oralEdu {
	public synchronized native int init(String cfpath,short pie);
	public synchronized native int setOptionInt(int opt, int value);
	public synchronized native int setOptionString(int opt, String value);
	public synchronized native int start(String filePath, String topic, String scorePath);
	public synchronized native int isactive(byte[] voiceData, int len);
	public synchronized native int recognize(byte[] voiceData, int len);
	public synchronized native int stop();
	public synchronized native String getResult();
	public synchronized native int cancel();
	public synchronized native void release();
	public native static int crcCheck(String file);
	
	public native static long initUserDataCompiler(String cfpath);
	  
	public native static int compileUserData(long compiler, String word, String path);
	  
	public native static void destroyUserDataCompiler(long compiler);
	  
	public native static String getTagsInfo(long compiler);
	
	  static {
		            System.loadLibrary("oralEdu");
		        }
}
