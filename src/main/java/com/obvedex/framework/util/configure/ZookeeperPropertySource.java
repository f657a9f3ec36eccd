/*
 * Exposes lookups to Spring under a name and answers every name through the static
 * PropertiesUtils.getProperty instead of the supplied source object.
 */
package com.obvedex.framework.util.configure;

import com.obvedex.framework.util.PropertiesUtils;

import org.springframework.core.env.PropertySource;

public class ZookeeperPropertySource extends PropertySource<ZookeeperPropertySourceSupport> {

    public ZookeeperPropertySource(String name, ZookeeperPropertySourceSupport source) {
        super(name, source);
    }

    @Override
    public Object getProperty(String name) {
        return PropertiesUtils.getProperty(name);
    }
}
