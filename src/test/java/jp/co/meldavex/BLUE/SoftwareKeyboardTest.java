/*
 * Robolectric tests for the text dialog that PlatformUtility.cppShowSoftwareKeyboard opens, found
 * through the fragment tag "dialog". The tests check its title, button labels and starting text,
 * its length limit, and the input type and character filter chosen for each type. They also check
 * which retSoftwareKeyboard calls EngineLog records. Each test launches its activity through
 * launch, and close tears it down. show and click idle the main looper before returning, so the
 * dialog's work has run before any assert.
 */
package jp.co.meldavex.BLUE;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.InputType;
import android.text.SpannableString;
import android.widget.EditText;

import com.meldavex.jet.PlatformUtility;
import com.meldavex.jet.TextDialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The text-input dialog the engine opens with cppShowSoftwareKeyboard. */
@RunWith(RobolectricTestRunner.class)
public class SoftwareKeyboardTest {
    /** An activity that wants to hear the dialog open and close; MainActivity does not. */
    public static class ListeningActivity extends MainActivity implements TextDialogFragment.SoftwareKeyboardListener {
        /**
         * Callbacks in the order they arrive, compared as a whole list by the third test.
         */
        final List<String> heard = new ArrayList<>();
        public void onDialogShown() { heard.add("shown"); }
        public void onDialogCancelled() { heard.add("closed"); }
    }

    private ActivityController<? extends MainActivity> controller;

    @After
    public void close() {
        // Runs the activity down through pause, stop and destroy, so each test ends with the
        // activity it launched destroyed.
        controller.pause().stop().destroy();
    }

    private void launch(Class<? extends MainActivity> activity) {
        controller = Launcher.start(activity);
    }

    private static void idle() {
        // Runs everything queued on the main looper, such as a pending dialog show or button
        // handler.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TextDialogFragment show(int type, int length, boolean multiLine) {
        // The arguments are the type, the maximum length, title "Name", starting text "Hero",
        // whether input is multi-line, and the two button labels.
        PlatformUtility.cppShowSoftwareKeyboard(type, length, "Name", "Hero", multiLine, "OK", "Cancel");
        idle();
        // Null if no fragment with that tag was added.
        return (TextDialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("dialog");
    }

    /**
     * button is one of the DialogInterface.BUTTON_* constants.
     */
    private static void click(TextDialogFragment dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        idle();
    }

    @Test(timeout = 60000)
    public void showTypeAndSend() {
        launch(MainActivity.class);
        TextDialogFragment fragment = show(0, 10, false);
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Name", shadowOf(dialog).getTitle());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        EditText edit = fragment.editText;
        assertEquals("Hero", edit.getText().toString());
        edit.setText("Hero of the Blue Sky");
        // The 20-character text is cut to the limit of 10 set in show, leaving its first ten
        // characters "Hero of th".
        assertEquals("Hero of th", edit.getText().toString());
        click(fragment, DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        // The positive button sends the edited text and nothing else.
        assertEquals(Arrays.asList("retSoftwareKeyboard Hero of th"), EngineLog.calls("retSoftwareKeyboard"));
    }

    @Test(timeout = 60000)
    public void inputTypeAndFilterFollowTheType() {
        launch(MainActivity.class);
        int text = InputType.TYPE_CLASS_TEXT;
        int[] inputTypes = {text, text | InputType.TYPE_TEXT_FLAG_MULTI_LINE,
                text | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, InputType.TYPE_CLASS_NUMBER,
                text | InputType.TYPE_TEXT_VARIATION_PASSWORD};
        // 1 kana and spaces, 2 printable ASCII, 3 digits, 4 printable ASCII without space, others anything.
        String typed = "あア\u3000aZ 1!~漢";
        // Examples from the ten typed characters: type 3 keeps only "1", type 4 keeps the ASCII
        // but drops the space, and type 0 keeps the kanji too. The limit of 20 in the loop is
        // above 10, so only the filter removes characters.
        String[] kept = {typed, "あア\u3000 ", "aZ 1!~", "1", "aZ1!~"};
        for (int type = 0; type <= 4; type++) {
            // Only type 1 is multi-line, matching the multi-line flag expected at inputTypes[1].
            TextDialogFragment fragment = show(type, 20, type == 1);
            assertEquals("type " + type, inputTypes[type], fragment.editText.getInputType());
            fragment.editText.setText(typed);
            assertEquals("type " + type, kept[type], fragment.editText.getText().toString());
            // a keyboard's styled text is filtered the same
            fragment.editText.setText(new SpannableString(typed));
            assertEquals("styled, type " + type, kept[type], fragment.editText.getText().toString());
            // Dismissed and idled so that the next pass's show looks up its own new dialog.
            fragment.dismiss();
            idle();
        }
    }

    @Test(timeout = 60000)
    public void cancelAndBackSendNullAndListenerHearsEachDialog() {
        launch(ListeningActivity.class);
        click(show(0, 10, false), DialogInterface.BUTTON_NEGATIVE);
        // Back has no button, so the press goes straight to the dialog and the looper is idled by
        // hand.
        show(0, 10, false).getDialog().onBackPressed();
        idle();
        click(show(0, 10, false), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("retSoftwareKeyboard null", "retSoftwareKeyboard null", "retSoftwareKeyboard Hero"),
                EngineLog.calls("retSoftwareKeyboard"));
        assertEquals(Arrays.asList("shown", "closed", "shown", "closed", "shown", "closed"),
                ((ListeningActivity) controller.get()).heard);
    }
}
