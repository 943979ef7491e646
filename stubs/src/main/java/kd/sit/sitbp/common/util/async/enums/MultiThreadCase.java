/* Stand-in for the tax base library's MultiThreadCase: what started a multi-thread task. */
package kd.sit.sitbp.common.util.async.enums;

public enum MultiThreadCase {
    BY_ACTION
}
