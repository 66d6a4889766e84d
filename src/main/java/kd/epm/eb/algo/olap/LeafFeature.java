/*
 * RuleDto converts these two constants by name to the service package's LeafFeature.
 */
package kd.epm.eb.algo.olap;

public enum LeafFeature {
    LEAF, NOTLEAF
}
