/*
 * Shows a list of ChannelDTO rows, each with a subject, an author or anonymous label, a reply
 * count, a formatted date and an avatar. setData replaces the backing list and triggers a redraw,
 * and getView then reads each row from that list into a recycled layout through a ViewHolder
 * cached as the view's tag.
 */
package cn.teldebex.xiaoxin.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dorrolor.foxioc.bean.BeanFactory;
import cn.dorrolor.foxioc.xmlbeanfactory.XmlBeanFactory;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.manager.dto.ChannelDTO;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.tool.HttpUtils;

import java.util.ArrayList;
import java.util.List;

public class ChannelAdapter extends BaseAdapter {
    private List<ChannelDTO> mlist;
    private Context mContext;
    private BitmapManager bitmapManager;
    private HttpUtils httpUtils;
	private BeanFactory beanFactory;
    
    public ChannelAdapter(Context context) {
	mlist = new ArrayList<ChannelDTO>();
	this.mContext = context;

	// The icon_contacts_black drawable is decoded once here and handed to the BitmapManager that
	// getView uses for every avatar.
	bitmapManager = new BitmapManager(BitmapFactory.decodeResource(context
		.getResources(),
		R.drawable.icon_contacts_black));
	// beanFactory is still null on a new instance, so this block runs on every construction and
	// builds the factory from beans.xml.
	if (beanFactory == null) {
	    beanFactory = new XmlBeanFactory("beans.xml",
		    context.getApplicationContext());
	    httpUtils = (HttpUtils) beanFactory.getBean("httpUtils");
	}
    }

    @Override
    public int getCount() {
	return mlist.size();
    }

    public void setData(List<ChannelDTO> list) {
	// An empty list is ignored, so the previous rows stay and no refresh is sent.
	if (!CollectionUtils.isEmpty(list)) {
	    mlist.clear();
	    mlist.addAll(list);
	    this.notifyDataSetChanged();
	}
    }

    @Override
    public Object getItem(int position) {
	return mlist.get(position);
    }

    @Override
    public long getItemId(int position) {
	return 0L;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	ViewHolder viewHolder = null;
	// Only a fresh inflation looks up the child views; a recycled row reuses the holder stored in
	// its tag.
	if (convertView == null) {
	    viewHolder = new ViewHolder();
	    convertView = View.inflate(mContext, R.layout.item_channel, null);
	    viewHolder.title = (TextView) convertView
		    .findViewById(R.id.item_channel_title);
	    viewHolder.photo = (ImageView) convertView
		    .findViewById(R.id.item_channel_photo);
	    viewHolder.name = (TextView) convertView
		    .findViewById(R.id.item_channel_name);
	    viewHolder.views = (TextView) convertView
		    .findViewById(R.id.item_channel_views);
	    viewHolder.date = (TextView) convertView
		    .findViewById(R.id.item_channel_date);

	    convertView.setTag(viewHolder);
	} else {
	    viewHolder = (ViewHolder) convertView.getTag();
	}

	viewHolder.title.setText(mlist.get(position).getSubject());
	if (!StringUtils.isEmpty(mlist.get(position).getAuthor())) {
	    viewHolder.name.setText(mlist.get(position).getAuthor());
	} else {
	    viewHolder.name.setText(R.string.channel_anonymous);
	}
	viewHolder.views.setText(mlist.get(position).getReplies());
	// dateline is scaled from seconds to milliseconds before DateUtils formats it, so 1700 becomes
	// 1700000.
	viewHolder.date.setText(DateUtils.getDateToStr(Long.valueOf(mlist.get(position).getDateline())*1000L));
	// Avatar loading is delegated with the row's author id and the fixed "parent" argument.
	bitmapManager.loadAvatarBitmap(mContext, mlist.get(position)
		.getAvatar(), mlist.get(position).getAuthorid(),"parent", viewHolder.photo);
	return convertView;
    }

    /**
     * One holder exists per inflated row and is kept in that row's tag.
     */
    class ViewHolder {
	TextView title; // 标题
	TextView date; // 日期
	TextView views; // 查看数，回复数
	ImageView photo;// 用户头像
	TextView name;// 用户名
    }
}
