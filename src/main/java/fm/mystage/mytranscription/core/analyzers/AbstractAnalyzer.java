/*
 * Base for analyzers that are bound to one Instances value. Each getter passes the setting key to
 * Settings together with that instance, so every subclass reads the value configured for its own
 * instance.
 */
package fm.mystage.mytranscription.core.analyzers;

import fm.mystage.mytranscription.config.Instances;
import fm.mystage.mytranscription.config.Settings;

public abstract class AbstractAnalyzer {

    /**
     * Fixed at construction and used in every setting lookup below.
     */
    protected Instances instance;

    public AbstractAnalyzer(Instances instance) {
        this.instance = instance;
    }

    public Boolean getBooleanSetting(String setting) {
        return Settings.getBoolean(instance, setting);
    }

    public String getSetting(String setting) {
        return Settings.getProperty(instance, setting);
    }

    public Double getDoubleSetting(String setting) {
        return Settings.getDouble(instance, setting);
    }

    public Integer getIntSetting(String setting) {
        return Settings.getInt(instance, setting);
    }

    public Float getFloatSetting(String setting) {
        return Settings.getFloat(instance, setting);
    }

}
