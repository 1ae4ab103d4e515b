/*
 * Wires the home screen's title bar to two popup choosers, using an already inflated view passed
 * to the constructor. Tapping the filter area opens TweetFilterChooser, whose three buttons set
 * the Home's tweet type and the title text; the arrow icon points up until that popup closes.
 * Tapping the plus button opens PostTypeChooser, whose two buttons start NotePubView with an extra
 * naming the kind of post; the plus icon becomes an arrow while that popup is open. All lookups
 * and listeners are set in onCreate, so nothing responds before it runs.
 */
package cn.teldebex.xiaoxin.widget.headers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.FakeActivity;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.dialog.PostTypeChooser;
import cn.teldebex.xiaoxin.dialog.TweetFilterChooser;
import cn.teldebex.xiaoxin.utils.PopupWindowHelper;
import cn.teldebex.xiaoxin.view.Home;
import cn.teldebex.xiaoxin.view.NotePubView;

import com.cysano.metroui.widget.RotateImageView;

public class HeaderHome extends FakeActivity {
    private View view;
    private Home home;
    private LinearLayout llFilter;
    private View headerBar;
    private TextView curViewText;
    private ImageView imgFilterArrow;
    private RotateImageView btnPost;
    private AppContext appContext;

    public HeaderHome(Home home, View view) {
        this.home = home;
        this.view = view;
    }

    @Override
    public View layoutView() {
        // Returns no layout, because the header works on the view handed to the constructor.
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Kept for the host type check that picks the class or department label.
        appContext = AppContext.getInstance();
        llFilter = (LinearLayout) view.findViewById(R.id.view_home_header_ll_filter);
        headerBar = view.findViewById(R.id.view_home_header_bar);
        curViewText = (TextView) view.findViewById(R.id.view_home_header_curfilter);
        imgFilterArrow = (ImageView) view.findViewById(R.id.view_home_header_img_down);
        btnPost = (RotateImageView) view.findViewById(R.id.view_home_header_btn_plus);
        llFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new chooser is built on each tap, anchored to the header bar, and its buttons
                // are wired again each time.
                final TweetFilterChooser chooser = new TweetFilterChooser(HeaderHome.this.view.getContext(), headerBar);
                View view = chooser.view;
                Button btnSchool = (Button) view.findViewById(R.id.view_home_header_imgbtn_school);
                Button btnClass = (Button) view.findViewById(R.id.view_home_header_imgbtn_class);
                // Host type 4 gets the department label instead of the class label, both on this
                // button and on the title when the button is picked.
                if (appContext.getHost().getType() == 4) {
                    btnClass.setText(R.string.view_title_department_ring);
                } else {
                    btnClass.setText(R.string.view_title_class_ring);
                }
                Button btnMy = (Button) view.findViewById(R.id.view_home_header_imgbtn_me);
                View.OnClickListener tweetFilterListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.view_home_header_imgbtn_school:
                                // Each button passes its own tweet type (0, 6 or 7) to Home and
                                // sets the title to the matching label.
                                home.setTweetType(0);
                                curViewText.setText(home.getString(R.string.view_title_school_ring));
                                break;
                            case R.id.view_home_header_imgbtn_class:
                                home.setTweetType(6);
                                if (appContext.getHost().getType() == 4) {
                                    curViewText.setText(R.string.view_title_department_ring);
                                } else {
                                    curViewText.setText(R.string.view_title_class_ring);
                                }
                                break;
                            case R.id.view_home_header_imgbtn_me:
                                home.setTweetType(7);
                                curViewText.setText(home.getString(R.string.my));
                                break;
                            default:
                                Log.v("HeaderView", "Invalid button clicked on header home");
                        }

                        // The popup closes after any button, including an unknown id that is only
                        // logged.
                        chooser.dismiss();
                    }
                };

                btnSchool.setOnClickListener(tweetFilterListener);
                btnClass.setOnClickListener(tweetFilterListener);
                btnMy.setOnClickListener(tweetFilterListener);
                // The arrow points up while the popup is open, and the dismiss listener turns it
                // back down.
                imgFilterArrow.setImageResource(R.drawable.icon_arrow_up_gray_small);
                chooser.setOnDismissListener(new PopupWindowHelper.OnDismissListener() {
                    @Override
                    public void onDismiss(View v) {
                        imgFilterArrow.setImageResource(R.drawable.icon_arrow_bottom_gray_small);
                    }
                });
                chooser.show();
            }
        });

        // Same pattern as the filter: a fresh PostTypeChooser per tap, anchored to the header bar.
        btnPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final PostTypeChooser chooser = new PostTypeChooser(HeaderHome.this.view.getContext(), headerBar);
                View view = chooser.view;
                Button btnPostText = (Button) view.findViewById(R.id.view_home_header_post_text_image);
                Button btnPostAudio = (Button) view.findViewById(R.id.view_home_header_post_audio);
                btnPostText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Activity act = home.getActivity();
                        Intent intent = new Intent(act, NotePubView.class);
                        // The extra is a view resource id: the words menu id for text and image
                        // posts, and the audio button's own id for audio posts. NotePubView
                        // receives it under key_main_menu_id.
                        intent.putExtra("key_main_menu_id", R.id.view_main_menu_note_words);
                        // The popup is dismissed before the activity starts from the Activity that
                        // Home returns.
                        chooser.dismiss();
                        act.startActivity(intent);
                    }
                });
                btnPostAudio.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Activity act = home.getActivity();
                        Intent intent = new Intent(act, NotePubView.class);
                        intent.putExtra("key_main_menu_id", R.id.view_home_header_post_audio);
                        chooser.dismiss();
                        act.startActivity(intent);
                    }
                });
                chooser.setOnDismissListener(new PopupWindowHelper.OnDismissListener() {

                    @Override
                    public void onDismiss(View v) {
                        btnPost.setImageResource(R.drawable.plus_white);
                    }
                });
                // The plus icon shows an arrow while the popup is open, and the dismiss listener
                // restores it.
                btnPost.setImageResource(R.drawable.icon_arrow_up);
                chooser.show();
            }
        });
    }

}
