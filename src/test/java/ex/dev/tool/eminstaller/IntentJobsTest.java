/*
 * Robolectric tests for the SEND_ACTION, START_APP and DELAY_TIME jobs. Each test stages JSON job
 * strings on its own Host through StagingTest.stage. It then checks the screen's rows and the
 * intents Host recorded as sent to other programs.
 */
package ex.dev.tool.eminstaller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SEND_ACTION, START_APP and DELAY_TIME. */
@RunWith(RobolectricTestRunner.class)
public class IntentJobsTest {
    /**
     * JUnit makes a new test instance for each method, so every test starts with a fresh Host and
     * an empty sent list.
     */
    private final Host host = new Host();

    private EmInstallerActivity stage(String... jobs) throws Exception {
        return StagingTest.stage(host, jobs);
    }

    @Test
    public void sendActionBroadcastCarriesExtrasOfEveryType() throws Exception {
        // Each extra is written as "key=value", and array values are split on "|"; "ia=1|2" is
        // expected back as an int[] of 1 and 2.
        EmInstallerActivity screen = stage("{\"JobType\":\"SEND_ACTION\",\"ActionName\":\"ex.test.ACTION\","
                + "\"ExtraStr\":[\"s=text\"],\"ExtraInt\":[\"i=7\"],\"ExtraBoolean\":[\"b=true\"],\"ExtraLong\":[\"l=9000000000\"],"
                + "\"ExtraFloat\":[\"f=1.5\"],\"ExtraStrArr\":[\"sa=x|y\"],\"ExtraIntArr\":[\"ia=1|2\"],"
                + "\"ExtraBooleanArr\":[\"ba=true|false\"],\"ExtraLongArr\":[\"la=3|4\"],\"ExtraFloatArr\":[\"fa=0.5|2\"]}");

        // A final "Job List Empty" row follows the last job.
        assertEquals(Arrays.asList("SEND_ACTION | ex.test.ACTION | Success | green", "Job List Empty |  | Success | green"),
                Host.rows(screen));
        Intent sent = host.sent("ex.test.ACTION");
        assertEquals("text", sent.getStringExtra("s"));
        assertEquals(7, sent.getIntExtra("i", 0));
        assertTrue(sent.getBooleanExtra("b", false));
        assertEquals(9000000000L, sent.getLongExtra("l", 0));
        // A delta of 0 demands an exact match, which works because 1.5 is exactly representable as
        // a float.
        assertEquals(1.5f, sent.getFloatExtra("f", 0), 0);
        assertArrayEquals(new String[] {"x", "y"}, sent.getStringArrayExtra("sa"));
        assertArrayEquals(new int[] {1, 2}, sent.getIntArrayExtra("ia"));
        assertTrue(Arrays.equals(new boolean[] {true, false}, sent.getBooleanArrayExtra("ba")));
        assertArrayEquals(new long[] {3, 4}, sent.getLongArrayExtra("la"));
        assertArrayEquals(new float[] {0.5f, 2f}, sent.getFloatArrayExtra("fa"), 0);
    }

    @Test
    public void sendActionActivityWithComponentCategoriesAndFlags() throws Exception {
        // With ActionType ACTIVITY, the intent is expected as a started activity. It targets
        // another package, so Host records it in sent.
        stage("{\"JobType\":\"SEND_ACTION\",\"ActionType\":\"ACTIVITY\",\"ActionName\":\"ex.test.OPEN\","
                + "\"PackageName\":\"ex.other\",\"ClassName\":\"ex.other.Main\",\"Category\":[\"ex.test.CAT\"],"
                + "\"Flags\":[\"FLAG_ACTIVITY_CLEAR_TOP\"]}");

        Intent sent = host.sent("ex.test.OPEN");
        assertEquals("ex.other.Main", sent.getComponent().getClassName());
        assertEquals(Collections.singleton("ex.test.CAT"), sent.getCategories());
        // The expected flags are NEW_TASK combined with the one listed flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, sent.getFlags());
    }

    @Test
    public void startApp() throws Exception {
        EmInstallerActivity screen = stage("{\"JobType\":\"START_APP\",\"PackageName\":\"ex.other\",\"ClassName\":\"ex.other.Main\","
                + "\"ExtraStr\":[\"k=v\"]}");

        assertEquals("START_APP | ex.other | Success | green", Host.rows(screen).get(0));
        // START_APP is expected to launch the named class with ACTION_MAIN and carry the extras.
        Intent sent = host.sent(Intent.ACTION_MAIN);
        assertEquals("ex.other.Main", sent.getComponent().getClassName());
        assertEquals("v", sent.getStringExtra("k"));
    }

    @Test
    public void delayTimeWaitsThenGoesOn() throws Exception {
        long start = System.nanoTime();

        EmInstallerActivity screen = stage("{\"JobType\":\"DELAY_TIME\",\"DelayTime\":\"1500\"}",
                "{\"JobType\":\"DELAY_TIME\",\"DelayTime\":\"soon\"}");

        // Nanoseconds are converted to milliseconds; the first job's delay of 1500 must have
        // passed in wall-clock time.
        assertTrue((System.nanoTime() - start) / 1_000_000 >= 1500);
        // The second job's non-numeric delay, "soon", is expected to fail as a red row.
        assertEquals(Arrays.asList("DELAY_TIME |   | Success | green", "DELAY_TIME |   | Fail | red"), Host.rows(screen));
    }
}
