/*
 * Captures AMR-NB microphone audio, handling pause by ending the current segment file and resume
 * by starting another. On stop it joins the segments into voicePath and removes them. Calls are
 * expected in the order start, then optional pause/resume pairs, then stop, and the shared flags
 * hasPaused and inThePause decide how stop finishes. An optional ImageView gets a level animation
 * from RecordThread, which polls getMaxAmplitude, advances recordDuration, and waits on lock while
 * isRecording is false.
 */
package cn.teldebex.xiaoxin.common;

import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.manager.utils.Constants;

import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.tool.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 录音处理
 * 
 */
public class XxinMediaRecorder {

	private MediaRecorder mMediaRecorder;
	private final String SUFFIX = ".amr"; // 添加文件后缀名
	/**
	 * One unit equals four RecordThread ticks of about 256 ms, and it counts only while the thread
	 * is not waiting.
	 */
	private int recordDuration = 0; // 记录录音时间
	// 产生动态录音的线程
	private RecordThread recordThread;
	private boolean isRecording = false;
	private int counter = 0;
	/**
	 * RecordThread waits on this while isRecording is false, and setIsRecord(true) notifies it.
	 */
	private Object lock = new Object();

	private String fileLength; // 录音文件的长度
	private File myRecAudioFile;

	/**
	 * hasPaused stays true from the first pause until stop; inThePause covers only the gap between
	 * a pause and its resume.
	 */
	private boolean hasPaused;// 录音是否暂停

	// 为实现暂停录音,只能采用暂时存储后合并的方式
	private boolean inThePause;// 是否为暂停

	private ArrayList<String> list; // 用于装已暂停的文件名

	private File mergedFile; // 合成后的录音文件

	private boolean isStopRecord; // 是否停止了录音

	private File myRecAudioDir;

	// 录音动画
	public static final int recorderEffectPicResources[] = { R.drawable.bmp_recorder_active0,
			R.drawable.bmp_recorder_active1, R.drawable.bmp_recorder_active2, R.drawable.bmp_recorder_active3,
			R.drawable.bmp_recorder_active4, R.drawable.bmp_recorder_active5, R.drawable.bmp_recorder_active5,
			R.drawable.bmp_recorder_active5, R.drawable.bmp_recorder_active5, R.drawable.bmp_recorder_active5 };

	/**
	 * Set by the polling thread and read by recordEffectRunnable on the Handler's thread.
	 */
	private int currentVoicePicIndex = 0;

	private String voicePath; // 聊天录音文件的路径
	private ImageView ivEffect; // 条动画
	/**
	 * Bound to the constructing thread's Looper, so build this object on a Looper thread such as
	 * the UI thread.
	 */
	private Handler handler = new Handler();

	public int getRecordDuration() {
		return this.recordDuration;
	}

	public XxinMediaRecorder(String voicePath) {
		this(null, voicePath);
	}

	public XxinMediaRecorder(ImageView ivEffect, String voicePath) {
		this.ivEffect = ivEffect;
		this.voicePath = voicePath;

		myRecAudioDir = new File(Constants.buildAudioPath());
		if (!myRecAudioDir.exists()) {
			myRecAudioDir.mkdirs();
		}
		list = new ArrayList<String>();
	}

	/** 开始录音 */
	public void start() throws IllegalStateException, IOException {
		// Removes paths from any earlier recording so numbering restarts at _0.
		list.clear();
		recordStart();
	}

	/** 结束录音 */
	public void stop() {
		// After any pause the segments must be merged into voicePath. Otherwise the single file
		// is copied there from myRecAudioDir and deleted.
		if (hasPaused) {
			hasPaused = false; // 录音结束
			if (inThePause) {// 已经暂停
				// 拼接文件
				mergeSegments(list, false);
			} else {
				list.add(myRecAudioFile.getPath()); // 将最后一段录音也要先暂停
				// Stopping first completes the last segment's file before it is read for the
				// merge.
				recodeStop();
				mergeSegments(list, true);
			}
			inThePause = false;
		} else {
			// 正常结束录音
			if (null != myRecAudioFile) {
				// Expects the recorder from start to be live; after a previous stop mMediaRecorder
				// is null.
				mMediaRecorder.stop();
				mMediaRecorder.release();
				mMediaRecorder = null;
				DecimalFormat df = new DecimalFormat("#.000"); // 设置保留位数
				// Example: 512000 bytes gives 500.000K and 2097152 bytes gives 2.000M; exactly
				// 1048576 bytes still counts as 1024.000K here.
				if (myRecAudioFile.length() <= 1024 * 1024) {
					fileLength = df.format((double) myRecAudioFile.length() / 1024) + "K";
				} else {
					fileLength = df.format((double) myRecAudioFile.length() / 1024 / 1024) + "M";
				}
				Log.d("Record", "录音文件大小：" + fileLength);
				list.add(myRecAudioFile.getPath());
				mergeSegments(list, true);
			}
		}
		// Present only when an ImageView was given. The interrupt ends run() from wait, sleep or
		// the loop test, and clearing the field lets a later start create a new thread.
		if (recordThread != null) {
			recordThread.interrupt();
			recordThread = null;
			setIsRecord(false);
		}
	}

	/**
	 * 暂停录音后继续录音
	 * 
	 * @throws IOException
	 * @throws IllegalStateException
	 */
	public void resume() throws IllegalStateException, IOException {
		if (inThePause) { // 上次暂停
			// The new segment is numbered by list.size(), for example _2.amr after two pauses.
			recordStart();
			inThePause = false;
			setIsRecord(true);
		}
	}

	/**
	 * 暂停录音
	 */
	public void pause() {
		// 录音暂停
		hasPaused = true;
		// Needs a prior start, since myRecAudioFile is null before it. Pausing twice without
		// resume queues the same path twice.
		recodeStop(); // 当前录音结束
		list.add(myRecAudioFile.getPath());
		inThePause = true; // 暂停
		setIsRecord(false);
	}

	/**
	 * 是否己经开始录音？
	 */
	public boolean isRecording() {
		return isRecording;
	}

	private void recordStart() throws IllegalStateException, IOException {
		// A new segment file for each call, named from the current time to the second and the
		// number of segments before it.
		String timeStamp = DateUtils.formatNowDate("yyyy年MM月dd日HH：mm：ss");
		myRecAudioFile = new File(myRecAudioDir, timeStamp + "_" + list.size() + SUFFIX);

		// Source, format and encoder must be set in this order before setOutputFile and prepare,
		// or MediaRecorder throws IllegalStateException.
		mMediaRecorder = new MediaRecorder();
		mMediaRecorder.reset();
		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

		mMediaRecorder.setOutputFile(myRecAudioFile.getAbsolutePath());
		mMediaRecorder.prepare();

		mMediaRecorder.start();

		// Later segments reuse the existing thread; without an ImageView, no thread is created.
		if (recordThread == null && null != ivEffect) {
			recordThread = new RecordThread();
			isRecording = true;
			recordThread.start();
		}
	}

	/**
	 * Writes the segments in list order to voicePath, the first in full and each later one minus
	 * its first 6 bytes, then deletes them. For example, segments of 500 and 800 bytes give 1294
	 * bytes. A failing segment is printed and skipped.
	 */
	public void mergeSegments(List<String> list, boolean isAddLastRecord) {
		mergedFile = new File(voicePath);
		if (!mergedFile.exists()) {
			try {
				mergedFile.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		FileOutputStream fileOutputStream = null;
		try {
			// A non-append stream truncates voicePath, so each merge replaces the previous result.
			fileOutputStream = new FileOutputStream(mergedFile);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		for (int i = 0; i < list.size(); i++) {
			File segmentFile = new File(list.get(i));
			Log.d("list的长度", list.size() + "");
			try {
				FileInputStream in = new FileInputStream(segmentFile);
				// available() gives a local file's full remaining size, so a single read fills the
				// buffer and the next read returns -1.
				byte[] myByte = new byte[in.available()];
				int length = myByte.length;
				System.out.println("开始长度：" + length);
				if (i == 0) {
					while (in.read(myByte) > 0) {
						fileOutputStream.write(myByte, 0, length);
					}
				} else {
					// 后续片段跳过 6 字节的 AMR 文件头
					while (in.read(myByte) > 0) {
						fileOutputStream.write(myByte, 6, length - 6);
					}
				}
				fileOutputStream.flush();
				in.close();
				System.out.println("合成文件长度：" + mergedFile.length());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			fileOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		deleteListRecord(isAddLastRecord);
	}

	/**
	 * 删除零时的录音文件
	 * 
	 * @param isAddLastRecord
	 */
	private void deleteListRecord(boolean isAddLastRecord) {
		for (int i = 0; i < list.size(); i++) {
			File segmentFile = new File(list.get(i));
			if (segmentFile.exists()) {
				segmentFile.delete();
			}
		}
		if (isAddLastRecord) {
			myRecAudioFile.delete();
		}
	}

	/**
	 * 结束录音
	 */
	private void recodeStop() {
		// isStopRecord is never set in this class and stays false, so only a non-null recorder is
		// stopped and repeated calls do nothing.
		if (mMediaRecorder != null && !isStopRecord) {
			mMediaRecorder.stop();
			mMediaRecorder.release();
			mMediaRecorder = null;
		}
	}

	/**
	 * 在此处需要完成的操作： 1：停止录音 2：释放资源
	 */
	public void onDestroy() {

		// Stops without merging, so voicePath is not written, and interrupts the thread.
		recodeStop();

		if (recordThread != null) {
			recordThread.interrupt();
		}
	}

	/** 重新录制，充值相关属性&删除文件 */
	public void resertMediaRecord() {
		// Deletes the merged file and zeroes the counters; list and pause flags are unchanged.
		FileUtils.deleteFile(voicePath);
		counter = 0;
		recordDuration = 0;
		isRecording = false;
	}

	/**
	 * 设置录音标志 唤醒线程
	 * 
	 * @param isRecording
	 */
	public void setIsRecord(boolean isRecording) {
		this.isRecording = isRecording;
		// Only true wakes the thread; false takes effect at its next lock check.
		if (isRecording) {
			synchronized (lock) {
				lock.notifyAll();
			}
		}
	}

	// 录音效果的线程
	final class RecordThread extends Thread {
		@Override
		public void run() {
			while (!interrupted()) {
				synchronized (lock) {
					// An if rather than a loop, so a single notify resumes polling; an interrupt
					// during wait ends the thread.
					if (!isRecording) {
						try {
							// 等待录音开始
							lock.wait();
						} catch (InterruptedException e) {
							return;
						}
					}
				}

				// Example: counter reaches 3 after three ticks, and the fourth tick resets it and
				// adds 1 to recordDuration.
				if (counter < 3)
					++counter;
				else {
					counter = 0;
					++recordDuration;
				}
				int amplitude = 0;
				try {
					// Fails when the recorder is null or released between segments; continue then
					// skips the sleep.
					amplitude = mMediaRecorder.getMaxAmplitude();
				} catch (Exception e) {
					// 未录音时检测时期
					continue;
				}
				if (amplitude != 0) {
					final int MAX_VU_SIZE = recorderEffectPicResources.length;
					// Example: amplitude=9600 gives ratio 16, db 24, index 6. amplitude below 1200 gives index 0.
					int ratio = amplitude / 600;
					int db = 0;// 分贝
					if (ratio > 1)
						db = (int) (20 * Math.log10(ratio));
					// The loudest reading, 32767, gives ratio 54, db 34 and index 8.
					int v = db / 4;
					if (v > MAX_VU_SIZE)
						v = MAX_VU_SIZE - 1;

					currentVoicePicIndex = v;

					// Posted because only the thread owning the ImageView may change it.
					handler.post(recordEffectRunnable);
				}

				try {
					// Sets both the refresh rate and the duration tick; an interrupt here ends the
					// thread.
					Thread.sleep(256);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	private Runnable recordEffectRunnable = new Runnable() {
		@Override
		public void run() {
			// Shows whichever index the poller stored last.
			if (null != ivEffect)
				ivEffect.setImageResource(recorderEffectPicResources[currentVoicePicIndex]);
		}
	};

}
