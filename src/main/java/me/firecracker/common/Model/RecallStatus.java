/*
 * Grades a recall by whether its selected answer is correct, incorrect, or not found.
 */
package me.firecracker.common.Model;

public enum RecallStatus {
    correct,
    incorrect,
    unanswered;
}
