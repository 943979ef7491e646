/* Stand-in for the tax base library's StepSwitcher: shows a tax task guide step; instances come from the application's configuration. */
package kd.sit.sitbp.business.api;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import kd.bos.form.IFormView;
import kd.sit.sitbp.common.entity.TaxTaskEntity;

/**
 * getInstanceBy reads the application's configuration, the class-path file stepswitcher.properties (code =
 * implementation class name, with a public no-arg constructor), and makes a new instance of the class configured for
 * the code.
 */
public interface StepSwitcher {

    void stepSwitch(IFormView guideView, TaxTaskEntity taxTask, Boolean hasLock);

    static StepSwitcher getInstanceBy(String code) {
        Properties conf = new Properties();
        try (InputStream in = StepSwitcher.class.getResourceAsStream("/stepswitcher.properties")) {
            if (in != null) {
                conf.load(in);
            }
            String className = conf.getProperty(code);
            if (className == null) {
                throw new IllegalStateException("no step switcher configured for " + code);
            }
            return (StepSwitcher) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("step switcher " + code + ": " + e, e);
        }
    }
}
