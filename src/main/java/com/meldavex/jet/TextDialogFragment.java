/*
 * A text-input dialog built from the arguments PlatformUtility.cppShowSoftwareKeyboard sets. OK
 * and cancel go to TextDialogPositiveListener and TextDialogCancelListener. A cancel from back or
 * an outside touch reports null to JetJniLib.retSoftwareKeyboard and tells the listener.
 */
package com.meldavex.jet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import app.net.CharacterFilter;

/**
 * 文字入力ダイアログフラグメント
 * 
 */
public class TextDialogFragment extends DialogFragment {

    /**
     * The activity implements this when it wants to know the dialog opened or closed.
     */
    public interface SoftwareKeyboardListener {
        void onDialogShown();
        void onDialogCancelled();
    }

    /**
     * 通知イベント
     */
    public SoftwareKeyboardListener listener = null;
	public EditText editText = null;

	@Override
	public void onCancel(DialogInterface dialog) {
		//通知：キャンセル
		JetJniLib.retSoftwareKeyboard(null);
		if(listener != null) listener.onDialogCancelled();
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		//このタイミングでダイアログステートをTRUEに
		if(listener != null) listener.onDialogShown();

		// getArguments must be set before the dialog is created; the keys are those written by
		// cppShowSoftwareKeyboard.
		Bundle bundle = getArguments();

		int type = bundle.getInt("type");
		int length = bundle.getInt("length");
		String title = bundle.getString("title");
		String default_value = bundle.getString("input");
		boolean is_multiLine = bundle.getBoolean("multi");
		String decision_str = bundle.getString("decision");
		String canceal_str = bundle.getString("cancel");

		// EditTextの設定
		editText = new EditText(getActivity());
		int iType;
		// Type 2 is visible password text, 3 is numeric, 4 is hidden password, and anything else
		// is plain text; the same type also goes to CharacterFilter.
		switch(type) {
		case 2:iType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;break;
		case 3:iType = InputType.TYPE_CLASS_NUMBER;break;
		case 4:iType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;break;
		default:iType = InputType.TYPE_CLASS_TEXT;break;
		}
		editText.setInputType(is_multiLine ? iType|InputType.TYPE_TEXT_FLAG_MULTI_LINE :  iType);
		editText.setText(default_value);
		
		// LengthFilter caps the text at length characters, and CharacterFilter then applies
		// its own rule for the keyboard type.
		InputFilter[] filters = new InputFilter[]{
			new InputFilter.LengthFilter(length),
			new CharacterFilter(type)	//キーボードタイプを引き渡す
		};
		editText.setFilters(filters);

	    AlertDialog.Builder alertDlg = new AlertDialog.Builder(getActivity());
	    alertDlg.setTitle(title);
	    // Both button listeners are given this fragment.
	    alertDlg.setPositiveButton(decision_str,new TextDialogPositiveListener(this));
	    alertDlg.setNegativeButton(canceal_str,new TextDialogCancelListener(this));
	    alertDlg.setView(editText);
	    
	    // Create the AlertDialog object and return it
	    Dialog dlg = alertDlg.create();
	    
	    dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	    
	    return dlg;
	}
}
