/*
 * Resolves placeholders in bean definitions against an ordered list of property sources and keeps
 * that list so getValue can read from it after startup. postProcessBeanFactory builds the list
 * itself unless setPropertySources already supplied one, runs placeholder processing, and only
 * then publishes the list through getAppliedPropertySources. getValue reads the same field, so it
 * needs setPropertySources or postProcessBeanFactory to have filled it first.
 */
package com.obvedex.framework.util.configure;

import com.obvedex.framework.util.PropertiesUtils;

import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.core.env.PropertySources;
import org.springframework.core.env.PropertySourcesPropertyResolver;
import org.springframework.util.Assert;

/**
 * 将PropertiesUtils中的配置合并到本地properties中；如果{@link Environment}存在，默认优先使用Environment的properties，
 * 设置localOverride时本地properties优先
 */
public class ZookeeperPlaceholderConfigurer extends PropertySourcesPlaceholderConfigurer implements Configuration {

    public static final String ZOOKEEPER_CONFIG_NAME = "zkProperties";

    private MutablePropertySources propertySources;

    private PropertySources appliedPropertySources;

    private Environment environment;

    @Override
    public void setPropertySources(PropertySources propertySources) {
        // A non-null list here makes postProcessBeanFactory skip building the environment and
        // local sources.
        this.propertySources = new MutablePropertySources(propertySources);
    }

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    @Override
    public PropertySources getAppliedPropertySources() throws IllegalStateException {
        // Throws IllegalStateException until postProcessBeanFactory has completed.
        Assert.state(this.appliedPropertySources != null, "PropertySources have not get been applied");
        return appliedPropertySources;
    }

    @Override
    public Object getValue(String key) {
        // Sources are scanned in list order and the first one that contains the key wins, even if
        // it maps the key to null; null is returned when no source has it.
        Iterator<PropertySource<?>> it = propertySources.iterator();
        while (it.hasNext()) {
            PropertySource<?> ps = it.next();
            if (ps.containsProperty(key)) {
                return ps.getProperty(key);
            }
        }
        return null;
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
        if (this.propertySources == null) {
            this.propertySources = new MutablePropertySources();
            if (this.environment != null) {
                // Delegates to the Environment, so lookups follow the Environment's own property
                // sources.
                this.propertySources.addLast(new PropertySource<Environment>("environmentProperties", this.environment) {
                    @Override
                    public String getProperty(String key) {
                        return this.source.getProperty(key);
                    }
                });
            }
            try {
                PropertySource<?> localPropertySource =
                    new PropertiesPropertySource("localProperties", this.mergePropertiesInternal());
                // With localOverride, a key set both locally and in the environment takes the
                // local value; otherwise the local source comes last and only fills gaps.
                if (this.localOverride) {
                    this.propertySources.addFirst(localPropertySource);
                } else {
                    this.propertySources.addLast(localPropertySource);
                }
            } catch (IOException ex) {
                throw new BeanInitializationException("Could not load properties", ex);
            }
        }

        // appliedPropertySources is assigned only after processing returns, so a failure leaves
        // getAppliedPropertySources throwing.
        processProperties(beanFactory, new PropertySourcesPropertyResolver(this.propertySources));
        this.appliedPropertySources = this.propertySources;
    }

    private Properties mergePropertiesInternal() throws IOException {
        // PropertiesUtils values are put after the file-based properties, so a key present in both
        // takes the PropertiesUtils value.
        Properties prop = mergeProperties();
        Set<Object> keys = PropertiesUtils.getKeys();
        if (keys != null && keys.size() > 0) {
            for (Object key : keys) {
                prop.put(key, PropertiesUtils.getProperty(key.toString()));
            }
        }
        return prop;
    }
}
