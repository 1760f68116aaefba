package delivery.shell;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

import delivery.shell.core.DirectoryEntry;
import delivery.shell.core.Places;

/** The job that fetches a place's notices now and then. Place 0 runs this class itself; places
 *  1 to 5 run their subclasses in CompanyPlaces, each in the place's own process. */
public class NoticeJob extends JobService {

    /** The place this job fetches for. */
    int place() {
        return Places.SHARED;
    }

    /** Books place 0's job. */
    static void schedule(Context context) {
        MerchantNotices.schedule(context, Places.SHARED);
    }

    /** Cancels place 0's job. */
    static void cancel(Context context) {
        MerchantNotices.stop(context, Places.SHARED);
    }

    /** One fetch off the main thread; nothing where no company is believed for the place. */
    @Override
    public boolean onStartJob(JobParameters params) {
        Context app = getApplicationContext();
        int place = place();
        DirectoryEntry entry = CompanyStore.load(app, place).entry;
        if (entry == null) return false;
        MerchantNotices.work.execute(() -> {
            try {
                MerchantNotices.fetch(app, place, entry);
            } finally {
                // Told even where the fetch threw. The next fetch comes with the next period, so
                // nothing is asked again now.
                jobFinished(params, false);
            }
        });
        return true;
    }

    /** A fetch the system stops is left to the next period. */
    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
