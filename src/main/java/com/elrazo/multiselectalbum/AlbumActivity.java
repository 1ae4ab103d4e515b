/*
 * Shows the device's image buckets in a grid and, on a tap, opens ImageGridActivity with that
 * bucket's image list and the group publish count that came in with the launching intent. onCreate
 * initialises AlbumHelper with the application context before initData asks it for the bucket
 * list, so that order has to be kept. initView then binds the list to the grid through
 * ImageBucketAdapter. The header back arrow and the hardware back key both leave the screen, but
 * only the arrow checks the application's camera action and may instead bring NotePubView forward
 * with a finish command.
 */
package com.elrazo.multiselectalbum;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import cn.teldebex.mjju.R;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.album.tools.UIhelper;
import cn.teldebex.xiaoxin.view.NotePubView;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.metroui.widget.RotateImageView;

import java.io.Serializable;
import java.util.List;

/**
 * 相册列表展示activity
 */
public class AlbumActivity extends Activity
{
    /**
     * Placeholder bitmap decoded from ic_unknown_pic in initData; being static it outlives this
     * activity and is reassigned on every onCreate.
     */
    public static Bitmap bimap;

    /*标题栏*/
    private HeaderView headerView;

    private List<ImageBucket> dataList;
    private GridView gridView;
    private ImageBucketAdapter adapter;// 自定义的适配器
    private AlbumHelper helper;
    /**
     * Intent extra key under which the tapped bucket's image list is handed to ImageGridActivity.
     */
    public static final String EXTRA_IMAGE_LIST = "imagelist";
    /**
     * Read from the key_group_pub_number extra (0 when absent) and passed on unchanged to
     * ImageGridActivity.
     */
    private int totalNum = 0;
    private RotateImageView back;

    /**
     * 返回监听器
     */
    private View.OnClickListener backListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            String onPubAction = AppContext.getInstance().getCameraAction();
            // When the camera action is "start_from_note", NotePubView is started with CLEAR_TOP,
            // so if it is already in the task the activities above it, this one included, are
            // closed; the "commond" extra carries "finish" to it.
            if ("start_from_note".equals(onPubAction))
            {
                Intent intent = new Intent(AlbumActivity.this, NotePubView.class);
                intent.putExtra("commond", "finish");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            else
            {
                UIhelper.goBack(AlbumActivity.this);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_bucket);
        // 初始化
        helper = AlbumHelper.getHelper();
        helper.init(getApplicationContext());

        totalNum = getIntent().getIntExtra("key_group_pub_number", 0);
        initData();
        initHeaderView(savedInstanceState);
        initView();
    }

    private void initData()
    {
        // The flag is passed straight to AlbumHelper; the returned list may be empty or null,
        // which initView checks first.
        dataList = helper.getImagesBucketList(true);
        bimap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_unknown_pic);
    }

    /**
     * 初始化标题栏
     * 
     */
    private void initHeaderView(Bundle savedInstanceState)
    {
        headerView = new HeaderView(this);
        headerView.onCreate(savedInstanceState);
        headerView.setTitle(R.string.album);
        back = headerView.getRivBack();
        back.setOnClickListener(backListener);
    }

    private void initView()
    {
        // 没有相册时提示并关闭
        if (CollectionUtils.isEmpty(dataList))
        {
            FoxToast.showWarning(this, R.string.warn_check_meomery, 1000);
            // finish() only schedules the close, so the grid below is still set up with the same
            // list.
            finish();
        }

        gridView = (GridView) findViewById(R.id.gridview);
        adapter = new ImageBucketAdapter(this, dataList);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Intent intent = new Intent(AlbumActivity.this, ImageGridActivity.class);
                // The bucket's imageList is cast to Serializable to fit into the intent, so its
                // runtime list type must implement Serializable or the cast throws.
                intent.putExtra(EXTRA_IMAGE_LIST, (Serializable) dataList.get(position).imageList);
                intent.putExtra("key_group_pub_number", totalNum);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The hardware back key goes straight to UIhelper.goBack without the camera-action check
        // the header arrow makes; returning true keeps the default finish from running.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            UIhelper.goBack(this);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
