/*
 * Binds a list of LikeUser entries to rows that show each user's name and avatar, reusing row
 * views through a ViewHolder kept in the view tag. The avatar URL is built from the host of the
 * supplied HttpUtils, a fixed "xiaoxun/" segment and the user's uid, and BitmapManager then loads
 * it into the row's image view.
 */
package cn.teldebex.xiaoxin.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.entity.LikeUser;
import cn.teldebex.xiaoxin.manager.utils.Constants;

import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.tool.HttpUtils;

public class LikeUserAdapter extends ArrayListAdapter<LikeUser> {
    
    /**
     * Each adapter creates its own BitmapManager rather than sharing one.
     */
    private BitmapManager bitmapManager = new BitmapManager();
    private HttpUtils httpUtils;

	public LikeUserAdapter(Activity context, HttpUtils httpUtils) {
	     super(context);
	     this.httpUtils = httpUtils;
	}
	
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View view = convertView;
		// A row is inflated only when there is no recycled view, so the findViewById lookups run
		// once per row view and not on every bind.
		if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_like_user, null);
            holder = new ViewHolder();
        	holder.name   = (TextView) view.findViewById(R.id.tv_name);
                holder.photo  = (ImageView) view.findViewById(R.id.icon_photo);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();           
        }			
		holder.name.setText(mList.get(position).getName());
		// The uid goes into the URL and is also passed on its own together with the role, so the
		// loader gets both with the target image view.
		bitmapManager.loadAvatarBitmap(mContext, Constants.buildLoadAvatarUrl(httpUtils.getHost() + "xiaoxun/" , mList.get(position).getUid()), mList.get(position).getUid(),
				mList.get(position).getRole(), holder.photo);
		return view;
	}

	static class ViewHolder {
        TextView name;
        ImageView photo;
    }
	
}
