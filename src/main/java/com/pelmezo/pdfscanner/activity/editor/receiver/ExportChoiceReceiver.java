/*
 * Broadcast receiver whose onReceive does nothing, so any broadcast it gets is ignored.
 */
package com.pelmezo.pdfscanner.activity.editor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ExportChoiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
