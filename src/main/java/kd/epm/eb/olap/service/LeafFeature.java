/*
 * Two plain values, LEAF and NOTLEAF, with no fields or methods.
 */
package kd.epm.eb.olap.service;

public enum LeafFeature {
    LEAF, NOTLEAF
}
