// Stand-in for Capacitor's bridge (not Capacitor's code): the answer to a permission alias.
package com.getcapacitor;

/**
 * Only GRANTED and DENIED exist here; Capacitor's enum also has PROMPT and PROMPT_WITH_RATIONALE.
 */
public enum PermissionState {
    GRANTED,
    DENIED
}
