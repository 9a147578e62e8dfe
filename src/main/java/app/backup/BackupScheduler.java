package app.backup;

import android.content.Context;

import androidx.work.Data;

import d0.d_2;
import d0.n_2;
import d0.p_2;
import d0.y_2;
import d0.z_2;

import gmin.app.reservations.hr2.free.ntbcp.BgWorkerDrive;

import java.util.concurrent.TimeUnit;

/**
 * Enqueues one background run of the Drive backup worker.
 */
public class BackupScheduler {

    public void schedule(Context context) {
        // Built constraints are passed to the request below, so the worker waits until they hold,
        // such as an unmetered network.
        d_2 constraints = new d_2.a_2()
                .b(n_2.UNMETERED)
                .d(false)
                .c(true)
                .a();

        Data.Builder builder = new Data.Builder();
        Data data = builder.build();

        // One-off request carrying empty input data; the worker starts no sooner than nine seconds
        // after enqueue.
        z_2 request =
                new p_2.a_2( BgWorkerDrive.class )
                        .i(constraints)                                     // < Constraints
                        .k(9, TimeUnit.SECONDS)                             // < Delay
                        .l(data)
                        .b();

        y_2.d(context).b(request);
    }
}
