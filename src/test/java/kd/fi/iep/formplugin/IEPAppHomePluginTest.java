/*
 * Tests that opening the app home page places the gl_intelldashboard form into its flexcontainer.
 */
package kd.fi.iep.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.stub.host.FormView;
import kd.bos.stub.host.Host;

class IEPAppHomePluginTest {

    @BeforeEach
    void clean() {
        Host.reset();
    }

    @Test
    void homeShowsDashboardInFlexContainer() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("iep_apphome");

        FormView home = Host.open(p);

        // The embedded dashboard is the only form shown.
        assertEquals(List.of("shows form gl_intelldashboard [InContainer in flexcontainer]"), home.shown());
    }
}
