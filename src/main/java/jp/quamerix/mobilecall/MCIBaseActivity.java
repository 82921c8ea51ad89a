package jp.quamerix.mobilecall;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens: holds what they share, the loading popup.
 */
public class MCIBaseActivity extends AppCompatActivity {

    /**
     * A new popup with a progress indicator; the caller shows and dismisses it.
     */
    public PopupWindow getLoadingPopup() {
        // Inflated without a parent, so the root's layout params are dropped and the WRAP_CONTENT
        // size below decides.
        View view = getLayoutInflater().inflate(R.layout.popup_loading, null);
        return new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
