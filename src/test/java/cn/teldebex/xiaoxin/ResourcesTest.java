package cn.teldebex.xiaoxin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourcesTest {

    @Test
    public void readsAStringOfTheResourceApkThroughBothRClasses() {
        String name = RuntimeEnvironment.getApplication().getString(R.string.app_name);
        assertEquals("Xiaoxin", name);
        assertEquals(R.string.app_name, cn.teldebex.mjju.R.string.app_name);
    }
}
