/*
 * Holds the process-wide picture selection state shared by the album screens as static fields,
 * plus helpers to shrink an image and clean up files. GridAdapter.loading walks drr from index
 * max, adds each decoded bitmap to bmp, maps its original name to a timestamp name in records and
 * saves a copy whose path lands in pubPicPaths. max therefore counts the drr entries already
 * processed. destory and clearRecords recycle the bitmaps and delete files, each deletion followed
 * by a media scan broadcast so the gallery updates.
 */
package com.elrazo.multiselectalbum;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import cn.teldebex.xiaoxin.AppContext;

import com.cysano.foxutils.tool.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Bimp
{
    /**
     * Index into drr of the next picture to load; GridAdapter.loading stops when it equals
     * drr.size().
     */
    public static int max = 0;

    public static boolean act_bool = true;

    public static List<Bitmap> bmp = new ArrayList<Bitmap>();

    /*已选图片路径*/
    public static List<String> drr = new ArrayList<String>();

    /*压缩后待上传的图片路径*/
    public static List<String> pubPicPaths = new ArrayList<String>();

    //key--->原图文件名  value--->压缩后文件名(时间戳)
    public static Map<String, String> records = new HashMap<String, String>();

    /**
     * Camera originals, deleted by both destory and clearRecords.
     */
    public static List<String> oriCameraPaths = new ArrayList<String>();

    /**
     * 压缩到1000px最长边
     * @param path
     * @return
     * @throws IOException
     */
    public static Bitmap revitionImageSize(String path) throws IOException
    {
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(new File(path)));
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the bounds first, then finds the smallest shift that brings both sides to
        // 1000 or less: a 4000x3000 picture needs i=2, so inSampleSize 4 yields about 1000x750.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(in, null, options);
        in.close();
        int i = 0;
        while (true)
        {
            if (options.outWidth >> i <= 1000 && options.outHeight >> i <= 1000)
            {
                break;
            }
            i++;
        }
        // A second stream is opened because the bounds pass has already read through the first.
        BufferedInputStream in1 = new BufferedInputStream(new FileInputStream(new File(path)));
        options.inSampleSize = (int) Math.pow(2.0D, i);
        options.inJustDecodeBounds = false;
        // Returns null when the file cannot be decoded; GridAdapter treats that as a failed
        // picture.
        Bitmap bitmap = BitmapFactory.decodeStream(in1, null, options);
        in1.close();
        return bitmap;
    }

    /*删除所有压缩文件和拍照原图，然后清空记录*/
    public static void destory()
    {
        // Bitmaps are recycled before the list is cleared, so no view may still be drawing them;
        // drr and max are reset only when bmp was non-empty.
        if (bmp.size() > 0)
        { // 回收缓存的位图
            Bitmap b;
            for (Iterator iterator = bmp.iterator(); iterator.hasNext();)
            {
                b = (Bitmap) iterator.next();
                b.recycle();
            }
            bmp.clear();
            drr.clear();
            max = 0;
        }
        // Both compressed copies and camera originals are deleted here, whereas clearRecords
        // deletes only camera originals and forgets the compressed paths.
        for (String imgFileName : pubPicPaths)
        {
            FileUtils.deleteFile(imgFileName);
            scanPhoto(AppContext.getInstance(), imgFileName);
        }
        for (String imgFileName : oriCameraPaths)
        {
            FileUtils.deleteFile(imgFileName);
            scanPhoto(AppContext.getInstance(), imgFileName);
        }
        pubPicPaths.clear();
        oriCameraPaths.clear();
    }

    /*删除指定的文件*/
    public static void destory(List<String> stringsList)
    {
        // Deletes just the given paths and leaves every static list untouched.
        for (String imgFileName : stringsList)
        {
            FileUtils.deleteFile(imgFileName);
            scanPhoto(AppContext.getInstance(), imgFileName);
        }
    }

    /**
     * 清空所有的缓存文件
     */
    public static void clearRecords()
    {
        if (bmp.size() > 0)
        { // 回收缓存的位图
            Bitmap b;
            for (Iterator iterator = bmp.iterator(); iterator.hasNext();)
            {
                b = (Bitmap) iterator.next();
                b.recycle();
            }
            bmp.clear();
            drr.clear();
            pubPicPaths.clear();
            max = 0;
        }
        for (String imgFileName : oriCameraPaths)
        {
            FileUtils.deleteFile(imgFileName);
            scanPhoto(AppContext.getInstance(), imgFileName);
        }
        oriCameraPaths.clear();
    }

    /**
     * 让Gallery上能马上看到该图片
     */
    public static void scanPhoto(Context ctx, String fileName)
    {
        // Asks the media scanner to rescan the path so the media store reflects the new or removed
        // file.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(Uri.fromFile(new File(fileName)));
        ctx.sendBroadcast(mediaScanIntent);
    }
}
