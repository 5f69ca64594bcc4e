/*
 * Checks that an exception escaping a background thread makes the app show its crash notice toast.
 */
package cn.evveno.android.activity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EvvenoApplicationTest {

    @Test
    public void anUncaughtErrorShowsTheCrashNotice() throws Exception {
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        worker.start();
        // The join, bounded at ten seconds, lets the uncaught-exception handler finish before the
        // toast is read.
        worker.join(10000);
        assertEquals("很抱歉，程序出现异常，即将退出。", ShadowToast.getTextOfLatestToast());
    }
}
