/*
 * Unpacks the model files bundled under the usc asset folder into a target directory and records
 * which version was unpacked. build runs five steps in a fixed order and stops at the first one
 * that returns an error string: make the directory, read the version and part count, join the
 * parts into model.zip, extract it, then delete the archive and save the version. loadConfig must
 * run before compose and saveAndClear, because it fills the two fields they read.
 */
package cn.gardario.asrfix;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class EnvBuilder {
	/* 创建目录或写文件出错 */
	private static final String RESULT_WRITE_FILE_ERROR = "WRITE_FILE_ERROR";
	/* 模型版本文件不存在，可能模型文件没有打进去 */
	private static final String RESULT_NO_VERSION_FILE = "NO_VERSION_FILE";
	/* 模型版本文件损坏 */
	private static final String RESULT_INVALID_VERSION_FILE = "INVALID_VERSION_FILE";
	/* 读取assets模型文件出错 */
	private static final String RESULT_READ_RAW_MODEL_ERROR = "READ_RAW_MODEL_ERROR";
	/* 解压文件出错 */
	private static final String RESULT_UNZIP_ERROR = "UNZIP_ERROR";
	/* 更新版本号失败 */
	private static final String RESULT_SAVE_VERSION_ERROR = "SAVE_VERSION_ERROR";

	private static final String ASSETS_PATH = "usc";
	private static final String COMPOSED_FILE_NAME = "model.zip";
	private int mVersion;
	/**
	 * Number of parts, named m0, m1 and so on, that compose concatenates. A count of 0 produces an
	 * empty model.zip, which unzip then fails to open.
	 */
	private int mModelCount;

	/**
	 * Preferences file and key holding the last successfully unpacked version.
	 */
	private static final String NAME = "uscmodel";
	private static final String KEY_VERSION = "version";

	/**
	 * Returns null when every step succeeds, otherwise the failing step's error constant. The
	 * version is saved last, so any earlier failure leaves the stored version unchanged, and the
	 * next build repeats the whole sequence.
	 */
	protected String build(Context context, String path) {
		File dir = new File(path);
		String result;

		result = prepare(context, dir);
		if (result != null) {
			return result;
		}

		result = loadConfig(context);
		if (result != null) {
			return result;
		}

		result = compose(context, dir);
		if (result != null) {
			return result;
		}

		result = unzip(dir);
		if (result != null) {
			return result;
		}

		result = saveAndClear(context, dir);
		if (result != null) {
			return result;
		}

		return null;
	}

	private String prepare(Context context, File dir) {
		if (!dir.exists()) {
			// Fails only when the directory is absent and mkdirs returns false; an existing
			// directory passes without further checks.
			if (!dir.mkdirs()) {
				return RESULT_WRITE_FILE_ERROR;
			}
		}

		return null;
	}

	private String loadConfig(Context context) {
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(context.getAssets().open(
					ASSETS_PATH + File.separator + "version"));
			/* 读取配置文件中的版本号和模型分卷数量 */
			mVersion = dis.readInt();
			// Each readInt takes four bytes in big-endian order, the version first and then the
			// part count. A file shorter than eight bytes throws EOFException, which is reported
			// as INVALID_VERSION_FILE.
			mModelCount = dis.readInt();
			dis.close();
		} catch (FileNotFoundException e) {
			// FileNotFoundException is caught ahead of its superclass IOException, so a version
			// asset that cannot be opened is reported separately from one that cannot be read.
			e.printStackTrace();
			return RESULT_NO_VERSION_FILE;
		} catch (IOException e) {
			e.printStackTrace();
			return RESULT_INVALID_VERSION_FILE;
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}

	/**
	 * Appends parts m0 to m(count-1) in index order to dir/model.zip through a 10 KB buffer,
	 * overwriting any earlier file. A failed write returns WRITE_FILE_ERROR, while a part that
	 * cannot be opened or read returns READ_RAW_MODEL_ERROR. The finally block closes both streams
	 * in either case.
	 */
	private String compose(Context context, File dir) {
		File outputFile = new File(dir, COMPOSED_FILE_NAME);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(outputFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return RESULT_WRITE_FILE_ERROR;
		}
		byte[] tmp = new byte[1024 * 10];
		InputStream is = null;
		try {
			for (int i = 0; i < mModelCount; i++) {
				is = context.getAssets().open(
						ASSETS_PATH + File.separator + "m" + i);
				int len = -1;
				while ((len = is.read(tmp)) != -1) {
					try {
						fos.write(tmp, 0, len);
						fos.flush();
					} catch (IOException e) {
						e.printStackTrace();
						return RESULT_WRITE_FILE_ERROR;
					}
				}
				// The part stream is cleared after closing so the finally block does not close it
				// a second time.
				is.close();
				is = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return RESULT_READ_RAW_MODEL_ERROR;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// 关闭输出流
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}

	/**
	 * Writes each entry to dir plus the entry's name. A file entry whose parent folder was not
	 * created by an earlier directory entry makes FileOutputStream throw. Every ZipException or
	 * IOException becomes UNZIP_ERROR.
	 */
	private String unzip(File dir) {
		File file = new File(dir, COMPOSED_FILE_NAME);
		ZipFile zipFile = null;
		InputStream is = null;
		FileOutputStream fos = null;
		try {

			zipFile = new ZipFile(file);
			// 获取ZipFile中所有的ZipEntry
			Enumeration<? extends ZipEntry> zList = zipFile.entries();
			byte[] data = new byte[1024 * 10];
			while (zList.hasMoreElements()) {
				ZipEntry entry = zList.nextElement();
				File saveFile = new File(dir, entry.getName());
				if (!entry.isDirectory()) {
					int len = -1;
					// 获取ZipEntry对应的输入流
					is = zipFile.getInputStream(entry);
					// 将该zipEntry的内容写到指定文件
					fos = new FileOutputStream(saveFile);
					while ((len = is.read(data)) != -1) {
						fos.write(data, 0, len);
					}
					fos.flush();
					// Streams are nulled once closed, so the finally block closes only those left
					// open by an exception partway through an entry.
					if (is != null) {
						is.close();
						is = null;
					}
					if (fos != null) {
						fos.close();
						fos = null;
					}
				} else {
					// 如果是目录，就在目标目录中创建这个目录
					if (!saveFile.exists()) {
						saveFile.mkdirs();
					}
				}
			}
		} catch (ZipException e) {
			e.printStackTrace();
			return RESULT_UNZIP_ERROR;
		} catch (IOException e) {
			e.printStackTrace();
			return RESULT_UNZIP_ERROR;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}

	/**
	 * Returns 0 until a build has completed. The manager compares this value with 4 to decide
	 * whether to rebuild.
	 */
	protected int getVersion(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(NAME,
				Context.MODE_PRIVATE);
		return prefs.getInt(KEY_VERSION, 0);
	}

	/**
	 * The delete result is not checked, so a leftover archive does not fail the build. commit
	 * writes synchronously, and a false return becomes SAVE_VERSION_ERROR.
	 */
	private String saveAndClear(Context context, File dir) {
		/* 删除模型压缩档 */
		File file = new File(dir, COMPOSED_FILE_NAME);
		file.delete();

		/* 更新模型版本号 */
		SharedPreferences.Editor prefsEdit = context.getSharedPreferences(NAME,
				Context.MODE_PRIVATE).edit();
		prefsEdit.putInt(KEY_VERSION, mVersion);
		if (!prefsEdit.commit()) {
			return RESULT_SAVE_VERSION_ERROR;
		}

		return null;
	}
}
