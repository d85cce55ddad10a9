/*
 * Runs as a scheduled JobService that refreshes feature variations off the main thread. onStartJob
 * hands the parameters to a JobTask and returns true, which tells the system the work continues.
 * The task reads subscribed features from the database and requests new variations for those that
 * are invalid or have no variation. It then reports the job finished without rescheduling.
 */
package fwfd.com.fwfsdk.util;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.AsyncTask;

import fwfd.com.fwfsdk.manager.FWFFeatureManager;
import fwfd.com.fwfsdk.model.db.FWFDbHelper;
import fwfd.com.fwfsdk.model.db.FWFFeature;

import java.util.ArrayList;

public class FWFService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        new JobTask(this).execute(params);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        FWFLogger.logInfo("Update feature variation job started");
        return true;
    }

    /**
     * A {@link AsyncTask} that requests variations for subscribed features that are invalid or have none.
     */
    private static class JobTask extends AsyncTask<JobParameters, Void, JobParameters> {
        private final JobService jobService;
        private String[] featureKeys;
        private FWFDbHelper dbHelper;

        public JobTask(JobService jobService) {
            this.jobService = jobService;
        }

        @Override
        protected JobParameters doInBackground(JobParameters... params) {
            dbHelper = FWFDbHelper.getInstance(jobService);
            ArrayList<FWFFeature> features = dbHelper.getSubscribedFeatures();
            ArrayList<FWFFeature> featuresFiltered = new ArrayList<>();

            for (int i = 0; i < features.size(); i++) {
                FWFFeature feature = features.get(i);
                if (!feature.isValid() || feature.getVariation() == null) {
                    featuresFiltered.add(feature);
                }
            }

            if (featuresFiltered.size() > 0) {
                featureKeys = new String[featuresFiltered.size()];
                for (int i = 0; i < featuresFiltered.size(); i++) {
                    featureKeys[i] = featuresFiltered.get(i).getKey();
                }

                if (featureKeys.length == 1) {
                    FWFFeatureManager.getVariationFromApi(jobService, featuresFiltered.get(0).getKey(), 1, featuresFiltered.get(0).getAccessToken(), null, null);
                }

                if (featureKeys.length > 1) {
                    FWFFeatureManager.getVariationsFromApi(jobService, featureKeys, 1, featuresFiltered.get(0).getAccessToken());
                }
            }

            FWFLogger.logInfo("Update feature variation job running");
            return params[0];
        }

        /**
         * Once the AsyncTask is finished, the job is informed and can be ended.
         */
        @Override
        protected void onPostExecute(JobParameters jobParameters) {
            jobService.jobFinished(jobParameters, false);
        }
    }
}
