/*
 * Handles a dialog click by passing null to the native side through JetJniLib, then calling the
 * fragment listener's onDialogCancelled when a listener is set.
 */
package com.meldavex.jet;

import android.content.DialogInterface;

/**
 * ダイアログキャンセル用のリスナークラス
 */
public class TextDialogCancelListener implements DialogInterface.OnClickListener {

  public final TextDialogFragment fragment;

  public TextDialogCancelListener(TextDialogFragment parentFragment) {
    this.fragment = parentFragment;
  }

  @Override
  public void onClick(DialogInterface dialog, int id) {
    // ネイティブ側へnullを返す
    JetJniLib.retSoftwareKeyboard(null);
    // ダイアログキャンセルコールバック通知
    if (fragment.listener != null) {
      fragment.listener.onDialogCancelled();
    }
  }

}
