/*
 * Appends each exception to errorlog.txt in a log directory on external storage, as a timestamped
 * separator line, the stack trace and a blank line; without external storage the trace only goes
 * to standard error.
 */
package com.cysano.foxutils.tool;

import com.cysano.foxutils.data.DateUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * 把异常信息追加到SD卡上的错误日志。没有SD卡时只打印到标准错误输出。
 */
public class ExceptionUtils {

	/**
	 * 日志目录，相对SD卡根目录
	 */
	private static final String LOG_DIR = "foxutils/log/";

	private static final String LOG_FILE = "errorlog.txt";

	public void saveErrorLog(Throwable ex) {
		if (!SdCardUtils.isSdCardExist()) {
			ex.printStackTrace();
			return;
		}
		File dir = new File(SdCardUtils.getSdCardPath() + LOG_DIR);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		PrintWriter writer = null;
		try {
			// The true flag appends instead of overwriting; PrintWriter itself never throws, so
			// the catch only covers opening the file.
			writer = new PrintWriter(new FileWriter(new File(dir, LOG_FILE),
					true));
			writer.println("--------------------" + DateUtils.formatNowDate()
					+ "---------------------");
			ex.printStackTrace(writer);
			writer.println();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}

}
