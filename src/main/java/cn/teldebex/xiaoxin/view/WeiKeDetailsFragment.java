/*
 * Shows the name and description of one WeiKe item in tv_detail, prefixed by an author label, or
 * shows tvInfo when both are null; weiKeDTO and weiKeFlag are set only by newInstance.
 */
package cn.teldebex.xiaoxin.view;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dorrolor.foxioc.view.FoxIocFragment;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.manager.dto.WeiKeDTO;

public class WeiKeDetailsFragment extends FoxIocFragment
{

	private String weiKeName;
	private String weiKeDes;

	private WeiKeDTO weiKeDTO;

	private int weiKeFlag;

	public static WeiKeDetailsFragment newInstance(WeiKeDTO weiKeDTO, int weiKeFlag)
	{
		WeiKeDetailsFragment details = new WeiKeDetailsFragment();
		// Retaining the instance keeps the directly set weiKeDTO across configuration changes.
		details.setRetainInstance(true);
		details.weiKeDTO = weiKeDTO;
		details.weiKeFlag = weiKeFlag;
		return details;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Views are looked up here because onCreateView has returned by now, so getView() is not
		// null.
		TextView tvDetail = (TextView) getView().findViewById(R.id.tv_detail);
		TextView tvInfo = (TextView) getView().findViewById(R.id.tvInfo);
		String weikeAuthor = getActivity().getResources().getString(R.string.weike_author_name);
		if (weiKeDTO != null)
		{
			weiKeName = weiKeDTO.getName();
			weiKeDes = weiKeDTO.getDescription();
			// When only one of the two values is null, the text is still built. For example, name
			// "Intro" with a null description gives the label followed by "Intro\n".
			if (weiKeName == null && weiKeDes == null)
			{
				tvInfo.setVisibility(View.VISIBLE);
			}else{
				tvInfo.setVisibility(View.GONE);
				String contentStr = ((weiKeName == null ? "" : weiKeName) + "\n" + (weiKeDes == null ? "" : weiKeDes));
				tvDetail.setText(weikeAuthor + contentStr);
			}
			
		}

	}

	@Override
	public View onCreateView(FoxLayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		return inflater.inflate(R.layout.weike_details_layout, null);
	}

	@Override
	public String getBeanLocation()
	{
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass()
	{
		return this.getClass();
	}
}
