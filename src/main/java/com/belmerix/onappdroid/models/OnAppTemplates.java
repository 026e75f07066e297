package com.belmerix.onappdroid.models;

import java.io.Serializable;
import java.util.List;

/**
 * Wrapper for one element of the template list; the payload sits under the "image_template" key.
 */
public class OnAppTemplates implements Cacheable, Serializable {
    private OnAppTemplate imageTemplate;

    public OnAppTemplate getImageTemplate() {
        return imageTemplate;
    }

    /**
     * Returns the first template of the list whose id is the given one, or null when none is.
     */
    public static OnAppTemplates findTemplateWithId(List<OnAppTemplates> templates, int id) {
        // A null list gives null, just like a list with no match.
        if (templates == null) {
            return null;
        }
        for (OnAppTemplates template : templates) {
            // Null elements and elements without a template are skipped; after the first match,
            // later ones with the same id are never seen.
            if (template != null && template.getImageTemplate() != null
                    && template.getImageTemplate().getId() == id) {
                return template;
            }
        }
        return null;
    }

    /**
     * An image template. Memory is in MB and disk in GB; the operating system is a name such as
     * "linux" or "windows".
     */
    public static class OnAppTemplate implements Cacheable, Serializable {
        private int id;
        private String label;
        private int minMemorySize;
        private int minDiskSize;
        private String operatingSystem;

        public int getId() {
            return id;
        }

        public String getLabel() {
            return label;
        }

        public int getMinMemorySize() {
            return minMemorySize;
        }

        public int getMinDiskSize() {
            return minDiskSize;
        }

        public String getOperatingSystem() {
            return operatingSystem;
        }
    }
}
