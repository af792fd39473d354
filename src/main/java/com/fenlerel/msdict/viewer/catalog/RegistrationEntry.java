/*
 * Enable flag and timestamp for one feature and variant pair kept by RegistrationInfo; a new entry
 * starts disabled with timestamp 0.
 */
package com.fenlerel.msdict.viewer.catalog;

class RegistrationEntry {
    int featureId;
    int variantId;
    long timestamp = 0;
    boolean enabled = false;

    public RegistrationEntry(int featureId, int variantId) {
        this.featureId = featureId;
        this.variantId = variantId;
    }
}
