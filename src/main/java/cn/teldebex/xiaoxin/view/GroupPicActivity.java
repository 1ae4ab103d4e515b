/*
 * Shows the pictures of one group album in a paged grid, with pull-to-refresh, a "load more"
 * footer and a multi-select delete mode. The album and forum arrive as intent extras; init builds
 * the header, wires the listeners and starts a header refresh, whose listener calls freshData for
 * page 1. Scrolling to the end shows the footer, and a click on it calls loadMoreData to append
 * the next page. In edit mode, deletePicturesItems holds one selection flag per entry of
 * picturesList. A delete request goes through GroupDelPicTask and ends with a "pic" broadcast on
 * GroupPicUpdateManager, whose observers (this activity among them, from onCreate to onDestroy)
 * refresh through update.
 */
package cn.teldebex.xiaoxin.view;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.bean.BeanFactory;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.dorrolor.foxioc.xmlbeanfactory.XmlBeanFactory;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.model.DeletePicturesItem;
import cn.teldebex.xiaoxin.album.model.GroupAlbumListModel;
import cn.teldebex.xiaoxin.album.model.GroupAlbumModel;
import cn.teldebex.xiaoxin.album.model.GroupDeleteNoticeModel;
import cn.teldebex.xiaoxin.album.task.BaseTask;
import cn.teldebex.xiaoxin.album.task.GetGroupPicTask;
import cn.teldebex.xiaoxin.album.task.GroupDelPicTask;
import cn.teldebex.xiaoxin.album.task.GroupPicUpdateManager;
import cn.teldebex.xiaoxin.manager.dto.ForumDTO;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.widget.BottomPopuWindow;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.PullToRefreshGridView;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.model.FoxBitmap;
import com.cysano.foxutils.tool.HttpUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements Observer so GroupPicUpdateManager can tell this screen to reload after pictures
 * change elsewhere.
 */
public class GroupPicActivity extends FoxIocActivity implements Observer {

    /**
     * Holds the most recently started fetch task; freshData and loadMoreData each replace it with
     * a new GetGroupPicTask.
     */
    private GetGroupPicTask mTask;

    @ViewInject(id = R.id.class_picture_pulltofresh)
    private PullToRefreshGridView pullToRefreshGridView;
    @ViewInject(id = R.id.widget_class_pics_album_gridview)
    GridView gridView;
    @ViewInject(id = R.id.widget_class_pics_footerviewer)
    private View footViewer;
    /**
     * Backing list for MyAdapter: grid position i shows picturesList.get(i), and the delete logic
     * addresses it by the same index.
     */
    private List<GroupAlbumListModel> picturesList = new ArrayList<GroupAlbumListModel>();
    /**
     * Selection flags for edit mode, cleared on cancel and rebuilt by initDeletePicturesItems.
     */
    private List<DeletePicturesItem> deletePicturesItems = new ArrayList<DeletePicturesItem>();
    private BitmapManager bitmapManager;
    private HttpUtils httpUtils;
    private BeanFactory beanFactory;

    /**
     * Last page requested: reset to 1 by a successful refresh, raised before a load-more request,
     * lowered again if that request fails, and recomputed after a delete.
     */
    private int page = 1;
    /**
     * Page size sent with every request; a page shorter than this marks the end of the album.
     */
    private int limit = 24;
    /**
     * Set from the size of the last non-empty page, and read by the scroll listener to decide
     * whether the footer may appear.
     */
    private boolean hasMore = true;

    @ViewInject(id = R.anim.circle)
    private Animation animLoading;
    @ViewInject(id = R.id.more_loading)
    private ImageView moreLoading;
    @ViewInject(id = R.id.tv_more)
    private TextView tv_more;
    private MyAdapter adapter;
    /**
     * 是否处于编辑状态
     */
    private boolean isEditState = false;
    private final static int SUPER_POWER = 1;
    private final static int UPLOAD_POWER = 0;
    /**
     * Copied from the album extra in init.
     */
    public long id = 0;

    /**
     * Intent extra key used both to read the album here and to forward it to the publish and
     * album-create screens.
     */
    private final String ALBUM = "album";

    private HeaderView headerView;
    @ViewInject(id = R.id.widget_album_bottom)
    private View editLinearLayout;
    @ViewInject(id = R.id.widget_album_bottom_cancle)
    private Button cancleButton;
    @ViewInject(id = R.id.widget_album_bottom_delete)
    private Button deleteButton;

    @ViewInject(id = R.id.gridview_container)
    private View gridViewContainer;
    @ViewInject(id = R.id.refresh_page)
    private View errFreshView;
    @ViewInject(id = R.id.view_http_err)
    private View erroView;
    @ViewInject(id = R.id.view_load_fail)
    private View nodataView;
    AppContext appContext;

    /**
     * Filled from the intent in init; init calls methods on both this and forumDTO, so both extras
     * must be present when the activity starts.
     */
    GroupAlbumListModel albumModel;
    ForumDTO forumDTO;
    BottomPopuWindow bottomPopuWindow;

    /**
     * Registers as an observer before init, so a "pic" broadcast sent after the first load still
     * reaches update.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_pic_view);
        appContext = (AppContext) getApplication();
        GroupPicUpdateManager.getInstance().addObserver(this);
        init(savedInstanceState);
    }

    /**
     * The beanFactory null check means the XML bean factory and httpUtils are created only on the
     * first call. The header action text follows member type, then ownership: member type "1" or
     * "2" gets album_plus; otherwise the album owner gets album_plus, an album whose uid is not
     * "-1" gets album_upload, and the button is hidden for the rest. onPlusClickListener repeats
     * the same branching to choose what the click does.
     */
    private void init(Bundle savedInstanceState) {
        albumModel = (GroupAlbumListModel) getIntent().getSerializableExtra(ALBUM);
        forumDTO = getIntent().getParcelableExtra("key_forum_dto");
        id = albumModel.getId();
        bitmapManager = appContext.getBitmapManager();
        if (beanFactory == null) {
            beanFactory = new XmlBeanFactory(getBeanLocation(), getApplicationContext());
            httpUtils = (HttpUtils) beanFactory.getBean("httpUtils");
        }

        headerView = new HeaderView(this);
        headerView.onCreate(savedInstanceState);
        headerView.setOnButtonClickListener(onbackClickListener);
        headerView.getOperateTextView().setOnClickListener(onPlusClickListener);
        headerView.getOperateTextView().setVisibility(View.VISIBLE);
        if ("1".equals(forumDTO.getMemberType()) || "2".equals(forumDTO.getMemberType())) {
            headerView.getOperateTextView().setText(R.string.album_plus);
        } else {
            if (appContext.getHost().getId().equals(albumModel.getUid())) {
                headerView.getOperateTextView().setText(R.string.album_plus);
            } else {
                if (!"-1".equals(albumModel.getUid())) {
                    headerView.getOperateTextView().setText(R.string.album_upload);
                } else {
                    headerView.getOperateTextView().setVisibility(View.GONE);
                }
            }
        }
        headerView.setTitle(albumModel.getName());

        deleteButton.setOnClickListener(onClickListener);
        cancleButton.setOnClickListener(onClickListener);
        pullToRefreshGridView.setOnHeaderRefreshListener(headerRefreshListener);

        adapter = new MyAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnScrollListener(onScrollListener);
        footViewer.setOnClickListener(onClickListener);
        errFreshView.setOnClickListener(freshClickListener);
        // Starts the first load through the pull-to-refresh header; the header listener set above
        // answers by calling freshData.
        pullToRefreshGridView.headerRefreshing();
    }

    /**
     * Handles page-1 results. The list is replaced only when the result holds pictures, so an
     * empty refresh leaves the old grid in place. The no-data view is checked before isSuccess, so
     * it appears when nothing is loaded and nothing came back, whether or not the call succeeded.
     */
    private BaseTask.TaskListener<GroupAlbumModel> taskFreshListener = new BaseTask.TaskListener<GroupAlbumModel>() {

        @Override
        public void onSucess(GroupAlbumModel result) {
            if (picturesList.size() == 0 && CollectionUtils.isEmpty(result.getList())) {
                nodataView.setVisibility(View.VISIBLE);
                gridViewContainer.setVisibility(View.GONE);
            }
            if (!result.isSuccess()) {
                FoxToast.showWarning(GroupPicActivity.this, result.getMsg(), 1000);
                pullToRefreshGridView.onHeaderRefreshComplete();
            } else {
                if (!CollectionUtils.isEmpty(result.getList())) {
                    // Replacing rather than appending: after 30 pictures had been loaded, a
                    // refresh returning 24 leaves exactly those 24 and page back at 1.
                    picturesList.clear();
                    picturesList.addAll(result.getList());
                    page = 1;
                    // Rebuilds the flags to match the new list size, since the old flags were
                    // indexed against the replaced list.
                    if (isEditState) {
                        initDeletePicturesItems();
                    }
                    // With limit 24, a page of 24 keeps hasMore true and a page of 10 sets it
                    // false.
                    if (result.getList().size() < limit) {
                        hasMore = false;
                    } else {
                        hasMore = true;
                    }
                }
                pullToRefreshGridView.onHeaderRefreshComplete();
                adapter.notifyDataSetChanged();

            }
        }

        @Override
        public void onFailed(AlbumConnectException exception) {
            pullToRefreshGridView.onHeaderRefreshComplete();
            FoxToast.showWarning(GroupPicActivity.this, exception.getCause().getMessage(), Toast.LENGTH_SHORT);
            if (picturesList.size() == 0) {
                erroView.setVisibility(View.VISIBLE);
                gridViewContainer.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Handles load-more results, appending to picturesList instead of replacing it.
     */
    private BaseTask.TaskListener<GroupAlbumModel> taskListener = new BaseTask.TaskListener<GroupAlbumModel>() {

        @Override
        public void onFailed(AlbumConnectException exception) {
            FoxToast.showWarning(GroupPicActivity.this, exception.getCause().getMessage(), Toast.LENGTH_SHORT);
            // Undoes the increment from loadMoreData, so the next footer click asks for the same
            // page again.
            page--;
            moreLoading.clearAnimation();
            moreLoading.setVisibility(View.GONE);
            tv_more.setText(getString(R.string.more));
        }

        @Override
        public void onSucess(GroupAlbumModel result) {
            tv_more.setText(appContext.getString(R.string.more));
            moreLoading.clearAnimation();
            moreLoading.setVisibility(View.GONE);
            // The footer is hidden on every result; the scroll listener shows it again once the
            // grid reaches the end and hasMore is true.
            footViewer.setVisibility(View.GONE);
            if (!result.isSuccess()) {
                FoxToast.showWarning(GroupPicActivity.this, result.getMsg(), 1000);
            } else {
                if (!CollectionUtils.isEmpty(result.getList())) {
                    for (GroupAlbumListModel model : result.getList()) {
                        // Skips items already in the list (by equals), so a page that overlaps
                        // loaded content adds no duplicate cells.
                        if (!picturesList.contains(model)) {
                            picturesList.add(model);
                        }
                    }
                    // Pads the selection flags in edit mode so both lists keep the same size: with
                    // 24 pictures loaded and 24 more appended, 24 new unselected flags bring it to
                    // 48.
                    while (isEditState && deletePicturesItems.size() < picturesList.size()) {
                        deletePicturesItems.add(new DeletePicturesItem());
                    }
                    if (result.getList().size() < limit) {
                        hasMore = false;
                    } else {
                        hasMore = true;
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Shows the load-more footer when the last grid cell is visible and hides it otherwise.
     */
    private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

        // Set on the first touch scroll and not cleared by this listener, so the footer cannot
        // appear before the user has dragged the grid at least once.
        private boolean isScrolling = false;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                isScrolling = true;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {
            // 判断滚动到底部
            if (firstVisibleItem + visibleItemCount == totalItemCount) {
                // For example, with first visible item 20, 4 visible and 24 in total, 20 + 4 ==
                // 24, so the end is reached and the footer appears if hasMore is true.
                if (isScrolling && hasMore && footViewer.getVisibility() == View.GONE) {
                    footViewer.setVisibility(View.VISIBLE);
                }
            } else {
                if (footViewer.getVisibility() == View.VISIBLE) {
                    footViewer.setVisibility(View.GONE);
                }
            }
        }
    };

    private HeaderView.OnButtonClickListener onbackClickListener = new HeaderView.OnButtonClickListener() {

        @Override
        public boolean onClick(View view) {
            finish();
            return true;
        }
    };

    /**
     * Chooses the header action by the same rules as init. Members of type "1" or "2" get a popup:
     * albums with uid "-1" offer album_pictures_system, and others offer album_pictures_edit.
     * Other users who own the album get group_pictures_edit, and anyone else goes straight to the
     * publish screen. Each popup's list positions are read by the listener attached to it.
     */
    private View.OnClickListener onPlusClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if ("1".equals(forumDTO.getMemberType()) || "2".equals(forumDTO.getMemberType())) {
                if ("-1".equals(albumModel.getUid())) {
                    bottomPopuWindow = new BottomPopuWindow(GroupPicActivity.this, headerView
                            .getRBTextview());
                    bottomPopuWindow.setListViewItemListener(popuItemSystemListener);
                    bottomPopuWindow.setInitAdapter(Arrays.asList(getResources().getStringArray(
                            R.array.album_pictures_system)));
                    bottomPopuWindow.show();
                } else {
                    bottomPopuWindow = new BottomPopuWindow(GroupPicActivity.this, headerView
                            .getRBTextview());
                    bottomPopuWindow.setListViewItemListener(popuItemClickListener);
                    bottomPopuWindow.setInitAdapter(Arrays.asList(getResources().getStringArray(
                            R.array.album_pictures_edit)));
                    bottomPopuWindow.show();
                }
            } else {
                if (appContext.getHost().getId().equals(albumModel.getUid())) {
                    bottomPopuWindow = new BottomPopuWindow(GroupPicActivity.this, headerView
                            .getRBTextview());
                    bottomPopuWindow.setInitAdapter(Arrays.asList(getResources().getStringArray(
                            R.array.group_pictures_edit)));
                    bottomPopuWindow.setListViewItemListener(upPopuItemClickListener);
                    bottomPopuWindow.show();
                } else {
                    Intent intent = new Intent();
                    intent.putExtra(ALBUM, albumModel);
                    intent.putExtra("key_forum_dto", forumDTO);
                    intent.setClass(GroupPicActivity.this, GroupPublishPicture.class);
                    startActivity(intent);

                }
            }
        }
    };

    /**
     * Shared by the footer, cancel and delete buttons, told apart by view id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.widget_class_pics_footerviewer:
                loadMoreData();
                break;
            case R.id.widget_album_bottom_cancle:
                editLinearLayout.setVisibility(View.GONE);
                // Flags are cleared and isEditState is dropped before the adapter is invalidated,
                // so the redraw takes the non-edit branch of getView and removes every checkmark.
                deletePicturesItems.clear();
                isEditState = false;
                adapter.notifyDataSetInvalidated();
                break;
            case R.id.widget_album_bottom_delete:
                initDeletePicturesTask();
                break;

            default:
                break;
            }
        }
    };

    private AdapterView.OnItemClickListener gridViewOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        }
    };
    /**
     * Menu for albums with uid "-1": position 0 enters edit mode, and 1 only closes the popup.
     */
    private android.widget.AdapterView.OnItemClickListener popuItemSystemListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (position) {
            case 0:
                bottomPopuWindow.dismiss();
                if (picturesList.size() != 0) {
                    editLinearLayout.setVisibility(View.VISIBLE);
                    // The flags are built before isEditState turns true, because getView and the
                    // click handler index deletePicturesItems as soon as edit mode is on; an empty
                    // album leaves edit mode off.
                    initDeletePicturesItems();
                    isEditState = true;
                }
                break;
            case 1:
                bottomPopuWindow.dismiss();
                break;
            default:
                break;
            }
        }
    };
    /**
     * Menu for member types "1" and "2" on other albums. Position 0 opens publishing, 1 opens
     * GroupAlbumCreateAcitivity with the current album, 2 enters edit mode under the same
     * empty-list guard, and 3 only closes the popup.
     */
    private android.widget.AdapterView.OnItemClickListener popuItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (position) {
            case 0:
                Intent intent = new Intent();
                intent.putExtra(ALBUM, albumModel);
                intent.putExtra("key_forum_dto", forumDTO);
                intent.setClass(GroupPicActivity.this, GroupPublishPicture.class);
                startActivity(intent);
                bottomPopuWindow.dismiss();
                break;
            case 1:
                Intent intent2 = new Intent();
                intent2.setClass(GroupPicActivity.this, GroupAlbumCreateAcitivity.class);
                intent2.putExtra(ALBUM, albumModel);
                intent2.putExtra("key_forum_dto", forumDTO);
                startActivity(intent2);
                bottomPopuWindow.dismiss();

                break;
            case 2:
                bottomPopuWindow.dismiss();
                if (picturesList.size() != 0) {
                    editLinearLayout.setVisibility(View.VISIBLE);
                    initDeletePicturesItems();
                    isEditState = true;
                }
                break;
            case 3:
                bottomPopuWindow.dismiss();
                break;

            default:
                break;
            }

        }
    };
    /**
     * Owner menu for other users: publish at 0, GroupAlbumCreateAcitivity at 1, and close at 2;
     * this menu has no edit mode.
     */
    private android.widget.AdapterView.OnItemClickListener upPopuItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (position) {
            case 0:
                Intent intent = new Intent();
                intent.putExtra(ALBUM, albumModel);
                intent.putExtra("key_forum_dto", forumDTO);
                intent.setClass(GroupPicActivity.this, GroupPublishPicture.class);
                startActivity(intent);
                bottomPopuWindow.dismiss();
                break;
            case 1:
                Intent intent2 = new Intent();
                intent2.setClass(GroupPicActivity.this, GroupAlbumCreateAcitivity.class);
                intent2.putExtra(ALBUM, albumModel);
                intent2.putExtra("key_forum_dto", forumDTO);
                startActivity(intent2);
                bottomPopuWindow.dismiss();

                break;
            case 2:
                bottomPopuWindow.dismiss();
                break;
            default:
                break;
            }

        }
    };

    /**
     * Pull-down gesture and programmatic headerRefreshing both end up reloading page 1 here.
     */
    private PullToRefreshGridView.OnHeaderRefreshListener headerRefreshListener = new PullToRefreshGridView.OnHeaderRefreshListener() {

        @Override
        public void onHeaderRefresh(PullToRefreshGridView view) {

            freshData();

        }
    };
    /**
     * Retry button on the error view; it reuses the header refresh path, so the same listener and
     * spinner apply.
     */
    private View.OnClickListener freshClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            pullToRefreshGridView.headerRefreshing();

        }
    };

    /**
     * Restores the grid before the request so a retry after an error or an empty result shows the
     * refresh state. It always asks for page 1 and leaves the page field for taskFreshListener to
     * reset.
     */
    private void freshData() {
        erroView.setVisibility(View.GONE);
        nodataView.setVisibility(View.GONE);
        gridViewContainer.setVisibility(View.VISIBLE);
        mTask = new GetGroupPicTask(this);
        mTask.setTaskListener(taskFreshListener);

        // Arguments are forum id, field id, album id, page and page size, all passed as long.
        mTask.execute(forumDTO.getId(), forumDTO.getFieldId(), albumModel.getId(), (long) 1, (long) limit);

    }

    /**
     * Shows the spinner and "loading" text, then requests the next page: with page at 2, the
     * request asks for page 3. taskListener restores the text and lowers page again on failure.
     */
    private void loadMoreData() {
        moreLoading.setVisibility(View.VISIBLE);
        moreLoading.startAnimation(animLoading);
        tv_more.setText(getString(R.string.loading));
        page++;
        mTask = new GetGroupPicTask(this);
        mTask.setTaskListener(taskListener);
        mTask.execute(forumDTO.getId(), forumDTO.getFieldId(), albumModel.getId(), (long) page, (long) limit);
    }

    /**
     * Cells are bound by position straight from picturesList and deletePicturesItems; getItem and
     * getItemId are not used by this screen.
     */
    class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {

            return picturesList.size();
        }

        @Override
        public Object getItem(int position) {

            return null;
        }

        @Override
        public long getItemId(int position) {

            return 0;
        }

        /**
         * Reuses recycled cells through ViewHolder. The click listener is set again on every bind
         * so the captured position always matches the row being shown.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = View.inflate(GroupPicActivity.this, R.layout.item_image_grid, null);
                viewHolder.iv = (ImageView) convertView.findViewById(R.id.image);
                viewHolder.selected = (ImageView) convertView.findViewById(R.id.isselected);
                viewHolder.text = (TextView) convertView.findViewById(R.id.item_image_grid_text);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final ViewHolder holder = viewHolder;
            viewHolder.iv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (isEditState) {
                        // deletePicturesItems is indexed in parallel with picturesList. It is
                        // filled when edit mode starts and kept in step as pages load. While
                        // isEditState is true, both lists must have the same size, or
                        // get(position) throws IndexOutOfBoundsException.
                        if (deletePicturesItems.get(position).isSelected) {
                            deletePicturesItems.get(position).isSelected = false;
                            holder.selected.setImageResource(ImageView.NO_ID);
                            holder.text.setBackgroundColor(Color.TRANSPARENT);

                        } else {
                            deletePicturesItems.get(position).isSelected = true;
                            holder.selected
                                    .setImageResource(R.drawable.img_checkbox_multiselect_checked);
                            holder.text.setBackgroundResource(R.drawable.bgd_relatly_line);

                        }

                    } else {

                        showLargePicture(position);
                    }
                }
            });

            // 让它自动加载图片
            bitmapManager.loadBitmap(getPictureUrl(picturesList.get(position).getrId() + ""),
                    getSavaPath(picturesList.get(position).getrId() + ""),
                    picturesList.get(position).getrId() + "", viewHolder.iv);

            // Every bind sets the checkmark state explicitly, because a recycled cell may still
            // show the state of the picture it held before.
            if (isEditState) {
                if (deletePicturesItems.get(position).isSelected) {
                    viewHolder.selected.setImageResource(R.drawable.img_checkbox_multiselect_checked);
                    viewHolder.text.setBackgroundResource(R.drawable.bgd_relatly_line);

                } else if (!deletePicturesItems.get(position).isSelected) {
                    viewHolder.selected.setImageResource(ImageView.NO_ID);
                    viewHolder.text.setBackgroundColor(Color.TRANSPARENT);

                }

            } else {
                viewHolder.selected.setImageResource(0);
                viewHolder.text.setBackgroundColor(Color.TRANSPARENT);

            }

            return convertView;
        }

        class ViewHolder {
            private ImageView iv;
            private ImageView selected;
            private TextView text;
        }
    }

    /**
     * Thumbnail URL built from the HTTP host plus the "xiaoxun/" path and the picture's rId.
     */
    private String getPictureUrl(String picId) {

        return Constants.buildThumbPictureUrl(httpUtils.getHost() + "xiaoxun/", picId);
    }

    /**
     * Returns Constants.buildPicturePath() whatever picId is passed.
     */
    private String getSavaPath(String picId) {
        return Constants.buildPicturePath();
    }

    /**
     * Names the bean file that init hands to XmlBeanFactory to obtain httpUtils.
     */
    @Override
    public String getBeanLocation() {

        return "beans.xml";
    }

    @Override
    public Class<?> getViewClass() {

        return this.getClass();
    }

    /**
     * Number of selected pictures, recounted from zero on each getDeletePicturesId call.
     */
    private int deletCount = 0;

    /**
     * 处理删除图片事件
     */
    private void initDeletePicturesTask() {
        GroupDelPicTask deletePicturesTask = new GroupDelPicTask(this);
        deletePicturesTask.setTaskListener(deletTaskListener);
        String deletePicturesId = getDeletePicturesId();
        if (deletePicturesId.length() == 0) {
            FoxToast.showWarning(GroupPicActivity.this, R.string.class_picture_selectno, Toast.LENGTH_SHORT);
        } else {
            deletePicturesTask.execute(forumDTO.getId() + "", forumDTO.getFieldId() + "", albumModel.getId() + "", deletePicturesId);
        }
    }

    /**
     * 获得删除图片的id
     */
    private String getDeletePicturesId() {
        deletCount = 0;
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < deletePicturesItems.size(); i++) {
            if (deletePicturesItems.get(i).isSelected) {
                deletCount++;
                buffer.append(picturesList.get(i).getId()).append(",");
            }
        }
        if (buffer.toString().endsWith(",")) {
            return buffer.toString().substring(0, buffer.toString().length() - 1);
        } else {
            return "";
        }
    }

    /**
     * 初始化
     */
    private void initDeletePicturesItems() {
        deletePicturesItems.clear();
        for (int i = 0; i < picturesList.size(); i++) {
            deletePicturesItems.add(new DeletePicturesItem());
        }
    }

    private void showLargePicture(int position) {
        Gson gson;
        GsonBuilder builder = new GsonBuilder();
        builder = builder.excludeFieldsWithoutExposeAnnotation();
        gson = builder.create();
        List<FoxBitmap> picBitmaps = new ArrayList<FoxBitmap>();
        for (int i = 0; i < picturesList.size(); i++) {
            FoxBitmap bitmap = new FoxBitmap();
            bitmap.setId(String.valueOf(picturesList.get(i).getResourceModuleId()));
            picBitmaps.add(bitmap);
        }
        String json = gson.toJson(picBitmaps);
        Intent intent = new Intent();
        intent.putExtra("key_picture", json);
        intent.putExtra("key_picture_download_type", GalleryView.GalleryType.ATTACHEMENT.toString());
        intent.putExtra("key_picture_index", position);
        intent.setClass(this, GalleryView.class);
        startActivity(intent);
    }

    /**
     * Removal works from the flags still indexed against the current list; the selected models are
     * collected first and removed together, so earlier removals cannot shift the indices of later
     * ones.
     */
    private BaseTask.TaskListener<GroupDeleteNoticeModel> deletTaskListener = new BaseTask.TaskListener<GroupDeleteNoticeModel>() {

        @Override
        public void onSucess(GroupDeleteNoticeModel result) {
            if (result.isSuccess()) {
                List<GroupAlbumListModel> temp = new ArrayList<GroupAlbumListModel>();
                for (int i = 0; i < picturesList.size(); i++) {
                    if (deletePicturesItems.get(i).isSelected) {
                        temp.add(picturesList.get(i));
                    }
                }
                picturesList.removeAll(temp);
                isEditState = false;
                editLinearLayout.setVisibility(View.GONE);
                adapter.notifyDataSetInvalidated();
                // Recomputes the page from what remains: 30 pictures left with limit 24 gives 30 /
                // 24 + 1 = 2.
                page = picturesList.size() / limit + 1;
                // Broadcasts "pic", the same value update checks for, so observers of
                // GroupPicUpdateManager reload their pictures.
                GroupPicUpdateManager.getInstance().freshPic("pic");
                FoxToast.showToast(GroupPicActivity.this, R.string.del_weike_comment_success, Toast.LENGTH_SHORT);
            } else {
                FoxToast.showWarning(GroupPicActivity.this, R.string.class_picture_delete_fail, Toast.LENGTH_LONG);
            }
        }

        @Override
        public void onFailed(AlbumConnectException exception) {
            FoxToast.showException(GroupPicActivity.this, exception.getMessage(), Toast.LENGTH_LONG);
        }
    };

    /**
     * Removes the observer registered in onCreate so the manager no longer calls back into a
     * finished activity.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        GroupPicUpdateManager.getInstance().deleteObserver(this);
    }

    /**
     * Reacts only to the "pic" value: it restarts the header refresh and sets the title again from
     * albumModel.
     */
    @Override
    public void update(Observable observable, Object data) {

        if ("pic".equals(data)) {
            pullToRefreshGridView.headerRefreshing();
            headerView.setTitle(albumModel.getName());
        }

    }
}
