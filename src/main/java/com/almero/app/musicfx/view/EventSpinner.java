package com.almero.app.musicfx.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A Spinner that also tells its OnItemSelectedListener when the item already selected is
 * selected again, from code or from its dropdown, so that choosing the same entry twice acts
 * twice.
 */
public class EventSpinner extends Spinner {

    public EventSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSelection(int position) {
        // This is read before the call, since afterwards the position is always the selected one.
        boolean sameSelected = (position == getSelectedItemPosition());
        super.setSelection(position);
        // The Spinner tells its listener only of a change, so the repeated choice is reported
        // here.
        if (sameSelected && getOnItemSelectedListener() != null) {
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }
}
