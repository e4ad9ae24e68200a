/*
 * A bare Android Activity with no overrides, extended by CaptureActivity.
 */
package com.zenbetra.quick_response_code;

import android.app.Activity;

public class DecoderActivity extends Activity {

}
