// Stand-in for zxing's CaptureActivity (the camera scan screen is not in zxing core on Maven Central): there is no camera scan here, so it closes at once without a code.
package com.google.zxing;

import android.app.Activity;
import android.os.Bundle;

/**
 * A scanned code would come back as the "result" string extra with RESULT_OK; this screen
 * returns RESULT_CANCELED with no data.
 */
public class CaptureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
