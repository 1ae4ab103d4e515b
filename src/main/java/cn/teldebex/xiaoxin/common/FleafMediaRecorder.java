/*
 * Records microphone audio as AMR-NB and supports pause and resume by writing each run to its own
 * segment file under the Constants audio directory, then joining the segments into voicePath on
 * stop. Calls are expected in the order start, then any pause/resume pairs, then stop. start
 * clears the segment list, pause closes the current segment and queues its path, and resume opens
 * the next one. When an ImageView is given, a RecordThread polls the recorder's amplitude,
 * advances recordDuration and posts a level picture through the Handler. It waits on lock whenever
 * isRecording is false.
 */
package cn.teldebex.xiaoxin.common;

import android.media.MediaRecorder;
import android.os.Handler;
import android.widget.ImageView;

import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.manager.utils.Constants;

import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.tool.FileUtils;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class FleafMediaRecorder
{

    private MediaRecorder mMediaRecorder;
    private final String SUFFIX = ".amr";
    /**
     * Raised by RecordThread once every fourth tick of about 256 ms, so it counts roughly in
     * seconds. Paused time is not counted because the thread waits then.
     */
    private int recordDuration = 0;
    private RecordThread recordThread;
    private boolean isRecording = false;
    /**
     * Tick counter for RecordThread, cycling 1, 2, 3 and back to 0 on the fourth tick.
     */
    private int counter = 0;
    /**
     * Monitor RecordThread waits on while isRecording is false; setIsRecord(true) wakes it with
     * notifyAll.
     */
    private Object lock = new Object();

    private String fileLength; // 录音文件长度
    private File myRecAudioFile;

    /**
     * hasPaused stays true from the first pause until stop and selects the merge path there;
     * inThePause is true only between a pause and the next resume.
     */
    private boolean hasPaused;// 录音是否处于暂停状态
    // 为实现能够暂停录制,不得已采用合并零时文件的方式
    private boolean inThePause;// 录音是否暂停

    /**
     * Finished segment paths in recording order; its size also numbers the next segment file.
     */
    private ArrayList<String> list;

    private File mergedFile;

    private boolean isStopRecord;

    private File myRecAudioDir;

    // 录音动画
    public static final int recorderEffectPicResources[] =
    { R.drawable.bmp_recorder_active0, R.drawable.bmp_recorder_active1, R.drawable.bmp_recorder_active2,
            R.drawable.bmp_recorder_active3, R.drawable.bmp_recorder_active4, R.drawable.bmp_recorder_active5,
            R.drawable.bmp_recorder_active5, R.drawable.bmp_recorder_active5, R.drawable.bmp_recorder_active5,
            R.drawable.bmp_recorder_active5 };

    /**
     * Written by RecordThread and read by recordEffectRunnable on the Handler's thread.
     */
    private int currentVoicePicIndex = 0;

    private String voicePath;
    private ImageView ivEffect;
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so the recorder must
     * be built on a Looper thread, normally the UI thread that owns the ImageView.
     */
    private Handler handler = new Handler();

    public int getRecordDuration()
    {
        return this.recordDuration;
    }

    public FleafMediaRecorder(String voicePath)
    {
        this(null, voicePath);
    }

    public FleafMediaRecorder(ImageView ivEffect, String voicePath)
    {
        this.ivEffect = ivEffect;
        this.voicePath = voicePath;

        myRecAudioDir = new File(Constants.buildAudioPath());
        if (!myRecAudioDir.exists())
        {
            myRecAudioDir.mkdirs();
        }
        list = new ArrayList<String>();
    }

    public void start() throws IllegalStateException, IOException
    {
        // Drops paths left from an earlier recording, so the first file of this one is numbered _0
        // and the merge starts fresh.
        list.clear();
        recordStart();
    }

    public void stop()
    {
        // Once pause() has been called the audio is split into segments and must be merged.
        // Otherwise the single file from recordStart is copied to voicePath and deleted.
        if (hasPaused)
        {
            hasPaused = false; // 录音结束
            if (inThePause)
            {// 已经暂停
             // 拼接文件
                mergeSegments(list, false);
            }
            else
            {
                list.add(myRecAudioFile.getPath()); // 将最后一段录音也要先暂停
                // The running segment is stopped before merging, so its file is complete when read
                // back.
                recodeStop();
                mergeSegments(list, true);
            }
            inThePause = false;
        }
        else
        {
            // 正常结束录音
            if (null != myRecAudioFile)
            {
                // Stops the recorder directly and so expects the live recorder from start; after
                // an earlier stop mMediaRecorder is already null.
                mMediaRecorder.stop();
                mMediaRecorder.release();
                mMediaRecorder = null;
                DecimalFormat df = new DecimalFormat("#.000"); // 设置保留位数
                // Example: 512000 bytes gives 500.000K and 2097152 bytes gives 2.000M; exactly
                // 1048576 bytes still lands here as 1024.000K, and the # pattern drops a leading
                // zero, so 512 bytes gives .500K.
                if (myRecAudioFile.length() <= 1024 * 1024)
                {
                    fileLength = df.format((double) myRecAudioFile.length() / 1024) + "K";
                }
                else
                {
                    fileLength = df.format((double) myRecAudioFile.length() / 1024 / 1024) + "M";
                }
                LogUtils.d("录音文件大小：" + fileLength);
                list.add(myRecAudioFile.getPath());
                // A one-segment merge copies the file whole into voicePath and then deletes it.
                mergeSegments(list, true);
            }
        }
        // The thread exists only when an ImageView was given. Interrupting it ends run() whether
        // it is waiting, sleeping or at the loop check, and clearing the field lets the next start
        // create a new thread.
        if (recordThread != null)
        {
            recordThread.interrupt();
            recordThread = null;
            setIsRecord(false);
        }
    }

    public void resume() throws IllegalStateException, IOException
    {
        if (inThePause)
        { // 上次暂停
            // Opens a new segment numbered by list.size(); after one pause its name ends in
            // _1.amr.
            recordStart();
            inThePause = false;
            setIsRecord(true);
        }
    }

    public void pause()
    {
        // 录音暂停
        hasPaused = true;
        // Requires start first, since myRecAudioFile is null before it. A second pause without
        // resume finds the recorder already null but adds the same path to list again.
        recodeStop(); // 当前录音结束
        list.add(myRecAudioFile.getPath());
        inThePause = true; // 暂停
        setIsRecord(false);
    }

    /**
     * 是否己经开始录音？
     */
    public boolean isRecording()
    {
        return isRecording;
    }

    /**
     * Each call opens a new file named from the current time, down to the second, and the number
     * of segments before it.
     */
    private void recordStart() throws IllegalStateException, IOException
    {
        // Two starts in the same second with the same list size would reuse one file name.
        String timeStamp = DateUtils.formatNowDate("yyyy年MM月dd日HH：mm：ss");
        myRecAudioFile = new File(myRecAudioDir, timeStamp + "_" + list.size() + SUFFIX);

        mMediaRecorder = new MediaRecorder();
        mMediaRecorder.reset();
        // MediaRecorder requires source, format and encoder to be set in this order before
        // setOutputFile and prepare, and throws IllegalStateException otherwise; capture also
        // needs the RECORD_AUDIO permission.
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        mMediaRecorder.setOutputFile(myRecAudioFile.getAbsolutePath());
        mMediaRecorder.prepare();

        mMediaRecorder.start();

        // Only the first start with an ImageView creates the thread, and later segments reuse it;
        // without an ImageView, isRecording is set only through resume or setIsRecord.
        if (recordThread == null && null != ivEffect)
        {
            recordThread = new RecordThread();
            isRecording = true;
            recordThread.start();
        }
    }

    /**
     * Concatenates the segment files in list order into voicePath, then deletes them. The first
     * segment is written in full and later ones without their first 6 bytes, so segments of 1006
     * and 2006 bytes give a 3006-byte file. A failure on one segment is printed and the loop moves
     * on to the next.
     */
    public void mergeSegments(List<String> list, boolean isAddLastRecord)
    {
        mergedFile = new File(voicePath);
        if (!mergedFile.exists())
        {
            try
            {
                mergedFile.createNewFile();
            }
            catch (IOException e1)
            {
                e1.printStackTrace();
            }
        }

        FileOutputStream fileOutputStream = null;
        try
        {
            // Opening without append truncates voicePath, so each merge replaces the earlier
            // result.
            fileOutputStream = new FileOutputStream(mergedFile);
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
        }

        for (int i = 0; i < list.size(); i++)
        {
            File segmentFile = new File(list.get(i));
            LogUtils.d(list.size() + "");
            try
            {
                FileInputStream in = new FileInputStream(segmentFile);
                // For a local file, available() gives the remaining size, so one read fills the
                // buffer and the next returns -1. An empty segment gives a zero-length buffer
                // whose read returns 0, ending the loop at once.
                byte[] myByte = new byte[in.available()];
                int length = myByte.length;
                System.out.println("开始长度：" + length);
                if (i == 0)
                {
                    while (in.read(myByte) > 0)
                    {
                        fileOutputStream.write(myByte, 0, length);
                    }
                }
                else
                {
                    // 后续片段跳过 6 字节的 AMR 文件头
                    while (in.read(myByte) > 0)
                    {
                        fileOutputStream.write(myByte, 6, length - 6);
                    }
                }
                fileOutputStream.flush();
                in.close();
                System.out.println("合成文件长度：" + mergedFile.length());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        try
        {
            fileOutputStream.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        deleteListRecord(isAddLastRecord);
    }

    /**
     * 删除零时的录音文件
     * 
     * @param isAddLastRecord
     */
    private void deleteListRecord(boolean isAddLastRecord)
    {
        for (int i = 0; i < list.size(); i++)
        {
            File segmentFile = new File(list.get(i));
            if (segmentFile.exists())
            {
                segmentFile.delete();
            }
        }
        if (isAddLastRecord)
        {
            myRecAudioFile.delete();
        }
    }

    /**
     * 结束录音
     */
    private void recodeStop()
    {
        // isStopRecord keeps its default false in this class, so the guard reduces to a non-null
        // recorder, and calls after release do nothing.
        if (mMediaRecorder != null && !isStopRecord)
        {
            mMediaRecorder.stop();
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }

    public void onDestroy()
    {

        // Ends the live segment without merging, so nothing reaches voicePath, and interrupts the
        // thread while keeping its reference.
        recodeStop();

        if (recordThread != null)
        {
            recordThread.interrupt();
        }
    }

    public void resertMediaRecord()
    {
        // Removes the merged file and zeroes the duration counters; segment list and pause flags
        // are left as they are.
        FileUtils.deleteFile(voicePath);
        counter = 0;
        recordDuration = 0;
        isRecording = false;
    }

    public void setIsRecord(boolean isRecording)
    {
        this.isRecording = isRecording;
        // Only true notifies; false simply lets the thread block on its next pass through the
        // lock.
        if (isRecording)
        {
            synchronized (lock)
            {
                lock.notifyAll();
            }
        }
    }

    // 录音效果的线程
    final class RecordThread extends Thread
    {
        @Override
        public void run()
        {
            while (!interrupted())
            {
                synchronized (lock)
                {
                    // wait releases lock until setIsRecord(true) notifies, and an interrupt while
                    // waiting ends the thread. Because this is an if, one wake-up is enough to
                    // resume polling.
                    if (!isRecording)
                    {
                        try
                        {
                            lock.wait();
                        }
                        catch (InterruptedException e)
                        {
                            return;
                        }
                    }
                }

                // Example: three ticks take counter to 3, and the fourth resets it and adds 1 to
                // recordDuration, giving about 4 × 256 ms per unit.
                if (counter < 3)
                    ++counter;
                else
                {
                    counter = 0;
                    ++recordDuration;
                }
                int amplitude = 0;
                try
                {
                    // Throws when the recorder is null or released between segments; continue then
                    // skips the sleep and returns straight to the isRecording check.
                    amplitude = mMediaRecorder.getMaxAmplitude();
                }
                catch (Exception e)
                {
                    continue;
                }
                // getMaxAmplitude reports the peak since its previous call, and a zero reading
                // leaves the shown picture unchanged.
                if (amplitude != 0)
                {
                    final int MAX_VU_SIZE = recorderEffectPicResources.length;
                    // Example: amplitude=9600 gives ratio 16, db 24, v 6. amplitude below 1200 gives v 0. amplitude=32767
                    // gives ratio 54, db 34, v 8.
                    int ratio = amplitude / 600;
                    int db = 0;// 分贝
                    if (ratio > 1)
                        db = (int) (20 * Math.log10(ratio));
                    int v = db / 4;
                    if (v > MAX_VU_SIZE)
                        v = MAX_VU_SIZE - 1;

                    currentVoicePicIndex = v;

                    // The picture change is posted because the ImageView must be touched on the
                    // thread that owns it.
                    handler.post(recordEffectRunnable);
                }

                try
                {
                    // This sleep sets both the picture refresh rate and the duration tick; an
                    // interrupt here ends the thread.
                    Thread.sleep(256);
                }
                catch (InterruptedException e)
                {
                    return;
                }
            }
        }
    }

    private Runnable recordEffectRunnable = new Runnable()
    {

        @Override
        public void run()
        {
            if (null != ivEffect)
                ivEffect.setImageResource(recorderEffectPicResources[currentVoicePicIndex]);
        }
    };

}
