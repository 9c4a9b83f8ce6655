package tesla.ucmed.com.bluetoothkit.yKCare.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import tesla.ucmed.com.bluetoothkit.R;

@RunWith(RobolectricTestRunner.class)
public class DialogUtilTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<Integer> clicked = new ArrayList<>();
    private final View.OnClickListener listener = v -> clicked.add(v.getId());

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void confirmReportsTheClickedButtonAndClosesSoTheNextOneShows() {
        DialogUtil.showConfirm(activity, "Delete?", "Yes", "No", listener);
        Dialog first = ShadowDialog.getLatestDialog();
        assertEquals("Delete?", text(first, R.id.dialog_prompt_tv_msg));
        click(first, R.id.dialog_prompt_btn_ok);
        DialogUtil.showConfirm(activity, "Send?", "Yes", "No", listener);
        Dialog second = ShadowDialog.getLatestDialog();
        assertNotSame(first, second);
        click(second, R.id.dialog_prompt_btn_cancel);
        assertEquals(2, clicked.size());
        assertEquals(R.id.dialog_prompt_btn_ok, (int) clicked.get(0));
        assertEquals(R.id.dialog_prompt_btn_cancel, (int) clicked.get(1));
    }

    @Test
    public void callWhileOneShowsIsDropped() {
        DialogUtil.showConfirm(activity, "first", "Yes", "No", listener);
        Dialog first = ShadowDialog.getLatestDialog();
        DialogUtil.showConfirm(activity, "second", "Yes", "No", listener);
        assertSame(first, ShadowDialog.getLatestDialog());
        click(first, R.id.dialog_prompt_btn_cancel);
    }

    @Test
    public void messageHasOnlyTheOkButton() {
        DialogUtil.showMessage(activity, "Saved");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("\u0237\ufffd\ufffd", text(dialog, R.id.dialog_prompt_btn_ok));
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_prompt_btn_cancel).getVisibility());
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.dialog_prompt_tv_line).getVisibility());
        click(dialog, R.id.dialog_prompt_btn_ok);
    }
}
