/*
 * Grid adapter that shows the bitmaps in Bimp.bmp, optionally followed by one add-picture cell,
 * and fills that list in the background. update shows the loading popup in album mode and starts
 * loading, which on a pool thread decodes each remaining path of Bimp.drr, saves a compressed copy
 * and reports to handler on the main thread. The handler refreshes the grid after each picture,
 * shows a toast for a picture that could not be read, and on completion dismisses the popup in
 * album mode. getView and the pool thread share Bimp's static lists; additions to bmp are posted
 * to the main thread.
 */
package com.elrazo.multiselectalbum;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.teldebex.mjju.R;
import cn.teldebex.xiaoxin.widget.FoxToast;

import com.cysano.foxutils.tool.BitmapUtils;
import com.cysano.foxutils.tool.PhoneUtils;

import java.io.IOException;
import java.util.concurrent.Executor;

public class GridAdapter extends BaseAdapter
{
    private LayoutInflater inflater; // 视图容器
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private int selectedPosition = -1;// 选中的位置

    /**
     * With VIEW_ADD_SHOW getCount adds one cell after the pictures for the add button;
     * VIEW_ADD_HIDE shows pictures only.
     */
    public static final int VIEW_ADD_SHOW = 0x1;
    public static final int VIEW_ADD_HIDE = 0;
    private int viewFlag = VIEW_ADD_SHOW;

    /**
     * In camera mode neither update nor the completed message touches the loading popup.
     */
    public static final int CAMERA_ACTION_FLAG = 0;
    public static final int ALBUM_ACTION_FLAG = 1;
    private int action = ALBUM_ACTION_FLAG;

    private boolean shape;

    /**
     * Message codes for handler: one picture done, one picture failed with its path in obj, and
     * the whole queue done.
     */
    private final int sucessed = 1;
    private final int failed = -1;
    private final int completed = 2;
    private Executor exec = AsyncTask.THREAD_POOL_EXECUTOR;
    private LoadingWindow mLoading;
    private Context context;

    public boolean isShape()
    {
        return shape;
    }

    public void setShape(boolean shape)
    {
        this.shape = shape;
    }

    public GridAdapter(Activity context)
    {
        this.context = context;
        inflater = LayoutInflater.from(context);
        // The popup is anchored to the activity's decor view, so the activity passed in must
        // already have a window.
        mLoading = new LoadingWindow(context, context.getWindow().getDecorView());
    }

    public GridAdapter(Activity cxt, int viewFlag)
    {
        this(cxt);
        this.viewFlag = viewFlag;
    }

    public void update()
    {
        if (action == ALBUM_ACTION_FLAG)
        {
            mLoading.show();
        }
        loading();
    }

    public int getAction()
    {
        return action;
    }

    public void setAction(int action)
    {
        this.action = action;
    }

    public int getCount()
    {
        // For example 3 pictures with the add cell shown give 4 cells, the last one at position 3.
        return (viewFlag == VIEW_ADD_SHOW ? (Bimp.bmp.size() + 1) : Bimp.bmp.size());
    }

    public Object getItem(int arg0)
    {
        return null;
    }

    public long getItemId(int arg0)
    {
        return 0;
    }

    public void setSelectedPosition(int position)
    {
        selectedPosition = position;
    }

    public int getSelectedPosition()
    {
        return selectedPosition;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder = null;
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.item_published_grida, parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.item_grida_image);
            holder.btnAdd = (TextView) convertView.findViewById(R.id.btn_add_picture);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        // The position equal to bmp.size() is the add cell; with the add cell hidden getCount
        // never reaches it.
        if (position != Bimp.bmp.size())
        {
            holder.image.setImageBitmap(Bimp.bmp.get(position));
            holder.image.setVisibility(View.VISIBLE);
            holder.btnAdd.setVisibility(View.GONE);
        }
        else
        {
            holder.image.setVisibility(View.GONE);
            holder.btnAdd.setVisibility(View.VISIBLE);
            // Once nine pictures are shown, the add cell at position 9 is hidden as well.
            if (position == 9)
            {
                holder.image.setVisibility(View.GONE);
                holder.btnAdd.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case failed:
                    // msg.obj is the failed path, formatted into the class_picture_unexist
                    // message.
                    FoxToast.showException(context, String.format(context.getString(R.string.class_picture_unexist), msg.obj.toString()), 1000);
                    break;
                case sucessed:
                    notifyDataSetChanged();
                    break;
                case completed:
                    notifyDataSetChanged();
                    if (action == ALBUM_ACTION_FLAG)
                    {
                        mLoading.dismiss();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public class ViewHolder
    {
        public ImageView image;
        public TextView btnAdd;
    }

    public void loading()
    {
        exec.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs until max reaches drr.size(); max advances only after a save returns, and a
                // failed path is removed from drr instead, so each pass either advances the index
                // or shortens the list.
                while (true)
                {
                    if (Bimp.max == Bimp.drr.size())
                    {
                        Message message = new Message();
                        message.what = completed;
                        handler.sendMessage(message);
                        break;
                    }
                    else
                    {
                        String path = "";
                        try
                        {
                            Bitmap bm;
                            path = Bimp.drr.get(Bimp.max);
                            System.out.println(path);
                            bm = Bimp.revitionImageSize(path);
                            if (bm == null)
                            {
                                handler.obtainMessage(failed, path).sendToTarget();
                                Bimp.drr.remove(path);
                                // Removing the path rather than advancing max leaves the same
                                // index pointing at the next entry.
                                continue;
                            }
                            // A non-zero degree reported for the file rotates the bitmap before it
                            // is shown and saved.
                            int degree = PhoneUtils.readPictureDegree(path);
                            if (degree != 0){
                                bm = BitmapUtils.rotateBitmap(bm, degree);
                            }

                            final Bitmap added = bm;
                            // bmp is appended to only on the main thread, where getView reads it,
                            // so the cell count and the cells stay in step.
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Bimp.bmp.add(added);
                                    notifyDataSetChanged();
                                }
                            });
                            int nameStart = path.lastIndexOf("/") + 1;
                            int nameEnd = path.lastIndexOf(".");
                            // Name without folder and extension: "/a/b/pic.1.jpg" gives "pic.1";
                            // when no dot follows the last slash the whole tail is used.
                            String originalName = path.substring(nameStart, nameEnd < nameStart ? path.length() : nameEnd);
                            // The current time in milliseconds names the compressed copy; records
                            // maps the original name to it so AlbumFileUtils.fillListInDrr can put
                            // GIF originals in its place.
                            String compressedName = System.currentTimeMillis()+"";
                            Bimp.records.put(originalName, compressedName);

                            // saveBitmap also appends the saved path to Bimp.pubPicPaths, which
                            // listFiles reads later.
                            AlbumFileUtils.saveBitmap(bm, compressedName);
                            Bimp.max += 1;
                            Message message = new Message();
                            message.what = sucessed;
                            handler.sendMessage(message);
                        }
                        catch (IOException e)
                        {
                            // An IOException from decoding or saving drops the path from drr, so
                            // the loop goes on with the next entry at the same index.
                            handler.obtainMessage(failed, path).sendToTarget();
                            Bimp.drr.remove(path);
                        }
                    }
                }
            }
        });
    }
}
