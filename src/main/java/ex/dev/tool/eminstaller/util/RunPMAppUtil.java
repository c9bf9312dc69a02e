/*
 * Base for jobs that WorkingService runs. Subclasses implement runPmApp and report through
 * updateRunResult, which advances the service's job position and broadcasts the result.
 */
package ex.dev.tool.eminstaller.util;

import com.google.gson.Gson;

import ex.dev.tool.eminstaller.entity.Scan2StageEntity;
import ex.dev.tool.eminstaller.service.WorkingService;

public abstract class RunPMAppUtil {
    protected Gson mGson = new Gson();
    protected Scan2StageEntity mScan2StageEntity;
    protected WorkingService mOwnerService;

    public abstract void runPmApp(String filePath);

    /**
     * When updatePosition is true, the new position is persisted and no job is scheduled.
     * Otherwise the next job is scheduled only when the result equals "Success", ignoring case.
     */
    protected void updateRunResult(String cmd, String result, boolean updatePosition) {
        if (updatePosition) {
            mOwnerService.increaseJobPosition();

            int position = mOwnerService.getmJobPosition();
            PreferenceUtil util = new PreferenceUtil(mOwnerService.getApplicationContext());
            util.putIntPreference(PreferenceUtil.KEY_JOB_POSITION, position);
            mOwnerService.sendStateBroadcast(cmd, "", result, true);
        } else {
            mOwnerService.increaseJobPosition();
            mOwnerService.sendStateBroadcast(cmd, "", result, true);
            if (result.equalsIgnoreCase("Success")) {
                mOwnerService.doJobSchedule();
            }
        }
    }

    protected void updateRunResult(String cmd, String result) {
        updateRunResult(cmd, result, false);
    }
}
