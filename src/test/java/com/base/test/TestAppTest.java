package com.base.test;

import static org.junit.Assert.assertEquals;

import android.widget.Button;
import android.widget.EditText;

import com.base.R;
import com.base.TestEnv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The test app's jobs, as its user runs them. */
@RunWith(RobolectricTestRunner.class)
public class TestAppTest {

	@Before
	public void setUp() throws Exception {
		TestEnv.startServer();
		TestEnv.setNetwork(RuntimeEnvironment.getApplication(), "WIFI", null);
	}

	@After
	public void tearDown() {
		TestEnv.stopServer();
	}

	@Test
	public void test1Opens() {
		Test1 activity = Robolectric.buildActivity(Test1.class).setup().get();
		assertEquals("http://test.vendor.example:9999/versionmanage/downloadFile?fn=upload%2Fapks%2FApp_PIM_V1.2.5.0.apk?xx=1&svc=2",
				((EditText) activity.findViewById(R.id.edit)).getText().toString());
		assertEquals("下载", ((Button) activity.findViewById(R.id.Button01)).getText().toString());
		assertEquals("取消", ((Button) activity.findViewById(R.id.Button02)).getText().toString());
	}
}
