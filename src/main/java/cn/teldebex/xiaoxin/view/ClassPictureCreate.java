/*
 * Fills in a form to create an album, or to edit one passed in under the "album" extra. Editing
 * locks the class selector and prefills the fields. When creating, teachers pick a class from a
 * list that FindClassesTask fetches on the first tap; other roles use class id "-1" with the
 * selector hidden. Commit validates the form, shows a loading window, disables itself and runs
 * either the edit task or the create task. Their listeners re-enable the button and broadcast
 * "cn.teldebex.Album_create" so ClassPicturesFragement can apply the change. A successful create
 * then offers to continue to PublishPicture. Every task is registered with the shared TaskManager,
 * which is told to cancel all of them in onDestroy.
 */
package cn.teldebex.xiaoxin.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.model.AlbumModel;
import cn.teldebex.xiaoxin.album.model.ClassModel;
import cn.teldebex.xiaoxin.album.model.CreateAlbumModel;
import cn.teldebex.xiaoxin.album.model.DeletePicturesModle;
import cn.teldebex.xiaoxin.album.task.BaseTask;
import cn.teldebex.xiaoxin.album.task.FindClassesTask;
import cn.teldebex.xiaoxin.album.task.FindCreateAlbumTask;
import cn.teldebex.xiaoxin.album.task.FindEditAlbumTask;
import cn.teldebex.xiaoxin.album.task.TaskManager;
import cn.teldebex.xiaoxin.dialog.AlbumDialog;
import cn.teldebex.xiaoxin.dialog.FoxConfirmDialog;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.ViewType;

import com.cysano.foxutils.data.CollectionUtils;
import com.elrazo.multiselectalbum.LoadingWindow;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class ClassPictureCreate extends FoxIocActivity {

    private HeaderView headerView;
    @ViewInject(id = R.id.widget_class_pics_create_class)
    Button classButton;
    @ViewInject(id = R.id.widget_class_pics_create_class_im)
    ImageView classImageView;
    @ViewInject(id = R.id.widget_class_pics_create_class_ll)
    LinearLayout classLayout;
    @ViewInject(id = R.id.widget_class_pics_create_name)
    EditText nameEditText;
    @ViewInject(id = R.id.widget_class_pics_create_desc)
    EditText desceEditText;
    @ViewInject(id = R.anim.circle)
    private Animation animLoading;

    private TextView commitButton;
    FindCreateAlbumTask albumTask;
    FindEditAlbumTask editAlbumTask;
    private FindClassesTask findClassesTask;
    private AppContext appContext;
    List<ClassModel> listModels = new ArrayList<ClassModel>();
    /**
     * null means no class has been chosen yet, and isCanCreate then blocks the commit; it is ""
     * when editing, "-1" for non-teachers, and otherwise the chosen class's id as text.
     */
    private String classId;
    private String name;
    private String description;
    private String defaultClassId = "-1";
    private AlbumModel albumModel;
    private TaskManager taskManager;
    /**
     * The same key reads the incoming album and labels the album sent out in the edit broadcast
     * and to PublishPicture.
     */
    private final String ALBUM ="album";
    private LoadingWindow loadingWindow;
    /**
     * A fixed value sent with both the create and edit requests, and copied into the edited model
     * on success.
     */
    private String power = "3";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        taskManager = TaskManager.getInstance();
        appContext = (AppContext) this.getApplication();
        setContentView(R.layout.class_pics_create);
        
        init(savedInstanceState);

    }

    private void init(Bundle savedInstanceState) {
        headerView = new HeaderView(ClassPictureCreate.this,ViewType.TWEET_WEIKE);
        headerView.onCreate(savedInstanceState);
        headerView.setTitle(R.string.album_creates);
        commitButton = headerView.getOperateTextView();
        commitButton.setVisibility(View.VISIBLE);
        commitButton.setText(R.string.class_picture_over);
        classLayout.setOnClickListener(classNameClickListener);
        commitButton.setOnClickListener(createAlbumClickListener);
        if (getIntent().getSerializableExtra(ALBUM) != null) {
            headerView.setTitle(R.string.class_album_edit);
            albumModel = (AlbumModel) getIntent().getSerializableExtra(ALBUM);
            // An existing album's class cannot be changed, so the selector is disabled and its
            // arrow hidden.
            classLayout.setEnabled(false);
            classImageView.setVisibility(View.GONE);
            classButton.setText(albumModel.getClassFullName());
            nameEditText.setText(albumModel.getName());
            desceEditText.setText(albumModel.getDescription());
            // An empty string is not null, so it passes the class check in isCanCreate; the edit
            // request uses the album id instead of a class id.
            classId = "";      
            try {
                // new String(bytes) decodes with the platform default charset, which is UTF-8 on
                // Android, so the text comes back unchanged; both values are read again from the
                // fields on commit.
                name = new String(albumModel.getName().getBytes("UTF-8"));
                description = new String(albumModel.getDescription().getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }else {
            // Any role other than "teacher" skips class selection: the class row is hidden and
            // "-1" is sent as the class id.
            if (!"teacher".equals(appContext.getHost().getRole())) {
                classId = defaultClassId;
                classLayout.setVisibility(View.GONE);
            }
        } 
    }

    private void initEditTask(String albumId, String power, String name, String description) {
        editAlbumTask = new FindEditAlbumTask(this);
        editAlbumTask.setTaskListener(eidtListener);
        taskManager.addObserver(editAlbumTask);
        // Arguments go in the order album id, power, name, description; the create task takes the
        // class id in first place instead.
        editAlbumTask.execute(albumId, power, name, description);
    }

    private void initTask(String classId, String power, String name, String description) {
        albumTask = new FindCreateAlbumTask(this);
        albumTask.setTaskListener(taskListener);
        taskManager.addObserver(albumTask);
        albumTask.execute(classId, power, name, description);
    }

    /**
     * Each label joins level and name with no separator, and index i matches listModels.get(i),
     * which itemClickListener relies on to map a tapped position back to a model.
     */
    private List<String> getClassnames() {
        List<String> className = new ArrayList<String>();
        for(int i=0;i<listModels.size();i++){
            className.add(listModels.get(i).getLevel()+listModels.get(i).getName());
        }
        return className;
    }

    @Override
    public String getBeanLocation() {
        return "beans.xml";
    }

    @Override
    public Class<?> getViewClass() {
        return getClass();
    }

    private View.OnClickListener classNameClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The first tap fetches the classes behind a loading window; later taps reuse the
            // cached listModels without a new request.
            if (CollectionUtils.isEmpty(listModels)) {
                showLoadWindow(v);
                initClassTask();
            } else {
                showClassNameWindow();
            }
        }
    };

    AlbumDialog albumDialog;

    private void showClassNameWindow() {
        albumDialog = new AlbumDialog(ClassPictureCreate.this);
        albumDialog.setTitle(getString(R.string.album_class));
        albumDialog.setNames(getClassnames());
        albumDialog.setListViewItemListern(itemClickListener);
        albumDialog.show();
    }

    private void showLoadWindow(View v) {
        // Each call builds a new window anchored to the tapped view and replaces the field, so
        // hindLoadWindow dismisses only the latest one.
        loadingWindow = new LoadingWindow(ClassPictureCreate.this, v);
        loadingWindow.show();
    }
    
    private void hindLoadWindow(){
        if (loadingWindow != null) {
            loadingWindow.dismiss();
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            classButton.setText(listModels.get(position).getLevel()+listModels.get(position).getName());
            albumDialog.dismiss();
            // Setting classId here is what lets a teacher pass the class check in isCanCreate.
            classId = listModels.get(position).getId()+"";
        }
    };

    private View.OnClickListener createAlbumClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The fields are read at commit time and overwrite any values set in init; isCanCreate
            // rejects only an exactly empty name.
            name = nameEditText.getText().toString();
            description = desceEditText.getText().toString();
            if (isCanCreate()) {
                showLoadWindow(v);
                if (albumModel != null) {
                    initEditTask(String.valueOf(albumModel.getId()), power, name, description);
                }else {
                    initTask(classId, power, name, description);
                }
                // The button stays unclickable until one of the task listeners re-enables it, so a
                // second tap cannot send a duplicate request.
                commitButton.setClickable(false);
            }
        }
    };
    
    private BaseTask.TaskListener<DeletePicturesModle> eidtListener = new BaseTask.TaskListener<DeletePicturesModle>() {

        @Override
        public void onSucess(DeletePicturesModle result) {
            commitButton.setClickable(true);
            hindLoadWindow();
            if (result .getSuccess()) {
                FoxToast.showToast(ClassPictureCreate.this, R.string.class_picture_edit_suc, Toast.LENGTH_LONG);
                Intent intent = new Intent();
                // The local model takes the values just sent, so the broadcast carries the edited
                // album without another fetch.
                albumModel.setPower(power);
                albumModel.setDescription(description);
                albumModel.setName(name);
                intent.putExtra(ALBUM, albumModel);
                intent.setAction("cn.teldebex.Album_create");
                // The EDIT flag, unlike FRESH in sendBroadCast, tells the receiver to apply the
                // attached album rather than reload.
                intent.putExtra(ClassPicturesFragement.BRODCAST, ClassPicturesFragement.EDIT);
                sendBroadcast(intent);
                finish();
            }else {
                FoxToast.showToast(ClassPictureCreate.this, R.string.class_picture_edit_fail, Toast.LENGTH_LONG);
            }
        }
        @Override
        public void onFailed(AlbumConnectException exception) {
            FoxToast.showException(ClassPictureCreate.this, exception.getCause().getMessage(), Toast.LENGTH_LONG);
            hindLoadWindow();
            commitButton.setClickable(true);
        }
    };

    private BaseTask.TaskListener<CreateAlbumModel> taskListener = new BaseTask.TaskListener<CreateAlbumModel>() {

        @Override
        public void onSucess(CreateAlbumModel result) {
            commitButton.setClickable(true);
            hindLoadWindow();
            // A true result broadcasts a refresh and offers the upload. A false result with a
            // message shows that message. A null result or a false one without a message only
            // re-enables the button and hides the window.
            if(result.getSuccess() != null &&result.getSuccess() == true){
                sendBroadCast();
                // The class label is the button's current text, which holds the chosen class's
                // level and name when one was picked.
                askToUploadPictures(result.getAlbumId(), classButton.getText().toString(), nameEditText.getText().toString());
            }else if(result.getSuccess() != null &&result.getSuccess() == false && result.getMessage() != null ){
                FoxToast.showToast(ClassPictureCreate.this,result.getMessage(), Toast.LENGTH_LONG);
            }
        }
        @Override
        public void onFailed(AlbumConnectException exception) {
            FoxToast.showException(ClassPictureCreate.this, exception.getCause().getMessage(),100);
            hindLoadWindow();
            commitButton.setClickable(true);
        }
    };

    /**
     * The checks run in order, so an empty name is reported before a missing class and only one
     * warning shows.
     */
    private Boolean isCanCreate() {
        Boolean b;
        if("".equals(name)){
            FoxToast.showWarning(this, R.string.class_album_input, Toast.LENGTH_SHORT);
            b = false;
        }else if (classId == null) {
            FoxToast.showWarning(this, R.string.class_picture_classname, Toast.LENGTH_SHORT);
            b = false;
        }else {
            b = true;
        }
        return b;
    }

    private void sendBroadCast() {
        Intent intent = new Intent();
        intent.putExtra(ClassPicturesFragement.BRODCAST, ClassPicturesFragement.FRESH);
        intent.setAction("cn.teldebex.Album_create");
        sendBroadcast(intent);
        
    }
    private void initClassTask() {
        findClassesTask = new FindClassesTask(this);
        taskManager.addObserver(findClassesTask);
        findClassesTask.setTaskListener(classTaskListener);
        findClassesTask.execute("");
    }

    private BaseTask.TaskListener<List<ClassModel>> classTaskListener = new BaseTask.TaskListener<List<ClassModel>>() {

        @Override
        public void onSucess(List<ClassModel> result) {
            hindLoadWindow();
            // On an empty result no dialog opens and listModels stays empty, so the next tap
            // fetches again.
            if(CollectionUtils.isEmpty(result)){
                FoxToast.showWarning(ClassPictureCreate.this, R.string.class_picture_no_power, Toast.LENGTH_LONG);
            }else {
                for(ClassModel m:result){
                    // contains compares with equals, so a model already held is not added a second
                    // time.
                    if(!listModels.contains(m)){
                        listModels.add(m);
                    }
                }
                showClassNameWindow();
            }
        }
        @Override
        public void onFailed(AlbumConnectException exception) {
            FoxToast.showException(ClassPictureCreate.this, exception.getCause().getMessage(), 5000);
            hindLoadWindow();
        }
    };

    private void askToUploadPictures(String albumId, String fullName,String albumName) {
        FoxConfirmDialog dialogWarning = new FoxConfirmDialog(
                this,getString(R.string.class_picture_create_success), getString(R.string.class_upload_pictures)+"?");
        dialogWarning.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The new model has count "0" and an id parsed with Long.valueOf, which throws
                // NumberFormatException if albumId is not a decimal number.
                albumModel = new AlbumModel();
                albumModel.setClassFullName(fullName);
                albumModel.setCount("0");
                albumModel.setId(Long.valueOf(albumId));
                albumModel.setName(albumName);
                Intent intent0 = new Intent();
                intent0.putExtra(ALBUM, albumModel);
                intent0.setClass(ClassPictureCreate.this, PublishPicture.class);
                startActivity(intent0);
                finish();
            }
        });
        dialogWarning.setOnNegativeButtonClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining only closes the dialog and the screen; the album was already created
                // and announced by sendBroadCast.
                dialogWarning.dismiss();
                finish();
            }
        });
        dialogWarning.show();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Every task added through addObserver is handed to cancelAll, and then any loading window
        // still showing is dismissed.
        taskManager.cancelAll();
        hindLoadWindow();
    }

}
