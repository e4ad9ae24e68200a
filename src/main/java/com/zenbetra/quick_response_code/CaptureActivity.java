/*
 * Adds nothing of its own; all behavior comes from DecoderActivity.
 */
package com.zenbetra.quick_response_code;

public class CaptureActivity extends DecoderActivity {}
