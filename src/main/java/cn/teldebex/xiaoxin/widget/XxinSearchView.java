/*
 * A compound search box that forwards edits and submissions from its EditText to an
 * OnQueryTextListener. Typing goes through mTextWatcher to onTextChanged, which toggles the search
 * button and right divider and reports the text only when it differs from the last seen value. A
 * submission comes from the search button or the keyboard's search or Enter action. It always
 * hides the soft keyboard first and never reports an empty query. isShowIme records the keyboard
 * state this view last requested.
 */
package cn.teldebex.xiaoxin.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.teldebex.xiaoxin.R;

public class XxinSearchView extends LinearLayout{

	private View mSearchButton;
	private View mClearButton;
	private EditText mQueryTextView;
	/**
	 * The keyboard visibility this view last requested, not the real state. Closing the keyboard
	 * by hand does not reset it.
	 */
	private boolean isShowIme;
	/**
	 * The previous text, used to skip change callbacks when the text is unchanged. It is null
	 * until the first change.
	 */
	private CharSequence mOldQueryText;
	private OnQueryTextListener mOnQueryChangeListener;
	private View mRightLine;
	
	 /**
     * Callbacks for changes to the query text.
     */
    public static interface OnQueryTextListener {

        /**
         * Called when the user submits the query. This could be due to a key press on the
         * keyboard or due to pressing a submit button.
         * 
         * @param query
         *            the query text that is to be submitted
         * 
         * @return true if the query has been handled by the listener
         */
        boolean onQueryTextSubmit(String query);

        /**
         * Called when the query text is changed.
         * 
         * @param newText
         *            the new content of the query text field.
         * 
         * @return true if the change has been handled by the listener
         */
        boolean onQueryTextChange(String newText);
    }
    
    /**
     * Null is allowed and silences both callbacks.
     */
    public void setOnQueryTextListener(OnQueryTextListener listener) {
        mOnQueryChangeListener = listener;
    }
    

    public XxinSearchView(Context context) {
    	this(context,null);
    }
    
    public XxinSearchView(Context context,AttributeSet attr) {
		super(context,attr);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is true, so the layout's children become children of this LinearLayout and
		// the findViewById calls below can reach them.
		inflater.inflate(R.layout.search_view, this, true);
		
		mSearchButton = findViewById(R.id.search_button);
		mClearButton = findViewById(R.id.search_clear_button);
		// One shared listener handles all clicks by comparing the clicked view against these
		// fields.
		mSearchButton.setOnClickListener(mOnClickListener);
		mClearButton.setOnClickListener(mOnClickListener);
		
		mQueryTextView = (EditText) findViewById(R.id.search_src_text);
		mQueryTextView.setOnClickListener(mOnClickListener);
		mQueryTextView.addTextChangedListener(mTextWatcher);
		mQueryTextView.setOnEditorActionListener(mEditorActionListener);
		
		mRightLine = findViewById(R.id.search_right_line);
    }
    
	private TextView.OnEditorActionListener mEditorActionListener = new TextView.OnEditorActionListener() {
		
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            
            // event can be null for soft-keyboard actions, so it is checked before its key code is
            // read. Because && binds tighter than ||, the search action alone is enough.
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                event != null &&
                event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                // A hardware key reports both down and up; only the down submits.
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    onSearchClicked();
                }
                
                // Returns handled on the key-up too, so the up event is not passed on to default
                // handling.
                handled = true;
            }
            return handled;
		}
	};
	 
	private TextWatcher mTextWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The qualified call is needed because an unqualified onTextChanged would call this
			// anonymous class's own method.
			XxinSearchView.this.onTextChanged(s);		
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {}
	};
	
	private void updateSearchButton(boolean hasText) {
		int visibility = View.GONE;
		// The button and divider show only when there is text and this view or a child has focus.
		// An empty field hides both.
		if(hasText && hasFocus())
			visibility = View.VISIBLE;
		mSearchButton.setVisibility(visibility);
		
		//处理右分割线
		mRightLine.setVisibility(visibility);
	}
	
	
    private final OnClickListener mOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v == mSearchButton){
				onSearchClicked();				
			}else if(v == mClearButton){
				onClearClicked();
			}else if(v == mQueryTextView){
				onTextClicked();
			}
		}
	};
	
	
	
	/**
	 * Asks for the keyboard only when this view believes it is hidden.
	 */
	private void onTextClicked(){	
		if(!isShowIme){
			setImeVisibility(true);
		}
	}
    
    /**
     * Hides the keyboard even when nothing is submitted. The listener's return value is ignored.
     */
    private void onSearchClicked() {
        setImeVisibility(false);
        String query = mQueryTextView.getText().toString();
        if (mOnQueryChangeListener != null && !TextUtils.isEmpty(query)) {
            mOnQueryChangeListener.onQueryTextSubmit(query);
        }
    }

    /**
     * Clearing the field fires the text watcher, so the listener sees an empty-text change and the
     * button hides.
     */
    private void onClearClicked() {
        mQueryTextView.setText("");
    }

    private void onTextChanged(CharSequence newText) {
        updateSearchButton(!TextUtils.isEmpty(mQueryTextView.getText()));
        
        // Reports only real changes. For example, setting "a" when mOldQueryText is already "a"
        // produces no callback.
        if (mOnQueryChangeListener != null && !TextUtils.equals(newText, mOldQueryText)) {
            mOnQueryChangeListener.onQueryTextChange(newText.toString());
        }
        mOldQueryText = newText.toString();
    }

    /**
     * Posted to this view's message queue, so the keyboard request runs after the current event
     * has been handled.
     */
    private Runnable mShowImeRunnable = new Runnable() {
    	public void run() {
    		InputMethodManager imm = (InputMethodManager)
    				getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    		
    		if (imm != null) {
    			imm.showSoftInput(mQueryTextView, 0);
    		}
    	}
    };
    
    private void setImeVisibility(final boolean visible) {
    	isShowIme = visible;
    	if(visible){
    		post(mShowImeRunnable);
    	}else{
    		// Cancels a pending show so that a quick show followed by a hide does not reopen the
    		// keyboard.
    		removeCallbacks(mShowImeRunnable);
			InputMethodManager imm = (InputMethodManager) getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);

			if (imm != null) {
				imm.hideSoftInputFromWindow(getWindowToken(), 0);
			}
    	}
    }
    

}
