/*
 * Runs a sync of every synced folder pair found under the base folder, one after another. While it
 * runs it records the current pair and the latest error, and getProgressMessage reports them. The
 * task carries no data of its own, so the intent methods do nothing, and a fixed string serves as
 * both its name and its ID. After the loop it always stamps the last sync time and shows the sync
 * info, whether or not any pair failed.
 */
package ta.smestorageg.utils;

import android.content.Context;
import android.content.Intent;

import ta.smestorageg.R;
import ta.smestorageg.synctools.SyncFolderData;
import ta.smestorageg.synctools.SyncManager;

public class SyncAllTask extends NetworkTask {

    SyncFolderData mCurSynced;
    /**
     * Holds the latest error. Nothing clears it, so once set it replaces the progress text for the
     * rest of the run.
     */
    Exception mErr;

    @Override
    public void fillIntentData(Intent intent) {

    }

    @Override
    public String getFileName() {
        return "Full sycn";
    }

    @Override
    public String getID() {
        return "Full sycn";
    }

    @Override
    public String getProgressMessage(Context ctx) {
        String message;
        if (mErr != null) {
            message =  mErr.getMessage();
        } else {
            String cur="";
            try {
                // Before the first pair is set, mCurSynced is null. The exception is caught and
                // the message ends with an empty path.
                cur = mCurSynced.mLocalPath;
            } catch (Exception err) {
            }
            message = ctx.getString(R.string.syncinprogress) + " - " + cur;
        }
        return message;
    }

    @Override
    public int getTaskType() {
        return FULL_SYNC_TASK;
    }

    @Override
    public NetworkTask makeFromIntent(Intent intent) {
        // Returns the same instance because there is nothing to restore from the intent.
        return this;
    }

    @Override
    public int excute(Context ctx) {
        try {
            UiUtils.hideSync(ctx);
            SMELogger.addLog(ctx, 5, "full sync started");
            // getBaseFolderPath can throw IOException. The outer catch handles it, so the loop is
            // skipped and the finishing steps still run.
            SyncFolderData[] folders = SyncManager.getSyncedFolders(new SettingsStore(ctx).getBaseFolderPath());
            for (int i = 0; i < folders.length; i++) {
                mCurSynced = folders[i];
                SMELogger.addLog(ctx, 5, "syncing " + mCurSynced.mLocalPath);
                try {
                    SyncManager.syncFolders(new SettingsStore(ctx), mCurSynced, null);
                } catch (Exception err) {
                    // A failed or locked pair does not keep the next ones from syncing.
                    mErr = err;
                    SMELogger.addLog(ctx, "full sync execute", mErr);
                }
            }
            SMELogger.addLog(ctx, 5, "full sync done");
        } catch (Exception err) {
            mErr = err;
            SMELogger.addLog(ctx, "full sync execute", mErr);
        }
        // Runs even after a failure, so the next timed sync is counted from the end of this run.
        new SettingsStore(ctx).setLastSyncTime();
        UiUtils.showSyncInfo(ctx);
        return 0;
    }
}
