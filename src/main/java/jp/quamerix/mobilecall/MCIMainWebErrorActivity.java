package jp.quamerix.mobilecall;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the "ErrorMessage" extra; retry ends it with RESULT_OK so that the web view reloads.
 */
public class MCIMainWebErrorActivity extends MCIBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mciweberror);
		((TextView)findViewById(R.id.error_message)).setText(getIntent().getStringExtra("ErrorMessage"));
		findViewById(R.id.retry_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only retry sets RESULT_OK; leaving with back gives RESULT_CANCELED, so no
				// reload.
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
