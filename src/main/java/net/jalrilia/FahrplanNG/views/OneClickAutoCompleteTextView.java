package net.jalrilia.FahrplanNG.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;

public class OneClickAutoCompleteTextView extends AutoCompleteTextView {

	/**
	 * Records whether the list was last shown or dismissed; starts true.
	 */
	boolean wasDropDownActivated = true;

	public OneClickAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public OneClickAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public OneClickAutoCompleteTextView(Context context) {
		super(context);
		init();
	}

	@Override
	public void dismissDropDown() {
		wasDropDownActivated = false;
		super.dismissDropDown();
	}

	@Override
	public void showDropDown() {
		wasDropDownActivated = true;
		super.showDropDown();
	}


	private void init() {
		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each click toggles the list: a showing or last-shown list is closed, otherwise
				// every entry is listed.
				if (isPopupShowing() || wasDropDownActivated) {
					dismissDropDown();
				} else {
					activateDropDown();
					wasDropDownActivated = true;
				}
			}
		});
		
		// Gaining focus opens the full list without a click.
		this.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (!isPopupShowing()) {
						activateDropDown();
					}
				}
			}
		});
	}
	
	/**
	 * Filtering with empty text, together with enoughToFilter returning true, lists every entry.
	 * The list is shown here, as the platform reopens a dismissed list only after a text change.
	 */
	private void activateDropDown() {
		// list all stations (arbitrary filter trigger)
		performFiltering("", KeyEvent.KEYCODE_DEL); 
		showDropDown();
	}
	
	@Override
	public boolean enoughToFilter() {
		return true;
	}
}
