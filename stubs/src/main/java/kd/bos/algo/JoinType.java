// Stand-in for the host platform: the kinds of data set join, in memory.
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT, RIGHT, FULL
}
