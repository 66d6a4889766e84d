/*
 * Three check outcomes as bare enum constants, with no fields or methods.
 */
package kd.epm.eb.olap.service.enums;

public enum CheckResult {
    AllDataLock, OlapCalc, AlgoCalc
}
