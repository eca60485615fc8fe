/*
 * Builds TextWatcher listeners that cap an EditText's length and switch linked buttons between
 * enabled and disabled. A listener enables the buttons only when its own field is non-empty, every
 * other listed field is non-empty and the optional checkbox is checked. The shared lazily created
 * ViewUtil instance exists because EditTextListener is an inner class, so each listener needs an
 * outer object. Callers get listeners from the static factory methods and attach them to the
 * watched field themselves.
 */
package com.evrovan.passportsdk.util;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

public class ViewUtil {

    private static ViewUtil instance = null;

    private ViewUtil(){

    }

    /**
     * Lazily creates the single outer instance on first use and returns the same one afterwards.
     */
    public static ViewUtil getInstance(){
        if(instance == null) {
            instance = new ViewUtil();
        }
        return instance;
    }

    public static EditTextListener getNewEditTextListener(EditText editText, EditText[] editTexts,
                                                          TextView[] textViews, int maxLength) {
        // The qualified `new` creates the inner class against the shared outer instance.
        return getInstance().new EditTextListener(editText, editTexts, textViews, maxLength);
    }

    public static EditTextListener getNewEditTextListener(EditText editText, EditText[] editTexts,
                                                          TextView[] textViews, CheckBox checkBox, int maxLength) {
        return getInstance().new EditTextListener(editText, editTexts, textViews, checkBox, maxLength);
    }

    public class EditTextListener implements TextWatcher {

        private EditText editText;
        private TextView[] textViews;
        private EditText[] editTexts;
        private CheckBox checkBox;
        private Context context;
        /**
         * A value of 0 or less turns off both truncation and cursor moving.
         */
        private int maxLength;

        public EditTextListener(EditText editText, EditText[] editTexts, TextView[] textViews, int maxLength) {
            this(editText, editTexts, textViews, null, maxLength);
        }

        public EditTextListener(EditText editText, EditText[] editTexts, TextView[] textViews, CheckBox checkBox, int maxLength) {
            this.context = editText.getContext();
            this.editText = editText;
            this.editTexts = editTexts;
            this.textViews = textViews;
            this.checkBox = checkBox;
            this.maxLength = maxLength;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(maxLength > 0) {
                if (editText != null) {
                    // setText re-enters this watcher with the shortened text. Because it is no
                    // longer over the limit, the nested call only moves the cursor. For example,
                    // with maxLength 11, pasting 13 characters keeps the first 11.
                    if (s.length() > maxLength) {
                        CharSequence newCharSequence = s.subSequence(0, maxLength);
                        editText.setText(newCharSequence);
                    }
                    // Runs on every change while a limit is set, so the cursor always goes to the
                    // end, even after a mid-text edit.
                    editText.setSelection(editText.getText().length());
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // With no buttons to update there is nothing to do. Any of the checks below would
            // otherwise dereference textViews.
            if (textViews == null) {
                return;
            }

            // An empty watched field disables every button at once, without looking at the other
            // fields or the checkbox.
            if (s.length() <= 0) {
                for (int i = 0; i < textViews.length; i++) {
                    textViews[i].setTextColor(context.getResources().
                            getColor(ResourceUtil.getColorId(context, "passport_color_view_linkedbtn_btn_disable")));
                    textViews[i].setEnabled(false);
                }
                return;
            }
            if (editTexts != null) {
                for (int i = 0; i < editTexts.length; i++) {
                    Editable editable = editTexts[i].getEditableText();
                    // One empty companion field is enough to disable all buttons and stop
                    // checking.
                    if (editable == null || editable.length() <= 0) {
                        for (int j = 0; j < textViews.length; j++) {
                            textViews[j].setTextColor(context.getResources().
                                    getColor(ResourceUtil.getColorId(context, "passport_color_view_linkedbtn_btn_disable")));
                            textViews[j].setEnabled(false);
                        }
                        return;
                    }
                }
            }
            for (int i = 0; i < textViews.length; i++) {
                // The checkbox is checked only here, after every field has text. A null checkbox
                // counts as checked. The watcher runs only on text changes, so toggling the box
                // alone does not update the buttons.
                if (checkBox != null && checkBox.isChecked() == false) {
                    textViews[i].setTextColor(context.getResources().
                            getColor(ResourceUtil.getColorId(context, "passport_color_view_linkedbtn_btn_disable")));
                    textViews[i].setEnabled(false);
                } else {
                    textViews[i].setTextColor(context.getResources().
                            getColor(ResourceUtil.getColorId(context, "passport_color_view_linkedbtn_btn_enable")));
                    textViews[i].setEnabled(true);
                }
            }
        }
    }
}
