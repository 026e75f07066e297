/*
 * Pairs a list of templates with the user's limits as one cacheable value; both fields are null
 * until set.
 */
package com.belmerix.onappdroid.models;

import java.io.Serializable;
import java.util.List;

public class OnAppTemplatesLimits implements Cacheable, Serializable {
    private List<OnAppTemplates> templates;
    private OnAppUserLimits limits;

    public List<OnAppTemplates> getTemplates() {
        return templates;
    }

    public void setTemplates(List<OnAppTemplates> templates) {
        this.templates = templates;
    }

    public OnAppUserLimits getLimits() {
        return limits;
    }

    public void setLimits(OnAppUserLimits limits) {
        this.limits = limits;
    }
}
