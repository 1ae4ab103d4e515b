/*
 * Shows a group chat screen titled with the ForumDTO passed in the intent extras under "ForumDTO".
 * The header back icon closes the screen, and the settings icon opens GroupInfoActivity with the
 * same ForumDTO as a Parcelable extra.
 */
package cn.teldebex.xiaoxin.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.manager.dto.ForumDTO;
import cn.teldebex.xiaoxin.widget.HeaderView;

import com.cysano.metroui.widget.RotateImageView;

/**
 * 圈子对话界面
 */
public class ChatGroupView extends FoxIocActivity {

	private HeaderView headerView;

	private RotateImageView headerBack;
	private RotateImageView btnSettings;
	private ForumDTO forumDTO;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.char_group_layout);
		Bundle b = getIntent().getExtras();
		if (b != null) {
			this.forumDTO = (ForumDTO) b.get("ForumDTO");
		}
		// Requires the caller to supply the ForumDTO extra; without extras forumDTO stays null and
		// this call throws.
		String name = forumDTO.getName();
		this.headerView = new HeaderView(this);
		this.headerView.onCreate(savedInstanceState);
		this.headerView.setTitle(name);
		this.headerBack = this.headerView.getRivBack();
		headerBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChatGroupView.this.finish(); // 返回事件
			}
		});
		this.btnSettings = this.headerView.getRivSetting();
		btnSettings.setVisibility(View.VISIBLE);
		btnSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ChatGroupView.this,
						GroupInfoActivity.class);
				Bundle b = new Bundle();
				// The same object is passed on, so GroupInfoActivity receives the forum this
				// screen was opened with.
				b.putParcelable("ForumDTO", forumDTO);
				intent.putExtras(b);
				ChatGroupView.this.startActivity(intent);
			}
		});
	}

	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return getClass();
	}

}
