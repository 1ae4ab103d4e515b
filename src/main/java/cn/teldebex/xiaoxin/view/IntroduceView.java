/*
 * Runs a four-page swipeable introduction in which each page is an image decoded from the app's
 * assets, and a row of dots marks the current page. The pages and dots are built once in onCreate
 * from the welcome array, and the pager's adapter serves those same View objects. The boolean
 * "key_welcome_back" extra decides how the screen ends. Without it, the last page's button or a
 * further swipe past the last page finishes the activity with a slide animation. With it, the back
 * key is swallowed and the button opens a dialog that can add a launcher shortcut before starting
 * AppStart and finishing.
 */
package cn.teldebex.xiaoxin.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.xiaoxin.AppStart;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.dialog.FoxConfirmDialog;

import com.cysano.foxutils.tool.ShortcutUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class IntroduceView extends FoxIocActivity {
    /**
     * Asset file names in page order. The array length sets how many pages and dots exist, and its
     * last index is the page that gets the visible button and the swipe-past-end counting.
     */
    public final static String[] welcome = {"bz001.jpg", "bz002.jpg", "bz003.jpg", "bz004.jpg"};

    @ViewInject(id = R.id.view_introduce_viewpage)
    private ViewPager viewpager;
    @ViewInject(id = R.id.view_introduce_ll)
    private LinearLayout llDots;
    private RadioGroup rg;

    private PagerAdapter adtIntroduce;
    private List<View> Views;

    /**
     * Read from the "key_welcome_back" extra in onCreate, defaulting to false. When true, the
     * introduction ends with the shortcut dialog and AppStart instead of a plain finish.
     */
    private boolean isBacekToAppStart;
    /**
     * Kept as a field so onDestroy can dismiss it if it is still up when the activity is
     * destroyed.
     */
    private FoxConfirmDialog dialogShot;

    @Override
    public String getBeanLocation() {
        return "beans.xml";
    }

    @Override
    public Class<?> getViewClass() {
        return this.getClass();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_introduce);
        isBacekToAppStart = getIntent().getBooleanExtra("key_welcome_back", false);

        showViews();
    }

    /**
     * initialize the explanation adapter
     */
    private PagerAdapter getPagerAdapter() {
        return new PagerAdapter() {

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page View itself as the key object, so an identity
                // comparison is enough.
                return view == object;
            }

            @Override
            public int getCount() {
                return Views.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Pages are the cached Views built in showViews, not new inflations. A view added
                // here must first have been removed by destroyItem, because a View can have only
                // one parent.
                View view = Views.get(position);
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(Views.get(position));
            }

            /**
             * Here we directly return PagerAdapter.POSITION_NONE. It indicates that
             * all the content should be refreshed.
             */
            @Override
            public int getItemPosition(Object object) {
                return PagerAdapter.POSITION_NONE;
            }
        };
    }

    public void showRadioGroup(int total) {
        // The group is built only on the first call. Later calls reuse it and ignore total, and
        // only re-attach it to llDots after clearing that container.
        if (rg == null) {
            rg = (RadioGroup) getLayoutInflater().inflate(
                    R.layout.widget_emotion_dots, null);
            // Clears any children the inflated layout brought along, so the group holds exactly
            // total dots, one per page.
            rg.removeAllViews();
            RadioButton radioButton;
            for (int i = 0; i < total; i++) {
                radioButton = createRadioButton();
                rg.addView(radioButton);
            }
        }
        llDots.removeAllViews();
        llDots.addView(rg);
    }

    /**
     * show all the explanation view
     */
    private void showViews() {
        if (Views == null) {
            Views = new ArrayList<View>();
            View view;
            int length = welcome.length;
            for (int i = 0; i < length; i++) {
                view = createPager(i);
                Views.add(view);
            }
        }

        // The dots must exist before the first one is checked just below, which marks page 0 as
        // current.
        showRadioGroup(Views.size());
        ((RadioButton) rg.getChildAt(0)).setChecked(true);
        adtIntroduce = getPagerAdapter();
        viewpager.setAdapter(adtIntroduce);
        viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Counts settle events on the last page. onPageSelected sets it to 1 on arriving
            // there, and the idle state that follows raises it to 2. A further drag past the end
            // gives another idle with no page change, raising it to 3; that passes the > 2 test
            // and finishes unless isBacekToAppStart is set. Selecting any other page resets it to
            // 0.
            private int controllScroll = 0;
            // The checked dot follows the selected page, and the RadioGroup unchecks the previous
            // one.
            @Override
            public void onPageSelected(int position) {
                ((RadioButton) rg.getChildAt(position)).setChecked(true);
                if (position == welcome.length - 1) {
                    controllScroll++;
                } else {
                    controllScroll = 0;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (controllScroll > 0) {
                    if (state == ViewPager.SCROLL_STATE_IDLE) {
                        controllScroll++;
                        if (controllScroll > 2) {
                            controllScroll = 0;
                            if (!isBacekToAppStart) {
                                finish();
                                overridePendingTransition(R.anim.slide_to_left,
                                        R.anim.out_to_left);
                            }
                        }
                    }
                }
            }
        });
        // Starts on the first page, matching the dot checked above.
        viewpager.setCurrentItem(0);
    }

    private RadioButton createRadioButton() {
        RadioButton dotRadioButton = new RadioButton(this);
        LinearLayout.LayoutParams vpLayoutParams = new LinearLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.icon_dot_size_medium),
                getResources().getDimensionPixelSize(R.dimen.icon_dot_size_medium));
        vpLayoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.padding_medium);
        dotRadioButton.setButtonDrawable(R.drawable.icon_dot_small);
        // Dots are not clickable, so only paging changes which one is checked.
        dotRadioButton.setClickable(false);
        dotRadioButton.setChecked(false);
        dotRadioButton.setLayoutParams(vpLayoutParams);
        return dotRadioButton;
    }

    /**
     * get explanation view
     */
    private View createPager(int currentPage) {
        View view = LayoutInflater.from(this)
                .inflate(R.layout.item_introduce, null);
        ImageView imageView = (ImageView) view
                .findViewById(R.id.item_introduce_iv);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        Button button = (Button) view.findViewById(R.id.item_introduce_bt);
        // Only the last page's button is made visible here; other pages leave it as the layout
        // defines it.
        if (currentPage == welcome.length - 1) {
            button.setVisibility(View.VISIBLE);
        }
        imageView.setImageBitmap(loadAssetBitmap(welcome[currentPage]));
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
               // tofinish returns true only in the welcome-back mode, after it has opened the
               // shortcut dialog. Otherwise this finishes the introduction directly.
               if (!tofinish()) {
                   finish();
                   overridePendingTransition(R.anim.slide_to_left,
                           R.anim.out_to_left);
               }
            }
        });
        return view;
    }

    public Bitmap loadAssetBitmap(String imageName) {
        // Returns null when the asset cannot be opened, after printing the stack trace.
        // BitmapFactory also yields null for data it cannot decode, and in either case the page's
        // ImageView is left empty.
        Bitmap bp = null;
        AssetManager am = this.getResources().getAssets();
        try {
            InputStream is = am.open(imageName);
            bp = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bp;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In the welcome-back mode the back key is consumed, so back cannot close this screen and
        // the button with its dialog is the way out. In every other case the default handling
        // runs.
        return keyCode == KeyEvent.KEYCODE_BACK && isBacekToAppStart ? true
                : super.onKeyDown(keyCode, event);
    }

    /**
     * create the shortcut Dialog
     */
    private void CreateShotDialog() {
        // Both answers start AppStart and finish this activity; only the positive one calls
        // CreateShot first.
        dialogShot = new FoxConfirmDialog(this, R.string.notification,
                R.string.create_shot);

        dialogShot.setOnPositiveButtonClickListener(
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CreateShot();
                        activityFinish();
                        dialogShot.hide();
                    }
                }).setOnNegativeButtonClickListener(
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activityFinish();
                        dialogShot.hide();
                    }
                }
        ).setPositiveButtonText(R.string.sys_delete_now)
         .setNegativeButtonText(R.string.sys_delete_cancel);
        dialogShot.show();
    }

    /**
     * judge the button click condition
     */
    private boolean tofinish() {
        boolean result = false;
        if (isBacekToAppStart) {
            CreateShotDialog();
            result = true;
        }
        return result;
    }

    /**
     * from welcome enter AppStart then finished self
     */
    private void activityFinish() {
        // Starting AppStart before finishing means the user lands there rather than on whatever
        // was below this screen.
        Intent intent = new Intent(this, AppStart.class);
        startActivity(intent);
        finish();
    }

    /**
     * create the shortcut
     */
    private void CreateShot() {
        ShortcutUtils sc = new ShortcutUtils();
        // Creation is skipped when hasShortcut reports an existing shortcut for this context.
        if (!sc.hasShortcut(this)) {
            sc.CreateShot(this, R.drawable.ic_launcher,
                    AppStart.class);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dialogShot != null) {
            dialogShot.dismiss();
        }
    }
}
