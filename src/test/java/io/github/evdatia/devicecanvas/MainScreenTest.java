/*
 * Launches the activity on a fresh store and checks the first screen: app name and subtitle from
 * resources, the "1.0.0" version text, both tab labels, the empty-device text and the host button.
 */
package io.github.evdatia.devicecanvas;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Before
    public void setUp() throws Exception {
        Screens.freshStore();
    }

    @Test
    public void launcherShowsTitleVersionSubtitleTabsAndEmptyDevicesPanel() throws Exception {
        List<String> texts = Screens.screen(Screens.launch());
        assertTrue(texts.toString(), texts.containsAll(List.of(
                Screens.context().getString(R.string.app_name), "1.0.0",
                Screens.context().getString(R.string.app_subtitle), "设备", "图片池",
                "还没有同步设备", "跳转设备空间")));
    }
}
