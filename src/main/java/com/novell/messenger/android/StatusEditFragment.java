/*
 * Lets the user edit a custom status: its title, its auto-reply text and one of three status types
 * chosen in a spinner. onCreateView wires the views and then fills them from the "custom_status"
 * intent extra or, after recreation, from the saved bundle; onSaveInstanceState writes the same
 * two keys back. The original status is carried unchanged alongside the edited one. Save returns
 * both in the result intent with result code 1 and then finishes the activity. The title field
 * strips semicolons and quote characters as they are typed.
 */
package com.novell.messenger.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;

import com.novell.messenger.StatusItem;
import com.novell.messenger.android.service.CustomStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StatusEditFragment extends Fragment {
    private StatusSpinner statusPicker;

    private StatusSpinnerAdapter statusAdapter;

    private int selectedIndex;

    private EditText titleField;

    private EditText autoReplyField;

    private CustomStatus originalStatus;

    private Button saveButton;

    private void applyIntentStatus() {
        applyStatus(getIntentStatus());
    }

    /**
     * Rebuilds the picker with types 4, 3 and 2 in that order and selects the position for
     * statusType; for example, type 3 selects index 1. A type outside these three leaves
     * selectedIndex at its previous value, which is 0 on first use.
     */
    private void selectStatusType(int statusType) {
        List<StatusItem> statuses = new ArrayList<StatusItem>();

        statuses.add(0, new StatusItem(4, "", null));
        statuses.add(1, new StatusItem(3, "", null));
        statuses.add(2, new StatusItem(2, "", null));
        statusAdapter.setItems(statuses);

        if (statusType == 4) {
            selectedIndex = 0;
        } else if (statusType == 3) {
            selectedIndex = 1;
        } else if (statusType == 2) {
            selectedIndex = 2;
        }

        statusPicker.setSelection(selectedIndex);
    }

    private void restoreState(Bundle savedState) {
        if (savedState == null) {
            applyIntentStatus();
        } else {
            restoreFromBundle(savedState);
        }
    }

    /**
     * While a finger is on the field, asks the parent not to intercept touches and releases that
     * on ACTION_UP, so a scrolling parent does not take over gestures inside the auto-reply text.
     * Returning false leaves the normal EditText touch handling in place.
     */
    private static void disallowParentIntercept(final EditText editText) {
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == editText.getId()) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);

                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }

                return false;
            }
        });
    }

    private void applyStatus(CustomStatus status) {
        setStatusFields(status, status);
    }

    /**
     * An empty title or auto-reply leaves that field as it is rather than clearing it, while the
     * type always updates the picker.
     */
    private void setStatusFields(CustomStatus originalStatus, CustomStatus status) {
        this.originalStatus = originalStatus;
        if (!TextUtils.isEmpty(status.getTitle())) {
            titleField.setText(status.getTitle());
        }
        if (!TextUtils.isEmpty(status.getAutoReply())) {
            autoReplyField.setText(status.getAutoReply());
        }
        selectStatusType(status.getType());
    }

    private CustomStatus readStatusFromForm() {
        String title = titleField.getText().toString();
        String message = autoReplyField.getText().toString();
        StatusItem item = (StatusItem) statusPicker.getSelectedItem();

        return new CustomStatus(item.getType(), title, message);
    }

    /**
     * Reads the keys written in onSaveInstanceState: the untouched original and the form contents
     * as they were.
     */
    private void restoreFromBundle(Bundle savedState) {
        setStatusFields(savedState.getParcelable("original_custom_status"),
                savedState.getParcelable("custom_status"));
    }

    private boolean hasTitleText() {
        return !TextUtils.isEmpty(titleField.getText().toString());
    }

    /**
     * Throws IllegalStateException when the extra is missing, so the activity must always be
     * started with a CustomStatus.
     */
    private CustomStatus getIntentStatus() {
        CustomStatus status = getActivityIntent().getParcelableExtra("custom_status");
        if (status == null) {
            throw new IllegalStateException("CustomStatusData must be passed in the intent");
        }

        return status;
    }

    private Intent getActivityIntent() {
        Intent intent = getActivity().getIntent();
        if (intent == null)
            throw new IllegalStateException("Intent cannot be null");

        return intent;
    }

    /**
     * Removes every occurrence of one delimiter from newly typed or pasted text. For example,
     * inserting a;b with ";" as the delimiter yields ab. Text without the delimiter returns null,
     * which keeps the input unchanged.
     */
    private static class DelimiterFilter implements InputFilter {
        private final CharSequence delimiter;

        public DelimiterFilter(CharSequence delimiterSequence) {
            delimiter = delimiterSequence;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                int dstart, int dend) {
            if (source == null) {
                return null;
            }

            // Only source[start, end) is inserted; without a delimiter in it the input is kept as it
            // is, spans included.
            String inserted = source.subSequence(start, end).toString();
            if (!inserted.contains(delimiter)) {
                return null;
            }
            return inserted.replace(delimiter, "");
        }
    }

    /**
     * Keeps the filters already on the field and adds one delimiter filter each for the semicolon,
     * the single quote and the double quote.
     */
    private void addFilters() {
        List<InputFilter> filters = new ArrayList<InputFilter>();
        Collections.addAll(filters, titleField.getFilters());
        filters.add(new DelimiterFilter(";"));
        filters.add(new DelimiterFilter("'"));
        filters.add(new DelimiterFilter("\""));
        titleField.setFilters(filters.toArray(new InputFilter[filters.size()]));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View view = inflater.inflate(R.layout.status_edit_fragment, container, false);

        assert view != null;
        statusPicker = (StatusSpinner) view.findViewById(R.id.statusCustomPicker);
        statusAdapter = new StatusSpinnerAdapter(null, getActivity());
        statusPicker.setAdapter(statusAdapter);

        titleField = (EditText) view.findViewById(R.id.statusTitle);
        titleField.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Enables Save once the title holds any text, including text set while restoring
                // state.
                if (!TextUtils.isEmpty(s)) {
                    saveButton.setEnabled(true);
                }
            }
        });
        addFilters();

        autoReplyField = (EditText) view.findViewById(R.id.autoReplyText);
        disallowParentIntercept(autoReplyField);

        statusPicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                StatusItem statusItem = (StatusItem) statusAdapter.getItem(position);
                // Type 2 clears and disables the auto-reply field; the other two types enable it.
                if (statusItem.getType() == 2) {
                    autoReplyField.setText("");
                    autoReplyField.setEnabled(false);
                } else {
                    autoReplyField.setEnabled(true);
                }
                // Reselecting the current position, such as the selection made in
                // selectStatusType, enables Save only if a title exists; a new position just
                // records its index.
                if (position == selectedIndex) {
                    if (hasTitleText()) {
                        saveButton.setEnabled(true);
                    }
                } else {
                    selectedIndex = position;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        saveButton = (Button) view.findViewById(R.id.button);
        saveButton.setText(R.string.save);
        saveButton.setEnabled(false);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent();
                intent.putExtra("custom_status", readStatusFromForm());
                // The original is returned unchanged so the caller can tell which stored status
                // was edited.
                intent.putExtra("original_custom_status", originalStatus);
                getActivity().setResult(1, intent);
                getActivity().finish();
            }
        });

        // Runs last because filling the fields fires the title watcher and the item listener,
        // which use saveButton and statusAdapter assigned above.
        restoreState(savedInstance);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("original_custom_status", originalStatus);
        // Saves the current form contents, so unsaved edits survive recreation and come back
        // through restoreFromBundle.
        outState.putParcelable("custom_status", readStatusFromForm());
    }
}
