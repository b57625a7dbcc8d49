/*
 * Handles a dialog click by passing the fragment's edit text to the native side as a string, then
 * calling onDialogCancelled on the listener when set, the same callback TextDialogCancelListener
 * makes.
 */
package com.meldavex.jet;

import android.content.DialogInterface;

/**
 * ダイアログOKボタン用のリスナークラス
 */
public class TextDialogPositiveListener implements DialogInterface.OnClickListener {

  public final TextDialogFragment fragment;

  public TextDialogPositiveListener(TextDialogFragment parentFragment) {
    this.fragment = parentFragment;
  }

  @Override
  public void onClick(DialogInterface dialog, int id) {
    // ネイティブ側へ文字列を返す
    JetJniLib.retSoftwareKeyboard(fragment.editText.getText().toString());
    // ダイアログキャンセルコールバック通知
    if (fragment.listener != null) {
      fragment.listener.onDialogCancelled();
    }
  }

}
