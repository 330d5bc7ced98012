package com.weltevan.jsy.bean;

import java.util.List;
import java.util.Map;

/**
 * The data of system/union: adverts by place ("2" the splash, "3" the guide) and the config, a JSON
 * array encrypted with the request's sign.
 */
public class Config {
    private Map<String, List<Advert>> advs;
    private String config;

    public Map<String, List<Advert>> getAdvs() {
        return advs;
    }

    public String getConfig() {
        return config;
    }
}
