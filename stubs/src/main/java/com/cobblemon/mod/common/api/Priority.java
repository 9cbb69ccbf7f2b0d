// Stand-in for Cobblemon's Priority: an event subscriber's priority (only NORMAL is used).
package com.cobblemon.mod.common.api;

public enum Priority {
    NORMAL
}
