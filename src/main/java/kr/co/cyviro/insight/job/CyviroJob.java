/*
 * Runs background jobs chosen by the "action" string in the job's extras, matched
 * case-insensitively. Install-referrer actions are forwarded to InsightService.processIntent,
 * boot-completed or alarm-activation actions send retention data under a SharedPreferences lock,
 * and SEND_ALARM calls sendAlarm. Each branch reuses the InsightService held in
 * CyviRoCore._cyviroService when it is set and otherwise builds a new one. All work runs
 * synchronously inside onStartJob, and any exception is printed and swallowed.
 */
package kr.co.cyviro.insight.job;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import kr.co.cyviro.insight.CyviRoCore;
import kr.co.cyviro.insight.service.InsightService;

public class CyviroJob extends JobService {

    /**
     * Null parameters or null extras lead straight to false with no work. A missing action throws
     * on equalsIgnoreCase and lands in the catch.
     */
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        if (jobParameters != null) {
            try {
                Bundle arguments = jobParameters.getExtras();
                if(arguments != null){
                    String action = arguments.getString("action");
                    // Matching ignores case, e.g. "com.android.vending.install_referrer" also
                    // takes this branch.
                    if (action.equalsIgnoreCase("com.android.vending.INSTALL_REFERRER")) {
                        // The referrer is read with the untyped get and then cast, so a non-String
                        // value throws ClassCastException into the catch.
                        String referrerString = (String) arguments.get("referrer");
                        if(CyviRoCore.FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO", "[CyviroJobService.referrerString." + referrerString);
                        Intent serviceIntent = null;
                        InsightService insightService = null;
                        serviceIntent = new Intent(getApplicationContext(), InsightService.class);
                        serviceIntent.setAction(action);
                        // All extras, including action and referrer, are added to the intent for
                        // processIntent to read.
                        serviceIntent.putExtras(arguments);
                        // The running service held by CyviRoCore is reused when set.
                        // Otherwise a new instance is created and called directly, not started
                        // through the system.
                        if (CyviRoCore._cyviroService != null) {
                            if(CyviRoCore.FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO", "CyviRoCore_cyviroService is not null.");
                            insightService = CyviRoCore._cyviroService;
                        } else {
                            if(CyviRoCore.FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO", "CyviRoCore_cyviroService is null.");
                            insightService = new InsightService();
                        }
                        insightService.processIntent(serviceIntent);
                    }else if (action.equalsIgnoreCase("android.intent.action.BOOT_COMPLETED")||  action.equalsIgnoreCase("cyviro.intent.action.ACTIVATE_ALARM")){
                        //////////////// 발송 락이 걸렸는지 체크
                        SharedPreferences sharedPreferencesSendRetentionLockChecker =  getSharedPreferences("sendRetentionLockFlagForCyviro",Context.MODE_PRIVATE);
                        if (sharedPreferencesSendRetentionLockChecker != null) {
                            // sendLock defaults to false, so on the first run the retention send
                            // goes ahead.
                            boolean sendLockBoolean =  sharedPreferencesSendRetentionLockChecker.getBoolean("sendLock",false);
                            if(CyviRoCore.FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO", "[CyviroJobService.sendLock Boolean." + sendLockBoolean );
                            if (!sendLockBoolean) {
                                SharedPreferences.Editor sharedPreferencesSendRetentionLockCheckerEditor = sharedPreferencesSendRetentionLockChecker.edit();
                                // The flag is set before sending, so another job that reads these
                                // preferences while this one runs finds true and skips instead of
                                // sending twice; apply updates the in-memory value at once.
                                sharedPreferencesSendRetentionLockCheckerEditor.putBoolean("sendLock", true);
                                sharedPreferencesSendRetentionLockCheckerEditor.apply();
                                if(CyviRoCore.FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO", "[CyviroJobService.sendLock Boolean updated. ( true ) " + Thread.currentThread().getId());
                                try {
                                    InsightService insightService = null;
                                    if (CyviRoCore._cyviroService != null) {
                                        if(CyviRoCore.FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO", "CyviRoCore_cyviroService is not null.");
                                        insightService = CyviRoCore._cyviroService;
                                        // prepare runs on both the shared and the new instance
                                        // before sendRetention.
                                        insightService.prepare();
                                    } else {
                                        if(CyviRoCore.FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO", "CyviRoCore_cyviroService is null.");
                                        insightService = new InsightService();
                                        insightService.prepare();
                                    }
                                    insightService.sendRetention();
                                } finally {
                                    // Also after an exception in prepare or sendRetention, so
                                    // later retention jobs are not skipped.
                                    sharedPreferencesSendRetentionLockCheckerEditor.putBoolean("sendLock", false);
                                    sharedPreferencesSendRetentionLockCheckerEditor.apply();
                                }
                                // This log runs only when sendRetention returned normally; an
                                // exception skips it and reaches the outer catch after the finally
                                // block.
                                if (CyviRoCore.FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO", "[CyviroJobService.sendLock Boolean updated. ( false ) " + Thread.currentThread().getId());
                            } else {
                                if (CyviRoCore.FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO", "[CyviroJobService.sendLock is alread true. this job will be skip. ");
                            }
                        } else {
                            if(CyviRoCore.FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO", "[CyviroJobService.SharedPreferences is null for sendRetention.");
                        }
                    } else if (action.equalsIgnoreCase("SEND_ALARM")) {
                        InsightService insightService = null;
                        // Unlike the retention branch, no prepare call or lock guards sendAlarm.
                        if (CyviRoCore._cyviroService != null) {
                            insightService = CyviRoCore._cyviroService;
                        } else {
                            insightService = new InsightService();
                        }
                        insightService.sendAlarm();
                    } else {
                        if (CyviRoCore.FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO", "[CyviroJobService It is not defined request.");
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // False tells the dispatcher that no work remains, so the job counts as finished once this
        // returns.
        return false;
    }

    /**
     * Returning false asks the dispatcher not to retry a stopped job; onStartJob has already done
     * all its work synchronously.
     */
    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }

}
