/*
 * Writes compressed JPEG copies of selected pictures into a folder on external storage and builds
 * the upload lists from them. saveBitmap records each written path in Bimp.pubPicPaths, and
 * listFiles turns that list back into File objects. fillListInDrr joins those with any GIF
 * originals from Bimp.drr, skipping a compressed file whose name Bimp.records maps to one of those
 * GIFs, and fillListInDir wraps the result as FoxBitmap entries. The other methods are small
 * helpers over paths under SDPATH.
 */
package com.elrazo.multiselectalbum;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import cn.teldebex.mjju.R;
import cn.teldebex.xiaoxin.AppContext;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.model.FoxBitmap;
import com.cysano.foxutils.tool.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AlbumFileUtils
{
    /**
     * Root folder for compressed copies, evaluated once when the class loads; every helper here
     * prefixes its name argument with it.
     */
    public static String SDPATH = Environment.getExternalStorageDirectory() + "/formats/";

    public static File saveBitmap(Bitmap bm, String picName) throws IOException
    {
        File file = null;
        try
        {
            // An empty name makes both helpers act on SDPATH itself.
            if (!isFileExist(""))
            {
                createSDDir("");
            }
            // The path is listed in pubPicPaths before writing. On FileNotFoundException it is
            // removed again, but the File is still returned. Other IOExceptions remove it too and
            // propagate.
            String path = SDPATH + picName + ".JPEG";
            Bimp.pubPicPaths.add(path);
            file = new File(path);
            FileOutputStream out = new FileOutputStream(file);
            try
            {
                // Quality 90 of 100; the file always gets the .JPEG suffix whatever the source
                // format was.
                bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.flush();
            }
            catch (IOException e)
            {
                Bimp.pubPicPaths.remove(path);
                throw e;
            }
            finally
            {
                // Closing in finally covers both the success and the failure path.
                out.close();
            }
            Log.e("", "已经保存");
        }
        catch (FileNotFoundException e)
        {
            Bimp.pubPicPaths.remove(SDPATH + picName + ".JPEG");
            e.printStackTrace();
        }
        return file;
    }

    public static File createSDDir(String dirName) throws IOException
    {
        File dir = new File(SDPATH + dirName);
        // mkdir makes only the last path segment; when storage is not mounted nothing is created,
        // yet the File is still returned.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            System.out.println("createSDDir:" + dir.getAbsolutePath());
            System.out.println("createSDDir:" + dir.mkdir());
        }
        return dir;
    }

    public static boolean isFileExist(String fileName)
    {
        File file = new File(SDPATH + fileName);
        file.isFile();
        // True for files and folders alike, since only exists() decides the result.
        return file.exists();
    }

    public static void delFile(String fileName)
    {
        File file = new File(SDPATH + fileName);
        // Only regular files are deleted; a folder of that name is left as it is.
        if (file.isFile())
        {
            file.delete();
        }
        file.exists();
    }

    private static String getFileNameNoExt(File file)
    {
        String fileName = file.getName();
        // Everything from the first dot on is dropped, so "a.b.jpg" gives "a"; a name with no dot
        // makes indexOf return -1 and substring throw.
        return fileName.substring(0, fileName.indexOf("."));
    }

    public static List<File> fillListInDrr(AppContext appContext)
    {
        List<File> files = new ArrayList<File>();
        List<String> fileNames = new ArrayList<String>();
        // Null entries are skipped, and only GIF originals that still exist are taken as they are;
        // their compressed names are collected so the compressed copies of those GIFs are left out
        // below.
        for (String path : Bimp.drr)
        {
            if (path == null)
            {
                continue;
            }
            String ext = FileUtils.getExt(path);
            if ("gif".equals(ext))
            {
                File file = new File(path);
                if (file.exists())
                {
                    files.add(file);
                    String srcName = getFileNameNoExt(file);
                    // records is keyed by the source name without extension, as
                    // GridAdapter.loading writes it; a missing key adds null, which matches no
                    // file name.
                    String compressedName = Bimp.records.get(srcName);
                    fileNames.add(compressedName);
                }
            }
        }
        for (File file : listFiles())
        {
            // Compressed copies are matched by name without extension: a file named 123.JPEG is
            // skipped when 123 was recorded for one of the GIFs.
            if (file == null || fileNames.contains(AlbumFileUtils.getFileNameNoExt(file)))
            {
                continue;
            }
            files.add(file);
        }
        return files;
    }

    public static List<FoxBitmap> fillListInDir(AppContext appContext)
    {
        int index = 0;
        List<FoxBitmap> list = new ArrayList<FoxBitmap>();
        if (!CollectionUtils.isEmpty(AlbumFileUtils.fillListInDrr(appContext)))
        {
            // Each call builds a fresh list, so the files iterated here are the same set the
            // emptiness check above looked at.
            for (File file : AlbumFileUtils.fillListInDrr(appContext))
            {
                String picturePath = file.getPath();
                String pictureId = StringUtils.getUUID();
                String ext = FileUtils.getExt(picturePath);
                FoxBitmap bitmap = new FoxBitmap();
                bitmap.setId(pictureId + "." + ext);
                // Size is in kilobytes, rounded: a 1536-byte file gives 1.5, which rounds to 2.
                bitmap.setSize(Math.round(file.length() / 1024F));
                bitmap.setUri(picturePath);
                String namePrefix = appContext.getString(R.string.sys_picture_from_android,
                    appContext.getDevicesInfo());
                index++;
                // The display name is the localized prefix with the device info, then a 1-based
                // running index and the extension, so the third file ends in 3 followed by its
                // extension; the id is a new UUID on every call.
                bitmap.obj = namePrefix + index + "." + ext;
                list.add(bitmap);
            }
        }
        return list;
    }

    public static List<File> listFiles()
    {
        List<File> files = new ArrayList<File>();
        // Paths are turned into File objects without checking that they exist.
        for (String path : Bimp.pubPicPaths)
        {
            files.add(new File(path));
        }
        return files;
    }

    //判断文件是否存在
    public static boolean fileIsExists(String imagePath)
    {
        try
        {
            File f = new File(imagePath);
            // Any exception while building or checking the File, such as from a null path, is
            // reported as false.
            if (!f.exists())
            {
                return false;
            }
            else
                return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
