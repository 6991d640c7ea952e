/*
 * Posts each call summary to the server through CallManager and never asks for a follow-up screen,
 * returning null even when sending throws IOException.
 */
package be.mt.corelib.call.summary;

import android.content.Intent;

import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.call.Call;
import be.mt.corelib.model.CallSummary;

import java.io.IOException;

public class SimpleHandler implements Call.CallSummaryHandler {
    public SimpleHandler() {

    }

    @Override
    public Intent handleCallSummary(Call call, CallSummary summary) {
        // send summary to the server
        try {
            BaseApplication.App.CallManager.sendSummary(summary);
        } catch (IOException e) {
            // ignored
        }
        return null;
    }
}
