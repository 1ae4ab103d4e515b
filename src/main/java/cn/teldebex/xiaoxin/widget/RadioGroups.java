package cn.teldebex.xiaoxin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * A vertical group of radio buttons that may sit inside other layouts (each option row holds its
 * button beside a text and a picture). Checking one button unchecks the others, and the
 * OnCheckedChangeListener gets the id of the button checked.
 */
public class RadioGroups extends LinearLayout {

	private boolean protectFromCheckedChange = false;

	private OnCheckedChangeListener onCheckedChangeListener;

	private CompoundButton.OnCheckedChangeListener childListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (protectFromCheckedChange || !isChecked) {
				return;
			}
			check(buttonView.getId());
		}
	};

	public RadioGroups(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public RadioGroups(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		this.onCheckedChangeListener = listener;
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		attachButtons(child);
	}

	/**
	 * Finds the radio buttons in a newly added child. A button added checked becomes the checked
	 * one of the group.
	 */
	private void attachButtons(View view) {
		if (view instanceof RadioButton) {
			RadioButton button = (RadioButton) view;
			button.setOnCheckedChangeListener(childListener);
			if (button.isChecked()) {
				check(button.getId());
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				attachButtons(group.getChildAt(i));
			}
		}
	}

	private void check(int id) {
		protectFromCheckedChange = true;
		uncheckOthers(this, id);
		protectFromCheckedChange = false;
		if (onCheckedChangeListener != null) {
			onCheckedChangeListener.onCheckedChanged(this, id);
		}
	}

	private void uncheckOthers(ViewGroup group, int id) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof RadioButton) {
				if (child.getId() != id) {
					((RadioButton) child).setChecked(false);
				}
			} else if (child instanceof ViewGroup) {
				uncheckOthers((ViewGroup) child, id);
			}
		}
	}

	public interface OnCheckedChangeListener {
		void onCheckedChanged(RadioGroups group, int checkedId);
	}

}
