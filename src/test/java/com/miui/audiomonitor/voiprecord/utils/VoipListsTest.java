/*
 * Tests BlockListHelper and CloudControlUtil, which read app lists from JSON arrays in
 * Settings.Global and keep them in the "data" preferences or in static fields. BlockListHelper.run
 * copies the block list into preferences, joined with ';' and without empty entries.
 * checkBlockList then matches whole entries only. CloudControlUtil.initCloudData fills static
 * package, key and activity lists, and FileNameUtil uses them to name recordings after
 * activePlayerPkgName.
 */
package com.miui.audiomonitor.voiprecord.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import com.miui.audiomonitor.voiprecord.MiuiVoipRecorderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoipListsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void blockListComesFromTheCloudOncePerDayAndMatchesWholeEntries() {
        Settings.Global.putString(app.getContentResolver(), BlockListHelper.KEY_BLOCKLIST, "[\"com.a.call\",\"\",\"com.b\"]");
        BlockListHelper helper = new BlockListHelper(app);
        // With nothing stored yet, a new helper reports isAlreadyUpdate false.
        assertFalse(helper.isAlreadyUpdate);
        helper.run();

        // The empty element is dropped and each remaining entry ends with ';'.
        assertEquals("com.a.call;com.b;", app.getSharedPreferences("data", 0).getString(BlockListHelper.BLOCK_LIST, ""));
        BlockListHelper next = new BlockListHelper(app);
        // A second helper built after run reports the update as already done.
        assertTrue(next.isAlreadyUpdate);
        assertTrue(next.checkBlockList("com.b"));
        // "a.call" is only a suffix of com.a.call and "" is not listed, so both miss.
        assertFalse(next.checkBlockList("a.call"));
        assertFalse(next.checkBlockList(""));
        assertFalse(next.checkBlockList("com.c"));

        Settings.Global.putString(app.getContentResolver(), BlockListHelper.KEY_BLOCKLIST, "[]");
        // Running again with an empty array leaves the stored list unchanged, so com.b stays
        // blocked.
        next.run();
        assertTrue(next.checkBlockList("com.b"));
    }

    @Test
    public void unlistedAppRecordedAfterAListedOneGetsTheGenericName() {
        Settings.Global.putString(app.getContentResolver(), "voiprecord", "[{\"PkgName\":\"p1\",\"TitleName\":\"T1\","
                + "\"TitleName_en\":\"E1\",\"KAY_VOIP_APPS\":\"k1\",\"AvtivityList\":\"a.A\"}]");
        CloudControlUtil.initCloudData(app);
        MiuiVoipRecorderService.activePlayerPkgName = "p1";
        // For the listed p1, getFileName(true) uses the English title E1; the unlisted p2 falls
        // back to "App".
        assertTrue(FileNameUtil.getFileName(true).contains("/E1Recording_"));
        MiuiVoipRecorderService.activePlayerPkgName = "p2";
        assertTrue(FileNameUtil.getFileName(true).contains("/AppRecording_"));
    }

    @Test
    public void cloudAppListReplacesTheListsAndKeepsIndexes() {
        Settings.Global.putString(app.getContentResolver(), "voiprecord", "[{\"PkgName\":\"p1\",\"TitleName\":\"T1\","
                + "\"TitleName_en\":\"E1\",\"KAY_VOIP_APPS\":\"k1\",\"AvtivityList\":\"a.A b.B\"},{\"PkgName\":\"p2\"}]");
        CloudControlUtil.initCloudData(app);
        // A second run must not add a copy of any entry, so the lists are replaced rather than
        // appended.
        CloudControlUtil.initCloudData(app);

        // Each array has one slot per JSON element, in JSON order. The second element's slots are
        // null, and only p1 reaches sVoipPkgList.
        assertArrayEquals(new String[] {"p1", null}, CloudControlUtil.sPakages);
        assertArrayEquals(new String[] {"k1", null}, CloudControlUtil.KAY_VOIP_APPS);
        assertEquals(List.of("p1"), CloudControlUtil.sVoipPkgList);
        // The space-separated AvtivityList value is split into separate activity names.
        assertEquals(List.of("a.A", "b.B"), CloudControlUtil.sAvtivityList);

        Settings.Global.putString(app.getContentResolver(), "voiprecord", "");
        CloudControlUtil.initCloudData(app);
        // An empty setting leaves the lists from the previous run in place.
        assertEquals(List.of("p1"), CloudControlUtil.sVoipPkgList);
    }
}
