package cn.jpush.android.cell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cell collector of an app that lacks the phone-state permission answers "no cell" instead of throwing. */
@RunWith(RobolectricTestRunner.class)
public class CellInfoCollectorTest {

    @Test
    public void withoutThePermissionTheGettersFindNoCell() {
        // No phone-state permission is granted here, so every getter meets the no-permission path.
        CellInfoCollector collector = new CellInfoCollector(RuntimeEnvironment.getApplication());
        assertNull(collector.getCellJson());
        // Even with no cell found, the array still holds one entry.
        assertEquals(1, collector.getCellJsonArray().length());
        assertFalse(collector.hasLocation());
        // Zero is the answer for no base station.
        assertEquals(0, collector.getBaseStationId());
    }
}
