/*
 * Status codes passed to USCRatingListener. RESULT_OK is 5000 and failures start at 5001, grouped
 * by hundreds into build, initialization and recording, dictionary, and rating outcomes.
 */
package cn.gardario.asrfix;

public class USCRatingError {
	public static final int RESULT_OK = 5000;
	/** 模型环境构建出错 */
	public static final int RESULT_BUILD_ERROR = 5001;
	/** USC组件初始化错误 */
	public static final int RESULT_INIT_ERROR = 5101;
	public static final int RESULT_LIB_OUT_OF_DATE = 5102;
	/** 麦克风错误 */
	public static final int RESULT_RECORD_ERROR = 5103;

	/** 加载词典出错 */
	public static final int RESULT_DICT_ERROR = 5202;

	/** 录音时间太短 */
	public static final int RESULT_VOICE_TOO_SHORT = 5301;
	public static final int RESULT_VOLUME_ABNORMAL = 5302;
	public static final int RESULT_NOISE_TOO_LARGE = 5303;
	/** 机器不能识别用户所读的文本 */
	public static final int RESULT_READ_WRONG_TEXT = 5304;
	/**
	 * The manager reports this when the engine returns an empty result or one it cannot parse.
	 */
	public static final int RESULT_RATE_ERROR = 5305;
	/** start传入文本超长 */
	public static final int RESULT_TEXT_TOO_LONG = 5306;
	/** start传入文本为空 */
	public static final int RESULT_TEXT_EMPTY = 5307;
}
