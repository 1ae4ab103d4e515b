package cn.teldebex.xiaoxin;

import static org.junit.Assert.assertEquals;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import android.content.Intent;

import cn.teldebex.xiaoxin.view.LoginView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashWithNoAccountOpensLogin() {
		AppStart start = Robolectric.buildActivity(AppStart.class).setup().get();
		ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
		Intent next = Shadows.shadowOf(start).getNextStartedActivity();
		assertEquals(LoginView.class.getName(), next.getComponent().getClassName());
	}
}
