package com.dallevan.decom.fp.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The parameters table, copied from assets/fp.db3, as the screens store their settings in it. */
@RunWith(RobolectricTestRunner.class)
public class ParameterDataTest {

    @Test
    public void aParameterIsSavedUpdatedReadBackAndDeleted() {
        ParameterData data = new ParameterData(RuntimeEnvironment.getApplication());
        assertNull(data.getParameter(2));

        assertEquals(Long.valueOf(2), data.save(new Parameter(2, "favorites_tools", "123456|BF")));
        assertNull(data.save(new Parameter(2, "favorites_tools", "123456|BF,345678|BG")));

        // a new helper reads what the first one wrote
        Parameter read = new ParameterData(RuntimeEnvironment.getApplication()).getParameter(2);
        assertEquals(2, read.getId());
        assertEquals("favorites_tools", read.getName());
        assertEquals("123456|BF,345678|BG", read.getValue());

        data.deleteByKey("2");
        assertNull(data.getParameter(2));
    }
}
